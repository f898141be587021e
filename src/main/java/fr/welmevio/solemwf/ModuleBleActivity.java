/*
 * Runs the Bluetooth LE exchanges with a module for the editing screen. Each user action or timer
 * sets mPhase and calls sendCommand, which fills mRequests with binary frames from BinModule and
 * opens a new BleManager that reports back to mBleHandler. Once connected, the handler sends the
 * queued frames, gathers the answers in order and decodes them with BinModule. A read also checks
 * the module's key and station faults before the result goes to manageAnswer. Connection timeouts
 * are retried under a counter with dialogs, and a key mismatch stops the screen until the user
 * types the module's key.
 */
package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import fr.welmevio.solemwf.com.BinModule;
import fr.welmevio.solemwf.com.BleManager;

import java.util.ArrayList;
import java.util.Scanner;

// Cette classe, issue de "ModuleActivity" réalise le dialogue "bas niveau" Bluetooth avec l'appareil en utilisant la classe
// "BinModule".
public class ModuleBleActivity extends ModuleActivity
{
    /**
     * Builds the request frames for each phase and decodes the answers against those same requests
     * in getResultBundle.
     */
    private BinModule mBinModule = new BinModule();
    /**
     * Frames for the exchange in progress; the success branch reads it again to count answers and
     * decode them, so it must not be refilled between sendCommand and the handler's result.
     */
    private ArrayList<byte[]> mRequests = new ArrayList<>(1);

    /**
     * Manager for the exchange in progress; null when none is running, which is why the handler
     * checks it before sending frames.
     */
    private BleManager mBleManager;
    /**
     * Consecutive connection timeouts for the current command; reset only by sendCommand, so
     * automatic retries keep adding to it, and the handler tests it against 4 and 7.
     */
    private int mNbConnect = 0;
    /**
     * Set when the key reported by the module differs from the stored one; onDestroy then neither
     * saves nor drops the edited copy.
     */
    private Boolean mbluetoothKeyError = false; // mémorise si la clef ne correspond au module sélectionné

    /**
     * Stays true until the first successful exchange or the first abandoned connection, so
     * bleTimeoutStop marks the device offline only once.
     */
    private Boolean mFirstConnect = true;

    /**
     * String resource used as the key dialog title: the "key changed" text first, then the "wrong
     * key" text after a bad entry.
     */
    private int mAlertDlgTitle;
    /**
     * Key reported by the module in the last read; askForKey compares the user's entry to it.
     */
    private int mKeyCode;

    public static final int RESULT_BAD_KEY = 1; // utilisé par la classe appelante

    /**
     * When no key mismatch occurred, the copy is saved if its program data differs from the
     * original; otherwise the current record for the serial number is dropped. The parent's
     * cleanup runs after this choice.
     */
    @Override
    protected void onDestroy()
    {
        if (!mbluetoothKeyError)
        {
            if (mOrgProduct.mID.isProgramDifferent(mCpyProduct.mID))
                DataManager.saveCurrent(mCpyProduct);
            else
                DataManager.dropCurrent(mOrgProduct.mMD.getSN());
        }
        super.onDestroy();
    }

    // Demande l'envoi des trames binaires suivant la nature de la communication.
    // La réponse sera envoyée au BleHandler
    private void sendCommand()
    {
        // Clearing is needed so frames from the previous phase are not sent again.
        mRequests.clear();
        // Phase 1 reads the whole module, 2 polls status, 3 writes the configuration, 4 changes
        // the key and 6 renames. Any other value leaves the list empty, but a connection is still
        // opened.
        switch (mPhase)
        {
            case 1: // lecture
                mRequests.addAll(mBinModule.installCodeRequest());
                mRequests.addAll(mBinModule.identificationRequest());
                // The output count from the copy sets how much the read and status frames ask for.
                mRequests.addAll(mBinModule.readRequest(mCpyProduct.mMD.getNbOut()));
                mRequests.addAll(mBinModule.readValveStatus());
                mRequests.addAll(mBinModule.resetValveStatus());
                mRequests.addAll(mBinModule.setTimeRequest());
                break;

            case 2: // statut
                mRequests.addAll(mBinModule.statusRequest(mCpyProduct.mMD.getNbOut()));
                break;

            case 3: // envoi de la configuration
                // A name frame is added only when the copy's name differs from the original's, so
                // an unchanged name costs no extra frame.
                if (!mCpyProduct.mGD.getName().equals(mOrgProduct.mGD.getName()))
                    mRequests.addAll(mBinModule.writeNameRequest(mCpyProduct.mGD.getName()));
                mRequests.addAll(mBinModule.configurationRequest(mCpyProduct));
                break;

            case 4: // envoi du code
                mRequests.addAll(mBinModule.modeInstallRequest());
                mRequests.addAll(mBinModule.installEndRequest(mNewCode));
                showBusy(true);
                mInfoMgr.showTransmit(this);
                break;

            case 6: // envoi du nom
                mRequests.addAll(mBinModule.writeNameRequest(mNewNameBL));
                showBusy(true);
                mInfoMgr.showTransmit(this);
                break;
        }
        // The retry count restarts at zero for each new command.
        mNbConnect = 0;
        // The reply to this connection comes through mBleHandler; the last argument is passed to
        // BleManager unchanged.
        mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
    }

