/*
 * Drives one irrigation output over Bluetooth LE. The user sets a duration with wrapping
 * plus/minus buttons or an accelerating long press, then sends start or stop. Each command and
 * each periodic status poll fills the shared mRequests list and runs it through a single
 * BleManager, created on demand; after connecting, that same list is executed, so it must not
 * change before the reply. Replies arrive in mBleHandler, which decodes them with BinTapNose,
 * updates irrigation status and alarms, re-enables the buttons and schedules the next poll.
 * mStatusPending marks a poll in flight, so a command can end that poll first.
 */
package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.com.BinTapNose;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

public class ManualNrActivity extends BaseActivity {

    private ImageView mStateImageView;
    private TextView mDurationTextView;
    private FastButton mMinusButton;
    private FastButton mPlusButton;
    private Button mStartButton;
    private Button mStopButton;
    private App mApp;
    private Product mOrgProduct;
    private InfoManager mInfoMgr = new InfoManager(this);
    private Context mThisActivity = this;
    protected boolean mInForeground;
    private Handler mStatusHandler;
    private Runnable mStatusRunnable;
    /**
     * Counts polls since refreshStatus and is reset only there. The first reply enables the
     * buttons at once, and a count above 12 switches polling to the slow 30 s pace.
     */
    private int mStatusLaps = 0;
    /**
     * Set by requestStatus and cleared by a reply, a failure, a timeout stop or onPause. Lets
     * endStatusExchange drop a poll before a command reuses the connection.
     */
    private boolean mStatusPending = false;
    private BinTapNose mBinTapNose = new BinTapNose();
    /**
     * The single batch that is both run on BLE_MANAGER_CONNECTED and matched against the answers,
     * so it is cleared and refilled before every send.
     */
    private ArrayList<byte[]> mRequests = new ArrayList<byte[]>(1);
    private BleManager mBleManager;
    /**
     * Consecutive connection timeouts. It is reset to 0 whenever a send creates a new manager, but
     * bleTimeoutContinue keeps the count.
     */
    private int mNbConnect = 0;
    private boolean mIsIncrementing;
    private boolean mIsDecrementing;
    /**
     * 1 by default; becomes 15 once a long press has repeated more than 20 times.
     */
    private int mDurationStep;
    private int mDurationLaps;
    private int mDuration;
    private int mMinDuration;
    private int mMaxDuration;
    private boolean mIsDuration;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manualnr_activity);

        mApp = (App) getApplication();
        mOrgProduct = mApp.getOrgProduct();
        mInForeground = true;

        mDurationTextView = (TextView) findViewById(R.id.durationTextView);
        mMinusButton = (FastButton) findViewById(R.id.minusButton);
        mPlusButton = (FastButton) findViewById(R.id.plusButton);

        mStartButton = (Button) findViewById(R.id.startButton);
        // Start and stop are usable only while the product is online.
        enableView(mStartButton, mOrgProduct.mCD.isOnline());

        mStopButton = (Button) findViewById(R.id.stopButton);
        enableView(mStopButton, mOrgProduct.mCD.isOnline());

        mStateImageView = (ImageView) findViewById(R.id.stateImageView);
        mStateImageView.setTag(0);		// Rédui le clignotement quand on ne peut rien afficher de spécial => Permet de filtrer les anims
        mStateImageView.setVisibility(View.INVISIBLE);

        mDurationStep = 1;
        mMinDuration = 1;
        // Durations run from 1 to 720 and are shown as two-digit pairs of mDuration / 60 and
        // mDuration % 60, so 720 reads 12:00 and 90 reads 01:30.
        mMaxDuration = 60 * 12;
        IrrigationStation station = mOrgProduct.mID.mStations[0];
        // Starts from the first station's stored duration, or 2 when that is 0 or negative.
        mDuration =   station.getDuration() > 0 ? station.getDuration() : 2;
        mDurationTextView.setText(String.format("%02d:%02d", mDuration / 60, mDuration % 60));
        mIsIncrementing = false;
        mIsDecrementing = false;
        mMinusButton.setHandler(mButtonHandler);
        mMinusButton.setOnLongClickListener(mMinusLongListener);
        mPlusButton.setHandler(mButtonHandler);
        mPlusButton.setOnLongClickListener(mPlusLongListener);

        // Polling does not start here. The first poll comes from onResume after a return from the
        // background, or from the reply to a start or stop command.
        mStatusHandler = new Handler();
        mStatusRunnable = new Runnable() {
            public void run() {
                requestStatus();
            }
        };

        showState();
    }




    @Override
    public void onPause() {
        // Stops polling and ends the link. The buttons are re-enabled and mInForeground is
        // cleared, so the next onResume triggers refreshStatus.
        mStatusHandler.removeCallbacks(mStatusRunnable);
        mInfoMgr.hide();
        enableButtons(true);
        stopBleManager(true);
        mStatusPending = false;
        mInForeground = false;

        super.onPause();
    }




    @Override
    protected void onResume() {
        super.onResume();

        // Refresh the status only when coming back from the background
        if (mOrgProduct.mCD.isOnline()  && !mInForeground )
            refreshStatus();
        mInForeground = true;
    }



    private void refreshStatus() {
        // Sécurités
        mStatusHandler.removeCallbacks(mStatusRunnable);
        // Resetting the count restores the 5 s pace and lets the first reply re-enable the buttons
        // immediately.
        mStatusLaps = 0;
        mStatusHandler.post(mStatusRunnable);
        mInfoMgr.showProgress(this);
        enableButtons(false);

    }



    private void requestStatus() {
        mStatusLaps++;
        mStatusPending = true;
        mRequests.clear();      // purge the request list
        mRequests.addAll( mBinTapNose.statusRequest(mOrgProduct.mMD.getNbOut()) );
        // With a live manager the batch runs now. Otherwise the new manager connects first, and
        // mBleHandler runs mRequests on BLE_MANAGER_CONNECTED.
        if (mBleManager != null) {
            mBleManager.execRequests(mRequests);
        } else {
            mNbConnect = 0;
            mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
        }

    }



    private void showState() {
        int tagImgNew;
        int tagImgOld;

        mStateImageView.setVisibility(View.INVISIBLE);
        // The tag holds the last drawable id (0 at start). The image is set, and the animation
        // restarted, only when the chosen drawable changes.
        tagImgOld = (Integer) mStateImageView.getTag();
        // When offline the image stays hidden. When online, the off state selects the off images,
        // and a station in progress selects the animation or the station-off image.
        if (mOrgProduct.mCD.isOnline()) {
            if (mOrgProduct.mISD.getOffState() > 0) {
                if (mOrgProduct.mISD.getEncoursStation() > 0)
                    tagImgNew = R.drawable.irrigation_5_off;
                else
                    tagImgNew = R.drawable.irrigation_0_off;
            } else {
                if (mOrgProduct.mISD.getEncoursStation() > 0)
                    tagImgNew = R.drawable.irrigation_animation;
                else
                    tagImgNew = R.drawable.irrigation_0;
            }

            if (tagImgOld != tagImgNew) {
                mStateImageView.setTag(tagImgNew);
                mStateImageView.setImageResource(tagImgNew);
                if (tagImgNew == R.drawable.irrigation_animation)
                    ((Animatable)(mStateImageView.getDrawable())).start();
            }
            mStateImageView.setVisibility(View.VISIBLE);
        }
    }



    private void showDuration() {
        // The text turns red only when the duration is exactly 0.
        if (mDuration == 0)
            mDurationTextView.setTextColor(0xFFFF0000);
        else
            mDurationTextView.setTextColor(0xFF000000);

        mDurationTextView.setText(String.format("%02d:%02d", mDuration / 60, mDuration % 60));
    }



    public void onClickMinus(View v) {
        // Wraps around: a press at the minimum of 1 jumps to 720, and the plus button does the
        // reverse.
        if (mDuration > mMinDuration)
            mDuration--;
        else
            mDuration = mMaxDuration;
        showDuration();
    }



    public void onClickPlus(View v) {
        if (mDuration < mMaxDuration)
            mDuration++;
        else
            mDuration = mMinDuration;
        showDuration();
    }



    public void onClickStop(View v) {
        // A poll in flight is ended first. The stop request is then followed by a status request,
        // so one reply carries the new state, and that reply restarts polling.
        endStatusExchange();
        mStatusHandler.removeCallbacks(mStatusRunnable);
        mInfoMgr.showTransmit(this);
        enableButtons(false);

        mRequests.clear();      // purge the request list
        mRequests.addAll( mBinTapNose.manualStopRequest(mOrgProduct.mMD.getNbOut()) );
        mRequests.addAll( mBinTapNose.statusRequest(mOrgProduct.mMD.getNbOut()) );
        if (mBleManager != null) {
            mBleManager.execRequests(mRequests);
        } else {
            mNbConnect = 0;
            mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
        }
    }



    public void onClickStart(View v) {
        endStatusExchange();
        mStatusHandler.removeCallbacks(mStatusRunnable);
        mInfoMgr.showTransmit(this);
        enableButtons(false);

        mRequests.clear();      // purge the request list
        // Only mDuration goes into the start request.
        mRequests.addAll( mBinTapNose.manualRunValveRequest(mDuration ));
        mRequests.addAll( mBinTapNose.statusRequest(mOrgProduct.mMD.getNbOut()) );
        if (mBleManager != null) {
            mBleManager.execRequests(mRequests);
        } else {
            mNbConnect = 0;
            mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
        }
    }



    /**
     * A status exchange still in progress is ended, so its reply is not read against a command's
     * requests.
     */
    private void endStatusExchange() {
        if (mStatusPending) {
            stopBleManager(true);
            mStatusPending = false;
        }
    }



    private void enableButtons(boolean enable) {
        enableView(mStartButton, enable);
        enableView(mStopButton, enable);
    }




    /**
     * With false, the manager is only forgotten without ending its connection; the timeout paths
     * use this form.
     */
    private void stopBleManager(Boolean withEndConnection) {
        if (mBleManager != null) {
            if (withEndConnection)
                mBleManager.endConnection();
            mBleManager = null;
        }
    }



    /**
     * Retries the connection with a new manager, which on connecting executes the same mRequests.
     */
    private void bleTimeoutContinue() {
        stopBleManager(false);
        mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
    }



    /**
     * Gives up the current send: failure sound, buttons back on, and a new poll in 5 s.
     */
    private void bleTimeoutStop() {
        mInfoMgr.hide();
        stopBleManager(false);
        mStatusPending = false;
        mSoundPlayer.playSound(false);
        enableButtons(true);
        mStatusHandler.postDelayed(mStatusRunnable, 5000);
    }


    /**
     * Receives messages from both FastButtons. A release clears both directions and removes the
     * pending repeat, which is what ends a long press.
     */
    protected Handler mButtonHandler = new Handler() {    // ==========> UI
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Button released: stop the long-press repetition
                case 16777217:
                    mIsIncrementing = mIsDecrementing = false;
                    removeCallbacks(mIncDecRunnable);
                    break;
            }
        }
    };



    View.OnLongClickListener mMinusLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press. Each press restarts repetition at step 1 and
            // the lap count at 0.
            mIsDuration = true;
            mIsDecrementing = true;
            mDurationLaps = 0;
            mDurationStep = 1;
            mButtonHandler.post(mIncDecRunnable);
            return true;
        }
    };



    View.OnLongClickListener mPlusLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            mIsDuration = true;
            mIsIncrementing = true;
            mDurationLaps = 0;
            mDurationStep = 1;
            mButtonHandler.post(mIncDecRunnable);
            return true;
        }
    };



    /**
     * Reschedules itself every 100 ms while a direction is held. After 20 repeats the step rises
     * to 15, but only if at least 60 remains before the bound. Example: decrementing from 100 with
     * step 15 gives 85, 70, ..., 10; then 10 - 15 < 1, so it stops rescheduling and leaves 10.
     */
    protected Runnable mIncDecRunnable = new Runnable() {
        @Override
        public void run() {

            if (mIsDuration) {      // Is it the duration button pushed ?
                mDurationLaps++;
                if (mDurationLaps > 20) {
                    if (mDurationStep == 1) {
                        // On accélère le réglage
                        if (mIsDecrementing  &&  mDuration - 60 >= mMinDuration)
                            mDurationStep = 15;
                        else if (mIsIncrementing  &&  mDuration + 60 <= mMaxDuration)
                            mDurationStep = 15;
                    }
                }

                // Unlike a single click, repetition never wraps; it stops once the next step would
                // pass a bound.
                if (mIsDecrementing  &&  mDuration - mDurationStep >= mMinDuration) {
                    mDuration -= mDurationStep;
                    showDuration();
                    mButtonHandler.postDelayed(this, 100);
                } else if (mIsIncrementing  &&  mDuration + mDurationStep <= mMaxDuration) {
                    mDuration += mDurationStep;
                    showDuration();
                    mButtonHandler.postDelayed(this, 100);
                }
            }
        }
    };


    protected Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Bonding done: send the pending requests
                case BleManager.BLE_MANAGER_CONNECTED:
                    mBleManager.execRequests(mRequests);
                    break;

                // Requests executed: data bundle "blemanager_result_nnn"
                case BleManager.BLE_MANAGER_SUCCESS:
                    mStatusPending = false;
                    // First byte of the first request, read before decoding. Command 13 gets
                    // neither the success sound nor the 3 s button re-enable.
                    int cmd = mRequests.get(0)[0]; // Command of the first request
                    mInfoMgr.hide();
                    // Get answer from body bundle
                    Bundle resultBundle = msg.getData();
                    ArrayList<byte[]> answers = new ArrayList<byte[]>(3);
                    // Collects blemanager_result_0, _1, ... up to the request count and stops at
                    // the first missing key, so the decoder can get fewer answers than requests.
                    for (int i = 0; i < mRequests.size(); i++) {
                        String key = String.format("blemanager_result_%d", i);
                        if (resultBundle.containsKey(key))
                            answers.add(resultBundle.getByteArray(key));
                        else
                            break;
                    }

                    // Decod result
                    resultBundle = mBinTapNose.getResultBundle(mRequests, answers);
                    // Errors?
                    ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
                    // An errors list takes priority: the failure sound plays and no status is
                    // applied, but alarms below are still read.
                    if (errorsArray != null) {
                        mSoundPlayer.playSound(false);
                    } else {
                        // Read status
                        Bundle statusBundle = resultBundle.getBundle("statut");
                        if (statusBundle != null) {
                            if (cmd != 13)          // No success sound for command 13
                                mSoundPlayer.playSound(true);
                            Utilitaires.setStatusIrrigation(mOrgProduct, statusBundle);
                        }
                    }
                    // Read informations for alarms
                    Bundle infBundle = resultBundle.getBundle("informations");
                    // Alarm "pile" shows a dialog and "heure" sets the clock alarm flag; no alarm
                    // clears that flag. Without an informations bundle, the flag is left as it
                    // was.
                    if (infBundle != null) {
                        if (infBundle.getString("alarme") != null) {
                            // L'alarme batterie se signale par une boite de dialogue
                            if (infBundle.getString("alarme").equalsIgnoreCase("pile")) {
                                AlertDialog.Builder adb = new AlertDialog.Builder(mThisActivity);
                                adb.setMessage(getString(R.string.batteriealertemessage));
                                adb.setTitle(getString(R.string.batteriealerte));
                                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Nothing
                                    }
                                });
                                AlertDialog alertDlg = adb.show();
                                centerAlertDlg(alertDlg);
                            }
                            // L'alarme horloge ne se signale pas par boite de dialogue
                            // mais par une info est active à partir du MenuBar...
                            if (infBundle.getString("alarme").equalsIgnoreCase("heure")) {
                                mOrgProduct.mGD.setAlarmeHeure(true);
                            }
                        } else {
                            mOrgProduct.mGD.setAlarmeHeure(false);
                        }
                    }
                    // The first poll after refreshStatus enables the buttons at once. Other
                    // replies enable them after 3 s, except command 13, which leaves them
                    // unchanged.
                    if (mStatusLaps == 1) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                enableButtons(true);
                            }
                        });
                    } else if (cmd != 13) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enableButtons(true);
                            }
                        }, 3000);
                    }
                    // Refresh the state display in 3 seconds
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showState();
                        }
                    }, 3000);
                    // New status request with BT reset if no change for a long time
                    if (mStatusLaps > 12) {
                        stopBleManager(true);
                        mStatusHandler.postDelayed(mStatusRunnable, 30000);
                    } else {
                        mStatusHandler.postDelayed(mStatusRunnable, 5000);
                    }
                    break;

                case BleManager.BLE_MANAGER_FAILURE:
                case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:
                    // The connection is always ended here, so the next poll reconnects; the
                    // 12-poll rule only lengthens the wait.
                    mStatusPending = false;
                    mInfoMgr.hide();
                    stopBleManager(true);
                    mSoundPlayer.playSound(false);
                    // Enabling buttons in a shorter term
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enableButtons(true);
                        }
                    }, 3000);
                    // New status request with BT reset if there were no change for a long time
                    if (mStatusLaps > 12) {
                        mStatusHandler.postDelayed(mStatusRunnable, 30000);
                    } else {
                        mStatusHandler.postDelayed(mStatusRunnable, 5000);
                    }
                    break;

                // Connection timeout
                case BleManager.BLE_MANAGER_CONNECT_TIMEOUT:
                    // Example: timeouts 1 to 3 retry at once; the 4th asks the user to stop or
                    // continue; the 5th and 6th retry again; from the 7th on, a message offers
                    // only stopping.
                    mNbConnect += 1;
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
                        // Posted rather than called directly, so the replacement manager is
                        // created after this message has been handled.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                bleTimeoutContinue();
                            }
                        });
                    } else {
                        showMsgBleTimeout2(new Runnable() {
                            @Override
                            public void run() {
                                bleTimeoutStop();
                            }
                        });
                    }
                    break;
            }
        }
    };

}
