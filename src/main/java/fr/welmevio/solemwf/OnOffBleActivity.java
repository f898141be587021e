/*
 * Sends the on/off change to the product over Bluetooth Low Energy. manualOnRequest and
 * manualOffRequest fill mRequests with BinModule command frames followed by status requests, then
 * sendCommand creates a BleManager whose events arrive in mBleHandler. Once connected, the queued
 * requests run; on success, the answers are decoded, the alarm flag and irrigation status are
 * copied into the product, and the screen is refreshed from it. Connection timeouts are retried by
 * rebuilding the manager; the user is asked once along the way, and the attempt stops after
 * several tries.
 */
package fr.welmevio.solemwf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.com.BinModule;
import fr.welmevio.solemwf.com.BleManager;

import java.util.ArrayList;

//==========================================================================================
public class OnOffBleActivity extends OnOffActivity {

	private BinModule mBinModule = new BinModule();
	/**
	 * Non-null while a connection attempt or exchange is in progress; stopBleManager clears it.
	 */
	private BleManager mBleManager;

	/**
	 * Shared between building the requests and reading the answers: answer i is matched to request
	 * i.
	 */
	private ArrayList<byte[]> mRequests = new ArrayList<byte[]>(1);
	/**
	 * Counts connection timeouts for the current send; sendCommand resets it.
	 */
	private int mNbConnect = 0;

	// ==========================================================================================
	// ==========================================================================================
	@Override
	public void onPause() {
		// Ends any open connection before the activity pauses.
		stopBleManager(true);
		super.onPause();
	}
	
	// ******************************************************************************************
	private void sendCommand() {
		mNbConnect = 0;
		// Creation du BLE manager
		mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
	}

	// ******************************************************************************************
	// DEMANDE MISE EN MARCHE
	// ******************************************************************************************
	@Override
	protected void manualOnRequest() {
		mRequests.clear();

		// Ajout des requetes ON/OFF
		mRequests.addAll(mBinModule.manualOnRequest(mOrgProduct.mMD.getNbOut()));
		// Ajout des requetes status
		mRequests.addAll(mBinModule.statusRequest(mOrgProduct.mMD.getNbOut()));

		sendCommand();
	}
	// ******************************************************************************************
	// DEMANDE ARRET
	// ******************************************************************************************
	@Override
	protected void manualOffRequest(int offState) {
		mRequests.clear();

		// Ajout des requetes ON/OFF
		mRequests.addAll(mBinModule.manualOffRequest(offState, mOrgProduct.mMD.getNbOut()));
		// Ajout des requetes status
		mRequests.addAll(mBinModule.statusRequest(mOrgProduct.mMD.getNbOut()));

		sendCommand();
	}
	// ******************************************************************************************
	// GESTION MESSAGES RECUS
	// ******************************************************************************************
	protected Handler mBleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			// -----------------------------------------
			// Connexion etablie --> envoi des requetes
			case BleManager.BLE_MANAGER_CONNECTED:
				// Connecting alone sends nothing; the requests built earlier go out only once this
				// event arrives.
				mBleManager.execRequests(mRequests);
				break;
			// -----------------------------------------
			// Connexion perdue --> nouvelle tentative, ou arret apres plusieurs essais
			case BleManager.BLE_MANAGER_CONNECT_TIMEOUT:
				mNbConnect++;
				// One increment per timeout: timeouts 1 to 3 and 5 to 6 retry automatically, the
				// 4th asks the user whether to stop or continue, and the 7th or later shows a
				// final message and stops.
				if (mNbConnect == 4) {
					showMsgBleTimeout1(new Runnable() {
						public void run() {
							bleTimeoutStop();
						}
					}, new Runnable() {
						public void run() {
							bleTimeoutContinue();
						}
					});
				} else if (mNbConnect < 7) {
					// The retry is posted, so the old manager is dropped and a new one created
					// after this message has been handled, not from inside it.
					new Handler().post(new Runnable() {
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
			// -----------------------------------------
			// Erreur durant la connexion Bluetooth
			case BleManager.BLE_MANAGER_FAILURE:
			case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:
				// Failure and request timeout end the same way: hide the progress info, close the
				// connection, play the failure sound and restore the send button.
				mInfoMgr.hide();
				stopBleManager(true);
				mSoundPlayer.playSound(false);
				updateSendButton();
				break;
			// -----------------------------------------
			// Bluetooth termine sans erreur
			case BleManager.BLE_MANAGER_SUCCESS:
				mInfoMgr.hide();
				final Bundle resultBundle = msg.getData();
				ArrayList<byte[]> answers = new ArrayList<byte[]>(3);

				// Récuperation des réponses du manager bluetooth
				for (int i = 0; i < mRequests.size(); i++) {
					String key = String.format("blemanager_result_%d", i);
					if (!resultBundle.containsKey(key))
						break;
					answers.add(resultBundle.getByteArray(key));
				}
				stopBleManager(true);

				// Analyse de la réponse
				Bundle result = mBinModule.getResultBundle(mRequests, answers);

				ArrayList<String> errorsArray = result.getStringArrayList("erreurs");
				// When an error list is present, the failure sound plays and neither the alarm nor
				// the status is updated.
				if (errorsArray != null) // Il y a des erreurs
				{
					mSoundPlayer.playSound(false);
					break;
				}

				// ---------------------------------------------------------
				// Récuperation des informations
				// ---------------------------------------------------------
				Bundle infBundle = result.getBundle("informations");
				if (infBundle != null) {
					// Only "heure" sets the alarm flag; a missing alarm clears it, and any other
					// value leaves it unchanged.
					if (infBundle.getString("alarme") != null) {
						if (infBundle.getString("alarme").equalsIgnoreCase("heure"))
							mOrgProduct.mGD.setAlarmeHeure(true);
					} else {
						mOrgProduct.mGD.setAlarmeHeure(false);
					}
				}
				// ---------------------------------------------------------
				// Récuperation des status
				// ---------------------------------------------------------
				Bundle statBundle = result.getBundle("statut");
				if (statBundle != null) {
					mSoundPlayer.playSound(true);
					// The product is updated first so that setOnOff and updateSendButton read the
					// new state; syncing mOffStateNew to it makes the two equal, which hides the
					// send button.
					Utilitaires.setStatusIrrigation(mOrgProduct, statBundle);
					mOffStateNew = mOrgProduct.mISD.getOffState();
					setOnOff();
					updateSendButton();
				}
				break;
			// -----------------------------------------
			default:
				break;
			}
		}
	};

	// ******************************************************************************************
	// ******************************************************************************************
	private void stopBleManager(Boolean prm) {
		// The flag decides whether endConnection is called; the timeout paths pass false and only
		// drop the reference.
		if (mBleManager != null) {
			if (prm)
				mBleManager.endConnection();
			mBleManager = null;
		}
	}

	// ******************************************************************************************
	private void bleTimeoutContinue() {
		stopBleManager(false);
		// Reconnects to the same device without resetting mNbConnect, so the timeout count carries
		// over.
		mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
	}
	// ******************************************************************************************
	private void bleTimeoutStop() {
		mInfoMgr.hide();
		stopBleManager(false);
		mSoundPlayer.playSound(false);
		updateSendButton();
	}

}
