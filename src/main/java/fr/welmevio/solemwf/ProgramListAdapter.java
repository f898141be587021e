/*
 * Renders a list of start times, one row per slot, with a label and a clock time. Each entry of
 * the times array is a count of minutes since midnight. It is shown as 24-hour or 12-hour AM/PM
 * text, following the device setting. Negative entries show a placeholder. The row count is held
 * apart from the array and can be changed with setNbStartTimes.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ProgramListAdapter extends ArrayAdapter<int[]> {

	private Context mContext;
	private int mLayoutResourceId;
	/**
	 * Minutes since midnight for each slot. getView indexes this array by position.
	 */
	private int[] mTimes;
	/**
	 * Returned by getCount, so it must not exceed mTimes.length, or getView reads past the array.
	 */
	private int mNbStartTimes;


	static class Holder{
		TextView rankTextView;
		TextView timeTextView;
	}

	public ProgramListAdapter(Context context, int layoutResourceId, int[] times) {
		super(context, layoutResourceId);
		mContext = context;
		mLayoutResourceId = layoutResourceId;
		mTimes = times;
		mNbStartTimes = mTimes.length;
	}

	public void setNbStartTimes(int nbStartTimes) {
		mNbStartTimes = nbStartTimes;
	}

	public void setTimes(int[] times) {
		mTimes = times;
	}

	@Override
	public int getCount() {
		return mNbStartTimes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Holder holder;

		if(row == null) {
			// Requires the adapter's context to be an Activity.
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);
			holder = new Holder();
			holder.rankTextView = (TextView)row.findViewById(R.id.rankTextView);
			holder.timeTextView = (TextView)row.findViewById(R.id.timeTextView);
			row.setTag(holder);
		} else {
			holder = (Holder)row.getTag();
		}

		int t = mTimes[position];
		String dep = mContext.getString(R.string.depart);
		// Positions are zero-based, so row 0 is labelled with number 1.
		holder.rankTextView.setText(String.format("%s %d", dep, (position + 1)));
		if (t < 0) {
			holder.timeTextView.setText("-- : --");
		} else {
			// Example: t = 845 gives hh 14 and mm 5, shown as "14:05" or "02:05 PM".
			int hh = t / 60;
			int mm = t % 60;
			if (DateFormat.is24HourFormat(App.context())) {
				holder.timeTextView.setText(String.format("%02d:%02d", hh, mm));
			} else {
				// In 12-hour mode, hour 0 becomes 12 AM, 12 stays 12 PM and 13 to 23 lose 12.
				if (hh < 12) {
					if (hh == 0) hh = 12;
					holder.timeTextView.setText(String.format("%02d:%02d AM", hh, mm));
				} else {
					if (hh > 12) hh -= 12;
					holder.timeTextView.setText(String.format("%02d:%02d PM", hh, mm));
				}
			}
		}

		return row;
	}
}
