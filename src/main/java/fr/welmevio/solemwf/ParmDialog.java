/*
 * Settings dialog shown over an owner activity. It reads the Wi-Fi and BLE permission preferences
 * from App when the dialog is created and writes them back as soon as a checkbox is clicked. When
 * OK is pressed, it compares the preferences with the values captured at creation, and only if one
 * changed does it post a PARM_DIALOG_ENDED message to the owner's handler. Tapping the version
 * text opens a second dialog listing the app, library and firmware versions. When the package name
 * contains "krain", that tap listener is not set and the Wi-Fi and BLE rows are hidden.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import fr.welmevio.blelink.bl.dfu.BLDFU;
import fr.welmevio.wfblbases.WFBLUtils;

@SuppressWarnings("deprecation")
public class ParmDialog extends AlertDialog implements android.view.View.OnClickListener {

    /**
     * Value placed in Message.what so the owner's handler can recognise the result posted by
     * onClickOk.
     */
    public static final int PARM_DIALOG_ENDED = 5263949;
    /**
     * Bundle key for the result boolean, which is true only when BLE went from disallowed to
     * allowed while the dialog was open.
     */
    public static final String PARM_DIALOG_RESULT_KEY = "parmdialog_result_askble";

    /**
     * Given by the caller. When false, the BLE checkbox is disabled and forced unchecked, and its
     * label is greyed.
     */
    private boolean mHasBle;

    /**
     * Snapshot of the preferences taken in onCreate. onClick writes the preferences immediately,
     * so onClickOk can only detect a change by comparing against these values.
     */
    private boolean mBleAllowedOldValue;
    private boolean mWifiAllowedOldValue;

    private CheckBox mAllowBleCB;
    private CheckBox mAllowWifiCB;

    private TextView mAllowWifiTextView;
    private TextView mWarningTextView;
    private TextView mVersionTextView;
    private TextView mAllowBleTV;
    private TextView mAllowInternetTV;

    private CheckBox mShowHelpCB;

    /**
     * Used for inflating, resources and package info. The application object is cast to App, so
     * the owner's application must be an App.
     */
    private Activity mOwnerActivity;
    private Handler mOwnerHandler;
    private App mApp;


    /**
     * Only stores its arguments; the views are built in onCreate.
     */
    public ParmDialog(Activity ownerActivity, Handler ownerHandler, boolean hasBle) {
        super(ownerActivity);
        mOwnerActivity = ownerActivity;
        mOwnerHandler = ownerHandler;
        mHasBle = hasBle;

        mApp = (App)mOwnerActivity.getApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view= LayoutInflater.from(mOwnerActivity).inflate(R.layout.parm_dialog,null);

        setInverseBackgroundForced(true);
        setIcon(0);
        setTitle(R.string.reglages);
        setView(view);
        // The OK button is the only exit this class provides, since setCancelable(false) below
        // stops the back key from dismissing the dialog.
        setButton(DialogInterface.BUTTON_POSITIVE, mOwnerActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                onClickOk();
            }
        });
        setCancelable(false);

        mVersionTextView = (TextView)view.findViewById(R.id.versionTextView);
        // If the package cannot be found, the version text keeps whatever the layout defines.
        try {
            PackageInfo pInfo = mOwnerActivity.getPackageManager().getPackageInfo(mOwnerActivity.getPackageName(), 0);
            mVersionTextView.setText("V " + pInfo.versionName);
        }catch(PackageManager.NameNotFoundException ex) {
        }

        if (!mApp.getPackageName().contains("krain")) {
            mVersionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickVersion(v);
                }
            });
        }

        mAllowWifiTextView = (TextView)view.findViewById(R.id.allowWifiTextView);
        mAllowWifiCB = (CheckBox)view.findViewById(R.id.allowWifiCheckBox);
        mAllowWifiCB.setChecked(mApp.getWifiAllowedPreference());

       mAllowBleTV = (TextView)view.findViewById(R.id.allowBleTextView);
        mAllowBleTV.setTextColor(mHasBle?Color.BLACK:Color.LTGRAY);

        mAllowBleCB = (CheckBox)view.findViewById(R.id.allowBleCheckBox);
        // The box is ticked only when BLE is both present and allowed. The old value below stores
        // the raw preference, so with hasBle false and the preference true, the snapshot is true
        // while the box is shown unticked.
        mAllowBleCB.setChecked(mHasBle & mApp.getBleAllowedPreference());
        mAllowBleCB.setEnabled(mHasBle);
        mBleAllowedOldValue = mApp.getBleAllowedPreference();
        mWifiAllowedOldValue = mApp.getWifiAllowedPreference();

        mShowHelpCB = (CheckBox)view.findViewById(R.id.showHelpCheckBox);
        mWarningTextView = (TextView)view.findViewById(R.id.warningTextView);

        mAllowWifiCB.setOnClickListener(this);
        mAllowBleCB.setOnClickListener(this);
        mShowHelpCB.setOnClickListener(this);

        // Second "krain" check; it hides both permission rows and their labels, leaving only the
        // help checkbox and the warning.
        if (mApp.getPackageName().contains("krain")) {
            mAllowWifiTextView.setVisibility(View.GONE);
            mAllowWifiCB.setVisibility(View.GONE);
            mAllowBleTV.setVisibility(View.GONE);
            mAllowBleCB.setVisibility(View.GONE);
        }
        setTitle(R.string.reglages);

        // The title view is looked up in the inflated layout and may not exist there, hence the
        // null guard.
        TextView titleText = (TextView)view.findViewById(android.R.id.title);
        if(titleText != null) {
            titleText.setGravity(Gravity.CENTER);
        }

        // Returning true from the listener consumes the long press, so no ordinary click follows
        // it.
        mWarningTextView.setOnLongClickListener(mWarningLongListener);
        // Must run after both checkboxes have their initial state, because setWarning reads the
        // boxes rather than the preferences.
        setWarning();

        // Called last because AlertDialog builds its layout from the view, title and buttons set
        // above during its own onCreate.
        super.onCreate(savedInstanceState);
    }

    View.OnLongClickListener mWarningLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            mWarningTextView.setText("service.example");
            return true;
        }
    };

    /**
     * Each permission box saves its preference on every click and refreshes the warning. The help
     * box copies its single state into four separate overlay and suggestion preferences.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.allowWifiCheckBox:
                mApp.setWifiAllowedPreference(mAllowWifiCB.isChecked());
                setWarning();
                break;

            case R.id.allowBleCheckBox:
                mApp.setBleAllowedPreference(mAllowBleCB.isChecked());
                setWarning();
                break;

            case R.id.showHelpCheckBox:
                mApp.setOverlayPreferenceScan(mShowHelpCB.isChecked());
                mApp.setOverlayPreferenceTransmit(mShowHelpCB.isChecked());
                mApp.setSuggestDeactivationBLPreference(mShowHelpCB.isChecked());
                mApp.setSuggestDeactivationWFPreference(mShowHelpCB.isChecked());
                break;
        }
    }

    /**
     * Example: BLE snapshot false, now true, Wi-Fi unchanged gives a message with true. Wi-Fi
     * snapshot true, now false, BLE unchanged gives a message with false. With no change, no
     * message is sent and the dialog just closes.
     */
    private void onClickOk() {
        if (mBleAllowedOldValue != mApp.getBleAllowedPreference() ||
            mWifiAllowedOldValue != mApp.getWifiAllowedPreference()) {
            boolean shouldAsk = false;
            if (mBleAllowedOldValue == false && mApp.getBleAllowedPreference() == true) {
                shouldAsk = true;
            }

            Bundle resultBundle = new Bundle(1);
            resultBundle.putBoolean(PARM_DIALOG_RESULT_KEY, shouldAsk);

            // Obtaining the message with the handler sets its target, which is what lets
            // sendToTarget deliver it to the owner.
            Message parmMsg= Message.obtain(mOwnerHandler);
            parmMsg.what = PARM_DIALOG_ENDED;
            parmMsg.setData(resultBundle);
            parmMsg.sendToTarget();
        }
        dismiss();
    }

    /**
     * The warning shows only when neither box is ticked. Without BLE the BLE box is always
     * unticked, so the Wi-Fi box alone decides.
     */
    private void setWarning() {
        if (mAllowWifiCB.isChecked() || mAllowBleCB.isChecked()) {
            mWarningTextView.setText("");
        } else {
            mWarningTextView.setText(R.string.devezautoriser);
        }
    }

    /*
     ** Affichage du  Dialog du numero de version
     */
    public void onClickVersion(View v) {
        // If the package info lookup throws, the catch below is reached before any dialog is
        // built, so nothing is shown.
        try {
            PackageInfo pInfo = mOwnerActivity.getPackageManager().getPackageInfo(mOwnerActivity.getPackageName(), 0);

            AlertDialog.Builder builder;
            // On API 11 and above the builder gets a Holo light dialog theme; older versions use
            // the activity's own theme.
            if (Build.VERSION.SDK_INT >= 11) {
                builder = new AlertDialog.Builder(new ContextThemeWrapper(mOwnerActivity, android.R.style.Theme_Holo_Light_Dialog));
            } else {
                builder = new AlertDialog.Builder(mOwnerActivity);
            }
            builder.setTitle(R.string.app_name);
            builder.setView(getLayoutInflater().inflate(R.layout.versions_dialog, null));
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            // The dialog is shown before its TextViews are filled because findViewById on an
            // AlertDialog finds the custom view only once the dialog has been created. Each
            // firmware row pairs a label from WFBLUtils with a version from BLDFU for the same
            // numeric type.
            dialog.show();

            ((TextView) dialog.findViewById(R.id.appnameTextView)).setText(String.format("%s :", mOwnerActivity.getString(R.string.app_name)));
            ((TextView) dialog.findViewById(R.id.appnameVersionTextView)).setText(String.format("V %s (%s)", pInfo.versionName, String.valueOf(pInfo.versionCode)));

            ((TextView) dialog.findViewById(R.id.solemblelinkTextView)).setText(String.format("%s :", fr.welmevio.blelink.bl.LibraryInfo.getName()));
            ((TextView) dialog.findViewById(R.id.solemblelinkVersionTextView)).setText(fr.welmevio.blelink.bl.LibraryInfo.getversion());
            ((TextView) dialog.findViewById(R.id.solemhttplinkTextView)).setText(String.format("%s :", fr.welmevio.httplink.LibraryInfo.getName()));
            ((TextView) dialog.findViewById(R.id.solemhttplinkVersionTextView)).setText(fr.welmevio.httplink.LibraryInfo.getVersion());
            ((TextView) dialog.findViewById(R.id.solemxmllinkTextView)).setText(String.format("%s :", fr.welmevio.xmllink.LibraryInfo.getName()));
            ((TextView) dialog.findViewById(R.id.solemxmllinkVersionTextView)).setText(fr.welmevio.xmllink.LibraryInfo.getVersion());
            ((TextView) dialog.findViewById(R.id.solemwfblbasesTextView)).setText(String.format("%s :", fr.welmevio.wfblbases.LibraryInfo.getName()));
            ((TextView) dialog.findViewById(R.id.solemwfblbasesVersionTextView)).setText(fr.welmevio.wfblbases.LibraryInfo.getVersion());
            ((TextView) dialog.findViewById(R.id.solemwfblsharedTextView)).setText(String.format("%s :", fr.welmevio.wfblshared.LibraryInfo.getName()));
            ((TextView) dialog.findViewById(R.id.solemwfblsharedVersionTextView)).setText(fr.welmevio.wfblshared.LibraryInfo.getVersion());

            ((TextView) dialog.findViewById(R.id.fwblnrTextView)).setText(String.format("FW %s :", WFBLUtils.DonneLibelleManufacturerType(82)));
            ((TextView) dialog.findViewById(R.id.fwblnrVersionTextView)).setText(BLDFU.donneVersions(mOwnerActivity, 82));
            ((TextView) dialog.findViewById(R.id.fwblisTextView)).setText(String.format("FW %s :", WFBLUtils.DonneLibelleManufacturerType(34)));
            ((TextView) dialog.findViewById(R.id.fwblisVersionTextView)).setText(BLDFU.donneVersions(mOwnerActivity, 34));
            ((TextView) dialog.findViewById(R.id.fwblipTextView)).setText(String.format("FW %s :", WFBLUtils.DonneLibelleManufacturerType(226)));
            ((TextView) dialog.findViewById(R.id.fwblipVersionTextView)).setText(BLDFU.donneVersions(mOwnerActivity, 226));
            ((TextView) dialog.findViewById(R.id.fwblolTextView)).setText(String.format("FW %s :", WFBLUtils.DonneLibelleManufacturerType(66)));
            ((TextView) dialog.findViewById(R.id.fwblolVersionTextView)).setText(BLDFU.donneVersions(mOwnerActivity, 66));

            ((TextView) dialog.findViewById(R.id.fwwfTextView)).setText("FW WF :");
            ((TextView) dialog.findViewById(R.id.fwwfVersionTextView)).setText(fr.welmevio.httplink.LibraryInfo.getFWversions(mOwnerActivity));
        } catch (PackageManager.NameNotFoundException ex) {
        }
    }
}
