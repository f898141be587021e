/*
 * Sends the parent screen's manual commands over Bluetooth Low Energy. Each request override fills
 * mRequests with the action request followed by a status request, then creates a BleManager whose
 * progress arrives as messages in mBleHandler. Once connected, the queued requests run; on success
 * the answers are decoded with BinModule to play a sound and update irrigation status and alarm
 * flags. Connection timeouts are retried automatically or after asking the user, and the ending
 * paths discard the manager and hide the progress info.
 */
package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.com.BinModule;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.wfblbases.WFBLUtils;

import java.util.ArrayList;

public class ManualBleActivity extends ManualActivity {
    private BleManager mBleManager;

    private BinModule mBinModule = new BinModule();
    /**
     * Reused for every command and cleared first, so it holds only the current command's requests.
     */
    private ArrayList<byte[]> mRequests = new ArrayList<byte[]>(1);

    /**
     * Connection-timeout counter; sendCommand resets it but retries do not, so it counts across
     * one command's retries.
     */
    private int mNbConnect = 0;
    protected Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Received message
            switch (msg.what) {
                case BleManager.BLE_MANAGER_CONNECTED: // connexion etablie
                    // Runs the batch built by the request method once the link is up.
                    mBleManager.execRequests(mRequests);
                    break;

                case BleManager.BLE_MANAGER_SUCCESS: // requetes terminees
                    mInfoMgr.hide();

                    Bundle resultBundle = msg.getData();
                    ArrayList<byte[]> answers = new ArrayList<byte[]>(3);
                    // Answers arrive as byte arrays under numbered keys; collection stops at the
                    // first missing index, so at most 16 are read.
                    for (int i = 0; i < 16; i++) {
                        String key = String.format("blemanager_result_%d", i);
                        if (resultBundle.containsKey(key)) {
                            answers.add(resultBundle.getByteArray(key));
                        } else
                            break;
                    }

                    // The connection is ended before decoding because the answers are already
                    // copied out of the message.
                    stopBleManager(true);

                    // analyser reponse binaire
                    resultBundle = mBinModule.getResultBundle(mRequests, answers);

                    ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
                    // An error list means the failure sound and no status update; otherwise a
                    // decoded status updates the product and clears every choice, which also
                    // refreshes the send button.
                    if (errorsArray != null) {
                        // erreurs dans la reponse
                        mSoundPlayer.playSound(false);
                    } else {
                        Bundle statusBundle = resultBundle.getBundle("statut");
                        if (statusBundle != null) {
                            // statut lu sans erreur
                            mSoundPlayer.playSound(true);
                            Utilitaires.setStatusIrrigation(mOrgProduct, statusBundle);
                            resetAllBut(null);
                        }
                    }

                    Bundle infBundle = resultBundle.getBundle("informations");
                    if (infBundle != null) {
                        // 'pile' opens a dialog only for battery models; 'heure' sets the hour
                        // alarm, and an informations bundle without an alarm clears it.
                        if (infBundle.getString("alarme") != null) {
                            if (infBundle.getString("alarme").equalsIgnoreCase("pile")) {
                                if (WFBLUtils.isBattery(mOrgProduct.mMD.getType())) {
                                    AlertDialog.Builder adb = new AlertDialog.Builder(ManualBleActivity.this);
                                    adb.setMessage(getString(R.string.batteriealertemessage));
                                    adb.setTitle(getString(R.string.batteriealerte));

                                    // The button only closes the dialog.
                                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                                    centerAlertDlg(adb.show());
                                }
                            }

                            if (infBundle.getString("alarme").equalsIgnoreCase("heure")) {
                                mOrgProduct.mGD.setAlarmeHeure(true);
                            }
                        } else {
                            mOrgProduct.mGD.setAlarmeHeure(false);
                        }
                    }

                    break;

                case BleManager.BLE_MANAGER_FAILURE:
                    mInfoMgr.hide();
                    stopBleManager(true);
                    mSoundPlayer.playSound(false);
                    updateSendButton();
                    break;

                case BleManager.BLE_MANAGER_CONNECT_TIMEOUT: // echec de connexion
                    // Timeouts 1–3, 5 and 6 retry at once; the 4th asks whether to stop or
                    // continue, and from the 7th on only a stop dialog is shown.
                    mNbConnect++;
                    if (mNbConnect == 4)
                        showMsgBleTimeout1(new Runnable() {
                            public void run() {
                                bleTimeoutStop();
                            }
                        }, new Runnable() {
                            public void run() {
                                bleTimeoutContinue();
                            }
                        });
                    else if (mNbConnect < 7)      // nouvelle tentative
                        new Handler().post(new Runnable() {
                            // Posted instead of called directly, so the retry starts after this
                            // message has been handled.
                            public void run() {
                                bleTimeoutContinue();
                            }
                        });
                    else {
                        showMsgBleTimeout2(new Runnable() {
                            public void run() {
                                bleTimeoutStop();
                            }
                        });
                    }
                    break;

                case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:
                    mInfoMgr.hide();
                    stopBleManager(true);
                    mSoundPlayer.playSound(false);
                    updateSendButton();
                    break;

                default:
            }
        }
    };

    @Override
    public void onPause() {
        // Leaving the screen hides the progress info and ends any connection in progress.
        mInfoMgr.hide();
        stopBleManager(true);

        super.onPause();
    }

    private void sendCommand() {
        // A new command starts its timeout count at zero; the exchange then proceeds through
        // messages sent to mBleHandler.
        mNbConnect = 0;
        mBleManager = new BleManager(ManualBleActivity.this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
    }

    protected void manualRunValveRequest(int numValve, int duration) {
        mRequests.clear();
        // Action first, then a status request, so a status is read back after the command.
        mRequests.addAll(mBinModule.manualRunValveRequest(numValve, duration, mOrgProduct.mMD.getNbOut()));
        mRequests.addAll(mBinModule.statusRequest(mOrgProduct.mMD.getNbOut()));

        sendCommand();
    }

    protected void manualRunProgramRequest(int pgmSelection) {
        mRequests.clear();
        mRequests.addAll(mBinModule.manualRunProgramRequest(pgmSelection, mOrgProduct.mMD.getNbOut()));
        mRequests.addAll(mBinModule.statusRequest(mOrgProduct.mMD.getNbOut()));

        sendCommand();
    }

    protected void manualStopRequest() {
        mRequests.clear();
        mRequests.addAll(mBinModule.manualStopRequest(mOrgProduct.mMD.getNbOut()));
        mRequests.addAll(mBinModule.statusRequest(mOrgProduct.mMD.getNbOut()));

        sendCommand();
    }

    protected void manualTestValvesRequest(int duration) {
        mRequests.clear();
        mRequests.addAll(mBinModule.manualRunValvesRequest(duration, mOrgProduct.mMD.getNbOut()));
        mRequests.addAll(mBinModule.statusRequest(mOrgProduct.mMD.getNbOut()));

        sendCommand();
    }

    //
    // BLE
    //
    private void stopBleManager(Boolean withEndConnection) {
        // Does nothing when no manager exists; timeout paths skip endConnection and only drop the
        // reference.
        if (mBleManager != null) {
            if (withEndConnection) {
                mBleManager.endConnection();
            }
            mBleManager = null;
        }
    }

    /**
     * Replaces the manager with a fresh one for the same device, keeping mNbConnect.
     */
    private void bleTimeoutContinue() {
        stopBleManager(false);
        mBleManager = new BleManager(ManualBleActivity.this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
    }

    /**
     * Gives up: hides progress, plays the failure sound and refreshes the send button.
     */
    private void bleTimeoutStop() {
        mInfoMgr.hide();
        stopBleManager(false);
        mSoundPlayer.playSound(false);
        updateSendButton();
    }
}
