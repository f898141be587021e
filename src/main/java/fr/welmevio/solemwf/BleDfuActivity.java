/*
 * Runs a firmware update on a Bluetooth device while showing a progress dialog, then closes and
 * returns a result code to the caller. onCreate reads the device's name, address, type and key,
 * then startDfu recreates the local update file and hands the work to BLDFU. BLDFU reports each
 * step as a Message to mDfuHandler, which moves the dialog along and settles mResultCode. A
 * success, a failure or a 120-second silence each queue endDfu 2 s later to save the product and
 * finish.
 */
package fr.welmevio.solemwf;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import fr.welmevio.blelink.bl.dfu.BLDFU;
import fr.welmevio.wfblshared.Product;

public class BleDfuActivity extends BaseActivity {
    public static final int BLE_DFU_ACTIVITY = 0x44554641;   //1146439233;

    /**
     * Equal to Activity.RESULT_FIRST_USER (1). It is distinct from RESULT_OK (-1) and
     * RESULT_CANCELED (0), so callers can tell a failure from a plain cancel.
     */
    public static final int RESULT_DFU_BLE_ERROR = 1;

    /**
     * Last percentage reported by BLDFU. A step-11 notification counts as success only if this
     * reached 100.
     */
    private int mProgress;

    private String mName;
    private String mMacAdr;

    private int mManufacturerType;
    private int mKeyCode;

    /**
     * Also serves as the run state: RESULT_CANCELED while running, and RESULT_OK or
     * RESULT_DFU_BLE_ERROR once settled. The handler drops all messages after that.
     */
    private int mResultCode;

    private ProgressDialog mProgressDialog;

    private BLDFU mBlDfu;