    // Appelée après l'écriture du nouveau nom du module Bluetooth. Les données de
    // l'original sont mises à jour.
    @Override
    protected void trtApresEcritureNom(Message msg)
    {
        // mNewNameBL must be read from the original before setName overwrites it. The header then
        // shows that value, and phase 6 sends it to the module.
        if (msg.what == NameDialog.NAME_OK)
        {
            mNewNameBL = mOrgProduct.mGD.getName();
            mOrgProduct.mGD.setName(mCpyProduct.mGD.getName());
            mEnteteTextView.setText(mNewNameBL);
            writeNameBLRequest();
        }
        else if (msg.what == NameDialog.NAME_CANCEL)
        {
            // rien à faire
        }
    }

    private void writeNameBLRequest()
    {
        mPhase = 6;
        sendCommand();
    }

    @Override
    protected void configRequest()
    {
        mInfoMgr.showTransmit(this);
        mPhase = 3;
        sendCommand();
    }

    @Override
    protected void requestRead()
    {
        mInfoMgr.showProgress(this);
        mPhase = 1;
        sendCommand();
    }

    @Override
    protected void requestStatus()
    {
        // Only an online device is polled. An immediate request runs once and clears its flag.
        // Periodic polls stop once mStatusLaps reaches 11: from 0 they run 11 times (laps 1 to
        // 11), until something resets the count.
        if (mDeviceIsOnline)
        {
            if (mImmediateStatus)
            {
                mImmediateStatus = false;
                showBusy(true);
                mPhase = 2;
                sendCommand();
            }
            else if (mStatusLaps < 11)
            {
                mStatusLaps++;
                showBusy(true);
                mPhase = 2;
                sendCommand();
            }
        }
    }

