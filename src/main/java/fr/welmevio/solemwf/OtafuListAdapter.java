/*
 * Renders the picker's file names as list rows, showing a folder icon for names containing "/" and
 * a firmware file icon for the rest.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class OtafuListAdapter extends ArrayAdapter<String> {
	private final Activity mContext;
	private ArrayList<String> mFileNames;

	/**
	 * Keeps its own reference to the name list, which getView reads by position.
	 */
	public OtafuListAdapter(Activity context, ArrayList<String> web) {
		super(context, R.layout.otafu_listviewsample, web);
		this.mContext = context;
		mFileNames = web;
	}

	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = mContext.getLayoutInflater();
		// A new row is inflated for each position; the passed-in view is not used.
		View rowView = inflater.inflate(R.layout.otafu_listviewsample, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.tvFileName);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageViewFile);
		txtTitle.setText(mFileNames.get(position));

		// folders end with "/"
		if(mFileNames.get(position).contains("/"))
			imageView.setBackgroundResource(R.drawable.otafu_foldericon);
		else
			imageView.setBackgroundResource(R.drawable.otafu_firmwareupdatefileicon);
		return rowView;
	}
}
