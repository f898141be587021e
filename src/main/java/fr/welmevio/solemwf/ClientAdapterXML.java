/*
 * Draws each row of the Wi-Fi network list from a Bundle that describes one network: a check mark,
 * the SSID, the security label and a signal-strength icon. The adapter holds the same array the
 * activity updates. After the activity rewrites each Bundle's checked value and invalidates the
 * list, the next getView call redraws the marks. Rows are recycled through a Holder kept as the
 * view tag.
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

/**
 * ClientAdapter est un ArrayAdapter personnalise pour afficher la liste des reseaux wifi retournee par le produit
 * 
 */
public class ClientAdapterXML extends ArrayAdapter<Bundle>{

	private Context 							mContext;
	private int 								mLayoutResourceId;
	private Bundle[]							mHotspots = null;

	static class Holder{
		ImageView ivChecked;
		TextView tvTitle;
		TextView tvSecurity;
		ImageView ivWifiLevel;
	}

	/**
	 * Constructeur
	 * 
	 * @param context le contexte
	 * @param layoutResourceId l'id du layout
	 * @param data le tableau de donnees
	 */
	public ClientAdapterXML(Context context, int layoutResourceId, Bundle[] data ) {
		super(context, layoutResourceId, data);
		mContext = context;
		mLayoutResourceId = layoutResourceId;
		mHotspots = data;
	}



	@Override
	public View getView(int position,View convertView,ViewGroup parent) {
		View row = convertView;
		Holder holder = null;

		if (row == null) {

			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);
			holder = new Holder();

			holder.ivChecked = (ImageView)row.findViewById(R.id.checkuncheck);
			holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
			holder.tvSecurity = (TextView) row.findViewById(R.id.securityTextView);
			holder.ivWifiLevel = (ImageView)row.findViewById(R.id.wifilevelImageView);
			row.setTag(holder);

			
		} else {
			holder = (Holder)row.getTag();
		}



		// Each Bundle is read through the keys checked, ssid, securite and rssi. Any nonzero
		// checked value means selected, and a missing key counts as unchecked.
		Bundle hotspot = mHotspots[position];

		// Item coche ?
		if (hotspot.getInt("checked",0) != 0) {
			holder.ivChecked.setImageResource(R.drawable.checked);
		} else {
			holder.ivChecked.setImageResource(R.drawable.unchecked);
		}

		// Le nom du SSID
		holder.tvTitle.setText(hotspot.getString("ssid"));

		// La securite
		String sec = hotspot.getString("securite");
		// Pas de securite alors rien
		if (sec.equalsIgnoreCase("SANS")) {
			// SANS in any letter case shows as an empty security label.
			sec = "";
		}
		holder.tvSecurity.setText(sec);

		// Niveau du signal
		int wl = Integer.parseInt(hotspot.getString("rssi"));
		
		// rssi is stored as text, so it must parse as a whole number or parseInt throws. Then -70
		// and above gives 3 bars, down to -80 gives 2, down to -85 gives 1, lower gives 0, so -82
		// gives 1.
		int nb;
		if (wl >=  -70) {
			nb = 3;
		} else if (wl >= -80) {
			nb = 2;		
		} else if (wl >= -85) {
			nb = 1;		
		} else {
			nb = 0;
		}

		String drawableName = String.format("wifi_rssi_%d",nb); 
		// The name lookup needs drawables wifi_rssi_0 to wifi_rssi_3 in the app package.
		int rId = mContext.getResources().getIdentifier(drawableName, "drawable", mContext.getPackageName());
		holder.ivWifiLevel.setBackgroundResource(rId);
		return row;
	}


}
