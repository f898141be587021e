/*
 * Builds the rows of a help list: four fixed instruction rows, one status row that reports whether
 * a module search is running, then one row per module Bundle. getCount adds the five fixed rows to
 * the Bundle list size, and getView maps each position back to either a fixed row or an index into
 * that list. setShowSearch and setList change the state read by getView. Neither one notifies the
 * list, so their changes appear only when the list next redraws.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 
 * Help Adapter (liste d'aide).
 *
 */
public class HelpWFAdapter extends ArrayAdapter<ArrayList<Bundle>> {

	/** Context. */
	private Context mContext;

	/** Array liste des modules bluetooth. */
	private ArrayList<Bundle> 	mBundleArray;
	
	/** Rang de demarrage de la liste des modules. */
	static final int START_INDEX_MODULE = 5;
	
	/** Show. */
	private boolean mShow = true;

	/**
	 * Constructor.
	 * 
	 * @param context		: Context de l'appelant.
	 * @param textViewResId	: ressource du layout.
	 * @param BundleArray	: liste des modules via bluetooth.
	 */
	public HelpWFAdapter(Context context, int textViewResId, ArrayList<Bundle> BundleArray) {
		// No list is handed to the superclass; the count and row content come from mBundleArray
		// through the overridden getCount and getView.
		super(context, textViewResId);
		mContext	 = context;
		mBundleArray = BundleArray;
	}

	/**
	 * Met a jour l'etat de recherche des modules.
	 * @param show : boolean.
	 */
	public void setShowSearch(boolean show) {
		mShow = show;
	}
	
	/**
	 * Met a jour la liste des modules bluetooth.
	 * @param BundleArray : array.
	 */
	public void setList(ArrayList<Bundle> BundleArray) {
		mBundleArray = BundleArray;
	}
	
    /**
     * Get le nombre d'elements.
     * @return : nb elements.
     */
    public int getCount(){
		// With two Bundles this gives 7 rows, positions 0 to 6, of which 5 and 6 are modules.
		return (START_INDEX_MODULE + mBundleArray.size()); 
    }
    
    /**
     * getView principale de la liste d'aide.
     * 
     * @param position 		: position de l'element dans la liste.
     * @param convertView	: vue recyclee (non utilisee).
     * @param parent		: vue parente.
     * @return View
     */
	public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        // convertView is ignored, so each call inflates a fresh row.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        
        if (position < 4) {
            row = inflater.inflate(R.layout.help_listitem, parent, false);

            TextView titleTextView  = (TextView)  row.findViewById(R.id.titleTextView);
            TextView numberTextView = (TextView)  row.findViewById(R.id.numberTextView);
            TextView didacTextView  = (TextView)  row.findViewById(R.id.didacTextView);
            ImageView didacImageView = (ImageView) row.findViewById(R.id.didacImageView);

            if (position == 0) {
                titleTextView.setText(R.string.guidewf);
            } else {
                // Only the first instruction row shows the guide title.
                titleTextView.setVisibility(View.GONE);
            }

            int dotString  = 0;
            int didacString = 0;
            // Zero means no resource: the text keeps its layout value, and for rows 0 and 3, which
            // set no drawable, setBackgroundResource(0) clears the image background.
            int rscDrawable = 0;
            switch (position) {
	        	case 0:	// Instructions
	        		dotString  = R.string.onedot;
	        		didacString = R.string.didac1;
	        		break;
	        	case 1:
	        		dotString  = R.string.twodot;
	        		didacString = R.string.didac2;
	        		rscDrawable = R.drawable.settings;
	        		break;
	        	case 2:
	        		dotString  = R.string.threedot;
	        		didacString = R.string.didac3;
	        		rscDrawable = R.drawable.settings_wifi;
	        		break;
	        	case 3:
	        		dotString  = R.string.fourdot;
	        		didacString = R.string.didac4;
	        		break;
	        	default:
	        		break;
            }
            
            if (dotString > 0)
	        	numberTextView.setText(dotString);
	        
	        if (didacString > 0)
	        	didacTextView.setText(didacString);
	        
	        didacImageView.setBackgroundResource(rscDrawable);
            
        } else {
            row = inflater.inflate(R.layout.help_listitem_wf, parent, false);
            
            TextView     titleTextView  = (TextView)  row.findViewById(R.id.titleTextView);
            TextView     nameTextView   = (TextView)  row.findViewById(R.id.nameTextView);
            ProgressBar searchProgressBar = (ProgressBar) row.findViewById(R.id.searchProgressBar);
            
            if (position == 4) {
            	if (mShow) {
            		// The resource is formatted with an empty argument, and the progress bar is
            		// left visible while searching.
            		titleTextView.setText(String.format(mContext.getString(R.string.wfencours), ""));
            	} else {
            		titleTextView.setText(String.format(mContext.getString(R.string.selectmodule), ""));
            		searchProgressBar.setVisibility(View.GONE);
            	}
                nameTextView.setVisibility(View.GONE);
            } else {
            	// Module rows hide the title and show only the name.
            	titleTextView.setVisibility(View.GONE);
            }
            
            if (position >= START_INDEX_MODULE) {
            	searchProgressBar.setVisibility(View.GONE);
            	int index = position - START_INDEX_MODULE;
            	// Guards against a list replaced through setList with fewer entries than the count
            	// the list view was built from.
            	if (index < mBundleArray.size()) {
            		Bundle bleBundle = mBundleArray.get(index);
    	            int nameColor = mContext.getResources().getColor(R.color.blackcolor);	
    	            // Entries flagged as installing get the install colour; all others stay black.
    	            if (bleBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall")) {
    		            nameColor = mContext.getResources().getColor(R.color.install_color);
    	            }
    	            // Entries flagged for DFU are shown as the name followed by the address in
    	            // brackets; the others show the name alone.
    	            if (bleBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu")) {
    		           	nameTextView.setText(String.format("%s (%s)", 
    		           			           bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.name"),
    		           			           bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse")));
    	            } else {
    	            	nameTextView.setText(bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.name"));
    	            }
                    nameTextView.setTextColor(nameColor);
            	}
            }

        }
        
        return row;
	}
}
