/*
 * Draws one row per entry of a shared boolean array, each with a checked or unchecked image and a
 * day label. The row count and content come only from that array, not from items added to the
 * ArrayAdapter. Rows are recycled through a Holder kept in the view tag.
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

// Adapter pour les jours de saisie
public class WeekListAdapter extends ArrayAdapter<int []> {
    /**
     * This is the caller's own array, not a copy. Changes made outside show after the list
     * redraws.
     */
    private boolean [] mSelectedDays;
    /**
     * These are string resource names, looked up at draw time, not text shown directly.
     */
    private static String[] weekDays = { "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche" };
    private int mLayoutResourceId;
    private Context mContext;

    public WeekListAdapter(Context context, int layoutResourceId, boolean[] selectedItems) {
        super(context, layoutResourceId);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mSelectedDays = selectedItems;
    }

    public void setSelectedDays(boolean[] selectedItems) {
        mSelectedDays = selectedItems;
    }

    @Override
    public int getCount() {
        // The count comes from the array length, so the seven day names must cover every index.
        return mSelectedDays.length;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        Holder holder = null;

        // A new row is inflated only when none is recycled. A recycled row reuses the Holder
        // stored in its tag, which avoids repeated view lookups.
        if(row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();
            holder.checkImageView = (ImageView) row.findViewById(R.id.checkImageView);
            holder.dayTextView = (TextView) row.findViewById(R.id.dayTextView);
            row.setTag(holder);
        }
        else {
            holder = (Holder) row.getTag();
        }

        if (mSelectedDays[position])
            holder.checkImageView.setImageResource(R.drawable.checked);
        else
            holder.checkImageView.setImageResource(R.drawable.unchecked);

        // The day name at this position is resolved to a string resource in the app package.
        int id = mContext.getResources().getIdentifier(weekDays[position], "string", mContext.getPackageName());
        holder.dayTextView.setText(id);
        return row;
    }

    static class Holder {
        ImageView checkImageView;
        TextView dayTextView;
    }
}
