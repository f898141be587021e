/*
 * Shows one irrigation module, with two products: mOrgProduct holds the device's last known state
 * and mCpyProduct is the working copy the user edits, and the transmit button appears whenever
 * their programs or names differ. onCreate wires the controls, then either offers to resume a
 * saved pending edit or, when online, starts an exchange through requestInfo or requestRead.
 * Answers arrive in manageAnswer, which dispatches on mPhase to update, save and reconcile both
 * products and often chains a status request. A handler-posted runnable repeats status requests,
 * normally every STATUS_DELAY ms. The request methods are empty here, so nothing is sent unless a
 * subclass supplies them.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

public class ModuleActivity extends WFBLActivity {

	/**
	 * Records which child screen was opened last, so onResume knows what to reconcile when this
	 * activity comes back to the front; reset to LAUNCHED_NONE once handled.
	 */
	private static final int LAUNCHED_NONE = 0;
	private static final int LAUNCHED_INFO = 1;
	private static final int LAUNCHED_MANUAL = 2;
	private static final int LAUNCHED_PROGRAM = 3;
	private static final int LAUNCHED_VALVES = 4;
	private static final int LAUNCHED_ON_OFF = 5;

	static final int MODULE_ACTIVITY = 19791;
	/**
	 * Milliseconds, as passed to postDelayed: 30000 gives a 30 second gap between automatic status
	 * polls.
	 */
	static final int STATUS_DELAY = 30000;

	protected ListView mValveListView;

	private ModuleListAdapter mListAdapter;

	/**
	 * manageAnswer reads mPhase to know which request an answer belongs to; this class never
	 * assigns it beyond PHASE_NONE, so the code that sends a request must set the matching phase
	 * first.
	 */
	static final int PHASE_NONE = 0;
	static final int PHASE_READ = 1;
	static final int PHASE_STATUS = 2;
	static final int PHASE_CONFIG = 3;
	static final int PHASE_KEY = 4;
	static final int PHASE_RESET_STATION = 5;
	static final int PHASE_NAME_BL = 6;

	protected int mPhase = PHASE_NONE;

	protected Product mMBParent; // référence sur le produit parent d'une voie virtuelle
	/**
	 * Editable working copy shown in the list and shared through mApp; mOrgProduct stays the
	 * device-side reference it is compared with.
	 */
	protected Product mCpyProduct;
	/**
	 * Pending edit saved from an earlier session; non-null only until initialChoice or the
	 * PHASE_READ answer consumes or discards it.
	 */
	protected Product mLastProduct;

	private Button mManualButton;
	private Button mManualImgButton;
	private TextView mManualTextView;
	private TextView mListTitleTextView;
	private Button mProgramButton;
	private Button mProgramImgButton;
	private Button mOnOffButton;
	private Button mOnOffImgButton;
	private Button mNewKeyButton;
	private Button mNewkeyImgButton;
	private TextView mStateTextView;
	private TextView mOffStateTextView;
	private ImageView mAlertImageView;
	private ImageView mBatteryImageView;
	private ImageView mRssiImageView;
	private Button mRefreshButton;

	private int mLaunched;
	/**
	 * Values applied to both products only when the PHASE_KEY or PHASE_NAME_BL answer comes back
	 * without errors.
	 */
	protected int mNewCode;
	protected String mNewNameBL;

	/**
	 * Once set by a "pile" alarm it is never cleared here, and it turns the running-state texts
	 * red in updateManualButton and updateStateButton.
	 */
	private boolean mBatteryAlert = false;
	/**
	 * Shared by the "pile" alarm dialog and the empty-battery dialog, so at most one battery
	 * dialog appears per activity instance.
	 */
	private boolean mBatteryReported;
	protected boolean mImmediateStatus = false;
	/**
	 * Keeps the lost-connection sound and message to the first failed answer; later failures only
	 * set the screen offline.
	 */
	protected boolean mWarningTold = false;
	protected int mStatusLaps;

	public static final int RESULT_ROOT = Activity.RESULT_FIRST_USER;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.module_activity);
		getActionBar().hide();
		mLaunched = LAUNCHED_NONE;
		mBatteryReported = false;
		mInForeground = true;
		// positionnement sur le produit dans ModuleMgr
		mOrgProduct = mApp.getOrgProduct();
		// créer une copie du produit si pas déjà en progress
		mCpyProduct = DataManager.loadProduct(mOrgProduct.mMD.getType(), mOrgProduct.mMD.getSN());
		
	// si cet appareil est une voie virtuelle, rechercher l'appareil parent
	if (mOrgProduct.mMD.getType() == 250 || mOrgProduct.mMD.getType() == 242)
		for (int i=0; i<mApp.mProductArray.size(); ++i)
			if (mApp.mProductArray.get(i).mMD.getSN().equals(mOrgProduct.mGD.getParentSN())) {
				// The parent is the loaded product whose serial equals this product's parent
				// serial; if none matches, mMBParent stays null and every parent rule below is
				// skipped.
				mMBParent = mApp.mProductArray.get(i);
				break;
			}
		// Shares the copy through mApp; initialChoice shares it again if it is replaced by the
		// resumed edit.
		mApp.setCpyProduct(mCpyProduct);

		mDeviceIsOnline = mOrgProduct.mCD.isOnline();

		// associer le contrôles

		mManualButton = (Button)findViewById(R.id.manualButton);
		mManualImgButton = (Button)findViewById(R.id.manualImgButton);
		mManualTextView = (TextView)findViewById(R.id.manualTextView);
		mProgramButton = (Button)findViewById(R.id.programButton);
		mProgramImgButton = (Button)findViewById(R.id.programImgButton);
		mOnOffButton = (Button)findViewById(R.id.onOffButton);
		mOnOffImgButton = (Button)findViewById(R.id.onOffImgButton);
		mOffStateTextView = (TextView)findViewById(R.id.offStateTextView);
		mAlertImageView = (ImageView)findViewById(R.id.alertImageView);
		mListTitleTextView = (TextView)findViewById(R.id.listTitleTextView);

		initGUID();
		
		// Uses exact class equality, so only a ModuleHttpActivity instance counts, not any other
		// subclass.
		InternetButtonVisibility(this.getClass().equals(ModuleHttpActivity.class),mOrgProduct);

		if (this.getClass().equals(ModuleHttpActivity.class))
			initGestionNomV4();

		mStateTextView = (TextView)findViewById(R.id.stateTextView);

		int typePBE = mOrgProduct.mMD.getType();
		mRefreshButton = (Button)findViewById(R.id.refreshButton);
		// Only these three types keep a battery icon; for the rest mBatteryImageView stays null,
		// which updateStateButton checks before using it.
		if (typePBE == 226 || typePBE == 242 || typePBE == 250)
			mBatteryImageView = (ImageView)findViewById(R.id.batteryImageView);
		else
			findViewById(R.id.batteryImageView).setVisibility(View.GONE);

		// New-key controls exist only for Bluetooth types; elsewhere the two key buttons stay
		// null, which setGrayed and setOnLine check.
		if (!WFBLUtils.isBluetooth(typePBE)) {
			findViewById(R.id.newkeyRelativeLayout).setVisibility(View.GONE);
			findViewById(R.id.newkeyView).setVisibility(View.GONE);
		}
		else {
			mNewKeyButton = (Button)findViewById(R.id.newkeyButton);
			mNewkeyImgButton = (Button)findViewById(R.id.newkeyImgButton);
		}

		// Type 18 hides the signal icon and leaves mRssiImageView null, which updateStateButton
		// checks.
		if (mOrgProduct.mMD.getType() == 18)
			findViewById(R.id.rssiImageView).setVisibility(View.GONE);
		else
			mRssiImageView = (ImageView)findViewById(R.id.rssiImageView);


		// When a product with a parent is reached only through the web server and the parent
		// reports software "4.1.3", the name button is kept disabled and grey. setGrayed,
		// showBusy and setOnLine repeat this rule so it is never undone.
		if (isNameFixed()) {
			mNameButton.setEnabled(false);
			mNameButton.setTextColor(Color.LTGRAY);
		}

		// Both read only mOrgProduct, so they can run before any device answer; the list view is
		// not needed yet.
		updateManualButton();
		updateStateButton();

		mValveListView = (ListView)findViewById(R.id.valveListView);
		mValveListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleListClick(position);
			}
		});

		mEnteteTextView.setText(mOrgProduct.mGD.getName());
		// associer le contenu de la liste
		ArrayList<Product> Products = new ArrayList<Product>(1);
		Products.add(mCpyProduct);
		mListAdapter = new ModuleListAdapter(this, R.layout.module_listitem, Products);
		mValveListView.setAdapter(mListAdapter);

		// Must follow the list setup, because setOnLine calls invalidateViews on mValveListView.
		setOnLine(mOrgProduct.mCD.isOnline());
		initRunnableStatusDetect();

		mLastProduct = DataManager.loadCurrentProduct(mOrgProduct.mMD.getSN());

		// The resume dialog cannot be cancelled, so initialChoice runs only after the user picks
		// yes or no.
		if (mLastProduct != null) {
			final AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(R.string.reprendre);
			adb.setCancelable(false);
			adb.setNegativeButton(R.string.non,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							initialChoice(false);
						}
					});
			adb.setPositiveButton(R.string.oui,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							initialChoice(true);
						}
					});
			centerAlertDlg(adb.show());
		}
		else {
			DataManager.dropCurrent(mOrgProduct.mMD.getSN());
			initialChoice(false);
		}


		// message de mise à jour si connecté sans passer par le serveur web
		if ((mDeviceIsOnline && !mOrgProduct.mCD.isByWebSrv() && (this.getClass().equals(ModuleHttpActivity.class) || this.getClass().equals(ModuleTcpActivity.class))))
			showMsgUpdate(mOrgProduct);
	}


	@Override
	protected void onDestroy() {
		// Before leaving, a product with a parent takes the parent's web id and network and
		// web-server flags, so mOrgProduct ends up with the parent's routing.
		if (mMBParent != null) {
			mOrgProduct.mMD.setIDWeb(mMBParent.mMD.getIDWeb());
			mOrgProduct.mCD.setByNet( mMBParent.mCD.isByNet() );
			mOrgProduct.mCD.setByWebSrv( mMBParent.mCD.isByWebSrv() );
		}
		super.onDestroy();
	}

	// A product with a parent, reached only through the web server, whose parent runs software
	// "4.1.3": its name cannot be changed.
	private boolean isNameFixed() {
		return mMBParent != null && !mOrgProduct.mCD.isByNet() && mOrgProduct.mCD.isByWebSrv() && mMBParent.mMD.getVSoftString().equals("4.1.3");
	}

	private void setGrayed(boolean lGrayed) {
		// Light grey marks offline; the name button keeps grey under the parent rule even when the
		// rest turns black.
		int couleurTexte = lGrayed ? Color.LTGRAY : Color.BLACK;
		mListTitleTextView.setTextColor(couleurTexte);
		mManualTextView.setTextColor(couleurTexte);
		if (mMBParent != null) {
			// voie virtuelle via le serveur web : nom non modifiable en 4.1.3
			if (!mOrgProduct.mCD.isByNet() && mOrgProduct.mCD.isByWebSrv())
			{
				if (mMBParent.mMD.getVSoftString().equals("4.1.3"))
					mNameButton.setTextColor(Color.LTGRAY);
				else
					mNameButton.setTextColor(couleurTexte);
			}
			else
				mNameButton.setTextColor(couleurTexte);
		}
		else
			mNameButton.setTextColor(couleurTexte);

		mProgramButton.setTextColor(couleurTexte);
		mOnOffButton.setTextColor(couleurTexte);
		mStateTextView.setTextColor(couleurTexte);
		if (mNewKeyButton != null)
			mNewKeyButton.setTextColor(couleurTexte);
		if (mInternetButton != null)
			mInternetButton.setTextColor(couleurTexte);
	}


	/**
	 * Refreshes displays and enables or greys the online-only controls together. Example: online
	 * with isNameFixed true leaves every button enabled except the name button.
	 */
	protected void setOnLine(boolean enLigne) {
		mValveListView.invalidateViews();
		updateStateButton();
		updateTransmitButton();
		if (mRefreshButton != null)
			mRefreshButton.setEnabled(enLigne);
		if (mNewKeyButton != null)
			mNewKeyButton.setEnabled(enLigne);
		if (mNewkeyImgButton != null)
			mNewkeyImgButton.setEnabled(enLigne);
		if (mInternetButton != null)
			mInternetButton.setEnabled(enLigne);

		mNameButton.setEnabled(enLigne && !isNameFixed());
		setGrayed(!enLigne);
	}


	/**
	 * The saved pending edit is dropped from storage in both branches; when resuming, its data
	 * lives on only in memory.
	 */
	private void initialChoice(boolean lastStatut) {
		DataManager.dropCurrent(mOrgProduct.mMD.getSN());
		if (!mOrgProduct.mCD.isOnline()) {
			// Offline: resuming makes the saved edit the copy, and updateTransmitButton may then
			// show the button, but disabled because the device is offline.
			if (lastStatut) {
				mCpyProduct = mLastProduct;
				mLastProduct = null;
			}
			mListAdapter.setCpyProduct(mCpyProduct);
			mApp.setCpyProduct(mCpyProduct);
			mValveListView.invalidateViews();
			updateTransmitButton();
		}
		else {
			// Online and resuming keeps mLastProduct so the PHASE_READ answer can merge it over
			// freshly read device data.
			if (!lastStatut)
				mLastProduct = null; // pour que la liste soit rechargé après la lecture
			showBusy(true);
			// version logicielle inconnue : identification d'abord
			if (mOrgProduct.mMD.getType() == 242 || mOrgProduct.mMD.getType() == 250) {
				// A version of 0.0.0 means the software version is unknown, so these types are
				// identified first with requestInfo instead of read.
				if (mOrgProduct.mMD.getMajorVSoft() == 0 && mOrgProduct.mMD.getMinorVSoft() == 0 && mOrgProduct.mMD.getBuildVSoft() == 0)
					requestInfo();
				else
					requestRead();
			}
			else
			requestRead();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean lEntranceFromPause;
		// onCreate sets mInForeground to true, so the first onResume after creation counts as a
		// return from pause only if something cleared the flag in between.
		if (!mInForeground) {
			lEntranceFromPause = true;
		} else
			lEntranceFromPause = false;
		mInForeground = true;
		// Returning from a child screen: the Info, Valves and Program screens only change what the
		// transmit button compares, so it is refreshed.
		if (mLaunched != LAUNCHED_NONE) {
			boolean lImmediat = false;
			switch (mLaunched) {
			case LAUNCHED_INFO:
				updateTransmitButton();
				break;
			case LAUNCHED_VALVES:
			case LAUNCHED_PROGRAM:
				updateTransmitButton();
				break;
			case LAUNCHED_MANUAL:
			case LAUNCHED_ON_OFF:
				// tant que la modification n'est pas transmise, valider ce qu'à réalisé l'écran appelé
				mOrgProduct.copyStatusTo(mCpyProduct);
				mOrgProduct.mISD.copyFieldsTo(mCpyProduct.mISD);
				break;
			}
			mLaunched = LAUNCHED_NONE;
			mValveListView.invalidateViews(); // au cas où la base ait été modifiée avant l'appel
			updateManualButton();
			updateStateButton();
			// relancer la détection du statut hors appareils sur batterie
			if (!WFBLUtils.isBattery(mOrgProduct.mMD.getType())) {
				mStatusLaps = 0;
				if (lImmediat)
					mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 500);
				else
					mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
			}
		}
		else if (lEntranceFromPause) {
			// The Bluetooth test comes first, so a Bluetooth battery device is polled through the
			// runnable rather than through onClickRefresh.
			if (WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
				mStatusLaps = 0;
				mStatusDetectHandler.post(mStatusDetectRunnable);
			}
			else if (!WFBLUtils.isBattery(mOrgProduct.mMD.getType())) {
				mStatusLaps = 0;
				mStatusDetectHandler.post(mStatusDetectRunnable);
			}
			else // batterie
				onClickRefresh(null);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		switch (requestCode) {
		case InfoActivity.INFO_ACTIVITY:
			// Result code 4478278 from the info screen is the only one that launches the firmware
			// update for this product.
			if (resultCode == 4478278)
				launchBleDfuActivity(mOrgProduct);
			break;
			
		case 1146439233:
		{
			// This request code is passed on unchanged as this activity's result before it
			// finishes.
			setResult(1146439233);
			finish();
		}
		}
	}

	protected void updateTransmitButton() {
		// Visible when programs or names differ, for example after a rename, and then enabled only
		// while online; when hidden, the enabled state is left as it was.
		int oldVisibility = mTransmitButton.getVisibility();
		int newVisibility = View.INVISIBLE;
		if (mOrgProduct.mID.isProgramDifferent(mCpyProduct.mID))
			newVisibility = View.VISIBLE;
		else if (mOrgProduct.mGD.getName().compareTo(mCpyProduct.mGD.getName()) != 0) {
			newVisibility = View.VISIBLE;
		}

		mTransmitButton.setVisibility(newVisibility);
		
		if (newVisibility == View.VISIBLE)
			{
			if (mOrgProduct.mCD.isOnline())
				enableView(mTransmitButton, true);
			else
				enableView(mTransmitButton, false);
			}

		// The overlay hint follows the button only when the preference is on and the visibility
		// actually changed, so repeated calls do not re-show it.
		if (mApp.getOverlayPreferenceTransmit() && oldVisibility != mTransmitButton.getVisibility()) {
			mOverlayTextView.setVisibility(mTransmitButton.getVisibility());
			mOverlayCheckBox.setVisibility(mTransmitButton.getVisibility());
		}
	}

	protected void updateManualButton() {
		int couleurTexte;
		// Offline gives light grey. Online in manual mode with a running station gives green, or
		// red on a sensor alert, an off state or a battery alert; every other case gives black.
		if (mOrgProduct.mCD.isOnline()) {
			if (mOrgProduct.mISD.getOrgManuel()) {
				if (mOrgProduct.mISD.getEncoursStation() > 0) {
					couleurTexte = Color.rgb(0, 204, 128);
					if (mOrgProduct.mISD.getSensorAlert() || mOrgProduct.mISD.getOffState() != 0 || mBatteryAlert)
						couleurTexte = Color.RED;

					if (mOrgProduct.mISD.getEncoursPgm() != -1) {
						mManualTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
						mManualTextView.invalidate();
					}
				}
				else {
					couleurTexte = Color.BLACK;
					mManualTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					mManualTextView.invalidate();
				}
			}
			else {
				couleurTexte = Color.BLACK;
				mManualTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				mManualTextView.invalidate();
			}
		}
		else {
			couleurTexte = Color.LTGRAY;
		}
		mManualTextView.setTextColor(couleurTexte);
	}

	protected void updateOnOffButton() {
		// Off-state code: 0 clears the text, 255 shows plain off, other values count days.
		// Example: 3 gives off, 3 and the plural day string; 1 uses the singular.
		int state = mOrgProduct.mISD.getOffState();
		if (0 == state)
			mOffStateTextView.setText("");
		else if (255 == state)
			mOffStateTextView.setText(R.string.off);
		else {
			int unite = (1 == state) ? R.string.jour : R.string.jours;
			mOffStateTextView.setText(String.format("%s %d %s", getString(R.string.off), state, getString(unite)));
		}
	}


	protected void updateStateButton() {
		int couleurTexte;

		updateOnOffButton();

		if (mRssiImageView != null) {
			updateRssiImage(mOrgProduct, mRssiImageView);
		}
		if (mBatteryImageView != null) {
			updateBatteryImage(mOrgProduct, mBatteryImageView);
		}

		// Alert, signal and battery icons are refreshed from mOrgProduct each time, before the
		// state text.
		updateValveSensorTimeAlert(mOrgProduct, mAlertImageView);


		// Uses mDeviceIsOnline, not mOrgProduct.mCD.isOnline() as updateManualButton does. Idle
		// gives black, or red with an off state; running gives green, or red on an alert.
		if (mDeviceIsOnline) {
			mStateTextView.setText(Utilitaires.ChaineStatutIrrigation(mOrgProduct.mISD));
			if (mOrgProduct.mISD.getEncoursStation() <= 0 && mOrgProduct.mISD.getEncoursPgm() <= 0) {
				couleurTexte = mOrgProduct.mISD.getOffState() != 0 ?
						Color.RED : Color.BLACK;
				mManualTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				mManualTextView.invalidate();
			}
			else {
				couleurTexte = Color.rgb(0, 204, 128);
				if (mOrgProduct.mISD.getSensorAlert() || mOrgProduct.mISD.getOffState() != 0 || mBatteryAlert)
					couleurTexte = Color.RED;
			}
		}
		else {
			mStateTextView.setText(R.string.deconnecte);
			couleurTexte = Color.LTGRAY;
		}
		mStateTextView.setTextColor(couleurTexte);
	}


	protected void showBusy(boolean lBusy) {
		// While busy every action is disabled; on release the manual buttons come back only if the
		// device is also online, and the name button stays off under the parent rule.
		boolean lRelease = !lBusy;

		mInfoButton.setEnabled(lRelease);
		mTransmitButton.setEnabled(lRelease);
		if (!lRelease || !mOrgProduct.mCD.isOnline()) {
			mManualButton.setEnabled(false);
			mManualImgButton.setEnabled(false);
		} else {
			mManualButton.setEnabled(lRelease);
			mManualImgButton.setEnabled(lRelease);
			}
		if (mMBParent != null)
			if (!mOrgProduct.mCD.isByNet() && mOrgProduct.mCD.isByWebSrv() && mMBParent.mMD.getVSoftString().equals("4.1.3"))
				mNameButton.setEnabled(false);
			else
				mNameButton.setEnabled(lRelease);
		else
			mNameButton.setEnabled(lRelease);
		mNameImgButton.setEnabled(lRelease);
		mProgramButton.setEnabled(lRelease);
		mProgramImgButton.setEnabled(lRelease);
		mOnOffButton.setEnabled(lRelease);
		mOnOffImgButton.setEnabled(lRelease);
		mValveListView.setEnabled(lRelease);

		if (lBusy)
			mInfoMgr.showProgress(this);
		else
			mInfoMgr.hide();
	}


	public void onClickInfo(View view) {
		mLaunched = LAUNCHED_INFO;
		clickInfo();
	}

	public void onClickTransmit(View view) {
		// An empty error string means the copy passed the consistency check. Polling is stopped
		// first so no status answer interleaves with the configuration exchange.
		String stringError = DataManager.checkConsistencyIrrigation(mCpyProduct);
		if (stringError.length() == 0) {
			mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
			showBusy(true);
			configRequest();
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(stringError);
			adb .setTitle(R.string.erreurspgm)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
			centerAlertDlg(adb.show());
		}
	}

	public void onClickBtn(View view) {
		// Polling stops while a child screen is open; onResume restarts it for non-battery devices
		// on return.
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		Intent partirDe = new Intent();
		switch (view.getId()) {
		case R.id.programButton:
		case R.id.programImgButton:
			mLaunched = LAUNCHED_PROGRAM;
			partirDe.setClass(this, ProgramActivity.class);
			break;
		case R.id.manualButton:
		case R.id.manualImgButton:
			mLaunched = LAUNCHED_MANUAL;
			// The target screen depends on transport: Bluetooth type first, then the exact
			// ModuleHttpActivity class, otherwise the TCP variant.
			if (WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
				partirDe.setClass(this, ManualBleActivity.class);
			} else if (this.getClass().equals(ModuleHttpActivity.class)) {
				partirDe.setClass(this, ManualHttpActivity.class);
			} else {
				partirDe.setClass(this, ManualTcpActivity.class);
			}
			break;
		case R.id.onOffButton:
		case R.id.onOffImgButton:
			mLaunched = LAUNCHED_ON_OFF;
			if (WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
				partirDe.setClass(this, OnOffBleActivity.class);
			} else if (this.getClass().equals(ModuleHttpActivity.class)) {
				partirDe.setClass(this, OnOffHttpActivity.class);
			} else {
				partirDe.setClass(this, OnOffTcpActivity.class);
			}
			break;
		}
		partirDe.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(partirDe);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	public void onClickRefresh(View view) {
		// Cancels any scheduled poll and runs one at once, with mImmediateStatus raised for the
		// code that reads it.
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		mImmediateStatus = true;
		mStatusDetectHandler.post(mStatusDetectRunnable);
	}

	private void handleListClick(int valve) {
		mLaunched = LAUNCHED_VALVES;
		Intent partirDe = new Intent(this, ValvesActivity.class);
		// The clicked position is passed as the station extra; with the single-entry list it is
		// always 0.
		partirDe.putExtra("fr.welmevio.solemwf.station", valve);
		partirDe.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(partirDe);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	/**
	 * Empty here; onClickTransmit leaves the screen busy, and nothing sends the configuration
	 * unless a subclass supplies a body.
	 */
	protected void configRequest() {
	}


	protected void requestInfo() {
	}

	@Override
	protected void requestRead() {
	}

	private void statusRefresh() {
		// Resets the poll counter before asking, as onResume does before posting the runnable.
		mStatusLaps = 0;
		requestStatus();
	}


	protected void requestStatus() {
	}

	/**
	 * A reply of any kind is proof the device is reachable, so the screen is set online before the
	 * contents are examined.
	 */
	protected void manageStatusAnswer(Bundle binBundle) {

		// on considère que si ça répond c'est que l'appareil est en ligne		
		setOnLine(true);
		Bundle mesInformations = binBundle.getBundle("informations");
		if (mesInformations != null) {
			String lAlarme = mesInformations.getString("alarme");
			// A "pile" alarm counts only for battery types and type 226; a "heure" alarm flags
			// both products; no alarm at all clears the time flag, while any other alarm value
			// leaves it unchanged.
			if (lAlarme != null) {
				if (lAlarme.equalsIgnoreCase("pile")
						&& (WFBLUtils.isBattery(mOrgProduct.mMD.getType()) || mOrgProduct.mMD.getType() == 226)) {
					mBatteryAlert = true;
					mListAdapter.setBatteryAlert();
					if (!mBatteryReported)
					{
						mBatteryReported = true;
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setMessage(getString(R.string.batteriealertemessage));
						adb.setTitle(getString(R.string.batteriealerte));
						adb.setPositiveButton("OK",	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						centerAlertDlg(adb.show());
					}
					}
				else if (lAlarme.equalsIgnoreCase("heure")) {
					mOrgProduct.mGD.setAlarmeHeure(true);
					mCpyProduct.mGD.setAlarmeHeure(true);
				}
			} else {
				mOrgProduct.mGD.setAlarmeHeure(false);
				mCpyProduct.mGD.setAlarmeHeure(false);
			}
		}
		Bundle monStatut= binBundle.getBundle("statut");
		if (monStatut != null) {
			// Status goes into both products so comparing them for the transmit button is
			// unaffected, but only the original is saved.
			Utilitaires.setStatusIrrigation(mOrgProduct, monStatut);
			Utilitaires.setStatusIrrigation(mCpyProduct, monStatut);
			DataManager.saveProduct(mOrgProduct, true);
			updateManualButton();
			updateStateButton();
		}

		// An empty battery reading on battery types or type 226 shows one dialog; when it shows,
		// the poll below is skipped, and its OK button reschedules only non-battery devices.
		boolean lBatterieAFaire = true;
		if (WFBLUtils.isBattery(mOrgProduct.mMD.getType()) || mOrgProduct.mMD.getType() == 226)
			if (mOrgProduct.mGD.getBatterie() == 0 && !mBatteryReported)
		{
			mBatteryReported = true;
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(R.string.batterievidemessage);
			adb.setTitle(R.string.batterievide);
			adb.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (!WFBLUtils.isBattery(mOrgProduct.mMD.getType())) {
						mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
					}
				}
			});
			centerAlertDlg(adb.show());
			lBatterieAFaire = false;
		}
		// Battery devices schedule their next poll here; non-battery devices are not rescheduled
		// by this method except through the dialog above.
		if (lBatterieAFaire && WFBLUtils.isBattery(mOrgProduct.mMD.getType()))
			mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);

		if (mOrgProduct.mMD.getType() == 18)
			askStationAnomayReset();
	}

	protected void askStationAnomayReset() {
		int numStation;
		// Stops at the first station with an anomaly. Example: four outputs with anomalies at
		// indexes 2 and 3 give index 2 and a title naming station 3; only that one is offered per
		// answer.
		for (numStation=0; numStation<mOrgProduct.mMD.getNbOut() &&
				!mOrgProduct.mISD.getStationAnomaly(numStation); ++numStation);
		if (numStation < mOrgProduct.mMD.getNbOut() ) {
			final int ns = numStation;
			String msgTitle = String.format("%s %d %s", getString(R.string.station), numStation+1,
					getString(R.string.endefaut));
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(msgTitle);
			adb .setPositiveButton(R.string.valider,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Polling is stopped so status answers do not arrive during the reset
					// exchange.
					mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
					resetAnomalyStation(ns);
				}
			});
			centerAlertDlg(adb.show());
		}
	}

	protected void resetAnomalyStation(int numeroStation) { 
	}

	protected boolean manageAnswer(Bundle binBundle) { //  Irrigation
		ArrayList<String> erreursReponse;
		Bundle mesInformations;
		boolean lSucces = true;

		// The mere presence of the "erreurs" list marks failure, whatever its contents.
		erreursReponse = binBundle.getStringArrayList("erreurs");
		if (erreursReponse != null) {
			lSucces = false;
			if (!mWarningTold) {
				mSoundPlayer.playSound(false);
				mInfoMgr.showMessage(mThisActivity, R.string.connectperdue);
				mWarningTold = true;
			}
			setOnLine(false);

			switch (mPhase) {
			case PHASE_READ:
				break;
			case PHASE_STATUS:
				// si le produit est une batterie alors le sauvegarder dans la base des requêtes
				if (WFBLUtils.isBattery(mOrgProduct.mMD.getType())) {
					DataManager.saveQuery(mOrgProduct, false);
				}
				if (!WFBLUtils.isBattery(mOrgProduct.mMD.getType()))
					mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
				break;
			case PHASE_CONFIG:
				break;
			case PHASE_KEY:
				break;
			case PHASE_RESET_STATION:
				break;
			case PHASE_NAME_BL:
				// Restores the header to the stored name, undoing the name shown for the failed
				// write; the case then falls through to PHASE_NONE, which does nothing.
				mEnteteTextView.setText(mOrgProduct.mGD.getName());
			case PHASE_NONE:
				break;
			}
		} else {
			switch (mPhase) {
			case PHASE_READ:
				mesInformations = binBundle.getBundle("informations");
				if (mesInformations != null) {
					// Each information field overwrites the stored one only when present, so a
					// partial answer keeps earlier values.
					if (mesInformations.getString("nom") != null) 
						mOrgProduct.mGD.setName(mesInformations.getString("nom"));
					if (mesInformations.getString("adressemac") != null)
						mOrgProduct.mMD.setAddress(mesInformations.getString("adressemac"));
					if (mesInformations.getString("software") != null) 
						mOrgProduct.mMD.setVSoft(mesInformations.getString("software"));
					// ajouter le SsidInstall si renseigné
					if (mesInformations.getString("ssid") != null)
						mOrgProduct.mGD.setSsidInstall(mesInformations.getString("ssid"));

					mEnteteTextView.setText(mOrgProduct.mGD.getName());
				}

				ArrayList<IrrigationStation> voies;
				ArrayList<IrrigationProgram> progs;

				voies = binBundle.getParcelableArrayList("voies");
				if (voies != null) {
					// Every station gets a default numbered name, station 1 for index 0, before
					// the received station data is applied.
					for (int nom=0; nom<mOrgProduct.mID.mStations.length; ++nom)
						mOrgProduct.mID.mStations[nom].setName(String.format("%s %d", getString(R.string.station), nom+1));
					Utilitaires.setStatusIrrigationStation(mOrgProduct, voies);
				}
				progs = binBundle.getParcelableArrayList("programmes");
				if (progs != null) {
					Utilitaires.setStatusIrrigationPrograms(mOrgProduct, progs);
				}
				mOrgProduct.mCD.setQueryDate(System.currentTimeMillis()); 
				DataManager.saveProduct(mOrgProduct, true);
				// Resuming: the saved edit becomes the copy, then the device status fresh from the
				// read is laid over it, so only user fields come from the old session.
				if (mLastProduct != null) { // reprise en charge du dernier traitement
					mLastProduct.copyFieldsTo(mCpyProduct);
					mOrgProduct.copyStatusTo(mCpyProduct);
					mCpyProduct.mCD.setAddress(mOrgProduct.mCD.getAddress());
					mLastProduct = null;
					updateTransmitButton();
				}
				else {
					mOrgProduct.copyFieldsTo(mCpyProduct);
					mOrgProduct.copyStatusTo(mCpyProduct);
				} 
				// Non-Bluetooth devices chain an immediate status request after the read.
				if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
					mImmediateStatus = true;
					statusRefresh();
				}
				break;
			case PHASE_STATUS:
				manageStatusAnswer(binBundle);
				break;
			case PHASE_CONFIG:
				mesInformations = binBundle.getBundle("informations"); // pointe sur le haut de la normalisation du json
				if (mesInformations != null)
				{
					// On success the edited copy becomes the device reference, the pending edit is
					// dropped and the transmit button is hidden; non-Bluetooth devices are read
					// again either way.
					mCpyProduct.mISD.resetEnCoursSansAlarme();
					mCpyProduct.copyFieldsTo(mOrgProduct);
					DataManager.saveProduct(mOrgProduct, true);
					DataManager.dropCurrent(mOrgProduct.mMD.getSN());
					mEnteteTextView.setText(mOrgProduct.mGD.getName());
					mTransmitButton.setVisibility(View.INVISIBLE);
					mSoundPlayer.playSound(true);
					updateManualButton();
					updateStateButton();
				}
				if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
					requestRead();
				break;
			case PHASE_KEY:
				mSoundPlayer.playSound(true);
				// The key is saved only after the device confirmed it, so a failed answer leaves
				// the stored key unchanged.
				mOrgProduct.mGD.setBluetoothKey(mNewCode);
				mCpyProduct.mGD.setBluetoothKey(mNewCode);
				DataManager.saveProduct(mOrgProduct, true);
				break;
			case PHASE_RESET_STATION:
				if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
					mImmediateStatus = true;
					statusRefresh();
				}
				break;
			case PHASE_NAME_BL:
				mSoundPlayer.playSound(true);
				mOrgProduct.mGD.setName(mNewNameBL);
				mCpyProduct.mGD.setName(mNewNameBL);
				DataManager.saveProduct(mOrgProduct, true);
				break;
			}
		}
		mValveListView.invalidateViews();
		return lSucces;
	}

	@Override
	protected void fonctionRunnableStatusDetect() {
		requestStatus();	
	}

	// aligner la copie sur le produit édité avant l'écriture du nom
	@Override
	protected void trtAvantEcritureNomV4() {
		mCpyProduct.mGD.setName(mOrgProduct.mGD.getName());
		// Also aligns the web id so the copy matches the product before the name write.
		mCpyProduct.mMD.setIDWeb(mOrgProduct.mMD.getIDWeb());			
	}

	@Override
	protected void trtApresEcritureNom(Message msg) {
		if (msg.what == NameDialog.NAME_OK) {
			// The name now in mOrgProduct is taken as the new one and moved to the copy, while
			// mOrgProduct gets back the copy's previous name; the names then differ, so
			// updateTransmitButton shows the button.
			String NewName = mOrgProduct.mGD.getName();
			mOrgProduct.mGD.setName(mCpyProduct.mGD.getName());						
			mCpyProduct.mGD.setName(NewName);

			mEnteteTextView.setText(mCpyProduct.mGD.getName());
			updateTransmitButton();
			if (mOrgProduct.mCD.isOnline() && !WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) 
				statusRefresh();
		}
		else if (msg.what == NameDialog.NAME_CANCEL)	{
			updateTransmitButton();
			if (mOrgProduct.mCD.isOnline() && !WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) 
				statusRefresh();
		}
	}

	@Override
	protected void ecritLeNom() {
	}

	@Override
	protected void ecritParametresInternet() {
	}
}
