/*
 * Lists the stations of mCpyProduct, one row per output: the row count comes from getNbOut and
 * each row reads mID.mStations[position], whatever the Product list holds. Row colour gives the
 * state: grey when offline, red for an anomaly on a running station, green for a station running
 * cleanly, and black otherwise. The station the product reports as current shows its remaining
 * time while a cycle runs, and every other row shows its set duration.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

public class ModuleListAdapter extends ArrayAdapter<Product>
{
	private Context mContext;
	private int mLayoutResourceId;
	private Product mCpyProduct = null;
	private boolean mBatteryAlert = false;
	
	public ModuleListAdapter(Context context, int layoutResourceId, ArrayList<Product> products)
	{
		super(context, layoutResourceId, products);
		mContext = context;
		mLayoutResourceId = layoutResourceId;
		// The first product is the initial source, so an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		mCpyProduct = products.get(0);
	}

	/**
	 * Sends no change notification; rows show the new product when they are next redrawn.
	 */
	public void setCpyProduct(Product cpyProduct)
	{
		mCpyProduct = cpyProduct;
	}
	
	/**
	 * Nothing in this class clears the alert once it is set; while set, it turns the running
	 * station red.
	 */
	public void setBatteryAlert()
	{
		mBatteryAlert = true;
	}
	
	@Override
	public int getCount()
	{
		// Replaces the backing list size, so the row count follows the displayed product's
		// outputs.
		return mCpyProduct.mMD.getNbOut();
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View row = convertView;
    	Holder holder = null;
    	
        // A new row is inflated only when no recycled view is given; its TextViews are cached in a
        // Holder tag so recycled rows skip findViewById.
        if (row == null)
        {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            
            holder = new Holder();
            holder.tvNum = (TextView)row.findViewById(R.id.stationnumTextView);
            holder.tvNom = (TextView)row.findViewById(R.id.stationnomTextView);
            holder.tvPgm = (TextView)row.findViewById(R.id.stationpgmTextView);
            holder.tvDuree = (TextView)row.findViewById(R.id.stationdureeTextView);
            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }
        
		IrrigationStation station = mCpyProduct.mID.mStations[position];
		
		int txtColor;
		
        // getEncoursStation is 1-based, so position 0 matches station 1.
        if (mCpyProduct.mISD.getEncoursStation() == position + 1) // station en cours d'irrigation
        {
            if (!mCpyProduct.mCD.isOnline())
            {
        		txtColor = Color.GRAY;
            }
            else if (mCpyProduct.mISD.getEncoursPgm() != -1) // si en cours
            {
				// Any of an off state above 0, a sensor alert or the battery alert makes the row
				// red.
				if (mCpyProduct.mISD.getOffState() > 0
						|| mCpyProduct.mISD.getSensorAlert() || mBatteryAlert)
                {
            		txtColor = Color.RED;
                }
                else // pas d'anomalie voie en cours
                {
            		txtColor = Color.rgb(0, 204, 128);
                }
            }
            else
            {
        		txtColor = Color.BLACK;
            }

            if (mCpyProduct.mISD.getEncoursPgm() == -1) // pas de cycle en cours ?
            {
    			// Prints value/60 and value%60 with two digits each; for example, 125 shows as
    			// 02:05.
    			holder.tvDuree.setText(String.format("%02d:%02d", station.getDuration()/60, station.getDuration()%60));
            }
            else // cycle en cours
            {
    			holder.tvDuree.setText(String.format("%02d:%02d", mCpyProduct.mISD.getDureeRestante()/60, mCpyProduct.mISD.getDureeRestante()%60));
            }
        }
        else // pas dans la station en cours d'irrigation
        {
			holder.tvDuree.setText(String.format("%02d:%02d", station.getDuration()/60, station.getDuration()%60));
			if (mCpyProduct.mCD.isOnline())
			{
				txtColor = Color.BLACK;
			}
			else
			{
				txtColor = Color.GRAY;
			}
        }
        
		holder.tvNum.setText(String.format("%d", position+1));
		holder.tvNum.setTextColor(txtColor);

		holder.tvNom.setText(new String(station.getName()));
		holder.tvNom.setTextColor(txtColor);
			
		// 'A' plus the program index gives a code point that %C prints upper case: 0 shows A and 2
		// shows C.
		holder.tvPgm.setText(String.format("%C", 'A'+station.getPgm()));
		holder.tvPgm.setTextColor(txtColor);
	
		holder.tvDuree.setTextColor(txtColor);
		
        return row;
    }

    static class Holder
    {
        TextView tvNum, tvNom, tvPgm, tvDuree;
    }
}
