/*
 * Drives the Bluetooth installation of one device chosen earlier. It connects through BleManager,
 * reads the device key, identifies the device, then lets the user rename it, set a new key, choose
 * a mode, and associate or skip. Each step is a list of byte requests built by BinModule, stored
 * in mQuestions and sent with execRequests. Replies reach mHandler, which collects the answers,
 * decodes them with BinModule and picks the next step from the first byte of the first request.
 * Controls stay disabled until identification creates mProduct, which the later paths dereference,
 * and every exit goes through endActivity.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.welmevio.solemwf.com.BinModule;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

import java.util.ArrayList;

public class BleInstallActivity extends BaseActivity {
	
	public static final int BLEINSTALL_ACTIVITY = 4344129;

	/**
	 * Extra key under which endActivity returns the identified product's type.
	 */
	public static final String PRODUCT_TYPE = "bleinstallactivity_product_type";
	
	private BluetoothDevice mBleDevice;
	private String mBleName;
	private BleManager mBleManager;
	/**
	 * Manufacturer type code from the launching intent; 82 enables the mode choice, and the value
	 * also picks the Product subclass and the displayed label.
	 */
	private int mBleType;
	private InfoManager mInfoMgr;
	private BinModule mBinModule;
	/**
	 * Requests most recently sent; mHandler reads as many answers as it holds and classifies the
	 * reply by its first request's first byte, so it must be replaced before each execRequests.
	 */
	private ArrayList<byte[]> mQuestions;
	private Button mIrrigationButton, mMistingButton, mNameButton, mNameImgButton, mInfoButton, mNewKeyButton, 
		mNewKeyImgButton, mAssocButton, mSkipInstallButton;
	private TextView mNameTextView;
	private String mNewName;
	/**
	 * -1 means unset: mNewCode until the key dialog is confirmed, mKeyCode until a -9 reply
	 * delivers the device key; the key sent is mNewCode when set, otherwise mKeyCode.
	 */
	private int mNewCode, mKeyCode = -1;
	/**
	 * Consecutive connection timeouts since the last onResume; drives the retry policy in
	 * mHandler.
	 */
	private int mNbConnect = 0;
	/**
	 * Set by the skip button; when the install end is then acknowledged the product is not saved
	 * and the result is RESULT_CANCELED.
	 */
	private boolean mSkipInstall;
	private LinearLayout mModeLinearLayout;
	
	/**
	 * Null until the identification reply, which creates it by type; later steps set its mode,
	 * name and key, and save it.
	 */
	private Product mProduct;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.bleinstall_activity);
		
	    // The launching intent must carry the device, name and type extras, since getExtras()
	    // returns null for an intent without extras.
	    mBleDevice = getIntent().getExtras().getParcelable("fr.welmevio.solemwf.bledevice");
		mBleName = getIntent().getExtras().getString("fr.welmevio.solemwf.blename");
		mBleType =  getIntent().getExtras().getInt("fr.welmevio.solemwf.bltype");
		
	    mApp.setCpyProduct(null);
		mInfoMgr = new InfoManager(this);
	    
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    
	    mIrrigationButton = (Button) findViewById(R.id.irrigationButton);
	    mMistingButton = (Button) findViewById(R.id.mistingButton);
	    mNameButton = (Button) findViewById(R.id.nameButton);
	    mNameImgButton = (Button) findViewById(R.id.nameImgButton);
	    mNameTextView = (TextView) findViewById(R.id.nameTextView);
	    mInfoButton = (Button) findViewById(R.id.infoButton);
	    mNewKeyButton = (Button) findViewById(R.id.newkeyButton);
	    mNewKeyImgButton = (Button) findViewById(R.id.newkeyImgButton);
	    mAssocButton = (Button) findViewById(R.id.assocbutton);
	    mSkipInstallButton = (Button) findViewById(R.id.skipinstallbutton);
	    mModeLinearLayout = (LinearLayout) findViewById(R.id.modeLinearLayout);

	    // the irrigation / misting mode only exists on BLNR products (type 82)
	    if (mBleType != 82) {
	    	mModeLinearLayout.setVisibility(View.GONE);
	    	findViewById(R.id.modeView).setVisibility(View.GONE);
	    }
	    
	    // Package-name variant check, repeated in showType for the type label.
	    if (mApp.getPackageName().contains("jardibric")) {
	    	mIrrigationButton.setText(R.string.arrosage);
	    }
	    
	    mBinModule = new BinModule();
	    mQuestions = new ArrayList<byte[]>(1);
	    
	    // An empty name and a -1 code mean the user changed neither, which onClickAssoc and the
	    // key choice test.
	    mNewName = "";
	    mNewCode = -1;
	    mProduct = null;
	    
	    mNameTextView.setText(mBleName);
	    
	    // Stays disabled until the identification reply, because the association, skip and mode
	    // handlers dereference mProduct.
	    enableControls(false);
	}

	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    enableControls(false);
	    
	    mInfoMgr.showProgress(this);
	    
		mNbConnect = 0;
		// Each resume opens a fresh connection with the timeout counter reset, after onPause
		// closed the previous one; results arrive as messages on mHandler.
		mBleManager = new BleManager(this, mHandler, mBleDevice, 4000);
	}
	
	
	@Override
	public void onPause() {
        // Closing the link here abandons any exchange in progress; the next onResume restarts from
        // the install code request.
        mInfoMgr.hide();
	    if (mBleManager != null) {
	    	mBleManager.endConnection();
	    	mBleManager = null;
	    }
		super.onPause();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is swallowed so the install can only end through endActivity.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    	return true;
	    else
	    	return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Toggles every interactive view together through enableView.
	 */
	private void enableControls(boolean state) {
		enableView(mIrrigationButton, state);
		enableView(mMistingButton, state);
		enableView(mNameButton, state);
		enableView(mNameImgButton, state);
		enableView(mNameTextView, state);
		enableView(mInfoButton, state);
		enableView(mNewKeyButton, state);
		enableView(mNewKeyImgButton, state);
		enableView(mAssocButton, state);
		enableView(mSkipInstallButton, state);
	}
	
	
	public void onClickModeButton(View view) {
		Button selectedCompo = (Button)view;
	    
		selectModeButton(selectedCompo);
	}
	
	
	public void onClickName(View view) {
		final EditText nomEditText = new EditText(this);
		nomEditText.setFocusable(true);
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(R.string.ChangerNom);
    	alert.setMessage(R.string.changerlenommessage);
    	nomEditText.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    	nomEditText.setText(mNameTextView.getText());
    	nomEditText.setSelection(nomEditText.length());
    	alert.setView(nomEditText);
    	// mMaxLenghtInputFilter is a shared field, so it is set to 15 just before mNameInputFilter
    	// is attached to this field.
    	mMaxLenghtInputFilter = 15;
    	nomEditText.setFilters(new InputFilter [] {mNameInputFilter});

    	alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
    		}
    	});

    	alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// Only a confirmed, changed name is stored; a non-empty mNewName makes
    			// onClickAssoc send the name request first.
    			mNewName = nomEditText.getText().toString();
    			mNameTextView.setText(mNewName);
    			InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
    		}
    	});

    	final AlertDialog dlg = alert.show();
    	centerAlertDlg(dlg);
    	
    	dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    	
    	final Button okBtn = dlg.getButton(Dialog.BUTTON_POSITIVE);
    	
        // Starts disabled, and the watcher enables it only for text that is non-empty and differs
        // from the device name; leaving the prefilled name untouched keeps OK disabled.
        okBtn.setEnabled(false);
        
        nomEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
	    		Button okButton = dlg.getButton(Dialog.BUTTON_POSITIVE);
	    		String nom = nomEditText.getText().toString();
				if ((nom.length() == 0) || (nom.equals(mBleName)))
	    			okButton.setEnabled(false);
	    		else {
	    			okButton.setEnabled(true);
	    		}
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});    	
	}

	
	public void onClickInfo(View view) {
		Intent infoIntent = new Intent(this, InfoActivity.class);
		infoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(infoIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	
	public void onClickClef(View view) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		Resources res = getResources();
		String ccs = res.getString(R.string.changementclefsecu);
		adb.setTitle(R.string.changerclef);
		adb.setMessage(String.format(ccs, mBleName));
        final EditText nomEditText = new EditText(this);
        nomEditText.setHint(R.string.maxseptchiffres);
        nomEditText.setFocusable(true);
        InputFilter[] filterArray = new InputFilter[1];
        // At most seven characters, so the largest value, 9999999, fits in an int for the parseInt
        // below.
        filterArray[0] = new InputFilter.LengthFilter(7);
        nomEditText.setFilters(filterArray);
        nomEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        adb.setView(nomEditText);
        adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
    			InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
        	}
        });
        adb.setPositiveButton(R.string.changer, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		String value = nomEditText.getText().toString();
        		// OK is enabled only for 1 to 7 characters, so value is never empty here; the code
        		// replaces the device key when the install end is sent.
        		mNewCode = Integer.parseInt(value);
    			InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
        	}
        });
        final AlertDialog aDlg = adb.show();
        centerAlertDlg(aDlg);
    	
    	aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    	
    	final Button okBtn = aDlg.getButton(Dialog.BUTTON_POSITIVE);
        okBtn.setEnabled(false);
        
        nomEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
	    		Button okButton = aDlg.getButton(Dialog.BUTTON_POSITIVE);
	    		String nom = nomEditText.getText().toString();
				if ((nom.length() == 0) || (nom.length() > 7))
	    			okButton.setEnabled(false);
	    		else {
	    			okButton.setEnabled(true);
	    		}
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});    	
	}
	
	
	/**
	 * Runs only after identification, since controls start disabled, so mProduct is set. With a
	 * new name, the name and time requests go first and the -13 reply then sends the install end;
	 * without one, install end and time go at once and the -7 reply finishes. Example: no rename
	 * and no new key sends the key read from the device.
	 */
	public void onClickAssoc(View view) {
		if (mNewName.length() > 0) {
			mQuestions = mBinModule.installNameRequest(mNewName);
    		mQuestions.addAll(mBinModule.setTimeRequest());
		}
		else {
			mQuestions = mBinModule.installEndRequest(mNewCode == -1? mKeyCode : mNewCode);
    		mQuestions.addAll(mBinModule.setTimeRequest());
		}
		// The layout is shown only for type 82, and the identification reply hides it for software
		// below 1.5; when shown, the chosen mode is appended.
		if (mModeLinearLayout.getVisibility() == View.VISIBLE) {
    		mQuestions.addAll(mBinModule.modeRequest(mProduct.mMiD.isMisting()));
		}
		mBleManager.execRequests(mQuestions);
	}
	
	
	public void onClickSkip(View view) {
		// Skipping sends the device's own key and ignores any name, new key or mode entered.
		mSkipInstall = true;
		mQuestions = mBinModule.installEndRequest(mKeyCode);
		mQuestions.addAll(mBinModule.setTimeRequest());
		mBleManager.execRequests(mQuestions);
	}
	
	
	private void selectModeButton(Button buttonToSelect) {
		Button []cmdButtons = {
				mIrrigationButton,
				mMistingButton};
		
		// Chosen button gets the pressed background and the other the plain one; the product's
		// misting flag follows the choice, so mProduct must exist.
		for(int i=0; i<cmdButtons.length; i++) {
			Button cmdBtn = cmdButtons[i];
			int backRes;
		    if (cmdBtn.getId() == buttonToSelect.getId()) {
		    	backRes = R.drawable.button_white_pressed;
		    }
		    else {
		    	backRes = R.drawable.button_white;
		    }
		    
		    cmdBtn.setBackgroundResource(backRes);
		    
		    mProduct.mMiD.setMisting(buttonToSelect == mMistingButton);
		}
	}
	
	
	private void showType() {
    	TextView prodTextView = (TextView)findViewById(R.id.productTypeView);
    	// Library label for the type, replaced by fixed labels for certain types when the package
    	// name contains one of two variant strings.
    	String libType = WFBLUtils.DonneLibelleManufacturerType(mBleType);
    	if (mApp.getPackageName().contains("jardibric")) {
    		if (mBleType == 82) {
    			libType = "BL-PNR";
    		}
    		else if (mBleType == 34) {
    			libType = "BL-IS6";
    		}
    		else if (mBleType == 226) {
    			libType = "BL-IP6";
    		}
    	}
    	else if (mApp.getPackageName().contains("krain")) {
    		if (mBleType == 226) {
    			libType = "BL-KR";
    		}
    	}
    	prodTextView.setText(libType);
	}
	
	
	/**
	 * Without a product no result is set, so the caller receives Android's default RESULT_CANCELED
	 * with no data.
	 */
	private void endActivity(int resultCode) {
		if (mProduct != null) {
		    Intent returnIntent = new Intent();
		    returnIntent.putExtra(PRODUCT_TYPE, mProduct.mMD.getType());
		    setResult(resultCode, returnIntent);            
		}
		finish();		
	}
	
	
	/**
	 * The two-second delay leaves the R.string.connectperdue message on screen before the activity
	 * finishes as cancelled.
	 */
	private void abend() {
		mSoundPlayer.playSound(false);
        mInfoMgr.showMessage(mThisActivity, R.string.connectperdue);
	    (new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				endActivity(RESULT_CANCELED);
			}			
		}, 2000);
	}
	
	
	/**
	 * Only the failure path asks for endConnection; the timeout paths pass false and just drop the
	 * reference before reconnecting or quitting.
	 */
	private void stopBleManager(Boolean withEndConnection) {
	    if (mBleManager != null) {
	    	if (withEndConnection)
	    		mBleManager.endConnection();
	    	mBleManager = null;
	    }		
	}
	
	
	/**
	 * Reconnects with a new BleManager without resetting mNbConnect, so retries keep counting
	 * toward the fourth and seventh timeouts.
	 */
	private void bleTimeoutContinue() {
		stopBleManager(false);
	    mInfoMgr.showProgress(this);
		mBleManager = new BleManager(this, mHandler, mBleDevice, 4000);
	}
	
	
	private void bleTimeoutStop() {
        mInfoMgr.hide();
	    stopBleManager(false);
		mSoundPlayer.playSound(false);
		(new Handler()).post(new Runnable() {
			@Override
			public void run() {
				endActivity(Activity.RESULT_CANCELED);
			}			
		});	
	}
	
	
    /**
     * Built in a field initializer, so it binds to the thread that creates the activity and
     * handles each BleManager message there, one at a time.
     */
    protected Handler mHandler = new Handler(){
	    @Override
        public void handleMessage(Message msg){
    		
    		// Any message ends the progress display; steps that send further requests do not show
    		// it again, only reconnections do.
    		mInfoMgr.hide();
    		
			switch (msg.what) {
			// connection ready: start by asking for the install code
			case BleManager.BLE_MANAGER_CONNECTED:
			{
				mQuestions = mBinModule.installCodeRequest();
            	mBleManager.execRequests(mQuestions);
			}
            break;
            
			// answers to the pending requests received
			case BleManager.BLE_MANAGER_SUCCESS:
			{
				Bundle bleBundle = msg.getData();
				Bundle resultBundle;
				
				// Answers are read in request order under indexed keys and stop at the first gap;
				// with three requests and only keys 0 and 1 present, two answers go to
				// getResultBundle.
				ArrayList<byte[]> answers = new ArrayList<byte[]>(mQuestions.size());
				for(int i = 0; i < mQuestions.size(); i++) {
					String key = String.format("blemanager_result_%d", i);
					if (bleBundle.containsKey(key)) {
						answers.add(bleBundle.getByteArray(key));
					}
					else {
						break;
					}
				}
				
				resultBundle = mBinModule.getResultBundle(mQuestions, answers);
				
				if (resultBundle.getStringArrayList("erreurs") != null) {
					ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
					if (errorsArray != null) {
						for(String error: errorsArray) {
							// An error entry of "4" is handled like the -7 answer: the key is
							// stored, the product is saved unless skipping, and the activity ends.
							// Any other error text aborts the install before identification; after it the
							// controls are on and association or skip can be tried again.
							if (error.equals("4")) {
								mProduct.mGD.setBluetoothKey(mNewCode == -1? mKeyCode : mNewCode);
								if (!mSkipInstall) {
						    		DataManager.saveProduct(mProduct, true);
									DataManager.setBeenHere();
								}
							    post(new Runnable() {
									@Override
									public void run() {
										endActivity(!mSkipInstall? RESULT_OK : Activity.RESULT_CANCELED);
									}			
								});
							}
							else if (mProduct == null) {
							    post(new Runnable() {
									@Override
									public void run() {
										abend();
									}			
								});
							    break;
							}
						}
					}
					else {
					    post(new Runnable() {
							@Override
							public void run() {
								abend();
							}			
						});
					}
				}
				else {
					Bundle iBundle;
					
					// The reply is classified by the first byte of the first request sent, which
					// is why mQuestions must still hold that list here.
					byte command = mQuestions.get(0)[0];
					switch(command) {
					case 1:
						iBundle = resultBundle.getBundle("informations");
						String serno = iBundle.getString("numeroserie");
						String soft = iBundle.getString("software");
						// Only type 82 checks the version: software "1.4" hides the mode choice,
						// "1.5" shows it, and text that is not a number leaves visibility
						// unchanged.
						if (mBleType == 82) {
							try {
								Double softVersion = Double.valueOf(soft);
								if (softVersion >= 1.5)
									mModeLinearLayout.setVisibility(View.VISIBLE);
								else
									mModeLinearLayout.setVisibility(View.GONE);
							}
							catch (Exception e) {
							}
						}
						
						// Product subclass by type: 82, 66 and 34 have their own, any other type
						// gets BLIP.
						if (mBleType == 82)
							mProduct = new BLNR();
						else if (mBleType == 66)
							mProduct = new BLOL();
						else if (mBleType == 34)
							mProduct = new BLIS();
						else
							mProduct = new BLIP();
						mProduct.mMD.setSN(serno);
						// the number of outputs is encoded in hex in the serial number
						int nbOut = Integer.parseInt(serno.substring(2, 4), 16);
						mProduct.mMD.setNbOut(nbOut);
						mProduct.mMD.setAddress(iBundle.getString("adressemac"));
						mProduct.mMD.setVSoft(iBundle.getString("software"));
						mProduct.mGD.setName(iBundle.getString("nom"));
			    		mApp.setOrgProduct(mProduct);
								
						// Preselects the mode button from the device status, irrigation when the
						// flag is absent; nothing is selected without a status bundle.
						if (mModeLinearLayout.getVisibility() == View.VISIBLE) {
							Bundle statusBundle = resultBundle.getBundle("statut");
							if (statusBundle != null) {
								boolean misting = statusBundle.getBoolean("modebrumisation", false);
								if (misting) {
									selectModeButton(mMistingButton);
								}
								else {
									selectModeButton(mIrrigationButton);
								}
							}
						}
			    		
			    		// Controls come on only now that mProduct exists; the type label is posted
			    		// to run after this message.
			    		enableControls(true);
						post(new Runnable() {
							@Override
							public void run() {
								showType();				
							}			
						});
						break;
						
					// The key read here is the fallback used whenever the user set no new key; the
					// identification request follows at once.
					case -9:
						iBundle = resultBundle.getBundle("informations");
						mKeyCode = iBundle.getInt("bluetoothkey");
						mQuestions = mBinModule.identificationRequest();
						mBleManager.execRequests(mQuestions);
						break;

					// Install end acknowledged: the key actually sent is stored, and the product
					// is saved and RESULT_OK returned only for a real install, not a skip.
					case -7:
						mProduct.mGD.setBluetoothKey(mNewCode == -1? mKeyCode : mNewCode);
			    		if (!mSkipInstall) {
				    		DataManager.saveProduct(mProduct, true);
							DataManager.setBeenHere();
			    		}
					    post(new Runnable() {
							@Override
							public void run() {
								endActivity(!mSkipInstall? RESULT_OK : Activity.RESULT_CANCELED);
							}			
						});
						break;
						
					// Rename acknowledged: the name is copied to the product and the install end
					// follows, this time without a time request.
					case -13:
						mProduct.mGD.setName(mNewName);
						mQuestions = mBinModule.installEndRequest(mNewCode == -1? mKeyCode : mNewCode);
						mBleManager.execRequests(mQuestions);
						break;
						
					default:
						break;
					}
				}
			}
            break;

			// connection lost or failed
    		case BleManager.BLE_MANAGER_FAILURE:
    		case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:
    		{
	            // Failure or request timeout closes the link and ends through abend after its
	            // message delay.
	            stopBleManager(true);
			    post(new Runnable() {
					@Override
					public void run() {
						abend();
					}			
				});
    		}
			break;

			// connection attempt failed: retry, ask the user, or give up
			case BleManager.BLE_MANAGER_CONNECT_TIMEOUT:
			{
				// Retry policy: timeouts 1 to 3 and 5 to 6 reconnect silently, the 4th asks the
				// user to stop or continue, and the 7th or later offers only to stop.
				++mNbConnect;
				
				if (mNbConnect == 4) {
					showMsgBleTimeout1(new Runnable() {
										@Override
										public void run() {
											bleTimeoutStop();
										}
									},
									new Runnable() {
										@Override
										public void run() {
											bleTimeoutContinue();
										}
									}
									);
				}
				else if (mNbConnect < 7) {
					(new Handler()).post(new Runnable() {
						@Override
						public void run() {
							bleTimeoutContinue();
						}			
					});
				}
				else {
					showMsgBleTimeout2(new Runnable() {
										@Override
										public void run() {
											bleTimeoutStop();
										}
									}
									);
				}
			}
			break;

    		default:
    			break;
			}
        }
    };
}