    private Handler mEndDfuHandler;
    private Runnable mEndDfuRunnable;
    private Runnable mTimeoutRunnable;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * creating the activity. msg.what holds the step number.
     */
    protected Handler mDfuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ignore further notifications once the update has failed or succeeded
            if ((mResultCode != RESULT_DFU_BLE_ERROR) && (mResultCode != RESULT_OK)) {
                int result = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT");

                mEndDfuHandler.removeCallbacks(mTimeoutRunnable);

                // Any step whose result is not 1 is a failure. The timeout is not re-armed, so
                // only the 2 s endDfu ends the activity.
                if (result != 1) {
                    mResultCode = RESULT_DFU_BLE_ERROR;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressTitle(getString(R.string.majechouee));
                        }
                    });
                    mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);

                } else {
                    switch (msg.what) {
                        case 5:
                            // Connected, update is starting
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressOnDfuStart();
                                }
                            });
                            break;
                        // Step 8 forces 100% even if the last step 9 reported less. This makes a
                        // later step 11 count as success.
                        case 8:
                            // Transfer complete
                            mProgress = 100;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressOnDfuProgression(mProgress);
                                }
                            });
                            break;
                        case 9:
                            // Transfer progress in percent
                            int progress = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE");
                            mProgress = progress;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressOnDfuProgression(mProgress);
                                }
                            });
                            break;
                        case 10:
                            // Device is advertising, reconnecting
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressOnDfuAdvI();
                                }
                            });
                            break;
                        case 11:
                            // Update finished; successful only if the transfer reached 100%
                            if (mProgress == 100) {
                                mResultCode = RESULT_OK;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressOnDfuEnd();
                                }
                            });
                            // endDfu runs 2 s later, so the final message stays visible. The
                            // timeout re-armed just below is removed there.
                            mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
                            break;
                        default:
                            break;
                    }

                    if (mResultCode != RESULT_OK) {
                        mEndDfuHandler.postDelayed(mTimeoutRunnable, 120000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        mName = extras.getString("fr.welmevio.solemwf.name", "");
        mMacAdr = extras.getString("fr.welmevio.solemwf.macadress");
        mManufacturerType = extras.getInt("fr.welmevio.solemwf.type");
        mKeyCode = extras.getInt("fr.welmevio.solemwf.keycode");

        // The handler and both runnables must exist before startDfu, because both its paths post
        // them.
        mEndDfuHandler = new Handler();
        mEndDfuRunnable = new Runnable() {
            @Override
            public void run() {
                endDfu();
            }
        };

        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                timeout();
            }
        };

        // The dialog must exist before startDfu, since its failure path and every notification
        // update it.
        setWidgets();

        startDfu();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setWidgets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mProgressDialog = new ProgressDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        } else {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        updateProgressTitle(mName);

        mProgressDialog.setMax(100);
        // Not cancelable, so it closes only through endDfu once the update has ended.
        mProgressDialog.setCancelable(false);
        // Stays indeterminate while connecting. Step 5 switches it to a 0–100 bar.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
        mProgressDialog.show();
    }

    private void updateProgressTitle(String msg) {
        mProgressDialog.setTitle(msg);
    }

    /**
     * Inserts the separator after every second character except the last. For example,
     * "AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:F" in the loop, then the final "F" makes
     * "AA:BB:CC:DD:EE:FF". The loop stops one short so no trailing separator is added.
     */
    private String macAdrWithSeparator(String macAdr, char separator) {
        String macAdrResult = "";

        // Returns early on an empty string, because the charAt at the end would otherwise throw.
        if (macAdr.length() == 0) {
            return "";
        }

        for (int i = 0; i < macAdr.length() - 1; i++) {
            macAdrResult += macAdr.charAt(i);

            if (((i + 1) % 2) == 0) {
                macAdrResult += separator;
            }
        }

        macAdrResult += macAdr.charAt(macAdr.length() - 1);

        return macAdrResult;
    }

    private void endDfu() {
        Product dev;

        mBlDfu = null;

        // Both runnables are removed so that neither a pending timeout nor a second queued endDfu
        // runs after finish.
        mEndDfuHandler.removeCallbacks(mTimeoutRunnable);
        mEndDfuHandler.removeCallbacks(mEndDfuRunnable);

        dev = mApp.getOrgProduct();

        // The update file is dropped and the stored software version refreshed only on success.
        // The product is saved in every case when one exists.
        if (mResultCode == RESULT_OK) {
            DataManager.dropDfuFile(mMacAdr);

            if (dev != null) {
                dev.mMD.setVSoft(BLDFU.donneVersions(this, mManufacturerType));
            }
        }

        if (dev != null) {
            DataManager.saveProduct(dev, true);
        }

        mProgressDialog.dismiss();

        // Returns RESULT_CANCELED after a timeout or an incomplete step 11, RESULT_OK on success,
        // and RESULT_DFU_BLE_ERROR on failure.
        setResult(mResultCode);

        finish();
    }


    private void startDfu() {
        // A leftover file for this address is dropped first, so each run starts from a freshly
        // created one.
        if (DataManager.isDfuFileExist(mMacAdr)) {
            DataManager.dropDfuFile(mMacAdr);
        }
        DataManager.createDfuFile(mMacAdr);

        try {
            String macAdr;

            // Addresses without ':' are assumed to be unseparated hex pairs and are reformatted
            // with macAdrWithSeparator.
            if (mMacAdr.contains(":")) {
                macAdr = mMacAdr;
            } else {
                macAdr = macAdrWithSeparator(mMacAdr, ':');
            }

            mProgress = 0;
            mBlDfu = null;
            // RESULT_CANCELED is the value the handler's guard accepts. Leaving an earlier OK or
            // error in place would make it ignore every notification.
            mResultCode = RESULT_CANCELED;
            mBlDfu = new BLDFU(this, mDfuHandler);
            mBlDfu.DFU_Standard(mManufacturerType, macAdr, mKeyCode);
        } catch (Exception e) {
            // Runs on the UI thread because onCreate called it, so the dialog is updated directly.
            mResultCode = RESULT_DFU_BLE_ERROR;
            updateProgressTitle(getString(R.string.majechouee));
            mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
        }

        // The timeout is armed even if starting the update threw; endDfu removes it when the
        // activity ends earlier.
        mEndDfuHandler.postDelayed(mTimeoutRunnable, 120000L);
    }

    /**
     * Leaves mResultCode unchanged and only shows the transmission-failure title. endDfu then
     * follows 2 s later.
     */
    private void timeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressTitle(getString(R.string.echectransmit));
            }
        });
        mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000);
    }

    /**
     * Called for step 5. It resets the bar to 0 and makes it determinate.
     */
    private void updateProgressOnDfuStart() {
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMessage(getString(R.string.majencours));
    }

    private void updateProgressOnDfuProgression(int progress) {
        mProgressDialog.setProgress(progress);
    }

    /**
     * Called for step 10. It returns to an indeterminate bar while the device reconnects.
     */
    private void updateProgressOnDfuAdvI() {
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
    }

    private void updateProgressOnDfuEnd() {
        if (mResultCode == RESULT_OK) {
            mProgressDialog.setMessage(getString(R.string.majterminee));
        } else {
            mProgressDialog.setMessage(getString(R.string.majechouee));
        }
    }
}
