/*
 * Edits the misting settings of one Bluetooth product and exchanges them with the device.
 * mOrgProduct holds the state as last read from or written to the device, and mCpyProduct holds
 * the user's edits; any difference shows the Transmit button. Each exchange sets mPhase and calls
 * sendCommand, which builds the request list with BinTapNose and opens a BleManager. mBleHandler
 * then sends the requests, collects the answers and passes them to manageAnswer, which handles
 * them according to mPhase. A status poll runs every STATUS_DELAY while the screen is in front and
 * pauses while edit dialogs are open, and unsent edits are saved on destroy and offered again on
 * the next onCreate.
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
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.welmevio.solemwf.com.BinTapNose;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.wfblbases.IrrigationStartEnd;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

public class MistingNrActivity extends BaseActivity {
	private TextView mEnteteTextView = null;
	private TextView mTouchNameTextView;

	private Button mTransmitButton;

	private Button mSpanButton;
	private Button mSpanImgButton;
	private TextView mSpanTextView;

	private Button mIntervalButton;
	private Button mIntervalImgButton;
	private TextView mIntervalTextView;

	private Button mOnButton;
	private Button mOffButton;
	private Button mAutoButton;

	private Button mDaysButton;
	private Button mDaysImgButton;
	private EditText mDaysTextView;

	private LinearLayout mAutoLinearLayout;

	private Button mNameButton;
	private Button mNameImgButton;

    private Button mStartTimesButton;
    /**
     * Holds the four start/end buttons in display order, so button i shows mStartEnds[i];
     * showStartEnds loops over exactly four entries, so all four must be added before it runs.
     */
    private ArrayList<Button> mStartEndButtons = new ArrayList<Button>(4);

	/**
	 * mPhase is set just before sendCommand and read again when the answer or failure arrives, so
	 * the phase decides both which requests are built and how the reply is applied.
	 */
	static final int PHASE_NONE = 0;
	static final int PHASE_READ = 1;
	static final int PHASE_STATUS = 2;
	static final int PHASE_CONFIG = 3;
	static final int PHASE_KEY = 4;
	static final int PHASE_NAME = 5;
    static final int PHASE_CMD_MANUAL = 6;
    static final int PHASE_MODE = 7;

	private int mPhase = PHASE_NONE;

	private Button mNewkeyButton;
	private Button mNewkeyImgButton;

	private Button mIrrigationButton;
	private Button mMistingButton;

    private CheckBox mOverlayCheckBox;
    private TextView mOverlayTextView;

	private Button mInfoButton;

	private ImageView mBatteryImageView;
	private ImageView mRssiImageView;
	private ImageView mAlertImageView;

	private InfoManager mInfoMgr = new InfoManager(this);

	static final int STATUS_DELAY = 30 * 1000; // 30 secondes en millisecondes
	/**
	 * mOrgProduct mirrors the device, mCpyProduct collects unsent edits, and mLastProduct holds
	 * edits saved by an earlier session until the first read merges them into the copy.
	 */
	private Product mOrgProduct;
	private Product mCpyProduct;
	private Product mLastProduct;
	private boolean mBatteryAlert = false;
	/**
	 * Makes sure a battery dialog is shown at most once for this screen instance, whether it comes
	 * from the "pile" alarm or from a zero battery level.
	 */
	private boolean mBatteryReported;
	/**
	 * Makes sure the lost-connection message is shown only once; later failed answers still set
	 * the screen off line, but silently.
	 */
	private boolean mWarningTold = false;

	/**
	 * Set before InfoActivity is started, so that onResume can tell a return from that screen
	 * apart from an ordinary resume.
	 */
	private int mLaunched;

	private static final int LAUNCHED_NONE = 0;
	private static final int LAUNCHED_INFO = 1;

	private BleManager mBleManager;
	/**
	 * Requests of the exchange in progress; answers are matched to them by index when the exchange
	 * succeeds.
	 */
	private ArrayList<byte[]> mRequests = new ArrayList<byte[]>(1);
	private BinTapNose mBinTapNose = new BinTapNose();

	/**
	 * When false, mBleHandler drops every message, so answers that arrive after onPause change
	 * nothing.
	 */
	private boolean mInForeground;

	/**
	 * Read once in onCreate; requestStatus and the failure paths use it to decide whether polling
	 * happens at all.
	 */
	private boolean mDeviceIsOnline;

	private Handler mStatusHandler;
	private Runnable mStatusRunnable;

	public static final int RESULT_BAD_KEY = 1;
	public static final int RESULT_BAD_MODE = 2;
	/**
	 * mKeyCode is the key read from the device; mNewName, mNewCode and mNewMistingMode hold
	 * pending values that are copied into the products only after the device accepts them.
	 */
	private int mAlertDlgTitle;
	private int mKeyCode;
	private String mNewName;
	private int mNewCode;
	private boolean mNewMistingMode;

	static final int MISTINGNR_ACTIVITY = 5065043;
	static final int CONTEXT_MENU_REMOVE_ITEM = 101;
	static final int CONTEXT_MENU_CANCEL = 102;

	private AlertDialog mAlertDialog;

	/**
	 * While true, onDestroy neither saves nor drops the stored edits, so a key mismatch leaves
	 * them as they were.
	 */
	private Boolean mbluetoothKeyError = false;
    /**
     * Pending on/off/auto choice (1 on, 2 off, 3 auto); it is compared with the original state to
     * show Transmit and is sent as a manual command.
     */
    private int mNewCmdManual = 0;
    /**
     * Stays true until the first successful exchange; only a connection abandoned while it is
     * still true marks the screen off line.
     */
    private Boolean mFirstConnect = true;

    /**
     * Counts connection timeouts within one exchange; sendCommand resets it, and
     * bleTimeoutContinue keeps it so the retry count carries on.
     */
    private int mNbConnect = 0;
    /**
     * Makes the next PHASE_CONFIG send the manual command even when it equals the current state;
     * sendCommand clears it right after use.
     */
    private boolean mCmdManualForced = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mistingnr_activity);

		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.toolbarwithtransmit);

		mLaunched = LAUNCHED_NONE;
		mBatteryReported = false;
		mInForeground = true;

		// The copy is loaded from storage by type and serial number and registered with mApp, so
		// the rest of the app sees the same edited object.
		mOrgProduct = mApp.getOrgProduct();
		mCpyProduct = DataManager.loadProduct(mOrgProduct.mMD.getType(), mOrgProduct.mMD.getSN());
		mApp.setCpyProduct(mCpyProduct);

		mDeviceIsOnline = mOrgProduct.mCD.isOnline();

		// Creation du Typeface pour les champs de texte en Comic Sans MS
		// pour l'écran d'overlay de Transmit.
		Typeface comicTypeface = Typeface.createFromAsset(getAssets(), "comicbd.ttf");
        mOverlayTextView = (TextView) findViewById(R.id.overlayTextView);
        mOverlayTextView.setTypeface(comicTypeface);

        mOverlayCheckBox = (CheckBox) findViewById(R.id.overlayCheckBox);

        // The overlay starts hidden; updateTransmitButton shows it together with the Transmit
        // button when the preference allows it.
        mOverlayTextView.setVisibility(View.INVISIBLE);
        mOverlayCheckBox.setVisibility(View.INVISIBLE);
        mOverlayTextView.bringToFront();
        mOverlayCheckBox.bringToFront();

		mInfoButton = (Button) findViewById(R.id.infoButton);
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mTransmitButton = (Button) findViewById(R.id.transmitButton);
		mTransmitButton.setVisibility(View.INVISIBLE);
		mTransmitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickTransmit(v);
			}
		});

		mSpanButton = (Button) findViewById(R.id.spanButton);
		mSpanImgButton = (Button) findViewById(R.id.spanImgButton);
		mSpanTextView = (TextView) findViewById(R.id.spanTextView);

		mIntervalButton = (Button) findViewById(R.id.intervalButton);
		mIntervalImgButton = (Button) findViewById(R.id.intervalImgButton);
		mIntervalTextView = (TextView) findViewById(R.id.intervalTextView);

		mOnButton = (Button) findViewById(R.id.onButton);
		// The manual label is shortened to its first three upper-case letters to fit the button,
		// so a six-letter word keeps only its first three letters.
		if (getString(R.string.manuel).toUpperCase().length() <= 3)
			mOnButton.setText(getString(R.string.manuel).toUpperCase());
		else
			mOnButton.setText(getString(R.string.manuel).toUpperCase().substring(0, 3));

		mOffButton = (Button) findViewById(R.id.offButton);
		mOffButton.setText(getString(R.string.off).toUpperCase());
		mAutoButton = (Button) findViewById(R.id.autoButton);
		mAutoButton.setText(getString(R.string.auto).toUpperCase());

		mDaysButton = (Button) findViewById(R.id.daysButton);
		mDaysImgButton = (Button) findViewById(R.id.daysImgButton);
		mDaysTextView = (EditText) findViewById(R.id.daysTextView);

		mAutoLinearLayout = (LinearLayout) findViewById(R.id.autoLinearLayout);
        mStartTimesButton = (Button) findViewById(R.id.startTimesButton);

		mNameButton = (Button) findViewById(R.id.nameButton);
		mNameImgButton = (Button) findViewById(R.id.nameImgButton);
		mTouchNameTextView = (TextView) findViewById(R.id.touchnameTextView);

		mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
		mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
		mAlertImageView = (ImageView) findViewById(R.id.alertImageView);

		mNewkeyButton = (Button) findViewById(R.id.newkeyButton);
		mNewkeyImgButton = (Button) findViewById(R.id.newkeyImgButton);

		mIrrigationButton = (Button) findViewById(R.id.irrigationButton);
		mMistingButton = (Button) findViewById(R.id.mistingButton);

		if (mApp.getPackageName().contains("jardibric"))
			mIrrigationButton.setText(R.string.arrosage);

        mStartEndButtons.add((Button) findViewById(R.id.s1Button));
        mStartEndButtons.add((Button) findViewById(R.id.s2Button));
        mStartEndButtons.add((Button) findViewById(R.id.s3Button));
        mStartEndButtons.add((Button) findViewById(R.id.s4Button));
        // The buttons must be filled in before this call, because showStartEnds reads
        // mStartEndButtons by index 0 to 3.
        showStartEnds();

        mStartTimesButton.setText(String.format("%s / %s", getString(R.string.debut), getString(R.string.fin)));

		updateWFIPButton();

		updateSpanButton(mCpyProduct.mMiD.getSpan());
		updateIntervalButton(mCpyProduct.mMiD.getInterval());
		updateDaysButton(mCpyProduct.mMiD.getRunningDays());

		updateOnOffAutoButtons(mCpyProduct.mMiD.getMistingState());
		// State 3 is automatic mode, the only one in which the start/end and day settings panel is
		// shown.
		updateAutoVisibility(mCpyProduct.mMiD.getMistingState() == 3);
		updateModeButtons(mCpyProduct.mMiD.isMisting());
        // The pending manual choice starts equal to the copy's state, so Transmit is not shown
        // only because of it.
        mNewCmdManual = mCpyProduct.mMiD.getMistingState();

		mEnteteTextView.setText(mOrgProduct.mGD.getName());

		ActionBar act = getActionBar();
		act.setTitle(mOrgProduct.mGD.getName());
		mNameButton.setText(mOrgProduct.mGD.getName());

		ArrayList<Product> products = new ArrayList<Product>(1);
		products.add(mCpyProduct);

		setOnLine(mOrgProduct.mCD.isOnline());

		// The same Runnable instance is used for posting and for removeCallbacks, so every
		// cancellation reaches the poll that is pending.
		mStatusHandler = new Handler();
		mStatusRunnable = new Runnable() {
			public void run() {
				requestStatus();
			}
		};

		// Edits left by an earlier session are loaded by serial number. If their misting data
		// equals the original, they are dropped without asking. Otherwise a dialog that cannot be
		// cancelled asks whether to resume, so one of the two initialChoice calls always runs.
		mLastProduct = DataManager.loadCurrentProduct(mOrgProduct.mMD.getSN());
		if (mLastProduct != null) {
			if (!mOrgProduct.mMiD.isDifferent(mLastProduct.mMiD)) {
				mLastProduct = null;
				initialChoice(false);
			} else {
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
			}
		} else
			initialChoice(false);
	}

	/**
	 * Only changes text colours; enabling and disabling is done by the callers, such as setOnLine.
	 */
	private void setGrayed(boolean gray) {
		int c = gray ? Color.LTGRAY : Color.BLACK;

		mSpanButton.setTextColor(c);
		mIntervalButton.setTextColor(c);
		mSpanTextView.setTextColor(c);
		mIntervalTextView.setTextColor(c);

		mOnButton.setTextColor(c);
		mOffButton.setTextColor(c);
		mAutoButton.setTextColor(c);
		mDaysButton.setTextColor(c);
		mNameButton.setTextColor(c);
		mNewkeyButton.setTextColor(c);
		mTouchNameTextView.setTextColor(c);

        mStartTimesButton.setTextColor(c);
        for (int i = 0; i < mStartEndButtons.size(); i++)
            mStartEndButtons.get(i).setTextColor(c);

		mIrrigationButton.setTextColor(c);
		mMistingButton.setTextColor(c);
	}

	/**
	 * The span, interval, days and start/end buttons are only greyed here, not disabled, so they
	 * stay editable off line and their edits can be saved for later.
	 */
	private void setOnLine(boolean onLine) {
		updateWFIPButton();
		updateTransmitButton();

		mOnButton.setEnabled(onLine);
		mOffButton.setEnabled(onLine);
		mAutoButton.setEnabled(onLine);
		mNameButton.setEnabled(onLine);
		mNameImgButton.setEnabled(onLine);
		mNewkeyButton.setEnabled(onLine);
		mNewkeyImgButton.setEnabled(onLine);
		mIrrigationButton.setEnabled(onLine);
		mMistingButton.setEnabled(onLine);

		setGrayed(!onLine);
	}

	/**
	 * The stored edits are dropped right away; onDestroy stores them again if the copy still
	 * differs from the original when the screen closes.
	 */
	private void initialChoice(boolean keepLast) {
		DataManager.dropCurrent(mOrgProduct.mMD.getSN());

		// Off line the device cannot be read, so resuming simply replaces the copy with the saved
		// product and refreshes the fields.
		if (!mOrgProduct.mCD.isOnline()) {
			if (keepLast) {
				mCpyProduct = mLastProduct;
				mLastProduct = null;
			}
			mApp.setCpyProduct(mCpyProduct);

			updateSpanButton(mCpyProduct.mMiD.getSpan());
			updateIntervalButton(mCpyProduct.mMiD.getInterval());
			updateDaysButton(mCpyProduct.mMiD.getRunningDays());

            showStartEnds();

			updateTransmitButton();
		} else {
			// On line, mLastProduct is kept until the read answer arrives, so that the saved edits
			// can be laid over fresh device data in manageAnswer.
			if (!keepLast)
				mLastProduct = null;

			showBusy(true);
			requestRead();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// fromPause is true only when onPause ran before. The first onResume after onCreate finds
		// mInForeground already true, so polling then starts from the first status answer and not
		// from here.
		boolean fromPause = !mInForeground;
		mInForeground = true;

		// On a return from InfoActivity the fields are refreshed from the copy, which may have
		// been changed there; the status poll is not reposted on this path.
		if (mLaunched != LAUNCHED_NONE) {
			switch (mLaunched) {
			case LAUNCHED_INFO:
				updateTransmitButton();
				break;
			}
			mLaunched = LAUNCHED_NONE;

			updateWFIPButton();
			updateSpanButton(mCpyProduct.mMiD.getSpan());
			updateIntervalButton(mCpyProduct.mMiD.getInterval());
			updateDaysButton(mCpyProduct.mMiD.getRunningDays());
			updateOnOffAutoButtons(mCpyProduct.mMiD.getMistingState());
		} else if (fromPause) {
			// Resetting the lap counter allows another series of up to eleven polls after each
			// return to the foreground.
			mStatusLaps = 0;
			mStatusHandler.post(mStatusRunnable);
		}
	}

	@Override
	protected void onPause() {
		// The poll is cancelled and the link closed before going to the background, and
		// mInForeground makes the handler ignore anything still in flight.
		mInfoMgr.hide();
		mStatusHandler.removeCallbacks(mStatusRunnable);
		mInForeground = false;
		stopBleManager(true);
		super.onPause();
	}

	@Override
    protected void onDestroy() {

		// Unsent edits are stored only if they differ from the device state; otherwise any stored
		// copy for this serial number is removed.
		if (!mbluetoothKeyError) {
			if (mCpyProduct.mMiD.isDifferent(mOrgProduct.mMiD))
				DataManager.saveCurrent(mCpyProduct);
			else
				DataManager.dropCurrent(mOrgProduct.mMD.getSN());
		}

		super.onDestroy();
	}

	private void updateTransmitButton() {
		int oldVisibility = mTransmitButton.getVisibility();

		// Transmit is shown when the misting data differs or the pending on/off/auto choice
		// differs from the device state. It is disabled but still visible when the device is off
		// line.
		int visibity = mCpyProduct.mMiD.isDifferent(mOrgProduct.mMiD) ? View.VISIBLE : View.INVISIBLE;

        if (mNewCmdManual != mOrgProduct.mMiD.getMistingState())
            visibity = View.VISIBLE;

        mTransmitButton.setVisibility(visibity);

        if (visibity == View.VISIBLE) {
			if (mOrgProduct.mCD.isOnline())
				enableView(mTransmitButton, true);
			else
				enableView(mTransmitButton, false);
		}
        // The overlay follows the button only when the button's visibility has just changed, so a
        // dismissed overlay is not shown again while the button stays visible.
        if (mApp.getOverlayPreferenceTransmit()) {
            if (oldVisibility != mTransmitButton.getVisibility()) {
                mOverlayTextView.setVisibility(mTransmitButton.getVisibility());
                mOverlayCheckBox.setVisibility(mTransmitButton.getVisibility());
            }
        }
	}

	private void updateModeButtons(boolean mistingMode) {
		if (mistingMode)
			selectModeButton(mMistingButton);
		else
			selectModeButton(mIrrigationButton);
	}
	// Etat : 1 = marche, 2 = arrêt, 3 = automatique.
	private void updateOnOffAutoButtons(int state) {
		Button button;

		if (state == 1)
			button = mOnButton;
		else if (state == 2)
			button = mOffButton;
		else
			button = mAutoButton;

		updateAutoVisibility(state == 3);

		selectCmdButton(button);
	}

	private void updateDaysButton(int jours) {
		// Bit i of jours stands for day i, from Monday at bit 0 to Sunday at bit 6.
		int [] stringDays = {R.string.LundiAbr, R.string.MardiAbr, R.string.MercrediAbr, R.string.JeudiAbr, R.string.VendrediAbr, R.string.SamediAbr, R.string.DimancheAbr};
        String text = "";
        int i;

		for (i = 0; i < stringDays.length; i++)
			text += getString(stringDays[i]) + " ";
		mDaysTextView.setText(text);

		Spannable span = mDaysTextView.getText();

		int start = 0;
		int end = 0;
		int colorCheck;
		int colorUncheck;

		if (mOrgProduct.mCD.isOnline()) {
			colorCheck = Color.argb(255, 0, 210, 0);
			colorUncheck = Color.BLACK;
		} else {
			colorCheck = Color.DKGRAY;
			colorUncheck = Color.LTGRAY;
		}

		// Each span covers a day label plus its trailing space. For example, jours = 5 (bits 0 and
		// 2) colours Monday and Wednesday with the checked colour and the other days with the
		// unchecked one.
		for (i = 0; i < stringDays.length; i++) {
			end += getString(stringDays[i]).length() + 1;
			if (((jours >> i) & 0x01) == 1)
				span.setSpan(new ForegroundColorSpan(colorCheck), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			else
				span.setSpan(new ForegroundColorSpan(colorUncheck), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			start = end;
		}
	}

	private void updateSpanButton(int duree) {
        // Splits a duration in seconds into hours, minutes and seconds; for 3725: 3725/3600 = 1 h,
        // 125/60 = 2 min, and 5 s remain.
        int hh = duree / 3600;
        int mm = (duree - (hh  * 3600)) / 60;
        int ss = duree - (hh  * 3600) - (mm * 60);

		mSpanTextView.setText(String.format("%02d%s %02d%s %02d%s", hh , getString(R.string.h), mm, getString(R.string.m), ss, getString(R.string.s)));
	}

	private void updateIntervalButton(int interval) {
        // Splits an interval in seconds into days, hours, minutes and seconds; for 90061: 1 day,
        // then 3661 s gives 1 h, 1 min and 1 s.
        int jj = interval / 86400;
        int hh = (interval - (jj * 86400)) / 3600;
        int mm = (interval - (jj * 86400) - (hh * 3600)) / 60;
        int ss = (interval - (jj * 86400) - (hh * 3600) - (mm * 60));

		mIntervalTextView.setText(String.format("%02d%s %02d%s %02d%s %02d%s",jj , getString(R.string.j), hh, getString(R.string.h), mm, getString(R.string.m), ss, getString(R.string.s)));
	}

	private void updateAutoVisibility(boolean auto) {
		LinearLayout.LayoutParams paramAutoLinearLayout = (LinearLayout.LayoutParams) mAutoLinearLayout.getLayoutParams();
		// A weight of 19 gives the auto panel its share of the layout height, while a weight of 0
		// removes that share, so the hidden panel leaves no gap.
		if (auto) {
			mAutoLinearLayout.setVisibility(View.VISIBLE);
			paramAutoLinearLayout.weight = 19;
		} else {
			mAutoLinearLayout.setVisibility(View.INVISIBLE);
			paramAutoLinearLayout.weight = 0;
		}
		mAutoLinearLayout.setLayoutParams(paramAutoLinearLayout);
	}

	private void updateWFIPButton() {
		// The signal, battery and alert icons are refreshed from the original product whether or
		// not the device is on line.
		updateRssiImage(mOrgProduct, mRssiImageView);
		if (mBatteryImageView != null)
			updateBatteryImage(mOrgProduct, mBatteryImageView);

		updateValveSensorTimeAlert(mOrgProduct, mAlertImageView);

		if (!mOrgProduct.mCD.isOnline())
			return;

		int color;
		String status = "";

		if (mOrgProduct.mISD.getOrgManuel()) {
			if (mOrgProduct.mISD.getEncoursStation() > 0) {
				color = Color.rgb(0, 204, 128);

				if (!mOrgProduct.mISD.getSensorAlert() && mOrgProduct.mISD.getOffState() == 0 && mBatteryAlert)
					;
				// An off state of 0 means running, 255 means off with no day count, and any other
				// value is a number of days off, with the singular label used for 1.
				if (mOrgProduct.mISD.getOffState() == 0) {
					status = DataManager.wateringStatus(mOrgProduct);
				} else if (mOrgProduct.mISD.getOffState() == 255) {
					status = getString(R.string.off);
				} else {
					int id = (mOrgProduct.mISD.getOffState() == 1) ? R.string.jour : R.string.jours;
					status = String.format("%s %d %s", getString(R.string.off), mOrgProduct.mISD.getOffState(), getString(id));
				}
			}
		} else {
			if (mOrgProduct.mISD.getEncoursPgm() != -1) {
				color = Color.rgb(0, 204, 128);

				if (mOrgProduct.mISD.getOffState() <= 0 && mBatteryAlert)
					;
			}

			if (mOrgProduct.mISD.getOffState() > 0) {
				if (mOrgProduct.mISD.getOffState() == 255)
					status = getString(R.string.off);
				else {
					int id;
					id = (mOrgProduct.mISD.getOffState() == 1) ? R.string.jour : R.string.jours;
					status = String.format("%s %d %s", getString(R.string.off), mOrgProduct.mISD.getOffState(), getString(id));
				}
			} else
				status = getString(R.string.on);
		}
	}

	private void showBusy(boolean busy) {
		// Blocks the buttons that start another exchange or screen while a request is in progress,
		// and shows or hides the progress display to match.
		boolean enable = !busy;

		mInfoButton.setEnabled(enable);
        mTransmitButton.setEnabled(enable);
        if (enable && mOrgProduct.mCD.isOnline()) {
        }
        mNameButton.setEnabled(enable);
        mNameImgButton.setEnabled(enable);

        if (busy)
			mInfoMgr.showProgress(this);
		else
			mInfoMgr.hide();
	}

	public void onClickInfo(View v) {
		// mLaunched is set before the child screen opens so that onResume refreshes from the copy
		// when it comes back.
		mLaunched = LAUNCHED_INFO;

		Intent infoIntent = new Intent(this, InfoActivity.class);
        infoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(infoIntent, InfoActivity.INFO_ACTIVITY);

		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	public void onClickTransmit(View v) {
		// checkConsistency returns an empty string when the settings and the pending manual choice
		// can be sent; otherwise it returns the error text shown in the dialog.
		String errors = mCpyProduct.mMiD.checkConsistency(mApp, mNewCmdManual);

		if (errors.length() == 0) {
			// The poll is cancelled so that a status exchange cannot start while the configuration
			// is being sent.
			mStatusHandler.removeCallbacks(mStatusRunnable);

			showBusy(true);
			mInfoMgr.showTransmit(this);

			mPhase = PHASE_CONFIG;
			sendCommand();
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);

            // In automatic mode the errors concern the auto settings, so the message is preceded
            // by that section's heading.
            if (mNewCmdManual == 3)
                adb.setMessage(String.format("%s :  \n %s", getString(R.string.reglagesauto), errors));
            else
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
     * Buttons are compared by view id, and only the chosen one gets the pressed background.
     */
    private void selectCmdButton(Button buttonToSelect) {
		Button [] cmdButtons = {mOnButton, mOffButton, mAutoButton};
		int backRes;

		for (int i = 0; i < cmdButtons.length; i++) {
			if (cmdButtons[i].getId() == buttonToSelect.getId())
				backRes = R.drawable.button_white_pressed;
			else
				backRes = R.drawable.button_white;
			cmdButtons[i].setBackgroundResource(backRes);
		}
	}

	public void onClickOnButton(View v) {
		// Records the choice and shows Transmit; nothing is sent here. mPhase stays at
		// PHASE_CMD_MANUAL until the next exchange sets it, and it is used by the failure paths to
		// restore the buttons.
		mStatusHandler.removeCallbacks(mStatusRunnable);

		mNewCmdManual = 1;
		updateOnOffAutoButtons(mNewCmdManual);

        mPhase = PHASE_CMD_MANUAL;
        updateTransmitButton();
	}

	public void onClickOffButton(View v) {
		mStatusHandler.removeCallbacks(mStatusRunnable);

		mNewCmdManual = 2;
		updateOnOffAutoButtons(mNewCmdManual);

        mPhase = PHASE_CMD_MANUAL;
        updateTransmitButton();
	}

	public void onClickAutoButton(View v) {
		mStatusHandler.removeCallbacks(mStatusRunnable);

		mNewCmdManual = 3;
		updateOnOffAutoButtons(mNewCmdManual);

        mPhase = PHASE_CMD_MANUAL;
        updateTransmitButton();
	}

    public void onClickOverlay(View v) {
        mOverlayTextView.setVisibility(View.INVISIBLE);
        mOverlayCheckBox.setVisibility(View.INVISIBLE);

        // Checking the box turns the overlay preference off, so updateTransmitButton no longer
        // shows the overlay.
        if (mOverlayCheckBox.isChecked())
            mApp.setOverlayPreferenceTransmit(false);
    }

    public void onClickModeButton(View v) {
		// Reacts only to the mode that is not already selected. The switch is sent at once after
		// confirmation, without going through Transmit.
		if ((v == mMistingButton && !mCpyProduct.mMiD.isMisting())
			|| (v == mIrrigationButton && mCpyProduct.mMiD.isMisting())) {
			mStatusHandler.removeCallbacks(mStatusRunnable);

			AlertDialog.Builder adb = new AlertDialog.Builder(this);

			adb.setTitle(R.string.changermodetitre);
			// The label of the tapped button fills the placeholder of the confirmation text.
			adb.setMessage(String.format(getString(R.string.changermodetext),  ((Button) v).getText()));
			adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					mNewMistingMode = (v == mMistingButton);

					mPhase = PHASE_MODE;
					sendCommand();
				}
			});
			TextView title =  ((TextView) adb.show().findViewById(android.R.id.message));
			title.setGravity(Gravity.CENTER);
		}
	}

	private void selectModeButton(Button buttonToSelect) {
		Button [] modeButtons = {mIrrigationButton, mMistingButton};
		int backRes;

		for (int i = 0; i < modeButtons.length; i++) {
			if (modeButtons[i].getId() == buttonToSelect.getId())
				backRes = R.drawable.button_white_pressed;
			else
				backRes = R.drawable.button_white;
			modeButtons[i].setBackgroundResource(backRes);
		}
	}

	private void requestRead() {
		mInfoMgr.showProgress(this);

		mPhase = PHASE_READ;
		sendCommand();
	}

	/**
	 * Counts status polls since the last reset in onResume; once eleven have run, requestStatus
	 * stops sending until the next resume.
	 */
	private int mStatusLaps;

	private void requestStatus() {
		// A device that was off line when the screen opened is never polled.
		if (mDeviceIsOnline) {
			if (mStatusLaps < 11) {
				mStatusLaps++;

				showBusy(true);

				mPhase = PHASE_STATUS;
				sendCommand();
			}
		}
	}

    private void sendCommand() {
		// The list is rebuilt for each exchange; mBleHandler matches the answers against this same
		// list by index.
		mRequests.clear();

		switch (mPhase) {
		case PHASE_READ:
			mRequests.addAll(mBinTapNose.installCodeRequest());
			mRequests.addAll(mBinTapNose.identificationRequest());
			mRequests.addAll(mBinTapNose.readRequestMisting());
			mRequests.addAll(mBinTapNose.setTimeRequest());
			break;
		case PHASE_STATUS:
			mRequests.addAll(mBinTapNose.statusRequest(mOrgProduct.mMD.getNbOut()));
			break;
		case PHASE_CONFIG:
			mRequests.addAll(mBinTapNose.configurationRequest(mCpyProduct.mMiD));
            // In PHASE_CONFIG the manual command follows the configuration only when the choice
            // changed or a forced send was requested.
            if (mNewCmdManual != mCpyProduct.mMiD.getMistingState() || mCmdManualForced)
                mRequests.addAll(mBinTapNose.manualMistingRequest((byte) mNewCmdManual));
            mCmdManualForced =  false;
			showBusy(true);
			mInfoMgr.showTransmit(this);
			break;
		case PHASE_KEY:
			mRequests.addAll(mBinTapNose.modeInstallRequest());
			mRequests.addAll(mBinTapNose.installEndRequest(mNewCode));
			showBusy(true);
			mInfoMgr.showTransmit(this);
			break;
		case PHASE_NAME:
			mRequests.addAll(mBinTapNose.writeNameRequest(mNewName));
			showBusy(true);
			mInfoMgr.showTransmit(this);
			break;
        case PHASE_CMD_MANUAL:
            // A manual command also carries the configuration first when the misting data was
            // edited, so that both changes reach the device.
            if (mCpyProduct.mMiD.isDifferent(mOrgProduct.mMiD))
                mRequests.addAll(mBinTapNose.configurationRequest(mCpyProduct.mMiD));
            mRequests.addAll(mBinTapNose.manualMistingRequest((byte) mNewCmdManual));
            showBusy(true);
            mInfoMgr.showTransmit(this);
			break;
		case PHASE_MODE:
			mRequests.addAll(mBinTapNose.modeRequest(mNewMistingMode));
			showBusy(true);
			mInfoMgr.showTransmit(this);
			break;
		}

        // The requests are not sent here; a new BleManager connects, and the requests go out when
        // BLE_MANAGER_CONNECTED arrives.
        mNbConnect = 0;
        mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
	}

	protected Handler mBleHandler = new Handler() {
		public void handleMessage(Message msg) {
			// On ignore les messages si la page n'est plus au premier plan.
			if (!mInForeground)
				return;

			Bundle resultBundle;

			switch (msg.what) {
			case BleManager.BLE_MANAGER_SUCCESS: // Fin de connexion : réponses reçues
				showBusy(false);
                mFirstConnect = false;

				resultBundle = msg.getData();
				ArrayList<byte[]> answers = new ArrayList<byte[]>(3);
				String key;

				// Answers are read as blemanager_result_0, _1 and so on, stopping at the first
				// missing key, so there may be fewer answers than requests.
				for (int i = 0; i < mRequests.size(); i++) {
					key = String.format("blemanager_result_%d", i);
					if (!resultBundle.containsKey(key))
						break;

					answers.add(resultBundle.getByteArray(key));
				}
				stopBleManager(true);

				// BinTapNose pairs the requests with the answers into one bundle, and manageAnswer
				// then applies it according to mPhase.
				resultBundle = mBinTapNose.getResultBundle(mRequests, answers);
				manageAnswer(resultBundle);
				break;
			case BleManager.BLE_MANAGER_CONNECTED: // Connexion établie : envoi des requêtes
				mApp.setBleMacAddressToCheck(mOrgProduct.mMD.getAddress());

				resultBundle = msg.getData();
				if (resultBundle != null) {
                    // The signal strength sent with the connection is stored in the original
                    // product, where updateWFIPButton reads it.
                    mOrgProduct.mGD.setRssi(resultBundle.getInt("blemanager_rssi", 0));
				}

				if (mBleManager != null)
					mBleManager.execRequests(mRequests);
				break;
			case BleManager.BLE_MANAGER_FAILURE: // Echec de connexion
			case BleManager.BLE_MANAGER_REQUEST_TIMEOUT: // Erreur Bluetooth
				showBusy(false);
				stopBleManager(true);

				mSoundPlayer.playSound(false);
                // A failed manual command puts the on/off/auto buttons back to the state held by
                // the copy.
                if (mPhase == PHASE_CMD_MANUAL)
                    updateOnOffAutoButtons(mCpyProduct.mMiD.getMistingState());

				if (mDeviceIsOnline)
					mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
				break;
            case BleManager.BLE_MANAGER_CONNECT_TIMEOUT: // Délai de connexion dépassé
                // Timeouts 1 to 3 and 5 to 6 retry at once. The fourth asks the user whether to
                // stop or continue, and from the seventh on only the stop message is offered.
                mNbConnect++;

                if (mNbConnect == 4) {
                    showMsgBleTimeout1(new Runnable() {
                        @Override
                        public void run() {
                            bleTimeoutStop();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            bleTimeoutContinue();
                        }
                    });
                } else if (mNbConnect < 7) {
                    // The retry is posted so that it runs after this message has been handled, not
                    // inside it.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            bleTimeoutContinue();
                        }
                    });
                } else
                    showMsgBleTimeout2(new Runnable() {
                        @Override
                        public void run() {
                            bleTimeoutStop();
                        }
                    });
                break;
			}
		}
	};

	private void manageStatusAnswer(Bundle resultBundle) {
        // Any status answer proves the link works, so the controls are enabled again.
        setOnLine(true);

		Bundle infBundle = resultBundle.getBundle("informations");
		if (infBundle != null) {
			String alarm = infBundle.getString("alarme");
			if (alarm != null) {
				// The "pile" alarm shows the battery dialog, and "heure" sets the time alarm on
				// both products. Having no alarm clears that flag, while any other alarm text
				// leaves it unchanged.
				if (alarm.equalsIgnoreCase("pile")) {
					mBatteryReported = true;
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setMessage(getString(R.string.batteriealertemessage));
					adb.setTitle(getString(R.string.batteriealerte));
					adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					centerAlertDlg(adb.show());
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
			// The status is applied to both products, but only the original is saved.
			DataManager.setMistingStatus(mOrgProduct, statusBundle);
			DataManager.saveProduct(mOrgProduct, true);
			DataManager.setMistingStatus(mCpyProduct, statusBundle);

			// If the device is no longer in misting mode, the screen closes with RESULT_BAD_MODE.
			// finish() does not return, so the rest of this method still runs.
			if (!mOrgProduct.mMiD.isMisting()) {
				Intent returnIntent = new Intent();
				setResult(RESULT_BAD_MODE, returnIntent);
				finish();
			}
			updateWFIPButton();

            // The pending on/off/auto choice is reset to what the device reports, so any unsent
            // choice is dropped by each status answer.
            mNewCmdManual = mCpyProduct.mMiD.getMistingState();
            updateOnOffAutoButtons(mNewCmdManual);
		}

		// With an empty battery, the next poll is scheduled only when the dialog is acknowledged;
		// otherwise it is scheduled right away.
		if (mOrgProduct.mGD.getBatterie() == 0 && !mBatteryReported) {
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

		updateTransmitButton();
	}

	protected void manageAnswer(Bundle resultBundle) {
		ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
		// An "erreurs" list marks a failed exchange, but if a status came back as well it is still
		// handled as a status answer.
		if (errorsArray != null) {
			if (resultBundle.getBundle("statut") != null) {
				manageStatusAnswer(resultBundle);
			} else {
				if (!mWarningTold) {
					mSoundPlayer.playSound(false);

					mInfoMgr.showMessage(mThisActivity, R.string.connectperdue);
					mWarningTold = true;

                    if (mPhase == PHASE_CMD_MANUAL)
                        updateOnOffAutoButtons(mCpyProduct.mMiD.getMistingState());
				}
				setOnLine(false);

				// After a failure, polling resumes only for status and manual phases, and a failed
				// mode switch reselects the copy's mode.
				switch (mPhase) {
				case PHASE_STATUS:
				case PHASE_CMD_MANUAL:
					mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
					break;
				case PHASE_KEY:
					break;
				case PHASE_NAME:
					break;
				case PHASE_MODE:
					updateModeButtons(mCpyProduct.mMiD.isMisting());
					break;
				default:
					break;
				}
			}
		} else {
			switch (mPhase) {
			case PHASE_READ:
				Bundle infoBundle = resultBundle.getBundle("informations");
				if (infoBundle != null) {
					if (infoBundle.getString("nom") != null)
						mOrgProduct.mGD.setName(infoBundle.getString("nom"));
					if (infoBundle.getString("adressemac") != null)
						mOrgProduct.mMD.setAddress(infoBundle.getString("adressemac"));
					if (infoBundle.getString("software") != null)
						mOrgProduct.mMD.setVSoft(infoBundle.getString("software"));

					// The key read from the device is compared with the stored one; -1 stands in
					// when the bundle has none.
					mKeyCode = infoBundle.getInt("bluetoothkey", -1);
					// A key of 0 is accepted and stored. Any other key that differs from the
					// stored one stops the read with a break, so the misting data is not applied
					// and the key is asked for instead.
					if (mKeyCode == 0) {
						mOrgProduct.mGD.setBluetoothKey(mKeyCode);
						mCpyProduct.mGD.setBluetoothKey(mKeyCode);
					} else if (mKeyCode != mOrgProduct.mGD.getBluetoothKey()) {
						mbluetoothKeyError = true;
						mStatusHandler.removeCallbacks(mStatusRunnable);
						mAlertDlgTitle = R.string.clefchangeetitre;

						new Handler().post(new Runnable() {
							public void run() {
								askForKey();
							}
						});
						break;
					}
					mbluetoothKeyError = false;
					mEnteteTextView.setText(mOrgProduct.mGD.getName());
					mNameButton.setText(mOrgProduct.mGD.getName());
				}
				MistingData mistingData =  resultBundle.getParcelable("brumisation");
				if (mistingData != null) {
					mistingData.copyFieldsToMisting(mOrgProduct.mMiD, false);
				}

				mOrgProduct.mCD.setQueryDate(System.currentTimeMillis());
				DataManager.saveProduct(mOrgProduct, true);

				// Resumed edits are laid over the fresh misting data, and only the status and
				// address are taken from the device. Without them the copy gets all fields, so
				// Transmit disappears.
				if (mLastProduct != null) {
					mLastProduct.mMiD.copyFieldsToMisting(mCpyProduct.mMiD, true);
					mOrgProduct.copyStatusTo(mCpyProduct);
					// Si le materiel a une nouvelle adresse mac on l'applique dans le produit courant.
					mCpyProduct.mCD.setAddress(mOrgProduct.mCD.getAddress());

					mLastProduct = null;
					updateTransmitButton();
				} else {
					mOrgProduct.copyFieldsTo(mCpyProduct);
					mOrgProduct.copyStatusTo(mCpyProduct);
				}

				updateSpanButton(mCpyProduct.mMiD.getSpan());
				updateIntervalButton(mCpyProduct.mMiD.getInterval());
				updateDaysButton(mCpyProduct.mMiD.getRunningDays());
                showStartEnds();

				manageStatusAnswer(resultBundle);
				break;
			case PHASE_STATUS:
				manageStatusAnswer(resultBundle);
				break;
			case PHASE_CONFIG:
				infoBundle = resultBundle.getBundle("informations");
				if (infoBundle != null) {
					// The copy is committed to the original only when the answer carries the
					// information bundle; the status is handled in either case.
					mCpyProduct.copyFieldsTo(mOrgProduct);
					DataManager.saveProduct(mOrgProduct, true);
					DataManager.dropCurrent(mOrgProduct.mMD.getSN());

					mEnteteTextView.setText(mOrgProduct.mGD.getName());
					mNameButton.setText(mOrgProduct.mGD.getName());
					mTransmitButton.setVisibility(View.INVISIBLE);
					mSoundPlayer.playSound(true);
				}
				manageStatusAnswer(resultBundle);
				break;
			case PHASE_KEY:
				mSoundPlayer.playSound(true);
				// The new key is stored only now that the device has confirmed the change.
				mOrgProduct.mGD.setBluetoothKey(mNewCode);
				mCpyProduct.mGD.setBluetoothKey(mNewCode);
				DataManager.saveProduct(mOrgProduct, true);
				break;
			case PHASE_NAME:
				mSoundPlayer.playSound(true);
				mOrgProduct.mGD.setName(mNewName);
				mCpyProduct.mGD.setName(mNewName);

				DataManager.saveProduct(mOrgProduct, true);
				mEnteteTextView.setText(mOrgProduct.mGD.getName());
				mNameButton.setText(mOrgProduct.mGD.getName());
				break;
            case PHASE_CMD_MANUAL:
                infoBundle = resultBundle.getBundle("informations");
                if (infoBundle != null) {
                    mCpyProduct.copyFieldsTo(mOrgProduct);
                    DataManager.saveProduct(mOrgProduct, true);
                    DataManager.dropCurrent(mOrgProduct.mMD.getSN());

                    mEnteteTextView.setText(mOrgProduct.mGD.getName());
                    mNameButton.setText(mOrgProduct.mGD.getName());
                    mTransmitButton.setVisibility(View.INVISIBLE);
                    mSoundPlayer.playSound(true);
                }
                manageStatusAnswer(resultBundle);
                break;
			case PHASE_MODE:
				mSoundPlayer.playSound(true);
				mOrgProduct.mMiD.setMisting(mNewMistingMode);
				mCpyProduct.mMiD.setMisting(mNewMistingMode);
				DataManager.saveProduct(mOrgProduct, true);
				updateModeButtons(mCpyProduct.mMiD.isMisting());

				// A successful switch also closes the screen with RESULT_BAD_MODE, the same code
				// used when a status shows the device outside misting mode.
				Intent returnIntent = new Intent();
				setResult(RESULT_BAD_MODE, returnIntent);
				finish();
				break;
			}
		}
	}

	public void askForKey() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getString(mAlertDlgTitle));
		adb.setMessage(getString(R.string.clefsecuritesaisir));

		final EditText keyEditText = new EditText(this);
		keyEditText.setHint(R.string.clefsecurite);
		keyEditText.setFocusable(true);
		keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		adb.setView(keyEditText);

		keyEditText.setFilters(new InputFilter[] { mKeyInputFilter });

		adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancelling the key prompt closes the screen with RESULT_BAD_KEY.
				Intent returnIntent = new Intent();
				setResult(RESULT_BAD_KEY, returnIntent);
				finish();
			}
		});
		adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);

                String value = keyEditText.getText().toString();

                // An empty entry is rejected before parsing. A wrong key reopens the prompt with
                // the error title, posted so that it runs after this dialog has closed.
                if (value.length() == 0 || mKeyCode != Integer.parseInt(value)) {
					mAlertDlgTitle = R.string.cleferronee;
					new Handler().post(new Runnable() {
						public void run() {
							askForKey();
						}
					});
				} else {
					// The correct key is saved and the read is started again; that read clears
					// mbluetoothKeyError once its key check passes.
					mOrgProduct.mGD.setBluetoothKey(mKeyCode);
					DataManager.saveProduct(mOrgProduct, true);
					new Handler().post(new Runnable() {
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

	public void onClickSpanButton(View v) {
		// The button stays disabled until mButtonHandler receives the OK or cancel result for this
		// dialog.
		mSpanButton.setEnabled(false);
		mStatusHandler.removeCallbacks(mStatusRunnable);

		MistingSpanDialog spanDlg = new MistingSpanDialog(this, mButtonHandler, mCpyProduct.mMiD.getSpan());
		spanDlg.show();
	}

	protected Handler	mButtonHandler	= new Handler() {
		public void handleMessage(Message msg) {
			Bundle resultBundle;

            // Each result enables again the controls that were disabled when its dialog opened.
            // New values go into the copy only, and updateTransmitButton then decides whether
            // Transmit is shown.
            switch (msg.what) {

                case MistingSpanDialog.MISTING_SPAN_OK: // Durée validée
                    mSpanButton.setEnabled(true);

                    resultBundle = msg.getData();
                    mCpyProduct.mMiD.setSpan(resultBundle.getInt("misting_span_result"));
                    updateSpanButton(mCpyProduct.mMiD.getSpan());

                    updateTransmitButton();
                    break;

                case MistingSpanDialog.MISTING_SPAN_CANCEL: // Durée annulée
                    mSpanButton.setEnabled(true);
                    break;

                case 4804427: // Intervalle validé
                    mIntervalButton.setEnabled(true);
                    resultBundle = msg.getData();
                    mCpyProduct.mMiD.setInterval(resultBundle.getInt("misting_interval_result"));
                    updateIntervalButton(mCpyProduct.mMiD.getInterval());

                    updateTransmitButton();
                    break;
                case 4801345: // Intervalle annulé
                    mIntervalButton.setEnabled(true);
                    break;

                case 1145133391: // Jours validés
                    mDaysButton.setEnabled(true);
                    mDaysTextView.setEnabled(true);

                    // -1 is stored when the dialog returns no day mask.
                    int runningDays = msg.getData().getInt("misting_day_result", -1);
                    mCpyProduct.mMiD.setRunningDays(runningDays);
                    updateDaysButton(mCpyProduct.mMiD.getRunningDays());

                    updateTransmitButton();
                    break;
                case 1145133379: // Jours annulés
                    mDaysButton.setEnabled(true);
                    mDaysTextView.setEnabled(true);
                    break;

                case MistingStartEndDialog.MISTING_STARTEND_OK: // Début / fin validés
                    for (int i = 0; i < mStartEndButtons.size(); i++)
                        mStartEndButtons.get(i).setEnabled(true);

                    resultBundle = msg.getData();
                    // rank is the slot the dialog was opened for. After sortStartEnds the edited
                    // times may move to another slot, which is why every button is redrawn.
                    int rank = resultBundle.getInt("misting_rank_result", 0);
                    IrrigationStartEnd startEnd = mCpyProduct.mMiD.mStartEnds[rank];
                    startEnd.setFromTime(resultBundle.getInt("misting_start_result", -1));
                    startEnd.setUptoTime(resultBundle.getInt("misting_end_result", -1));
                    mCpyProduct.mMiD.sortStartEnds();
                    showStartEnds();

                    updateTransmitButton();
                    break;
                case MistingStartEndDialog.MISTING_STARTEND_CANCEL: // Début / fin annulés
                    for (int i = 0; i < mStartEndButtons.size(); i++)
                        mStartEndButtons.get(i).setEnabled(true);
                    break;
            }
		}
	};

	public void onClickIntervalButton(View v) {
		mIntervalButton.setEnabled(false);
		mStatusHandler.removeCallbacks(mStatusRunnable);

		MistingIntervalDialog intervalDlg = new MistingIntervalDialog(this, mButtonHandler, mCpyProduct.mMiD.getInterval());
		intervalDlg.show();
	}

	public void onClickDaysButton(View v) {
		mDaysButton.setEnabled(false);
		mDaysTextView.setEnabled(false);
		mStatusHandler.removeCallbacks(mStatusRunnable);

		MistingDayDialog daydDlg = new MistingDayDialog(this, mButtonHandler, mCpyProduct.mMiD.getRunningDays());
		daydDlg.show();
	}

	public void onClickName(View v) {
		mStatusHandler.removeCallbacks(mStatusRunnable);
		final EditText nomEditText = new EditText(this);
		nomEditText.setFocusable(true);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.ChangerNom);
		alert.setMessage(R.string.changerlenommessage);
		
		nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The current name is preselected at the end of the text, and the OK button stays disabled
		// until the text is non-empty and differs from that name.
		nomEditText.setText(mCpyProduct.mGD.getName());
		nomEditText.setSelection(nomEditText.length());

		alert.setView(nomEditText);

		mMaxLenghtInputFilter = 15;
		nomEditText.setFilters(new InputFilter[] { mNameInputFilter });

		alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.setPositiveButton(R.string.changer, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

				// The name is sent at once with PHASE_NAME, and the products are renamed only when
				// the device confirms it.
				mNewName = nomEditText.getText().toString();
				mPhase = PHASE_NAME;
				sendCommand();
			}
		});

		final AlertDialog dlg = alert.show();
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		centerAlertDlg(dlg);

		nomEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
				String nom = nomEditText.getText().toString();

				if (nom.length() == 0 || nom.equals(mCpyProduct.mGD.getName()))
					okButton.setEnabled(false);
				else
					okButton.setEnabled(true);
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});
	}

    private void showStartEnds() {
        for (int i = 0; i < 4; i++) {
            IrrigationStartEnd startEnd = mCpyProduct.mMiD.mStartEnds[i];

            // Times are minutes since midnight, and a negative start or end shows the slot as
            // empty.
            if (startEnd.getFromTime() < 0 || startEnd.getUptoTime() < 0) {
                mStartEndButtons.get(i).setText(String.format("%d: -- : -- / -- : --", i + 1));
            } else {
                int hh1 = startEnd.getFromTime() / 60;
                int mm1 = startEnd.getFromTime() % 60;
                int hh2 = startEnd.getUptoTime() / 60;
                int mm2 = startEnd.getUptoTime() % 60;

                if (DateFormat.is24HourFormat(App.context())) {
                    mStartEndButtons.get(i).setText(String.format("%d: %02d:%02d / %02d:%02d", i + 1, hh1, mm1, hh2, mm2));
                } else {
                    String text;

                    // In 12-hour form, hour 0 shows as 12 AM and hours above 12 lose 12. For
                    // example, 810 minutes gives 13:30, shown as 01:30 PM, and 720 gives 12:00 PM.
                    if (hh1 < 12)
                        text = String.format("%d: %02d:%02d AM", i + 1, (hh1 == 0) ? 12 : hh1, mm1);
                    else
                        text = String.format("%d: %02d:%02d PM", i + 1, (hh1 > 12) ? hh1 - 12 : hh1, mm1);

                    if (hh2 < 12)
                        text += String.format(" / %02d:%02d AM", (hh2 == 0) ? 12 : hh2, mm2);
                    else
                        text += String.format(" / %02d:%02d PM", (hh2 > 12) ? hh2 - 12 : hh2, mm2);

                    mStartEndButtons.get(i).setText(text);
                }
            }
        }
    }

    public void onClickStartEnd(View v) {
        for (int i = 0; i < mStartEndButtons.size(); i++)
            mStartEndButtons.get(i).setEnabled(false);

        // The view tag holds the slot index 0 to 3 as text. All four buttons stay disabled until
        // the dialog result arrives.
        int position = Integer.parseInt(v.getTag().toString());

        mStatusHandler.removeCallbacks(mStatusRunnable);

        MistingStartEndDialog startendDlg = new MistingStartEndDialog(this,
                mButtonHandler,
                position,
                mCpyProduct.mMiD.mStartEnds[position].getFromTime(),
                mCpyProduct.mMiD.mStartEnds[position].getUptoTime());
        startendDlg.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch(requestCode) {
            case InfoActivity.INFO_ACTIVITY:
                // For this result, an on-line device is switched off: the choice is set to 2 and
                // forced, then the Transmit click goes through onClickTransmit with its
                // consistency check.
                if (resultCode == 4800837) {
                    if (mOrgProduct.mCD.isOnline()) {
                        showStartEnds();
                        mNewCmdManual = 2;
                        mCmdManualForced = true;
                        mTransmitButton.performClick();
                    }
                } else if (resultCode == 4478278)
                    launchBleDfuActivity(mOrgProduct);
                break;
            case WeekActivity.WEEK_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // The day mask from WeekActivity goes into the copy, with 0 used when the
                    // extra is missing.
                    mCpyProduct.mMiD.setRunningDays(resultIntent.getIntExtra("fr.welmevio.solemwf.jours", 0));
                    updateDaysButton(mCpyProduct.mMiD.getRunningDays());
                    updateTransmitButton();
                }
                break;
            case 1146439233:
                // This request code is passed up unchanged as the result, and the screen closes.
                setResult(1146439233);
                finish();
                break;
        }
    }

	private void stopBleManager(Boolean withEndConnection) {
		if (mBleManager != null) {
			// The connection is ended only when asked; the timeout paths drop the manager without
			// ending it.
			if (withEndConnection)
				mBleManager.endConnection();
			mBleManager = null;
		}
	}

    public void onClickCancel(View v) {
        mAlertDialog.dismiss();
        // Closing this dialog restarts the status poll after the usual delay.
        mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
    }

    public void onClickClef(View v) {
        mStatusHandler.removeCallbacks(mStatusRunnable);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String ccs = getResources().getString(R.string.changementclefsecu);

        adb.setTitle(R.string.changerclef);
        adb.setMessage(String.format(ccs, mOrgProduct.mGD.getName()));

        final EditText nomEditText = new EditText(this);
        nomEditText.setHint(R.string.maxseptchiffres);
        nomEditText.setFocusable(true);

        InputFilter[] filterArray = new InputFilter[1];
        // At most seven digits are accepted, and the OK button is enabled only for one to seven
        // characters.
        filterArray[0] = new InputFilter.LengthFilter(7);
        nomEditText.setFilters(filterArray);

        nomEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        adb.setView(nomEditText);
        adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        adb.setPositiveButton(R.string.changer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                String value = nomEditText.getText().toString();
                // The new key is kept in mNewCode and sent with PHASE_KEY; the products take it
                // only after the device confirms.
                mNewCode = Integer.parseInt(value);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);

                mPhase = PHASE_KEY;
                sendCommand();
            }
        });

        final AlertDialog aDlg = adb.show();

        aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        centerAlertDlg(aDlg);

        Button okBtn = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.setEnabled(false);

        nomEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Button okButton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
                String nom = nomEditText.getText().toString();

                if (nom.length() == 0 || nom.length() > 7)
                    okButton.setEnabled(false);
                else
                    okButton.setEnabled(true);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.timesListView) {
            menu.add(Menu.NONE, CONTEXT_MENU_REMOVE_ITEM, Menu.NONE, R.string.enlever);
            menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, Menu.NONE, R.string.annuler);
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// Removing uses the list position of the pressed item, and cancelling only consumes the
		// event; other items go to onOptionsItemSelected of the parent class.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean result;

		if (item.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
			removeStartTime(info.position);
			result = true;
		} else if (item.getItemId() == CONTEXT_MENU_CANCEL) {
			result = true;
		} else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	public void removeStartTime(int index) {
        IrrigationStartEnd s = mCpyProduct.mMiD.mStartEnds[index];

        // -1 for both times marks the slot as empty, and sorting then moves it among the other
        // slots before the buttons are redrawn.
        s.setTime(-1, -1);
        mCpyProduct.mMiD.sortStartEnds();

        updateTransmitButton();
        showStartEnds();
	}

    private void bleTimeoutContinue() {
        // mNbConnect is kept, so the retry count carries on across attempts of the same exchange.
        stopBleManager(false);
        mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
    }

    private void bleTimeoutStop() {
        // Ends an exchange after repeated timeouts as the failure path does, but marks the screen
        // off line only if no exchange has succeeded yet.
        showBusy(false);
        stopBleManager(false);

        mSoundPlayer.playSound(false);

        if (mPhase == PHASE_CMD_MANUAL)
            updateOnOffAutoButtons(mCpyProduct.mMiD.getMistingState());

        if (mFirstConnect) {
            mFirstConnect = false;
            setOnLine(false);
        }
        if (mDeviceIsOnline)
            mStatusHandler.postDelayed(mStatusRunnable, STATUS_DELAY);
    }
}
