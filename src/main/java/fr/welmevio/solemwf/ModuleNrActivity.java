/*
 * Drives the control screen of one Bluetooth irrigation module. It keeps the device state last
 * read (mOrgProduct) beside an editable copy (mCpyProduct), and the transmit button sends that
 * copy. Each exchange takes the same path: a caller sets mPhase, sendCommand builds mRequests and
 * creates a BleManager, and mBleHandler runs the requests once connected. The handler then decodes
 * the answers with BinTapNose and passes them to manageAnswer, which branches on mPhase again. A
 * Handler reruns requestStatus every STATUS_DELAY milliseconds while the screen is in front; the
 * poll is cancelled around dialogs, child screens and writes. Unsent edits are stored as a draft
 * in onDestroy and offered again in onCreate.
 */
package fr.welmevio.solemwf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.com.BinTapNose;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

public class ModuleNrActivity extends BaseActivity {
	/**
	 * Records which child screen was opened last so onResume knows what to refresh; onClickBtn
	 * also passes the value as the request code to startActivityForResult.
	 */
	private static final int LAUNCHED_NONE = 0;
	private static final int LAUNCHED_INFO = 1;
	private static final int LAUNCHED_MANUAL = 2;
	private static final int LAUNCHED_PROGRAM = 3;
	private static final int LAUNCHED_VALVES = 4;
	private static final int LAUNCHED_ON_OFF = 5;
	
	/**
	 * Tells sendCommand which requests to build and manageAnswer how to read the reply; it is not
	 * reset afterwards, so the timeout and failure paths still see the phase of the last exchange.
	 */
	static final int PHASE_NONE = 0;
	static final int PHASE_READ = 1;
	static final int PHASE_STATUS = 2;
	static final int PHASE_CONFIG = 3;
	static final int PHASE_KEY = 4;
	static final int PHASE_NAME = 5;
	static final int PHASE_MODE = 6;
	
	static final int MODULENR_ACTIVITY = 5066564;
	/**
	 * Delay in milliseconds passed to Handler.postDelayed between automatic status polls, so 30000
	 * means 30 seconds.
	 */
	static final int STATUS_DELAY = 30000;
	
	/**
	 * setResult is called with the literal 1 when the key prompt is cancelled, and with 2 when the
	 * module is found or put in misting mode or after a mode change, matching these values.
	 */
	public static final int RESULT_BAD_KEY = 1;
	public static final int RESULT_BAD_MODE = 2;
	
