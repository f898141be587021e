/*
 * Fills a help list with two fixed instruction rows followed by one row per module Bundle in the
 * list handed to the constructor or to setList. getCount and getView read that list directly, not
 * the ArrayAdapter's own storage. Every row is inflated anew rather than reusing convertView, so
 * each view sets all of its own content. The string from setBlType goes into the heading of the
 * first module row.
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
import android.widget.TextView;

import fr.welmevio.wfblbases.GeneralData;

import java.util.ArrayList;

public class HelpBlAdapter extends ArrayAdapter<ArrayList<Bundle>>
{
	private Context mContext;
	private String mBlType;
	private ArrayList<Bundle> mBundleArray;

	public HelpBlAdapter(Context context, int textViewResourceId, ArrayList<Bundle> bleBundleArray)
	{
		super(context, textViewResourceId);
		mContext = context;
		mBundleArray = bleBundleArray;
	}

	public void setBlType(String blType)
	{
		mBlType = blType;
	}

	public void setList(ArrayList<Bundle> bleBundleArray)
	{
		mBundleArray = bleBundleArray;
	}

	@Override
	public int getCount()
	{
		// Two instruction rows come before the modules, so three Bundles give a count of 5:
		// positions 0 and 1 are instructions and positions 2 to 4 map to list indexes 0 to 2.
		return mBundleArray.size() + 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The context must be an Activity; any other Context throws ClassCastException here.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View listItem;

		// Positions 0 and 1 are the fixed steps. Only position 0 shows the heading and the image,
		// and row 1 has its image background cleared.
		if(position < 2)
		{
			listItem = inflater.inflate(R.layout.help_listitem, parent, false);
			TextView titleTextView = (TextView) listItem.findViewById(R.id.titleTextView);
			TextView numberTextView = (TextView) listItem.findViewById(R.id.numberTextView);
			TextView didacTextView = (TextView) listItem.findViewById(R.id.didacTextView);
			ImageView didacImageView = (ImageView) listItem.findViewById(R.id.didacImageView);

			if(position == 0)
			{
				titleTextView.setText(R.string.guidebl);
			}
			else
			{
				titleTextView.setVisibility(View.GONE);
			}

			numberTextView.setText(position == 0 ? R.string.onedot : R.string.twodot);
			didacTextView.setText(position == 0 ? R.string.didacBL1 : R.string.didacBL2);

			if(position == 0)
			{
				didacImageView.setBackgroundResource(R.drawable.settings_bluetooth);
			}
			else
			{
				didacImageView.setBackgroundResource(0);
			}
		}
		else
		{
			listItem = inflater.inflate(R.layout.help_listitem_bl, parent, false);
			TextView titleTextView = (TextView) listItem.findViewById(R.id.titleTextView);
			TextView nameTextView = (TextView) listItem.findViewById(R.id.nameTextView);
			ImageView rssiImageView = (ImageView) listItem.findViewById(R.id.rssiImageView);

			if(position == 2)
			{
				// Only the first module row carries the heading, built from the selectmodule
				// string and the value given to setBlType.
				titleTextView.setText(String.format(mContext.getString(R.string.selectmodule), mBlType));
			}
			else
			{
				titleTextView.setVisibility(View.GONE);
			}

			//rssi
			if(position - 2 < mBundleArray.size())
			{
				Bundle bleBundle = mBundleArray.get(position - 2);
				int nameColor = mContext.getResources().getColor(R.color.blackcolor);

				// Modules flagged as in installation are named in the install colour instead of
				// black.
				if(bleBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall"))
				{
					nameColor = mContext.getResources().getColor(R.color.install_color);
				}

				// When the indfu flag is set, the address follows the name in parentheses, so
				// entries that share a name can still be told apart.
				if(bleBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu"))
				{
					nameTextView.setText(String.format("%s (%s)", bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.name"), bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse")));
				}
				else
				{
					nameTextView.setText(bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.name"));
				}
				nameTextView.setTextColor(nameColor);

				// The raw RSSI becomes a level, and the drawable named "rssi_" plus that level is
				// looked up by name at runtime, so a drawable must exist for each level
				// RssiRawToLevel can return.
				String rssi = String.format("rssi_%d", GeneralData.RssiRawToLevel(bleBundle.getInt("fr.welmevio.wfblbases.cteswfbl.rssi")));
				int rId = mContext.getResources().getIdentifier(rssi, "drawable", mContext.getPackageName());
				rssiImageView.setImageResource(rId);
			}
		}

		return listItem;
	}
}
