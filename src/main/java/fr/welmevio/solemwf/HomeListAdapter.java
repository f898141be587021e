/*
 * Draws one list row per product: an icon chosen by the product's exact class, a refresh bar on
 * the single row marked as updating, and title and status colours that follow the connection
 * state. getView reuses recycled rows through a Holder kept in the row tag and resets the alert
 * icon to invisible. It then hands the row to one of three helpers: Bluetooth products not yet
 * queried, battery products judged by their parent, and mains products judged by their own online
 * state. The battery helper searches the same list the adapter displays for the parent product.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

import java.util.ArrayList;

public class HomeListAdapter extends ArrayAdapter<Product> {
	/**
	 * Caches the child views of one inflated row so a recycled row skips the findViewById lookups.
	 */
	static class Holder {
		ImageView ivProduct;
		ImageView ivAlert;
		TextView tvTitle;
		TextView tvStatus;
		ProgressBar pbRefresh;

	}

	private Context mContext;
	/**
	 * Position of the row that shows the refresh bar; -1 matches no position, so no bar shows.
	 */
	private int mUpdatingItem;
	private ArrayList<Product> mProductList = null;

	public HomeListAdapter(Context context, int resource, ArrayList<Product> objects) {
		super(context, resource, objects);
		mContext = context;
		mProductList = objects;
		mUpdatingItem = -1;
	}

	/**
	 * Only stores the position; the bar changes the next time getView draws that row.
	 */
	public void setUptadingItem(int item) {
		mUpdatingItem = item;
	}

	@Override
	public int getCount() {
		return mProductList.size();
	}

	/**
	 * A battery product counts as connected only when its parent is online; the parent is the list
	 * entry whose serial number equals this product's parent serial, compared ignoring case.
	 */
	private void traiteProduitPiles(Product prdTrt, Holder holder) {
		int color;
		boolean welmevioLocalServer;

		welmevioLocalServer = false;
		// Stops at the first match; if nothing matches, the flag stays false and the alert icon
		// keeps the INVISIBLE state set in getView.
		for (Product p : mProductList) {
			if (p.mMD.getSN().equalsIgnoreCase(prdTrt.mGD.getParentSN())) {
				welmevioLocalServer = p.mCD.isOnline();
				// The internet icon shows when the online parent is reached through the web server
				// rather than by net.
				if (!p.mCD.isByNet() && p.mCD.isByWebSrv() && welmevioLocalServer) {
					holder.ivAlert.setBackgroundResource(R.drawable.internet);
					holder.ivAlert.setVisibility(View.VISIBLE);
				} else
					holder.ivAlert.setVisibility(View.GONE);
				break;
			}
		}
		if (!welmevioLocalServer) {
			color = 0xFFCCCCCC;
			holder.tvStatus.setText(R.string.deconnecte);
		} else {
			color = 0xFF000000;
			holder.tvStatus.setText("");
		}
		holder.tvTitle.setTextColor(color);
		holder.tvStatus.setTextColor(color);
	}

	/**
	 * A non-zero Bluetooth key shows the padlock; a null device greys the row, otherwise getView's
	 * black text and empty status stay.
	 */
	private void traiteProduitBle(Product prdTrt, Holder holder) {
		if (prdTrt.mGD.getBluetoothKey() != 0) {
			holder.ivAlert.setBackgroundResource(R.drawable.cadenas);
			holder.ivAlert.setVisibility(View.VISIBLE);
		} else
			holder.ivAlert.setVisibility(View.GONE);

		if (prdTrt.mCD.getBluetoothDevice() == null) {
			holder.tvTitle.setTextColor(0xFFCCCCCC);
			holder.tvStatus.setTextColor(0xFFCCCCCC);
			holder.tvStatus.setText(R.string.deconnecte);
		}
	}

	private void traiteProduitSecteur(Product prdTrt, Holder holder) {
		int color;

		// The alert icon is set only when the product is online; offline rows keep the INVISIBLE
		// state from getView.
		if (prdTrt.mCD.isOnline()) {
			color = 0xFF000000;
			holder.tvStatus.setText("");
			if (!prdTrt.mCD.isByNet() && prdTrt.mCD.isByWebSrv()) {
				holder.ivAlert.setBackgroundResource(R.drawable.internet);
				holder.ivAlert.setVisibility(View.VISIBLE);
			} else
				holder.ivAlert.setVisibility(View.GONE);
		} else {
			color = 0xFFCCCCCC;
			holder.tvStatus.setText(R.string.deconnecte);
		}

		holder.tvTitle.setTextColor(color);
		holder.tvStatus.setTextColor(color);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Holder holder = null;
		Product curProduct;

		curProduct = mProductList.get(position);

		if (row == null) {
			// The context given to the constructor must be an Activity, or this cast throws
			// ClassCastException.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			holder = new Holder();

			row = inflater.inflate(R.layout.home_listitem, parent, false);
			holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
			holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
			holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
			holder.tvStatus = (TextView) row.findViewById(R.id.statusTextView);
			holder.pbRefresh = (ProgressBar) row.findViewById(R.id.refreshBar);

			row.setTag(holder);
		} else
			holder = (Holder) row.getTag();

		// A recycled row may still carry the previous product's alert state, and some helper paths
		// leave the icon untouched.
		holder.ivAlert.setVisibility(View.INVISIBLE);

		// Uses exact class equality, so a subclass of these types falls through to the default
		// icon.
		if (curProduct.getClass().equals(WFIS.class))
			holder.ivProduct.setImageResource(R.drawable.wf_is_icon);
		else if (curProduct.getClass().equals(BLIS.class))
			holder.ivProduct.setImageResource(R.drawable.bl_is_icon);
		else if (curProduct.getClass().equals(WFOL.class) || curProduct.getClass().equals(BLOL.class))
			holder.ivProduct.setImageResource(R.drawable.bl_ol_icon);
		else if (curProduct.getClass().equals(BLNR.class))
			holder.ivProduct.setImageResource(R.drawable.bl_nr_icon);
		else if (curProduct.getClass().equals(WFIP_EU.class) || curProduct.getClass().equals(WFIP_US.class))
			holder.ivProduct.setImageResource(R.drawable.wf_ip_icon);
		else if (curProduct.getClass().equals(BLIP.class))
			holder.ivProduct.setImageResource(R.drawable.bl_ip_icon);
		else
			holder.ivProduct.setImageResource(R.drawable.wf_mb_icon);

		if (position == mUpdatingItem)
			holder.pbRefresh.setVisibility(View.VISIBLE);
		else
			holder.pbRefresh.setVisibility(View.INVISIBLE);

		holder.tvTitle.setText(curProduct.mGD.getName());
		// Products not yet queried show black with an empty status, and only Bluetooth ones get
		// further treatment; the battery and mains checks apply only after a query.
		if (!curProduct.mCD.isQueried()) {
			holder.tvTitle.setTextColor(0xFF000000);
			holder.tvStatus.setTextColor(0xFF000000);
			holder.tvStatus.setText("");
			if (WFBLUtils.isBluetooth(curProduct.mMD.getType()))
				traiteProduitBle(curProduct, holder);
		} else if (WFBLUtils.isBattery(curProduct.mMD.getType()))
			traiteProduitPiles(curProduct, holder);
		else
			traiteProduitSecteur(curProduct, holder);

		return row;
	}
}