	/**
	 * Holds the state as read from the module; mCpyProduct is the copy registered with mApp and
	 * sent by transmit, and mLastProduct holds an unsent draft found at start until it is merged
	 * or dropped.
	 */
	private Product mOrgProduct;
	private Product mCpyProduct;
	private Product mLastProduct;
	private int mPhase = PHASE_NONE;
	private int mLaunched;
	private boolean mInForeground;
	private CheckBox mOverlayCheckBox;
	private TextView mOverlayTextView;
	private Button mInfoButton;
	private TextView mEnteteTextView;
	private Button mTransmitButton;
	private Button mManualButton;
	private Button mManualImgButton;
	private TextView mManualTextView;
	private Button mNameButton;
	private Button mNameImgButton;
	private TextView mTouchNameTextView;
	private Button mProgramButton;
	private Button mProgramImgButton;
	private Button mOnOffButton;
	private Button mOnOffImgButton;
	private TextView mStateTextView;
	private Button mNewkeyButton;
	private Button mNewkeyImgButton;
	private ImageView mBatteryImageView;
	private ImageView mRssiImageView;
	private Button mIrrigationButton;
	private Button mMistingButton;
	private InfoManager mInfoMgr = new InfoManager(this);
	private boolean mDeviceIsOnline;
	private boolean mBatteryReported;
	private boolean mBatteryAlert = false;
	private boolean mImmediateStatus = false;
	/**
	 * Counts automatic polls since the last reset; requestStatus stops polling after 11 until a
	 * dialog, onResume or a name change sets it back to 0.
	 */
	private int mStatusLaps;
	private int mNewCode;
	private boolean mNewMistingMode;
	private String mNewName;
	private Handler mStatusHandler;
	private Runnable mStatusRunnable;
	private ImageView mAlertImageView;
	private boolean mWarningTold = false;
	/**
	 * Holds the requests of the current exchange. It is filled in sendCommand and read again when
	 * the link is up and when answers are collected, so it must not change while a BleManager is
	 * alive.
	 */
	private ArrayList<byte[]> mRequests = new ArrayList<byte[]>(1);
	private BinTapNose mBinTapNose = new BinTapNose();
	private BleManager mBleManager;
	private int mKeyCode;
	/**
	 * Set when the module reports a key other than the stored one; onDestroy then leaves the
	 * stored draft untouched.
	 */
	private Boolean mbluetoothKeyError = false;
	private Boolean mFirstConnect = true;
	private AlertDialog mAlertDialog;
	/**
	 * Counts connection timeouts since the last sendCommand; it selects between a silent retry and
	 * the warning dialogs in mBleHandler.
	 */
	private int mNbConnect = 0;
	private int mAlertDlgTitle;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modulenr_activity);

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.toolbarwithtransmit);

        mLaunched = LAUNCHED_NONE;
		mBatteryReported = false;
		mInForeground = true;
		// The copy is loaded through DataManager by the original's type and serial rather than
		// derived from it, then registered with mApp so other screens use the same object.
		mOrgProduct = mApp.getOrgProduct();
		mCpyProduct = DataManager.loadProduct(mOrgProduct.mMD.getType(), mOrgProduct.mMD.getSN());
		mApp.setCpyProduct(mCpyProduct);
		// Captured once here; requestStatus and the failure paths poll only if the module was
		// online when the screen opened, whatever happens later.
		mDeviceIsOnline = mOrgProduct.mCD.isOnline();

	    Typeface comicTypeface = Typeface.createFromAsset(getAssets(), "comicbd.ttf");
        mOverlayTextView = (TextView)findViewById(R.id.overlayTextView);
        mOverlayTextView.setTypeface(comicTypeface);
        mOverlayCheckBox = (CheckBox)findViewById(R.id.overlayCheckBox);
        // The transmit hint starts hidden and appears only when updateTransmitButton changes the
        // transmit button's visibility.
        mOverlayTextView.setVisibility(View.INVISIBLE);
        mOverlayCheckBox.setVisibility(View.INVISIBLE);

        mInfoButton = (Button) findViewById(R.id.infoButton);
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mTransmitButton = (Button) findViewById(R.id.transmitButton);
		// Hidden until the copy differs from the original.
		mTransmitButton.setVisibility(View.INVISIBLE);
        mTransmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModuleNrActivity.this.onClickTransmit(v);
            }
        });

		mManualButton = (Button) findViewById(R.id.manualButton);
		mManualImgButton = (Button) findViewById(R.id.manualImgButton);
		mManualTextView = (TextView)findViewById(R.id.manualTextView);
		mNameButton = (Button) findViewById(R.id.nameButton);
		mNameImgButton = (Button) findViewById(R.id.nameImgButton);
		mTouchNameTextView = (TextView)findViewById(R.id.touchnameTextView);
		mProgramButton = (Button) findViewById(R.id.programButton);
		mProgramImgButton = (Button) findViewById(R.id.programImgButton);
        mOnOffButton = (Button) findViewById(R.id.onOffButton);
        mOnOffImgButton = (Button) findViewById(R.id.onOffImgButton);
        mStateTextView = (TextView)findViewById(R.id.stateTextView);
		mBatteryImageView = (ImageView)findViewById(R.id.batteryImageView);
		mRssiImageView = (ImageView)findViewById(R.id.rssiImageView);
		mAlertImageView = (ImageView)findViewById(R.id.alertImageView);
		mNewkeyButton = (Button)findViewById(R.id.newkeyButton);
		mNewkeyImgButton = (Button)findViewById(R.id.newkeyImgButton);

	    mIrrigationButton = (Button)findViewById(R.id.irrigationButton);
	    mMistingButton = (Button)findViewById(R.id.mistingButton);
	    if (mApp.getPackageName().contains("jardibric"))
	    	mIrrigationButton.setText(R.string.arrosage);

	    updateManualButton();
		updateWFIPButton();
		updateModeButtons(mCpyProduct.mMiD.isMisting());

		
		mEnteteTextView.setText(mOrgProduct.mGD.getName());
		mNameButton.setText(mOrgProduct.mGD.getName());

        ArrayList<Product> products = new ArrayList<Product>(1);
        products.add(mCpyProduct);

		setOnLine(mOrgProduct.mCD.isOnline());
		
		// Every reschedule posts this same Runnable, so a single removeCallbacks cancels any
		// pending poll.
		mStatusHandler = new Handler();

		mStatusRunnable = new Runnable() {
			@Override
			public void run() {
				requestStatus();
			}		
		};
		
		// A stored draft for this serial means edits were left unsent. The dialog cannot be
		// cancelled, so initialChoice runs only after a yes or a no.
		mLastProduct = DataManager.loadCurrentProduct(mOrgProduct.mMD.getSN());
		if  (mLastProduct != null) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(R.string.reprendre);
			adb.setCancelable(false);
			adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					initialChoice(false);
				}
			});
			adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					initialChoice(true);
				}
			});
			centerAlertDlg(adb.show());
		} else
			initialChoice(false);
	}
	
	private void setGrayed(boolean gray) {
		// Only text colors change here; enabling is left to the callers.
		int color = (gray) ? Color.LTGRAY :
			Color.BLACK;
		mManualTextView.setTextColor(color);
		mNameButton.setTextColor(color);
		mProgramButton.setTextColor(color);
		mOnOffButton.setTextColor(color);
		mNewkeyButton.setTextColor(color);
		mTouchNameTextView.setTextColor(color);
		mIrrigationButton.setTextColor(color);
	    mMistingButton.setTextColor(color);
	
	}
	
	/**
	 * Name, key and mode controls follow the link state; the program and on/off buttons are not
	 * touched here.
	 */
	private void setOnLine(boolean onLine) {
		updateWFIPButton();
		updateTransmitButton();
		mNameButton.setEnabled(onLine);
		mNameImgButton.setEnabled(onLine);
		mNewkeyButton.setEnabled(onLine);
		mNewkeyImgButton.setEnabled(onLine);
		mIrrigationButton.setEnabled(onLine);
		mMistingButton.setEnabled(onLine);
		setGrayed(!onLine);
	}
	
	/**
	 * The stored draft is dropped at once because it now lives in mLastProduct; onDestroy stores a
	 * new one if edits remain. Offline, a kept draft simply replaces the copy. Online, the module
	 * is read first, and the PHASE_READ branch of manageAnswer merges mLastProduct over the fresh
	 * data.
	 */
	private void initialChoice(boolean keepLast) {
		DataManager.dropCurrent(mOrgProduct.mMD.getSN());
		if (!mOrgProduct.mCD.isOnline()) {
			if (keepLast) {
				mCpyProduct = mLastProduct;
				mLastProduct = null;
			}
			mApp.setCpyProduct(mCpyProduct);
			updateTransmitButton();
		}
		else {
			if (!keepLast)
				mLastProduct = null;
			showBusy(true);
			requestRead();
		}
	}

	/**
	 * onResume()
	 */
	public void onResume() {
		super.onResume();
		// mInForeground is false only after onPause, so fromPause separates a return from the
		// background from the first resume after onCreate.
		boolean fromPause = !mInForeground;
		mInForeground = true;
		// After a child screen returns, manual and on/off copy the original's status into the
		// copy, while info and program only reevaluate the transmit button.
		if (mLaunched != LAUNCHED_NONE) {
			switch (mLaunched) {
			case LAUNCHED_INFO:
				updateTransmitButton();
				break;
			case LAUNCHED_MANUAL:
			case LAUNCHED_ON_OFF:
				mOrgProduct.copyStatusTo(mCpyProduct);
				break;
			case LAUNCHED_PROGRAM:
			case LAUNCHED_VALVES:
				updateTransmitButton();
				break;
			}
			mLaunched = LAUNCHED_NONE;
			updateManualButton();
			updateWFIPButton();
			// A refresh requested while away runs now; otherwise the poll count restarts and the
			// next poll waits STATUS_DELAY.
			if (mImmediateStatus)
				mStatusHandler.post(mStatusRunnable);
			else {
				mStatusLaps = 0;
				mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
			}
		} else if (fromPause){
			// A plain return from the background polls at once with a fresh count.
			mStatusLaps = 0;
			mStatusHandler.post(mStatusRunnable);
	}
	}
	
	/**
	 * onPause()
	 */
	protected void onPause() {
		// Stops polling and ends any live connection; with mInForeground false, mBleHandler
		// ignores messages that still arrive.
		mInfoMgr.hide();
		mStatusHandler.removeCallbacks(mStatusRunnable);
		mInForeground = false;
		stopBleManager(true);
		super.onPause();
	}
	
	protected void onDestroy() {
		
		// On a key error the stored data is left as it is. Otherwise the copy is stored as the
		// draft only if it differs from the original. Misting data is compared in misting mode and
		// program data otherwise, the same test updateTransmitButton uses.
		if ( ! mbluetoothKeyError) {
	
			if (mCpyProduct.mMiD.isMisting()) {
				if (mCpyProduct.mMiD.isDifferent(mOrgProduct.mMiD))
					DataManager.saveCurrent(mCpyProduct);
				else
					DataManager.dropCurrent(mOrgProduct.mMD.getSN());
				
			} else {
				if (mCpyProduct.mID.isProgramDifferent(mOrgProduct.mID))
					DataManager.saveCurrent(mCpyProduct);
				else 
					DataManager.dropCurrent(mOrgProduct.mMD.getSN());
			}
		}
		
		super.onDestroy();
	}

    private void updateModeButtons(boolean mistingMode) {
        if (mistingMode)
            selectModeButton(mMistingButton);
        else
            selectModeButton(mIrrigationButton);
    }
	
	/**
	 * updateTransmitButton()
	 * 
	 */
	private void updateTransmitButton() {
		// Example: in irrigation mode with a program changed in the copy, the button becomes
		// visible and is disabled while the module is offline.
		int visibity = View.INVISIBLE;
		
		int oldVisibility = mTransmitButton.getVisibility();
		if (mCpyProduct.mMiD.isMisting()) {
			if (mCpyProduct.mMiD.isDifferent(mOrgProduct.mMiD))
				visibity = View.VISIBLE;
		} else if (mCpyProduct.mID.isProgramDifferent(mOrgProduct.mID))
			visibity = View.VISIBLE;
		mTransmitButton.setVisibility(visibity);
		if (visibity == View.VISIBLE) {
			if (mOrgProduct.mCD.isOnline())
				enableView(mTransmitButton, true);
			else
				enableView(mTransmitButton, false);
		}
        // The hint follows the button only on a change of visibility, so a hint closed by
        // onClickOverlay does not come back while the button stays visible.
        if (mApp.getOverlayPreferenceTransmit() && (oldVisibility != mTransmitButton.getVisibility())) {
            mOverlayTextView.setVisibility(mTransmitButton.getVisibility());
            mOverlayCheckBox.setVisibility(mTransmitButton.getVisibility());
        }
	}
	
	/**
	 * updateManualButton()
	 * 
	 */
	private void updateManualButton() {
		// Label color: green when online, getOrgManuel is true and getEncoursStation is above 0.
		// That case turns red on getSensorAlert, a non-zero off state or mBatteryAlert. Offline
		// gives light gray, anything else black.
		int color = Color.BLACK;
		
		if (mOrgProduct.mCD.isOnline()) {
			if (mOrgProduct.mISD.getOrgManuel()) {
				if (mOrgProduct.mISD.getEncoursStation() > 0) {
					color = Color.rgb(0, 204, 128); // dark green
					if (mOrgProduct.mISD.getSensorAlert() || mOrgProduct.mISD.getOffState() != 0 || mBatteryAlert)
						color = Color.RED;
				}
			}
		} else
			color = Color.LTGRAY;
		mManualTextView.setTextColor(color);
	}
	
	/**
	 * updateWFIPButton()
	 * 
	 * Update connect state indicator in toolbar, and watering state.
	 */
	private void updateWFIPButton() {
		updateRssiImage(mOrgProduct, mRssiImageView);
		if (mBatteryImageView != null)
			updateBatteryImage(mOrgProduct, mBatteryImageView);
		updateValveSensorTimeAlert(mOrgProduct, mAlertImageView);
		if (mOrgProduct.mCD.isOnline()) {
			if (mOrgProduct.mISD.getOrgManuel()) {
				if (mOrgProduct.mISD.getEncoursStation() > 0) {
					int color = Color.rgb(0, 204, 128); // dark green
					if (mOrgProduct.mISD.getSensorAlert() || mOrgProduct.mISD.getOffState() != 0|| mBatteryAlert)
						color = Color.RED;
					mStateTextView.setTextColor(color);
					String state;
					// Off state 0 shows the watering text and 255 shows the off word alone. Any
					// other value N shows the off word, N and the singular or plural day word; for
					// example, 3 gives off, 3 and the plural string.
					if (mOrgProduct.mISD.getOffState() == 0)
						state = DataManager.wateringStatus(mOrgProduct);
					else if (mOrgProduct.mISD.getOffState() == 255)
						state = getString(R.string.off); 
					else {
						int id = (mOrgProduct.mISD.getOffState() == 1) ?
								R.string.jour : R.string.jours;
						state = String.format("%s %d %s", getString(R.string.off), mOrgProduct.mISD.getOffState(), getString(id));
					}
					mStateTextView.setText(state);
				}
			} else {
				// When getOrgManuel is false: green while getEncoursPgm is not -1, red during a
				// program if mBatteryAlert is set, and red whenever the off state is above 0.
				int color = Color.BLACK;
				if (mOrgProduct.mISD.getEncoursPgm() != -1) {
					color = Color.rgb(0, 204, 128); // dark green
					if (mOrgProduct.mISD.getOffState() > 0 || mBatteryAlert)
						color = Color.RED;
				}
				if (mOrgProduct.mISD.getOffState() > 0) {
					color = Color.RED;
					String state;
					if (mOrgProduct.mISD.getOffState() == 255)
						state = getString(R.string.off); 
					else {
						int id = (mOrgProduct.mISD.getOffState() == 1) ?
								R.string.jour : R.string.jours;
						state = String.format("%s %d %s", getString(R.string.off), mOrgProduct.mISD.getOffState(), getString(id));
					}
					mStateTextView.setText(state);
				} else {
					String state = getString(R.string.on);
					// getDureeRestante is split by 60 into two zero-padded fields, so 125 prints
					// as 02:05 after the on text.
					if (mOrgProduct.mISD.getEncoursPgm() != -1)
						mStateTextView.setText(String.format("%s %02d:%02d", state, mOrgProduct.mISD.getDureeRestante()/60, mOrgProduct.mISD.getDureeRestante() % 60));
					else
						mStateTextView.setText(state);
				}
				mStateTextView.setTextColor(color);
			}
		} else {
			// Offline, the state line is cleared and grayed.
			mStateTextView.setTextColor(Color.LTGRAY);
			mStateTextView.setText("");
		}
	}
	
	/**
	 * showBusy(boolean busy)
	 * 
	 */
	private void showBusy(boolean busy) {
		boolean enable = !busy;
		mInfoButton.setEnabled(enable);
		mTransmitButton.setEnabled(enable);	
		// The manual buttons need both a free link and an online module; the other buttons follow
		// busy only.
		if (enable && mOrgProduct.mCD.isOnline()) {
			mManualButton.setEnabled(enable);	
			mManualImgButton.setEnabled(enable);
		} else {
			mManualButton.setEnabled(false);	
			mManualImgButton.setEnabled(false);
		}
		mNameButton.setEnabled(enable);
		mNameImgButton.setEnabled(enable);
		mProgramButton.setEnabled(enable);
		mProgramImgButton.setEnabled(enable);
        mOnOffButton.setEnabled(enable);
        mOnOffImgButton.setEnabled(enable);

        if (busy)
			mInfoMgr.showProgress(this);
		else
			mInfoMgr.hide();
	}
	
	public void onClickModeButton(final View v) {
		// Acts only when the tapped mode differs from the copy's current mode; tapping the
		// selected one does nothing. Polling pauses for the dialog: No restarts it, and Yes sends
		// PHASE_MODE, whose success closes the screen.
		if ((v == mMistingButton && !mCpyProduct.mMiD.isMisting()) ||
			(v == mIrrigationButton && mCpyProduct.mMiD.isMisting())) {	
			mStatusHandler.removeCallbacks(mStatusRunnable);
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.changermodetitre);	
			adb.setMessage(String.format(getString(R.string.changermodetext), ((Button)v).getText()));
			adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
			        mStatusLaps = 0;
			        mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
				}		
			});
			adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// v is final so the listener can tell which button opened the dialog.
					mNewMistingMode = (v==mMistingButton);
					mPhase = PHASE_MODE;
					sendCommand();
				}
			});
            TextView tv = (TextView) adb.show().findViewById(android.R.id.message);
            tv.setGravity(Gravity.CENTER);
		}
	}
	
	
	private void selectModeButton(Button buttonToSelect) {
		// Buttons are matched by view id; the chosen one gets the pressed background and the other
		// the plain one.
		Button[] modeButtons = new Button[] {mIrrigationButton, mMistingButton};
		
		for (int i=0; i<modeButtons.length; i++){
			int backRes;
			if (modeButtons[i].getId() == buttonToSelect.getId())
				backRes = R.drawable.button_white_pressed;
			else
				backRes = R.drawable.button_white;
			modeButtons[i].setBackgroundResource(backRes);
		}
	}

	public void onClickInfo(View v) {
		// Makes onResume refresh the transmit button; the result reaches onActivityResult under
		// InfoActivity.INFO_ACTIVITY.
		mLaunched = LAUNCHED_INFO;
		Intent irigationInfoIntent = new Intent(this, InfoActivity.class);
		irigationInfoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		startActivityForResult(irigationInfoIntent, InfoActivity.INFO_ACTIVITY);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	/**
	 * onClickTransmit(v)
	 * 
	 * CallBack sur le clic du Bouton Transmettre
	 */
	public void onClickTransmit(View v) {
		String errors = DataManager.checkConsistencyIrrigation(mCpyProduct);
		// An empty string from checkConsistencyIrrigation lets the copy be sent; otherwise its
		// text is shown and nothing is transmitted.
		if (errors.length() == 0) {				
			// Polling stops during the write; mBleHandler posts a status poll right after a
			// successful PHASE_CONFIG exchange.
			mStatusHandler.removeCallbacks(mStatusRunnable);
			showBusy(true);
			mInfoMgr.showTransmit(this);
			mPhase = PHASE_CONFIG;
			sendCommand();
			} else  {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(errors);
			adb.setTitle(R.string.erreurspgm);
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}	
			});
			centerAlertDlg(adb.show());
		}
	}

	/**
	 * onClickBtn(View v)
	 * 
	 * CallBack sur le clic d'un des bouton de la page
	 */
	public void onClickBtn(View v) {
		// Polling stops here and restarts in onResume when the child screen returns, guided by
		// mLaunched.
		mStatusHandler.removeCallbacks(mStatusRunnable);
		Intent nextIntent = new Intent();
		switch (v.getId()) {
		case R.id.programButton:
		case R.id.programImgButton:
			mLaunched = LAUNCHED_PROGRAM;
			nextIntent.setClass(this, ProgramNrActivity.class);
			break;
		case R.id.manualButton:
		case R.id.manualImgButton:
			mLaunched = LAUNCHED_MANUAL;
			nextIntent.setClass(this, ManualNrActivity.class);
			break;
		case R.id.onOffButton:
		case R.id.onOffImgButton:
			mLaunched = LAUNCHED_ON_OFF;
			nextIntent.setClass(this, OnOffNrActivity.class);
			break;
		}
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(nextIntent, mLaunched);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	
	public void onClickRefreshIP(View v) {
		// A manual refresh bypasses the 11-poll limit and does not count toward it.
		// It is ignored while an exchange is still in progress.
		if (mBleManager != null)
			return;
		mImmediateStatus = true;
		mStatusHandler.removeCallbacks(mStatusRunnable);
		mStatusHandler.post(mStatusRunnable);
	}

    public void onClickOverlay(View v) {
        mOverlayTextView.setVisibility(View.INVISIBLE);
        mOverlayCheckBox.setVisibility(View.INVISIBLE);
        // A ticked box turns the hint preference off, so updateTransmitButton no longer shows the
        // hint.
        if (mOverlayCheckBox.isChecked())
            mApp.setOverlayPreferenceTransmit(false);
    }

	/**
	 * requestRead()
	 * 
	 */
	private void requestRead() {
		// Called from initialChoice and after a correct key; progress is shown before the exchange
		// starts.
		mInfoMgr.showProgress(this);
		mPhase = PHASE_READ;
		sendCommand();	
	}
	
	/**
	 * requestStatus()
	 * 
	 */
	private void requestStatus() {
		// Does nothing if the module was offline at start, or once 11 automatic polls have run; no
		// later poll is then scheduled until the count is reset. Example: after onResume sets
		// mStatusLaps to 0, polls 1 to 11 run and the twelfth call returns silently.
		if (mDeviceIsOnline) {
			if (mImmediateStatus) {
				mImmediateStatus = false;
				showBusy(true);
				mPhase = PHASE_STATUS;
				sendCommand();	
			}else if(mStatusLaps < 11){
				mStatusLaps++ ;
				showBusy(true);
				mPhase = PHASE_STATUS;
				sendCommand();	
			}
		}
	}
	
	private boolean mAskAfterChangeMode = false;
	
	/**
	 * sendCommand()
	 * 
	 * Envoie la commande
	 */
	private void sendCommand() {
		
		// The list is rebuilt for each exchange; the order of the adds is the order the requests
		// run in and the order answers are paired with them.
		mRequests.clear();
		
		switch (mPhase) {
		case PHASE_NONE:
			break;
		case PHASE_READ:
			// The stop request goes first, and the flag is cleared so it goes out with one read
			// only.
			if (mAskAfterChangeMode) {
				mRequests.addAll(mBinTapNose.manualStopRequest(1));
				mAskAfterChangeMode = false;
			}
			mRequests.addAll(mBinTapNose.installCodeRequest());
			mRequests.addAll(mBinTapNose.identificationRequest());
			mRequests.addAll(mBinTapNose.readRequest());
			mRequests.addAll(mBinTapNose.setTimeRequest());
			break;
		case PHASE_STATUS:
			// The status request is sized by the copy's getNbOut value.
			mRequests.addAll(mBinTapNose.statusRequest(mCpyProduct.mMD.getNbOut()));
			break;
		case PHASE_CONFIG:
			mRequests.addAll(mBinTapNose.configurationRequest(mCpyProduct));
			break;
		case PHASE_KEY:
			mRequests.addAll(mBinTapNose.modeInstallRequest());
			// A key change sends the install-mode request before the end request carrying
			// mNewCode.
			mRequests.addAll(mBinTapNose.installEndRequest(mNewCode));
			showBusy(true);
			mInfoMgr.showTransmit(this);
			break;
		case PHASE_NAME:
			mRequests.addAll(mBinTapNose.writeNameRequest(mNewName));
			showBusy(true);
			mInfoMgr.showTransmit(this);
			break;
		case PHASE_MODE:
			mRequests.addAll(mBinTapNose.modeRequest(mNewMistingMode));
			showBusy(true);
			mInfoMgr.showTransmit(this);
			break;
		}
		
    	// Timeouts count from zero for each exchange; the requests run only when mBleHandler
    	// receives BLE_MANAGER_CONNECTED, not here.
    	mNbConnect = 0;		
	    mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);    					
        
	}
    
	
	private void manageStatusAnswer(Bundle resultBundle) {
		// Any answer to a status read shows the link works, so the UI goes online first.
		setOnLine(true);
		Bundle infBundle = resultBundle.getBundle("informations");
		if (infBundle != null) {
			// The alarm text pile raises the battery alert, and its dialog shows once per screen.
			// heure sets the time alarm on both products, and a missing alarm clears it; other
			// values change nothing.
			String alarm = infBundle.getString("alarme");
			if (alarm != null) {
				if (alarm.equalsIgnoreCase("pile")) {
					mBatteryAlert = true;
					if (!mBatteryReported) {
						mBatteryReported = true;
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setMessage(getString(R.string.batteriealertemessage));
						adb.setTitle(getString(R.string.batteriealerte));
						adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}	
						});
						centerAlertDlg(adb.show());
					}
				} else if (alarm.equalsIgnoreCase("heure")) {
					mOrgProduct.mGD.setAlarmeHeure(true);
					mCpyProduct.mGD.setAlarmeHeure(true);
				}
			} else {
				mOrgProduct.mGD.setAlarmeHeure(false);
				mCpyProduct.mGD.setAlarmeHeure(false);
			}
		} 
		Bundle statusBundle = resultBundle.getBundle("statut");
		if (statusBundle != null) {
			// The original takes the status and is saved. A module that reports misting mode is
			// marked as such, and the screen closes with result 2.
			Utilitaires.setStatusIrrigation(mOrgProduct,statusBundle);
			DataManager.saveProduct(mOrgProduct, true);
			boolean misting = statusBundle.getBoolean("modebrumisation", false);
			if (misting) {
                mOrgProduct.mMiD.setMisting(true);
                DataManager.saveProduct(mOrgProduct, true);
                Intent returnIntent = new Intent();
                setResult(2, returnIntent);
                finish();
            }
			updateManualButton();
			updateWFIPButton();
			Utilitaires.setStatusIrrigation(mCpyProduct,statusBundle);
		}
		
		// A battery level of 0 shows one dialog per screen, and the next poll is scheduled only
		// when it is dismissed; otherwise polling resumes with the usual delay.
		if ((mOrgProduct.mGD.getBatterie() == 0) && !mBatteryReported) {
			mBatteryReported = true;
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(R.string.batterievidemessage);
			adb.setTitle(R.string.batterievide);
			adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
				}
			});
			centerAlertDlg(adb.show());
		} else				
		mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
	}
	/**
	 * manageAnswer(Bundle resultBundle)
	 * 
	 * Gere la reponse
	 */
	protected void manageAnswer(Bundle resultBundle) {
		ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
		// A non-null error list means the exchange broke. If a status bundle still came back, it
		// is handled as a status answer; otherwise the module is treated as lost.
		if (errorsArray != null) {
			if (resultBundle.getBundle("statut") != null) 
				manageStatusAnswer(resultBundle); 
			else {
				// The lost-connection sound and message come once per screen; later losses only
				// gray the UI.
				if (!mWarningTold) {
					mSoundPlayer.playSound(false);
					mInfoMgr.showMessage(mThisActivity, R.string.connectperdue);
					mWarningTold = true;
				}
				setOnLine(false);
				switch (mPhase) {
				case PHASE_STATUS:
					mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
					break;
				case PHASE_MODE:
	                // A failed mode change restores the buttons to the copy's mode.
	                updateModeButtons(mCpyProduct.mMiD.isMisting());
	                break;
				}
			}
		}
		else {
			switch (mPhase) {
				case PHASE_READ:
					Bundle infoBundle = resultBundle.getBundle("informations");
					if(infoBundle != null){
						if (infoBundle.getString("nom") != null) 
							mOrgProduct.mGD.setName(infoBundle.getString("nom"));
						if (infoBundle.getString("adressemac") != null) 
							mOrgProduct.mMD.setAddress(infoBundle.getString("adressemac"));
						if (infoBundle.getString("software") != null) 
							mOrgProduct.mMD.setVSoft(infoBundle.getString("software"));
						// A missing key reads as -1. Key 0 is taken as is; any other key must
						// equal the stored one, or the read is abandoned. In that case polling
						// stops, the break skips the rest of this branch, and askForKey is posted
						// to run after this message is handled.
						mKeyCode = infoBundle.getInt("bluetoothkey", -1);
						if (mKeyCode == 0) {
							mOrgProduct.mGD.setBluetoothKey(mKeyCode);
	           				mCpyProduct.mGD.setBluetoothKey(mKeyCode);
						} else {
	           				if (mKeyCode != mOrgProduct.mGD.getBluetoothKey()) {
	           					mbluetoothKeyError = true;
	           					mStatusHandler.removeCallbacks(mStatusRunnable);
	           					mAlertDlgTitle = R.string.clefchangeetitre;
	           					(new Handler()).post(new Runnable() {
	           						public void run() {
	           							askForKey();
	           						}
	           					});								
								break;
							}
						}
						mbluetoothKeyError = false;
						mEnteteTextView.setText(mOrgProduct.mGD.getName());	
						mNameButton.setText(mOrgProduct.mGD.getName());
					}
					ArrayList<IrrigationStation> stationsBundles = resultBundle.getParcelableArrayList("voies");
					ArrayList<IrrigationProgram> programBundles = resultBundle.getParcelableArrayList("programmes");
					// Only the first station and the first program are taken from the answer.
					stationsBundles.get(0).copyFieldsToValve(mOrgProduct.mID.mStations[0]);
					programBundles.get(0).copyFieldsToProgram(mOrgProduct.mID.mPrograms[0]);
					mOrgProduct.mCD.setQueryDate(System.currentTimeMillis());
					DataManager.saveProduct(mOrgProduct, true);
					// With a kept draft, its fields go into the copy. The original's status and
					// address then overwrite it, so the transmit button shows the draft as unsent
					// changes.
					if (mLastProduct != null) {
						mLastProduct.copyFieldsTo(mCpyProduct);
						mOrgProduct.copyStatusTo(mCpyProduct);				
						mCpyProduct.mCD.setAddress(mOrgProduct.mCD.getAddress());
						mLastProduct = null;
						updateTransmitButton();	
					} else {
						mOrgProduct.copyFieldsTo(mCpyProduct);
						mOrgProduct.copyStatusTo(mCpyProduct);					
					}
					manageStatusAnswer(resultBundle);
					break;
				case PHASE_STATUS:
					manageStatusAnswer(resultBundle);
					break;
				case PHASE_CONFIG:
					Bundle infBundle = resultBundle.getBundle("informations");
					// The copy becomes the original only when the answer carries an informations
					// bundle; the draft is then dropped since nothing is left unsent.
					if(infBundle != null){
						mCpyProduct.copyFieldsTo(mOrgProduct);
						DataManager.saveProduct(mOrgProduct, true);
						DataManager.dropCurrent(mOrgProduct.mMD.getSN());
						mEnteteTextView.setText(mOrgProduct.mGD.getName());
						mNameButton.setText(mOrgProduct.mGD.getName());
						mTransmitButton.setVisibility(View.INVISIBLE);
						mSoundPlayer.playSound(true);
					}
					break;
				case PHASE_KEY:
					mSoundPlayer.playSound(true);
					mOrgProduct.mGD.setBluetoothKey(mNewCode);
      				mCpyProduct.mGD.setBluetoothKey(mNewCode);
      				DataManager.saveProduct(mOrgProduct, true);
					break;
				case PHASE_NAME:
					mSoundPlayer.playSound(true);
					// Both products are reset with resetEnCoursSansAlarme before taking the new
					// name, and polling restarts with a fresh count.
					mCpyProduct.mISD.resetEnCoursSansAlarme();		
					mOrgProduct.mISD.resetEnCoursSansAlarme();
					mOrgProduct.mGD.setName(mNewName);
					mCpyProduct.mGD.setName(mNewName);
					DataManager.saveProduct(mOrgProduct, true);
					mEnteteTextView.setText(mOrgProduct.mGD.getName());
					mNameButton.setText(mOrgProduct.mGD.getName());
					mStatusLaps = 0;
					mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
					break;
				case PHASE_MODE:
					mSoundPlayer.playSound(true);
					mOrgProduct.mMiD.setMisting(mNewMistingMode);
					mCpyProduct.mMiD.setMisting(mNewMistingMode);
					DataManager.saveProduct(mOrgProduct, true);
                    updateModeButtons(mCpyProduct.mMiD.isMisting());
					// Result 2 matches RESULT_BAD_MODE and closes the screen after the mode is
					// saved.
					Intent returnIntent = new Intent();
					setResult(2,returnIntent);        
					finish();
					break;
			}
		}
	}

	/**
	 * askForKey()
	 * 
	 */
	public void askForKey() {
		// Each wrong or empty entry posts the dialog again under the cleferronee title, so it
		// repeats until the key matches; cancel closes the screen with result 1.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getString(mAlertDlgTitle));
		adb.setMessage(getString(R.string.clefsecuritesaisir));
		final EditText keyEditText = new EditText(this);
		keyEditText.setHint(R.string.clefsecurite);
		keyEditText.setFocusable(true);
		keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		adb.setView(keyEditText);
		keyEditText.setFilters(new InputFilter[] {mKeyInputFilter});
		adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent returnIntent = new Intent();
				setResult(1, returnIntent);        
				finish();
			}
		});	
		adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
		    	String value = keyEditText.getText().toString();
				// The empty check comes first so parseInt is never called on an empty string.
				if ((value.length() == 0) || (mKeyCode != Integer.parseInt(value))){
					mAlertDlgTitle = R.string.cleferronee;
     				(new Handler()).post(new Runnable() {
 						public void run() {
 							askForKey();
 						}
 					});
				} else {
					// The accepted key is saved before requestRead repeats the read, whose key
					// check then passes.
					mOrgProduct.mGD.setBluetoothKey(mKeyCode);
					DataManager.saveProduct(mOrgProduct, true);
					(new Handler()).post(new Runnable() {
						public void run() {
							requestRead();
						}
					});		
				}
			}
		});
		AlertDialog aDlg = adb.show();
		aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		centerAlertDlg(aDlg);
	}

	/**
	 * onClickName(View v)
	 * 
	  */
	public void onClickName(View v) {
		// Polling pauses for the dialog and restarts with a fresh count on Cancel or back; Change
		// sends PHASE_NAME.
		mStatusHandler.removeCallbacks(mStatusRunnable);
		final EditText nomEditText = new EditText(this);
		nomEditText.setFocusable(true);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.ChangerNom);
		alert.setMessage(R.string.changerlenommessage);
		nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nomEditText.setText(mCpyProduct.mGD.getName());
		nomEditText.setSelection(nomEditText.length());
		alert.setView(nomEditText);
		// Sets the inherited limit to 15 before mNameInputFilter is attached to this field.
		mMaxLenghtInputFilter = 15;
		nomEditText.setFilters(new InputFilter[] {mNameInputFilter});
		alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
		        mStatusLaps = 0;
		        mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
			}		
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
		        mStatusLaps = 0;
		        mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
			}
		});
		alert.setPositiveButton(R.string.changer, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				mNewName = nomEditText.getText().toString();
				mPhase = PHASE_NAME;
				sendCommand();
			}
		});
		final AlertDialog dlg = alert.show();
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// Change starts disabled; the watcher enables it only for a non-empty name that differs
		// from the copy's current name.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		centerAlertDlg(dlg);
		nomEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				Button okButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
				String nom =  nomEditText.getText().toString();
				if (nom.length() == 0 || nom.equals(mCpyProduct.mGD.getName()))
					okButton.setEnabled(false);
				else
					okButton.setEnabled(true);
			}
		});
	}

	/**
	 * onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	 * 
	 * CallBack startActivityForResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// From InfoActivity, one result code presses transmit if the module is online, and another
		// calls launchBleDfuActivity with the original. The other listed request code closes this
		// screen with that same code as its result.
		switch (requestCode){
			case InfoActivity.INFO_ACTIVITY: 
				if (resultCode == 4800837) {
						if (mOrgProduct.mCD.isOnline())
							mTransmitButton.performClick();
				 } else 	if (resultCode == 4478278)
   			 	 	launchBleDfuActivity(mOrgProduct);
				break;
			case 1146439233: 
				setResult(1146439233);        
				finish();
				break;
		}
	}
	
	/**
	 * stopBleManager()
	 * 
	 */
	private void stopBleManager(Boolean withEndConnection) {
		// With false, the manager is dropped without endConnection, as the timeout paths do before
		// retrying or giving up; mBleManager ends null either way.
		if (mBleManager != null) {
    		if (withEndConnection)
    			mBleManager.endConnection();
			mBleManager = null;
		}	
		
	}
	
	public void onClickCancel(View v) {
		mAlertDialog.dismiss();
		mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
	}


	
	/**
	 * onClickClef(View v)
	 * 
	 */
	public void onClickClef(View v) {
		mStatusHandler.removeCallbacks(mStatusRunnable);
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		String ccs = getResources().getString(R.string.changementclefsecu);
		adb.setTitle(R.string.changerclef);
		adb.setMessage(String.format(ccs, mOrgProduct.mGD.getName()));
		final EditText nomEditText = new EditText(this);
		nomEditText.setHint(R.string.maxseptchiffres);
		nomEditText.setFocusable(true);
		// Input is capped at 7 characters and Change is enabled only for 1 to 7 of them, so
		// parseInt never gets an empty string. With number input, 7 digits stay below the int
		// limit.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(7);
		nomEditText.setFilters(filterArray);
		nomEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		adb.setView(nomEditText);
		adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
		        mStatusLaps = 0;
		        mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
			}		
		});
		adb.setPositiveButton(R.string.changer, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				String value = nomEditText.getText().toString();
				mNewCode = Integer.parseInt(value);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				mPhase = PHASE_KEY;
				sendCommand();
			}
		});
		final AlertDialog aDlg = adb.show();
		aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		centerAlertDlg(aDlg);
		final Button okBtn = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
		okBtn.setEnabled(false);
		nomEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
				String nom =  nomEditText.getText().toString();
				if (nom.length() == 0 || nom.length() > 7)
					okButton.setEnabled(false);
				else
					okButton.setEnabled(true);
			}
		});
	}
	
	protected Handler mBleHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages from the BleManager arrive here; all of them are ignored while the screen
			// is paused.
			if (mInForeground) {
				switch (msg.what) {
				case BleManager.BLE_MANAGER_CONNECTED: // connected
					mApp.setBleMacAddressToCheck(mOrgProduct.mMD.getAddress());
					// The link is up, so the prepared mRequests run now; the rssi from the bundle,
					// default 0, goes to the original.
					Bundle resultBundleConnect = msg.getData();
					if (resultBundleConnect != null)
						mOrgProduct.mGD.setRssi(resultBundleConnect.getInt("blemanager_rssi", 0));
					if (mBleManager != null)
						mBleManager.execRequests(mRequests);
					break;
				case BleManager.BLE_MANAGER_SUCCESS: // requests done
					showBusy(false);

					mFirstConnect = false;
					
					Bundle resultBundle = msg.getData();
					ArrayList<byte[]> answers = new ArrayList<byte[]>(3);
					// Answers are read by index from blemanager_result_0 onward, stopping at the
					// first missing key, so answers may be shorter than mRequests.
					for (int i=0; i<mRequests.size(); i++) {
						String key = String.format("blemanager_result_%d", i);
						if (resultBundle.containsKey(key))
							answers.add(resultBundle.getByteArray(key));
						else
							break;
					}
					// The link is closed before decoding, which also clears mBleManager so
					// onClickRefreshIP accepts taps again.
					stopBleManager(true);
					resultBundle = mBinTapNose.getResultBundle(mRequests, answers);					
					manageAnswer(resultBundle);
					if (mPhase == PHASE_CONFIG) {
						mStatusHandler.post(mStatusRunnable);
					}
					break;
				case BleManager.BLE_MANAGER_CONNECT_TIMEOUT: // timeout
					// Timeouts 1 to 3 and 5 to 6 retry at once, the fourth asks whether to stop or
					// continue, and the seventh and later offer only stop. Example: a module that
					// never answers gives three silent retries, a question, two more retries, then
					// the final message.
					mNbConnect++;
						
					if (mNbConnect == 4){
						showMsgBleTimeout1(new Runnable() {
							public void run() {
								bleTimeoutStop();
							}
						},new Runnable() {
							public void run() {
								bleTimeoutContinue();
							}							
						});
					} else
					if (mNbConnect < 7){
						(new Handler()).post(new Runnable() {
							public void run() {
								bleTimeoutContinue();
							}
						});				
					} else {
						showMsgBleTimeout2(new Runnable() {
							public void run() {
								bleTimeoutStop();
							}
						});
					}
					break;
				case BleManager.BLE_MANAGER_FAILURE: // failure
				case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:
					// A failed or timed-out exchange is closed with the error sound, and polling
					// is rescheduled only if the module was online at start; the UI is not set
					// offline here.
					showBusy(false);
					stopBleManager(true);
					mSoundPlayer.playSound(false);
					if (mDeviceIsOnline) 
						mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
					break;
				default:
					break;
				}
			}	
		}

	};

	private void bleTimeoutContinue() {
		// The old manager is dropped without endConnection and a new one reuses the same
		// mRequests, so the exchange restarts from the connection step.
		stopBleManager(false);
		mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
	}
	private void bleTimeoutStop() {
		showBusy(false);
		stopBleManager(false);
		mSoundPlayer.playSound(false);
		// Only a timeout before any successful exchange marks the UI offline; later ones keep the
		// online look.
		if (mFirstConnect) {
			mFirstConnect = false;
			setOnLine(false);
		}
		if (mDeviceIsOnline) 
			mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
	}
}
