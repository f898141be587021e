/*
 * Talks to a lighting product over Bluetooth LE. Each entry point sets mPhase (1 read, 2 status, 3
 * write settings, 4 change key) and calls sendCommand. sendCommand builds the binary requests for
 * that phase with BinAutomat and creates a BleManager bound to mBleHandler. Once connected, the
 * handler sends the requests; on success it gathers the answers, ends the connection, decodes them
 * through BinAutomat and hands the result bundle to manageAnswer. Failures and timeouts either end
 * the exchange or retry the connection. Two dialogs collect a new security key and check the
 * user's entry against the key read from the product.
 */
package fr.welmevio.solemwf;

import android.app.AlertDialog;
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

import fr.welmevio.solemwf.com.BinAutomat;
import fr.welmevio.solemwf.com.BleManager;

import java.util.ArrayList;

public class LightBleActivity extends LightActivity {
	
	/**
	 * This is the first result code left for applications; it is returned when the user abandons
	 * key entry, so the caller can tell it apart from RESULT_OK and RESULT_CANCELED.
	 */
	public static final int RESULT_BAD_KEY = RESULT_FIRST_USER;
	
	private int mAlertDlgTitle;
    
    private BleManager mBleManager;
    private BinAutomat mBinAutomat = new BinAutomat();
    /**
     * Requests of the current exchange. sendCommand fills the list, the connected message sends
     * it, and the success message uses it again to count and decode the answers, so it must stay
     * unchanged between those steps.
     */
    private ArrayList<byte[]> mRequests = new ArrayList<byte[]>(1);
    /**
     * Counts connect timeouts since the last sendCommand, which resets it to zero; a reconnect
     * through bleTimeoutContinue keeps the count.
     */
    private int mNbConnect = 0;
    /**
     * Stays true until the first successful exchange; while it is true, giving up after connect
     * timeouts marks the device offline.
     */
    private Boolean mFirstConnect = true;
    
    private int mKeyCode;

    /**
	 * gestion messages de fin de requetes Bluetooth
	 */
	
    protected Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
    
            	// connexion etablie
            	case BleManager.BLE_MANAGER_CONNECTED: {
            		
            		mApp.setBleMacAddressToCheck(mOrgProduct.mMD.getAddress());
            		
            		Bundle resultBundleConnect = msg.getData();
            		if (resultBundleConnect != null) {
            			mOrgProduct.mGD.setRssi(resultBundleConnect.getInt("blemanager_rssi", 0));
            		}
            		// The connection is up, so the prepared list is sent; the RSSI from the
            		// bundle, which defaults to 0, is stored first.
            		if (mBleManager != null) {
                		mBleManager.execRequests(mRequests);
                	}
            		
            		break;
            	}

            	// requetes executees
            	case BleManager.BLE_MANAGER_SUCCESS: {
            		showBusy(false);
            		mFirstConnect = false;
            		
            		Bundle resultBundle = msg.getData();
                    
            		/*
            		 * dispatching des resultats de communication BLE dans la liste answers
            		 */
            		
            		ArrayList<byte[]> answers = new ArrayList<byte[]>(3);
            		// Answers are read in request order from the keys blemanager_result_0,
            		// blemanager_result_1 and so on, stopping at the first missing key. For
            		// example, four phase-1 requests with results only for 0 and 1 give two
            		// answers.
            		for (int i=0; i<mRequests.size(); i++) {
            			String key = String.format("blemanager_result_%d", i);
            			if (!resultBundle.containsKey(key)) {
            				break;
            			}
            			answers.add(resultBundle.getByteArray(key));
            		}
            		stopBleManager(true);
            		
            		// BinAutomat pairs each request with its answer and returns one result bundle,
            		// which replaces the raw BleManager bundle.
            		resultBundle = mBinAutomat.getResultBundle(mRequests, answers);
            		
            		/*
            		 * recherche la cle bluetooth dans le bundle
            		 */
            		if (mPhase == 1) {   
            			// Only a read exchange carries the key. A missing key gives -1, and a
            			// missing informations bundle leaves the previous value.
            			Bundle infoBundle = resultBundle.getBundle("informations");
            			if (infoBundle != null) {
            				mKeyCode = infoBundle.getInt("bluetoothkey", -1);
            			}
            		}
            		
            		// Read and write-settings exchanges (phases 1 and 3) also pass an accepted
            		// answer to manageStatusAnswer; status and key-change exchanges stop at
            		// manageAnswer.
            		if (manageAnswer(resultBundle)) {
	            		if (((mPhase == 1) || (mPhase == 3))) {
	            			manageStatusAnswer(resultBundle);
	            		} 
            		}
            		
            		break;
            	}
            		
