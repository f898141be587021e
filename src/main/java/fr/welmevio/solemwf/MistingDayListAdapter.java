/*
 * Renders the weekday selection list, with one row for each entry of a boolean array shared with
 * its owner. Each row shows a checked or unchecked image and a localized day name. The row count
 * comes from that array rather than from the ArrayAdapter's own items, so the owner changes what
 * is shown by editing the array and refreshing the list.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MistingDayListAdapter extends ArrayAdapter<int[]> {

	private Context mContext;
	private int mLayoutResourceId;

	/**
	 * Held by reference, so changes the owner makes to the array appear on the next redraw.
	 */
	private boolean[] mSelectedDays;
	
	/**
	 * These are resource names looked up in getView; entry i names the day for array index i,
	 * starting with Monday.
	 */
	private static String [] weekDays = { "Lundi", "Mardi", "Mercredi", 
										  "Jeudi", "Vendredi", "Samedi", "Dimanche" }; 
	
	public MistingDayListAdapter(Context context, int layoutResourceId, boolean[] days) {
		
		super(context, layoutResourceId);
		
		this.mContext = context;
		this.mLayoutResourceId = layoutResourceId;
		this.mSelectedDays = days;
	}

	public void setSelectedDays(boolean[] p_selectedDays) {
		mSelectedDays = p_selectedDays;
	}
	
	@Override
	public int getCount() {
		// Overrides the item count so it follows the array; the superclass item list is never
		// filled.
		return mSelectedDays.length;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Reuses a recycled row and the Holder stored in its tag, and inflates a new row only when
		// none is passed in.
		View row = convertView;
		Holder holder = null;
		
		if(row == null) {
			// The cast requires the context given to the constructor to be an Activity.
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);
			
			holder = new Holder();
			holder.checkImageView = (ImageView) row.findViewById(R.id.checkImageView);
			holder.dayTextView = (TextView) row.findViewById(R.id.dayTextView);
			
			row.setTag(holder);
		} else {
			holder = (Holder)row.getTag();
		}
		
		//
		// Check/uncheck le jour selonqu'il est selectionne ou non
		// et nom du/de s jours dans la liste
		//
		if (mSelectedDays[position]) {
			holder.checkImageView.setImageResource(R.drawable.checked);
		} else {
			holder.checkImageView.setImageResource(R.drawable.unchecked);
		}
		
		// Looks up the string resource whose name equals the day name, so each entry of weekDays
		// needs a matching string resource.
		int d = mContext.getResources().getIdentifier(weekDays[position], "string", mContext.getPackageName());
		holder.dayTextView.setText(d);
		
		return row;
	}
	
	/**
	 * Keeps a row's child views in its tag so getView skips findViewById on reused rows.
	 */
	static class Holder {

		ImageView checkImageView;
		TextView dayTextView;
	}

}
