/*
 * Supplies rows for a single-choice list of off-day options, each with a checked or unchecked icon
 * and a label. The caller passes parallel arrays of labels and values, then sets the current value
 * with setState. getView checks the row whose value matches it.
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

public class OffDaysListAdapter extends ArrayAdapter<int[]> {

	private Context mContext;
	private int mLayoutResourceId;
	private String[] mStates;
	private int[] mStatesValues;
	private int mState;
	
	public OffDaysListAdapter(Context context, int layoutResourceId, String[] states, int[] statesValues) {
		super(context, layoutResourceId);
		mContext = context;
		mLayoutResourceId = layoutResourceId;
		// Starts at 0xff (255) until setState is called.
		mState = 0xff;
		mStates = states;
		mStatesValues = statesValues;
	}

	public void setState(int state) {
		mState = state;
	}

	public int setState() {
		return mState;
	}

	@Override
	public int getCount() {
		// The row count comes from the labels array, not from the ArrayAdapter's own items, so
		// statesValues must be at least as long.
		return mStates.length;		
	}
	
	private int getStatePosition() {
		int position = 0;
		// Linear search; when no value matches, the loop ends at the array length, a position no
		// row has, so every row shows unchecked.
		for (position = 0; position < mStatesValues.length; position++) {
			if (mState == mStatesValues[position])
				return position;
		}
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Holder holder;

		if (row == null) {
			// This cast requires the context to be an Activity.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new Holder();
			holder.checkImageView = (ImageView) row.findViewById(R.id.checkImageView);
			holder.offdaysTextView = (TextView) row.findViewById(R.id.offdaysTextView);

			row.setTag(holder);

		} else {
			holder = (Holder) row.getTag();
		}
		
		// Any state above 15 other than 255 is rewritten to 255, so a state of 20 becomes 255 and
		// the row holding 255 is checked.
		if (mState != 255 && (mState > 15 && mState != 0)) {
			mState = 255;
		}

		if (position == getStatePosition()) {
			holder.checkImageView.setImageResource(R.drawable.checked);
		} else {
			holder.checkImageView.setImageResource(R.drawable.unchecked);
		}

		holder.offdaysTextView.setText(mStates[position]);

		return row;
	}

	static class Holder {
		ImageView checkImageView;
		TextView offdaysTextView;
	}
	
}