            	// erreurs
            	case BleManager.BLE_MANAGER_FAILURE:
            	case BleManager.BLE_MANAGER_REQUEST_TIMEOUT: {
            		showBusy(false);
            		stopBleManager(true);
            		mSoundPlayer.playSound(false);
            		
            		updateTransmitButton();
            		break;
            	}
            	
            	// delai de connexion depasse
            	case BleManager.BLE_MANAGER_CONNECT_TIMEOUT: {
            		// Retry plan for one command: timeouts 1 to 3 and 5 to 6 reconnect at once,
            		// the 4th asks the user to stop or continue, and the 7th and any later one
            		// offer only stop.
            		mNbConnect ++;
            		if (mNbConnect == 4) {
            			showMsgBleTimeout1 (new Runnable() {
							@Override
							public void run() {
								bleTimeoutStop();
							}
            			}, new Runnable () {
							@Override
							public void run() {
								bleTimeoutContinue();
							}
            			});
            		} else if (mNbConnect < 7) {
            			new Handler().post(new Runnable() {
							@Override
							public void run() {
								bleTimeoutContinue();
							}}
            			);
            		} else {
            			showMsgBleTimeout2(new Runnable () {
							@Override
							public void run() {
								bleTimeoutStop();
							}
            			});
            		}
            		break;
            	}
                
