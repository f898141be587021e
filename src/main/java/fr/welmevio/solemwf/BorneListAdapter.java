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

import java.util.ArrayList;

/**
 * The items are the Bundles in mDevices. getCount and getView read that list, not the superclass
 * storage.
 */
public class BorneListAdapter extends ArrayAdapter<int[]>	{
	/*
	 * Adapteur de l'affichage de la liste des périphériques associés détectés par
	 * le maître. La liste est fournie sous forme d'ArrayList de Bundle.
	 */

    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<Bundle> mDevices;

	static class Holder
	{
		ImageView checkImageView;		// Coche à gauche
		TextView defaultNameTextView;
	}

	/*
	 * Le holder est un objet contenant les vues utiles afin d'éviter de les
	 * chercher à l'aide de findViewById à chaque getView().
	 */

	public BorneListAdapter(Context context, int layoutResourceId, ArrayList<Bundle> devices)
	{
		/*
		 * Constructeur.
		 */

		super(context, layoutResourceId);

		mContext = context;
		mLayoutResourceId = layoutResourceId;
		mDevices = devices;
	}

	/**
	 * The list is used as given, without a copy. Callers redraw afterwards, for example with
	 * invalidateViews.
	 */
	public void setDevices(ArrayList<Bundle> devices)
	{
		/*
		 * Cette méthode permet de définir une nouvelle liste
		 * de périphériques. 
		 */

		mDevices = devices;
	}

	public int getCount()
	{
		/*
		 * Nombre d'éléments.
		 */

		return mDevices.size();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		Holder holder = null;

		// Rows are reused, so the holder is built only once for each inflated view.
		if (row == null)
		{
			// mContext must be an Activity, otherwise this cast fails.
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new Holder();
			holder.checkImageView = (ImageView)row.findViewById(R.id.checkImageView);
			holder.defaultNameTextView = (TextView)row.findViewById(R.id.defaultNameTextView);
			row.setTag(holder);
		}
		else
			holder = (Holder)row.getTag();

		Bundle device = mDevices.get(position);
		boolean checked = device.getBoolean("selected", false);
		if (checked)
			holder.checkImageView.setImageResource(R.drawable.checked);
		else
			holder.checkImageView.setImageResource(R.drawable.unchecked);

		String name = device.getString("nom");
		// The fallback label is the type, then "_", then characters 4 to 9 of the serial, so the
		// serial must be at least 10 characters long. For example, serial ABCD123456XY with type T
		// gives T_123456.
		if (name == null || name.length() == 0)	{
			String serno = device.getString("numeroserie");
			name = String.format("%s_%s", device.getString("type"), serno.substring(4, 10));
		}
		holder.defaultNameTextView.setText(name);
		return row;
	}
}
