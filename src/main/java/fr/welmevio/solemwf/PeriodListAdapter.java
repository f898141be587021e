package fr.welmevio.solemwf;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

//
// PeriodListAdapter :
//
// Adapter de la liste des jours de période : affiche les dates et coche le jour de synchro
//

public class PeriodListAdapter extends ArrayAdapter<int[]> {
	
	private Context mContext;
	private int mLayoutResourceId;		
	private int mSynchroDay;
	
	private String []mDates;

	static class Holder
	{
		ImageView checkImageView;
		TextView dateTextView;
	}
	
	/**
	 * Nothing is passed to the ArrayAdapter's own store. Rows and count come only from mDates,
	 * which is why getCount is overridden.
	 */
	public PeriodListAdapter(Context context, int layoutResourceId, String []dates) {
		super(context, layoutResourceId);
		mContext = context;
		mLayoutResourceId = layoutResourceId;
		mSynchroDay = 0;
		mDates = dates;
}
	
	// On met à jour la donnée synchro
	public void setSynchroDay(int day) {
		// Neither setter refreshes the list. The caller must redraw, as PeriodActivity does with
		// invalidateViews.
		mSynchroDay = day;
	}
	
	// On met à jour le tableau des jours qui sera sollicité à l'affichage
	public void setDates(String []dates) {
		mDates = dates;
	}
	
	@Override
	public int getCount() {
	    return mDates.length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View row = convertView;
	    Holder holder = null;
	    
	    // New rows need mContext to be an Activity for the inflater cast. Recycled rows reuse the
	    // Holder kept in their tag.
	    if(row == null) {
	        // nouvelle vue, on crée la ligne 
	        LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
	        row = inflater.inflate(mLayoutResourceId, parent, false);
	
	        // on mémorise dans holder les vues qui composent la ligne
	        holder = new Holder();
	        holder.checkImageView = (ImageView)row.findViewById(R.id.checkImageView);
	        holder.dateTextView = (TextView)row.findViewById(R.id.dayTextView);
	        row.setTag(holder);
	    } else {
	        // recyclage, convertView est déjà peuplée, on utilise holder
	        holder = (Holder) row.getTag();
	    }

	    // On s'assure la cohérence de mSynchroDay
	    if (mSynchroDay >= mDates.length)
	    	mSynchroDay = mDates.length -1;
	    	
	    // position, comme le synchro jour, va de 0 à getCount() - 1
	    if (position == mSynchroDay) {
	    	// The clamp above writes back into mSynchroDay. For example, 3 dates with synchro 5
	    	// become synchro 2, so the last row is checked.
	    	holder.checkImageView.setImageResource(R.drawable.checked);
	    }
	    else {
	    	holder.checkImageView.setImageResource(R.drawable.unchecked);
	    }
   
	    holder.dateTextView.setText(mDates[position]);
	    
	    return row;
	}
}