            	default: {
            		break;
            	}
            }
         }
    };
    

	/*
	 * fabrique les chaine binaire d'interrogation
	 */
	
	private void sendCommand() {
		
		// Each call rebuilds the list for the current phase: 1 is install code, identification,
		// read and set time; 2 is status; 3 writes the settings; 4 changes the key.
		mRequests.clear();
		switch(mPhase) { 
		
		case 1:
			mRequests.addAll(mBinAutomat.installCodeRequest());
			mRequests.addAll(mBinAutomat.identificationRequest());
			mRequests.addAll(mBinAutomat.readRequest());
			mRequests.addAll(mBinAutomat.setTimeRequest());		
			break;
		case 2:
			mRequests.addAll(mBinAutomat.statusRequest());		
			break;
			
		case 3:
			// The name is written only when the edited copy's name differs from the stored
			// product's name.
			if (!mCpyProduct.mGD.getName().equals(mOrgProduct.mGD.getName())) {
				mRequests.addAll(mBinAutomat.writeNameRequest(mCpyProduct.mGD.getName()));
			}
			mRequests.addAll(mBinAutomat.toBinLightingProduct(mCpyProduct));
			break;
			
		case 4:
			/**
			 * lors du changement de cle, il faut disposer d'une variable stockant la nouvelle cle
			 * c'est pourquoi on la retrouve en parametre..
			 * 
			 */
			mRequests.addAll(mBinAutomat.modeInstallRequest());		
			mRequests.addAll(mBinAutomat.installEndRequest(mNewCode));		
			showBusy(true);
			mInfoMgr.showTransmit(this);
			break;
		
		}
		mNbConnect = 0;
		
		// The manager targets the product's Bluetooth device and reports to mBleHandler;
		// bleTimeoutContinue builds it the same way, with 4000 as the last argument.
		mBleManager = new BleManager(
			this, 
			mBleHandler, 
			mOrgProduct.mCD.getBluetoothDevice(),
			4000);
	}
	
	@Override
	protected void configRequest() {
		
		mInfoMgr.showTransmit(this);
		mPhase = 3;
		sendCommand();
	}
	
	@Override
	protected void requestRead() {
		
		mInfoMgr.showProgress(this);
		mPhase = 1;
		sendCommand();
	}
	
	@Override
	protected void requestStatus() {
		
		// Status reads happen only while the device is online. An immediate request is one-shot
		// and is not counted; other requests stop after 11 reads, as mStatusLaps goes from 0 to
		// 11, until onClickClef's No button resets the count.
		if (mDeviceIsOnline) {
			if (mImmediateStatus) {
				mImmediateStatus = false;
				showBusy(true);
				mPhase = 2;
				sendCommand();
            } else {
            	// nombre limite de relectures d'etat //
	            if (mStatusLaps < 11) { 
		            mStatusLaps ++;
					showBusy(true);
		    		mPhase = 2;
		    		sendCommand();
	            }
            }
		}
	}
	
	public void onClickClef(View v) {
		
		// Cancels the pending status check while the key dialog is open. No restarts it 30000 ms
		// later; Yes sends phase 4 instead.
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
	    
	    AlertDialog.Builder adb = new AlertDialog.Builder(this);
	    
	    String ccs = getResources().getString(R.string.changementclefsecu);
	    
	    adb.setTitle(R.string.changerclef);
	    adb.setMessage(String.format(ccs, mOrgProduct.mGD.getName()));
	    
	    final EditText nomEditText = new EditText(this);
	    nomEditText.setHint(R.string.maxseptchiffres);
		nomEditText.setFocusable(true);
		InputFilter[] filterArray = new InputFilter[] { 
			new InputFilter.LengthFilter(7) 
	    };
	    // Digits only, and at most 7 of them, so parseInt below receives 1 to 7 digits, at most
	    // 9999999, which fits an int.
	    nomEditText.setFilters(filterArray);
	    nomEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
	    
	    adb.setView(nomEditText);
    
	    adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.dismiss();
	        	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				mStatusLaps = 0;
				mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
			}
		});
		
	    
		adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				String value = nomEditText.getText().toString();
				mNewCode = Integer.parseInt(value);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				mPhase = 4;
				sendCommand();
			}});
		
		final AlertDialog aDlg = adb.show();
		aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		centerAlertDlg(aDlg);
		
		Button okBtn = ((AlertDialog)aDlg).getButton(DialogInterface.BUTTON_POSITIVE);
		// OK starts disabled because the field starts empty; the watcher enables it for 1 to 7
		// characters.
		okBtn.setEnabled(false);
	
	    /*
	     *  ajoute un listener pour la boite de saisie
	     */
		nomEditText.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
				Button okButton = ((AlertDialog)aDlg).getButton(DialogInterface.BUTTON_POSITIVE);
				String nom = nomEditText.getText().toString();
				if ((nom.length() == 0) || (nom.length() > 7)) {
					okButton.setEnabled(false);
				} else {
					okButton.setEnabled(true);
				}
			}
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		});
	}

	/**
	 * With withEndConnection false, the reference is only dropped and the manager is not asked to
	 * end the connection.
	 */
	private void stopBleManager(Boolean withEndConnection) {
		if (mBleManager != null) {
			if (withEndConnection){
				mBleManager.endConnection();
			}
			mBleManager = null;
		}
	}
	
	/**
	 * Replaces the manager with a new one on the same device, keeping mRequests and mNbConnect, so
	 * the next connected message sends the same list.
	 */
	private void bleTimeoutContinue() {
		
		stopBleManager(false);
    	mBleManager = new BleManager(
    			this, 
    			mBleHandler, 
    			mOrgProduct.mCD.getBluetoothDevice(),
    			4000);
		
	}
	
	/**
	 * Gives up on the connection with busy off and the failure sound; the device is set offline
	 * only if no exchange has ever succeeded, and only once.
	 */
	private void bleTimeoutStop() {
		
		showBusy(false);
		stopBleManager(false);
		mSoundPlayer.playSound(false);
		if (mFirstConnect) {
			mFirstConnect = false;
			setOnLine(false);
		}
	}
	
	/**
	 * Asks for the Bluetooth key and compares it with mKeyCode. Cancel ends the activity with
	 * RESULT_BAD_KEY. A wrong or empty entry reopens the dialog with the wrong-key title, and a
	 * match saves the product and starts a new phase-1 read.
	 */
	public void askForKey() {
	    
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
				setResult(RESULT_BAD_KEY, returnIntent);     
				LightBleActivity.this.finish(); 
			}
		});
		
	    
		adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
				String value = keyEditText.getText().toString();
				// The length is checked first, so an empty entry never reaches parseInt, which
				// throws on an empty string.
				if ((value.length() == 0) || (mKeyCode != Integer.parseInt(value))) {
					mAlertDlgTitle = R.string.cleferronee;
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							askForKey();
						}}
					);	
				} else {
					DataManager.saveProduct(mOrgProduct, true);
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							requestRead();
						}}
					);	
				}
			}});
		
		
		final AlertDialog aDlg = adb.show();
		aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		centerAlertDlg(aDlg);
	    
	}
}
