/*
 * Shows the identity of the product held by the App as the original, including its type label,
 * address, default name or SSID, serial number and software version. It also offers erase and
 * firmware-update actions, and each one ends the activity with its own result code. The type label
 * starts as the manufacturer label for the product's type. It is then cut, rewritten or extended
 * by product class and by words found in the package name, and the same buffer feeds the Bluetooth
 * default name. Erasing resets data on the copy product, not the original, so the caller receives
 * the erased copy.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

public class InfoActivity extends Activity {
	static final int INFO_ACTIVITY = 18753;
	/**
	 * Result code returned after a confirmed erase.
	 */
	static final int INFO_ACTIVITY_RESULT_ERASE = 0x494145;
	/**
	 * Result code returned after the user confirms a firmware update.
	 */
	static final int INFO_ACTIVITY_RESULT_DFU = 0x445546;

	private App mApp;

	private TextView mTypeTextView;
	private TextView mLibAddressTextView;
	private TextView mAddressTextView;
	private TextView mLibSsidOrDefaultNameTextView;
	private TextView mSsidOrDefaultNameTextView;
	private TextView mSerieTextView;
	private TextView mSoftTextView;
	private Button mEraseButton;
	private Button mDfuButton;
	/**
	 * The original supplies everything displayed; the copy is the one that erase resets.
	 */
	private Product mOrgProduct;
	private Product mCpyProduct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		StringBuffer str;

		mApp = (App)getApplication();
		mOrgProduct = mApp.getOrgProduct();
		mCpyProduct = mApp.getCpyProduct();

		mTypeTextView = (TextView) findViewById(R.id.typeTextView);
		mLibAddressTextView = (TextView) findViewById(R.id.libaddressTextView);
		mAddressTextView = (TextView) findViewById(R.id.addressTextView);
		mLibSsidOrDefaultNameTextView = (TextView) findViewById(R.id.libssidordefaultnameTextView);
		mSsidOrDefaultNameTextView = (TextView) findViewById(R.id.ssidordefaultnameTextView);
		mSerieTextView = (TextView) findViewById(R.id.serieTextView);
		mSoftTextView = (TextView) findViewById(R.id.softTextView);
		mEraseButton = (Button) findViewById(R.id.eraseButton);
		mDfuButton = (Button) findViewById(R.id.dfuButton);

		// Non-Bluetooth products get a different erase label.
		if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
			mEraseButton.setText(R.string.effacerprogdurees);

		str = new StringBuffer(WFBLUtils.DonneLibelleManufacturerType(mOrgProduct.mMD.getType()));
		if (WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
			mLibAddressTextView.setText(getString(R.string.hwaddr2p));
			mLibSsidOrDefaultNameTextView.setText(getString(R.string.defaultname2p));
			String strnb = Integer.toString(mOrgProduct.mMD.getNbOut());
			// The default name is BL4OL- plus the address without colons from its seventh
			// character; for example AA:BB:CC:DD:EE:FF gives AABBCCDDEEFF and then BL4OL-DDEEFF.
			// An address shorter than six characters after colon removal throws
			// StringIndexOutOfBoundsException.
			if (mOrgProduct.getClass().equals(BLOL.class) || mOrgProduct.getClass().equals(WFOL.class)) {
				mSsidOrDefaultNameTextView.setText(String.format("BL4OL-%s", mOrgProduct.mMD.getAddress().replace(":", "").substring(6)));
			} else if (mOrgProduct.getClass().equals(BLNR.class)) {
				// Takes the first five characters of the type label with any dash removed, so the
				// label must be at least five characters long.
				String str1 = str.substring(0, 5).replace("-", "");
				String str2 = mOrgProduct.mMD.getAddress().replace(":", "").substring(6);
				mSsidOrDefaultNameTextView.setText(String.format("%s-%s", str1, str2));
			} else {
				if (mApp.getPackageName().contains("krain")) {
					// StringBuffer.replace has an exclusive end, so characters 3 and 4 become KR;
					// this also changes the type label shown below.
					str.replace(3, 5, "KR");
					String str1bis =  String.format("BLKR%s",strnb);
					String str2 = mOrgProduct.mMD.getAddress().replace(":", "").substring(6);
					mSsidOrDefaultNameTextView.setText(String.format("%s-%s", str1bis , str2));}
				else {
				// The dash in the first five label characters becomes the output count; for
				// example AB-CD with 4 outputs gives AB4CD.
				String str1 = str.substring(0, 5).replace("-", strnb);
				String str2 = mOrgProduct.mMD.getAddress().replace(":", "").substring(6);
				mSsidOrDefaultNameTextView.setText(String.format("%s-%s", str1, str2));}
			}
		} else {
			mLibAddressTextView.setText(getString(R.string.macaddr2p));
			mLibSsidOrDefaultNameTextView.setText(getString(R.string.ssid2p));
			mSsidOrDefaultNameTextView.setText(mOrgProduct.mGD.getSsidInstall());
		}

		// Shows the same hardware address as a single run of hex characters with no colons.
		mAddressTextView.setText(mOrgProduct.mMD.getAddress().replace(":", ""));

		// Region and output-count suffixes depend on the exact runtime class, so a subclass gets
		// none.
		if (mOrgProduct.getClass().equals(WFMB_EU.class)) {
			str.append("-EU");
		} else if (mOrgProduct.getClass().equals(WFIP_EU.class)) {
			str.append(String.format("-%s", mOrgProduct.mMD.getNbOut()));
			str.append("-EU");
		} else if (mOrgProduct.getClass().equals(WFMB_US.class)) {
			str.append("-US");
		} else if (mOrgProduct.getClass().equals(WFIP_US.class)) {
			str.append(String.format("-%s", mOrgProduct.mMD.getNbOut()));
			str.append("-US");
		} else if (mOrgProduct.getClass().equals(BLIS.class) || mOrgProduct.getClass().equals(BLIP.class) || mOrgProduct.getClass().equals(WFIS.class)) {
			// The krain and jardibric packages append the output count without a dash.
			if (mApp.getPackageName().contains("krain"))
				str.append(String.format("%s",mOrgProduct.mMD.getNbOut()));
			else if (mApp.getPackageName().contains("jardibric"))
				str.append(String.format("%s",mOrgProduct.mMD.getNbOut()));
			else {
				str.append(String.format("-%s", mOrgProduct.mMD.getNbOut()));
			}
		}

		// Added after every other suffix, so -J always ends the label for jardibric packages.
		if (mApp.getPackageName().contains("jardibric"))
			str.append("-J");

		mTypeTextView.setText(str.toString());

		// Bluetooth serial numbers are shown with their last two character pairs swapped
		if (WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()) && mOrgProduct.mMD.getSN().length() == 14)
			mSerieTextView.setText(
					String.format("%s%s%s", mOrgProduct.mMD.getSN().substring(0, 10), mOrgProduct.mMD.getSN().substring(12, 14), mOrgProduct.mMD.getSN().substring(10, 12)));
		else
			mSerieTextView.setText(mOrgProduct.mMD.getSN());

		mSoftTextView.setText(mOrgProduct.mMD.getVSoftString());

		// Without a copy there is nothing to reset, so erase is hidden; DFU visibility is decided
		// again below.
		if (mCpyProduct == null) {
			mEraseButton.setVisibility(View.INVISIBLE);
			mDfuButton.setVisibility(View.INVISIBLE);
		}

		// The DFU button is disabled offline and its text colours drop to alpha 96 of 255.
		if (!mOrgProduct.mCD.isOnline()) {
			mDfuButton.setEnabled(false);
			ColorStateList csl = mDfuButton.getTextColors();
			mDfuButton.setTextColor(csl.withAlpha(96));
		}

		// Overrides the earlier visibility, so DFU shows only for an online Bluetooth product that
		// has an update available.
		if (WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()) && VersionManager.isUpdateAvailable(this, mOrgProduct) && mOrgProduct.mCD.isOnline()) {
			mDfuButton.setVisibility(View.VISIBLE);
		} else {
			mDfuButton.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Marks the exit as cancelled before the default back handling finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			setResult(RESULT_CANCELED);
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks for confirmation; only the positive answer resets the copy product and closes the
	 * activity with the erase result.
	 */
	public void onClickErase(View v) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.confirmereffacer);
		adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Disabling the button blocks a second erase while the activity is finishing.
				mEraseButton.setEnabled(false);
				// Types 66 and 67 clear their mRD data and call mRSD.doReset; other types clear
				// mID, and mMiD too when present.
				if (mOrgProduct.mMD.getType() == 66 || mOrgProduct.mMD.getType() == 67) {
					mCpyProduct.mRD.resetAll();
					mCpyProduct.mRSD.doReset();
				} else {
					mCpyProduct.mID.resetAll();
					if (mCpyProduct.mMiD != null)
						mCpyProduct.mMiD.resetAll();
				}

				setResult(INFO_ACTIVITY_RESULT_ERASE);
				finish();
			}
		});

		// The message view exists once show() has built the dialog; 0x11 equals Gravity.CENTER.
		TextView tv = (TextView) adb.show().findViewById(android.R.id.message);
		tv.setGravity(0x11);
	}

	/**
	 * Only confirms; the update itself is left to whoever reads the DFU result code.
	 */
	public void onClickDfu(View v) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.miseajourtitre);
		adb.setNegativeButton(R.string.plustard, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		adb.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setResult(INFO_ACTIVITY_RESULT_DFU);
				finish();
			}
		});

		TextView tv = (TextView) adb.show().findViewById(android.R.id.message);
		tv.setGravity(0x11);
	}

	protected Handler mIHTTPInstallHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

}