    // Barre le déclenchement de la scrutation de statut, affiche la boite de changement de clef puis gère celui-ci.
    public void onClickClef(View v)
    {
        // Removing the pending status poll keeps a status exchange from starting while the dialog
        // is open; both buttons decide what follows.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String ccs = getResources().getString(R.string.changementclefsecu);
        adb.setTitle(R.string.changerclef);
        adb.setMessage(String.format(ccs, mOrgProduct.mGD.getName()));
        final EditText nomEditText = new EditText(this);
        nomEditText.setHint(R.string.maxseptchiffres);
        nomEditText.setFocusable(true);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(7);
        nomEditText.setFilters(filterArray);
        nomEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        adb.setView(nomEditText);
        adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                mStatusLaps = 0; // relance la scrutation de statut
                // Cancelling resets the poll counter and restarts detection after 30000 ms, as
                // postDelayed takes milliseconds.
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
            }
        });
        adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                String value = nomEditText.getText().toString();
                // The OK button is enabled only for 1 to 7 characters, so parseInt never gets an
                // empty string.
                mNewCode = Integer.parseInt(value);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                mPhase = 4;
                sendCommand();
            }
        });
        final AlertDialog aDlg = adb.show();
        aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        centerAlertDlg(aDlg);
        final Button okBtn = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        // Starts disabled because the field is empty; the watcher below enables it once text is
        // typed.
        okBtn.setEnabled(false);
        nomEditText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                Button okButton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
                String nom = nomEditText.getText().toString();
                if ((nom.length() == 0) || (nom.length() > 7))
                    okButton.setEnabled(false);
                else
                    okButton.setEnabled(true);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
            }
        });
    }

    /**
     * With true, the open connection is closed first. With false, only the reference is dropped,
     * which suits timeouts where no connection was set up.
     */
    private void stopBleManager(Boolean withEndConnection)
    {
        if (mBleManager != null)
        {
            if (withEndConnection)
                mBleManager.endConnection();
            mBleManager = null;
        }
    }

    /**
     * Opens a fresh connection for the same mRequests without resetting mNbConnect, so repeated
     * timeouts keep counting toward the dialogs.
     */
    private void bleTimeoutContinue()
    {
        stopBleManager(false);
        mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
    }

    /**
     * Gives up on the command. The first failure before any success marks the device offline, and
     * a failed rename puts the original's name back in the header.
     */
    private void bleTimeoutStop()
    {
        showBusy(false);
        stopBleManager(false);
        mSoundPlayer.playSound(false);
        if (mFirstConnect)
        {
            mFirstConnect = false;
            setOnLine(false);
        }
        if (mPhase == 6)
            mEnteteTextView.setText(mOrgProduct.mGD.getName());
    }

    // Le Handler de cette classe spécifique
    protected Handler mBleHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Messages that arrive while the activity is not in the foreground are discarded, with
            // no retry.
            if (mInForeground)
            {
                switch (msg.what)
                {
                    case BleManager.BLE_MANAGER_CONNECTED: // connecté
                        // The module's MAC address is stored with the application object on each
                        // connection.
                        mApp.setBleMacAddressToCheck(mOrgProduct.mMD.getAddress()); // mémorise la MAC de l'appareil
                        Bundle resultBundleConnect = msg.getData();
                        if (resultBundleConnect != null)
                            mOrgProduct.mGD.setRssi(resultBundleConnect.getInt("blemanager_rssi", 0));

                        // Connecté, on envoie la requête courante
                        if (mBleManager != null)
                            mBleManager.execRequests(mRequests);
                        break;

                    case BleManager.BLE_MANAGER_SUCCESS: // résultats
                        showBusy(false);

                        mFirstConnect = false; // "connecté" sert à la machine d'état "OnLine"

                        Bundle resultBundle = msg.getData();
                        ArrayList<byte[]> answers = new ArrayList<>(3);
                        // Answers are read by index under "blemanager_result_i" and stop at the
                        // first missing index. For example, with 6 read frames and keys 0 to 3
                        // present, only 4 answers are passed to the decoder.
                        for (int i = 0; i < mRequests.size(); i++)
                        {
                            String key = String.format("blemanager_result_%d", i);
                            if (!resultBundle.containsKey(key))
                                break;
                            answers.add(resultBundle.getByteArray(key));
                        }
                        // The connection is closed before decoding, since all answers are already
                        // copied out of the bundle.
                        stopBleManager(true);
                        resultBundle = mBinModule.getResultBundle(mRequests, answers);

                        if (mPhase == 1)
                        {
                            Bundle infoBundle = resultBundle.getBundle("informations");
                            if (infoBundle != null)
                            {
                                // S'assure que la clef est correcte
                                mKeyCode = infoBundle.getInt("bluetoothkey", -1);
                                if (mKeyCode == 0)
                                {
                                    mOrgProduct.mGD.setBluetoothKey(mKeyCode);
                                    mCpyProduct.mGD.setBluetoothKey(mKeyCode);
                                }
                                else if (mKeyCode != mOrgProduct.mGD.getBluetoothKey())
                                {
                                    // On a mismatch, polling stops and the key dialog is posted to
                                    // run after this handler returns. The break skips
                                    // manageAnswer, so none of the read results are applied.
                                    mbluetoothKeyError = true;
                                    mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                                    mAlertDlgTitle = R.string.clefchangeetitre;
                                    new Handler().post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                askForKey();
                                            }
                                        }
                                    );
                                    break;
                                }

                                // A matching key clears an earlier mismatch flag, so onDestroy
                                // will again save or drop the edit.
                                mbluetoothKeyError = false;
                                // A comma-separated list of 1-based station numbers. All stations
                                // are cleared first and then flagged: "2,5" flags indexes 1 and 4.
                                // Numbers beyond the station count are ignored, and the first
                                // token that is not an integer ends the scan.
                                String defauts = infoBundle.getString("defautsvoies", "");
                                if (defauts.length() > 0)
                                {
                                    Scanner s = new Scanner(defauts);
                                    s.useDelimiter(",");
                                    for (int i = 0; i<mOrgProduct.mID.mStations.length; i++)
                                    {
                                        mOrgProduct.mISD.setStationAnomaly(i, false);
                                        mCpyProduct.mISD.setStationAnomaly(i, false);
                                    }
                                    while (s.hasNextInt())
                                    {
                                        int n = s.nextInt();
                                        n--; // défaut commence à 1, les vannes à 0
                                        if (n < mOrgProduct.mID.mStations.length)
                                        {
                                            mOrgProduct.mISD.setStationAnomaly(n, true);
                                            mCpyProduct.mISD.setStationAnomaly(n, true);
                                        }
                                    }
                                    s.close();
                                    showValveDefauts(defauts);
                                }
                            }
                        }

                        // Every phase goes through manageAnswer; only a read that it accepts is
                        // also passed to manageStatusAnswer.
                        if (manageAnswer(resultBundle))
                        {
                            if (mPhase == 1)
                                manageStatusAnswer(resultBundle);
                        }
                        break;

                    case BleManager.BLE_MANAGER_CONNECT_TIMEOUT: // échec de connexion
                        // Timeouts 1 to 3 retry on their own. The 4th shows a dialog to stop or
                        // continue, the 5th and 6th retry on their own again, and the 7th and any
                        // later one show a dialog whose only choice is to stop.
                        mNbConnect++;
                        if (mNbConnect == 4)
                            showMsgBleTimeout1(new Runnable()
                                               {
                                                   public void run()
                                                   {
                                                       bleTimeoutStop();
                                                   }
                                               },
                                    new Runnable()
                                    {
                                        public void run()
                                        {
                                            bleTimeoutContinue();
                                        }
                                    }
                            );
                        else if (mNbConnect < 7)
                            new Handler().post(new Runnable()
                                {
                                    public void run()
                                    {
                                        bleTimeoutContinue();
                                    }
                                }
                            );
                        else
                            showMsgBleTimeout2(new Runnable()
                                {
                                    public void run()
                                    {
                                        bleTimeoutStop();
                                    }
                                }
                            );
                        break;

                    // A dropped link and a request timeout are handled alike: the connection is
                    // closed, the failure sound plays and, if the device is online, polling
                    // resumes after 30000 ms.
                    case BleManager.BLE_MANAGER_FAILURE: // déconnexion / erreur
                    case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:
                        showBusy(false);
                        stopBleManager(true);
                        mSoundPlayer.playSound(false);

                        // relance la scrutation du statut
                        if (mDeviceIsOnline)
                            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);

                        if (mPhase == 6) // rétablit le nom affiché
                            mEnteteTextView.setText(mOrgProduct.mGD.getName());
                        break;
                }
            }
        }
    };

    // Affiche les défauts des voies électriques.
    private void showValveDefauts(String defauts)
    {
        // The title wraps the raw fault list between the two strings, for example "<station> 2,5
        // <endefaut>". The button only closes the dialog.
        String title = String.format("%s %s %s", getString(R.string.station), defauts, getString(R.string.endefaut));
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(title);
        adb.setPositiveButton(R.string.valider, new AlertDialog.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                }
            }
        );
        centerAlertDlg(adb.show());
    }

    /**
     * Shown after a key mismatch in a read, and shown again after each wrong entry. Cancelling
     * returns RESULT_BAD_KEY to the caller and closes the activity.
     */
    public void askForKey()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(mAlertDlgTitle));
        adb.setMessage(getString(R.string.clefsecuritesaisir));
        final EditText keyEditText = new EditText(this);
        keyEditText.setHint(R.string.clefsecurite);
        keyEditText.setFocusable(true);
        keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        adb.setView(keyEditText);
        keyEditText.setFilters(new InputFilter[]{mKeyInputFilter});
        adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Intent returnIntent = new Intent();
                setResult(RESULT_BAD_KEY, returnIntent);
                finish(); // ferme l'activité
            }
        });
        adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
                String value = keyEditText.getText().toString();
                // An empty entry or a value different from mKeyCode posts the dialog again with
                // the "wrong key" title.
                if (value.length() == 0 ||
                        !(mKeyCode == Integer.parseInt(value)))
                {
                    mAlertDlgTitle = R.string.cleferronee;
                    new Handler().post(new Runnable()
                        {
                            public void run()
                            {
                                askForKey();
                            }
                        }
                    );
                }
                else
                {
                    // copie la clef et sauvegarde l'original
                    mOrgProduct.mGD.setBluetoothKey(mKeyCode);
                    // The accepted key is saved in the original only. The read is then posted
                    // again so the full read runs with the key now matching.
                    DataManager.saveProduct(mOrgProduct,true);
                    new Handler().post(new Runnable()
                        {
                            public void run()
                            {
                                requestRead();
                            }
                        }
                    );
                }
            }
        });
        final AlertDialog aDlg = adb.show();
        // The keyboard is forced to stay visible so the key can be typed at once.
        aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        centerAlertDlg(aDlg);
    }
}
