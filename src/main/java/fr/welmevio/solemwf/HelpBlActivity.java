/*
 * Lists nearby Bluetooth Low Energy modules of the type passed in the intent and lets the user
 * pick one. A picked module goes to launchBleDfuActivity or BleInstallActivity, or this screen
 * connects to it to read its identity and save it as a product. Scanning runs in cycles: onResume
 * schedules startBleScanner, and mScanHandler merges each advertisement into mBundleArray by MAC
 * address. When a scan ends, mScanHandler prunes stale entries and schedules the next scan. A
 * connection's BleManager reports to mBleHandler, which sends requests, parses the replies with
 * BinModule and may ask for a security key before saving. If the scanner fails to start or a
 * connection fails, restartBle cycles the adapter off and on through mBtaReceiver. If Bluetooth LE
 * is not started, the screen finishes with RESULT_ASK_BLE.
 */
package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.solemwf.com.BinModule;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

import java.util.ArrayList;

public class HelpBlActivity extends BaseActivity {
	static final int HELP_BL_ACTIVITY = 0x4841;
	/**
	 * Result returned to the caller whenever Bluetooth LE is not started, so that the caller can
	 * ask for it to be enabled.
	 */
	public static final int RESULT_ASK_BLE = RESULT_FIRST_USER;

	private int mBlType;
	private int mScanDuration;
	/**
	 * Set when BleInstallActivity has returned a result and this screen is finishing, so the next
	 * onResume does not refresh the list or schedule a new scan.
	 */
	private boolean mSkipOnResume;
	/**
	 * One bundle per advertising device, in list order, shared with mHelpAdapter; list position p
	 * (p >= 2) maps to index p - 2.
	 */
	private ArrayList<Bundle> mBundleArray;
	private Handler mStartBleScannerHandler;
	private Runnable mStartBleScannerRunnable;

	private ListView mHelpListView;

	private App mApp;

	private BluetoothDevice mBleDevice;
	private BleManager mBleManager;
	private int mKeyCode;
	private InfoManager mInfoMgr;
	private HelpBlAdapter mHelpAdapter;
	private BinModule mBinModule;
	private ArrayList<byte[]> mQuestions;
	/**
	 * Counts connect timeouts for the device being joined and picks the retry, prompt or give-up
	 * branch in mBleHandler; reset to 0 on each new tap.
	 */
	private int mNbConnect = 0;
	private MaitreAction_ScanGeneral mBleScanner;
	private String mBleName;
	private String mAlertDlgTitle;
	private int mProductType;
	private Product mProduct;

	private boolean mBtaReceiverRegistered = false;

	private int mCurrentPosition;

	private static final int SCAN_PAUSE = 1000;
	private static final int SCAN_DURATION = 3000;
	/**
	 * From Lollipop on, one scan lasts 30 s; before that, 3 s. The value also sets the age limit
	 * in cleanBundleArray.
	 */
	private static final int SCAN_DURATION_FROM_LOLLIPOP = 30000;

	/**
	 * Bundle key holding the time, in milliseconds, at which an advertisement was last received.
	 */
	public static final String ADVERTISED = "advertised";


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		mBlType = getIntent().getExtras().getInt("fr.welmevio.solemwf.type");

		mApp = (App)getApplication();
		mInfoMgr = new InfoManager(this);

		mHelpListView = (ListView)findViewById(R.id.helpListView);
		mBundleArray = new ArrayList<>(2);
		mHelpAdapter = new HelpBlAdapter(this, R.layout.help_listitem, mBundleArray);
		// The label shown by the adapter depends on substrings of the package name and on mBlType.
		// For example, with the first substring, type 34 gives "BL-IS6", and any unlisted type
		// falls through to "BL-OL". Every other build asks WFBLUtils, except type 226 under the
		// second substring.
		if (mApp.getPackageName().contains("jardibric")) {
			if (mBlType == 82) {
				mHelpAdapter.setBlType("BL-PNR");
			} else {
				if (mBlType == 34) {
					mHelpAdapter.setBlType("BL-IS6");
				} else {
					if (mBlType == 226) {
						mHelpAdapter.setBlType("BL-IP6");
					} else {
						mHelpAdapter.setBlType("BL-OL");
					}
				}
			}
		} else if (mApp.getPackageName().contains("krain") && mBlType == 226) {
			mHelpAdapter.setBlType("BL-KR");
		} else {
			mHelpAdapter.setBlType(WFBLUtils.DonneLibelleManufacturerType(mBlType));
		}

		mHelpListView.setAdapter(mHelpAdapter);
		mHelpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleListClick(position);
			}
		});

		// The choice of duration is made once per creation; cleanBundleArray's age limit follows
		// from it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mScanDuration = SCAN_DURATION_FROM_LOLLIPOP;
		} else {
			mScanDuration = SCAN_DURATION;
		}
		mStartBleScannerHandler = new Handler();
		mStartBleScannerRunnable = new Runnable() {
			@Override public void run() {
				startBleScanner();
			}
		};

		mBinModule = new BinModule();

		TextView okTextView = (TextView)findViewById(R.id.okTextView);
		okTextView.setVisibility(View.INVISIBLE);
	} // onCreate

	@Override protected void onResume() {
		super.onResume();

		if (mSkipOnResume) {
			mSkipOnResume = false;
		} else {
			mHelpAdapter.notifyDataSetChanged();
			// The first scan starts 500 ms after the screen resumes. The same runnable is removed
			// again in stopBleScanner, so a pause before it fires cancels it.
			mStartBleScannerHandler.postDelayed(mStartBleScannerRunnable, 500);
		}
	}

	@Override protected void onPause() {
		// Everything tied to a running scan or adapter cycle is stopped here. The list is emptied
		// and rebuilt by the scan that onResume schedules.
		mInfoMgr.hide();
		mSkipOnResume = false;
		stopBleScanner();
		mBundleArray.clear();
		// The receiver is registered only while restartBle's off-and-on cycle runs. The flag keeps
		// it from being unregistered twice.
		if (mBtaReceiverRegistered) {
			unregisterReceiver(mBtaReceiver);
			mBtaReceiverRegistered = false;
		}
		super.onPause();
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returned;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
			returned = true;
		} else {
			returned = super.onKeyDown(keyCode, event);
		}
		return returned;
	} // onKeyDown

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		switch (requestCode) {
			// A null result intent, as on a back press in the install screen, leaves this screen
			// open. Otherwise the product type is kept and the screen finishes with RESULT_OK.
			case BleInstallActivity.BLEINSTALL_ACTIVITY: {
				if (null != resultIntent) {
					Bundle resultBundle = resultIntent.getExtras();
					mProductType = resultBundle.getInt("bleinstallactivity_product_type");
					mSkipOnResume = true;
					setResult(RESULT_OK);
					finish();
				}
				break;
			}
			default: break;
		}
	} // onActivityResult

	public void onClickOk(View v) {
		setResult(RESULT_OK);
		finish();
	}

	private void handleListClick(int position) {
		// Rows 0 and 1 are not device rows and taps on them are ignored. For example, a tap on
		// position 3 selects mBundleArray.get(1).
		if (position >= 2) {
			// Scanning is stopped first so that no advertisement or end-of-scan message changes
			// mBundleArray during the hand-off or connection.
			stopBleScanner();
			mCurrentPosition = position - 2;
			Bundle bleBundle = mBundleArray.get(mCurrentPosition);
			mBleName = bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.name");
			// Three cases, chosen by flags in the advertisement bundle: one in the first mode goes
			// to launchBleDfuActivity, one in the second goes to BleInstallActivity, and any other
			// is connected to directly.
			if (bleBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu")) {
				launchBleDfuActivity(mBleName, bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse"), mBlType, 0, true);
			} else {
				if (bleBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall")) {
					mBleDevice = (BluetoothDevice) bleBundle.getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
					Bundle bledevicebundle = new Bundle(2);
					bledevicebundle.putString("fr.welmevio.solemwf.blename", mBleName);
					bledevicebundle.putInt("fr.welmevio.solemwf.bltype", mBlType);
					bledevicebundle.putParcelable("fr.welmevio.solemwf.bledevice", mBleDevice);
					Intent bleInstallActivityIntent = new Intent(this, BleInstallActivity.class);
					bleInstallActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					bleInstallActivityIntent.putExtras(bledevicebundle);
					startActivityForResult(bleInstallActivityIntent, BleInstallActivity.BLEINSTALL_ACTIVITY);
					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				} else {
					mBleDevice = (BluetoothDevice)bleBundle.getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
					// -1 marks that no key has been read yet; the 0xf7 reply replaces it.
					mKeyCode = -1;
					mNbConnect = 0;
					// The BleManager reports through mBleHandler with a 4000 ms timeout. The list
					// is disabled and progress shown until that handler ends the attempt.
					mBleManager = new BleManager(this, mBleHandler, mBleDevice, 4000);
					mHelpListView.setEnabled(false);
					mInfoMgr.showProgress(this);
				}
			}
		}
	} // handleListClick

	protected void launchMainListActivity() {
		Bundle snSsidIpList = DataManager.snSsidIpLoad(mApp.getStoredSsid());
		new Bundle(snSsidIpList.size());

		if (!mApp.getBleAllowedPreference()) {// Si le Bluetooth Low Energy ne pouvait pas être utilisé auparavant
			mApp.setBleAllowedPreference(true);
		}
	} // launchMainListActivity

//------------------------------------------------------------------------------------------------------------------
	// ---------- MANAGE Start Scan ----------
//------------------------------------------------------------------------------------------------------------------
	protected void startBleScanner() {
		if (mApp.isBluetoothLEStarted()) {
			// A new scanner is built each cycle because stopBleScanner drops the previous one. If
			// it fails to start, the adapter is cycled by restartBle rather than retried directly.
			mBleScanner = new MaitreAction_ScanGeneral(this, mScanHandler, mBlType, mScanDuration, Tools.getClientID(mApp.getPackageName()));
			if (null != mBleScanner) if (!mBleScanner.startBLEScanDevices()) {
				restartBle();
			}
		} else {
			setResult(RESULT_ASK_BLE);
			finish();
		}
	} // startBleScanner

	private void stopBleScanner() {
		try {
			// Removing the pending start runnable matters as much as stopping a live scan, since
			// either one could otherwise add entries after a tap or a pause.
			if (mStartBleScannerHandler != null) mStartBleScannerHandler.removeCallbacks(mStartBleScannerRunnable);
			if (mBleScanner != null) {
				mBleScanner.stopBLEScanDevices();
				mBleScanner = null;
			}
		} catch (Exception e) {
		}
	} // stopBleScanner

	protected Handler mScanHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					Bundle advBundle = msg.getData();
					// Each advertisement is stamped on arrival. cleanBundleArray later compares
					// this time with the clock to drop devices that went silent.
					advBundle.putLong(ADVERTISED, System.currentTimeMillis());
					updateBundleArray(advBundle);
					break;
				}
				case 53: {
					Bundle result_bundle = msg.getData();
					int result = result_bundle.getInt("fr.welmevio.wfblbases.cteswfbl.resultat");
					// Only a result of 1 prunes the list and chains the next scan after
					// SCAN_PAUSE. Any other result leaves scanning stopped until something
					// restarts it.
					if (result == 1) {
						cleanBundleArray();
						mStartBleScannerHandler.postDelayed(mStartBleScannerRunnable, SCAN_PAUSE);
					}
					break;
				}
				default: break;
			}
		}
	};

	/**
	 * Called when a scan ends;
	 * an entry not advertised for more than twice the scan duration (plus the pause) is removed
	 */
	protected void cleanBundleArray() {
		// An entry is removed once its last advertisement is older than 2 × mScanDuration +
		// SCAN_PAUSE, which is 61000 ms from Lollipop on or 7000 ms before. After a removal, b is
		// stepped back so the entry that shifted into slot b is still checked.
		for (int b=0; b<mBundleArray.size(); b++) {
			Bundle bun = mBundleArray.get(b);
			long then = bun.getLong(ADVERTISED);
			long now = System.currentTimeMillis();
			long delta = now - then;
			if (delta > (2 * mScanDuration + SCAN_PAUSE)) {
				mBundleArray.remove(b);
				b--;
			}
			mHelpAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * To be called from mScanHandler when a device is found
	 * Maintain bundle / adapter coherency
	 *
	 * @param advBundle
	 */
	protected void updateBundleArray(Bundle advBundle) {
		// A device already listed keeps its row: its bundle is replaced at the same index. A new
		// MAC address is appended at the end, and the loop index reaching size() is what marks it
		// as new.
		String advMacAdr = getMacAdr(advBundle);
		int b;
		for (b=0; b<mBundleArray.size(); b++) {
			Bundle bun = mBundleArray.get(b);
			String macAdr = getMacAdr(bun);
			if (advMacAdr.equals(macAdr)) {
				mBundleArray.remove(b);
				mBundleArray.add(b, advBundle);
				break;
			}
		}
		if (b>=mBundleArray.size()) {
			mBundleArray.add(advBundle);
			mHelpAdapter.notifyDataSetChanged();
		}
	}

	protected static String getMacAdr(Bundle bleBundle) {
		String macAdr = bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
		return macAdr;
	}

	protected static String getNameOld(Bundle bleBundle) {
		String name = bleBundle.getString("fr.welmevio.wfblbases.cteswfbl.name");
		return name;
	}

//------------------------------------------------------------------------------------------------------------------
	// ---------- MANAGE BLE Connexion ----------
//------------------------------------------------------------------------------------------------------------------
	private void stopBleManager(Boolean withEndConnection) {
		if(mBleManager != null) {
			// With false the connection is only dropped, not ended, which is how the timeout paths
			// discard a manager before building a new one or giving up.
			if (withEndConnection) {
				mBleManager.endConnection();
			}
			mBleManager = null;
		}
	}

	protected Handler mBleHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			switch(msg.what) {
				case BleManager.BLE_MANAGER_CONNECTED:                                       // Send the first requests
					// Both requests go in one batch. mQuestions is kept so that the SUCCESS case
					// can pair each answer with its request and read the request code from the
					// first one.
					mQuestions = mBinModule.installCodeRequest();   // First request
					mQuestions.addAll(mBinModule.setTimeRequest()); // Now send DateTime
					mBleManager.execRequests(mQuestions);
					break;

				case BleManager.BLE_MANAGER_SUCCESS:                                       // Now treat result request
					Bundle bleBundle = msg.getData();
					ArrayList<byte[]> answers = new ArrayList<>(mQuestions.size());
					String key;
					// Answers are read from keys blemanager_result_0, _1, and so on, stopping at
					// the first missing key, so answers may hold fewer entries than mQuestions.
					for (int i=0; i<mQuestions.size(); i++) {
						key = String.format("blemanager_result_%d", i);
						if (!bleBundle.containsKey(key)) break;
						answers.add(bleBundle.getByteArray(key));
					}
					Bundle resultBundle = mBinModule.getResultBundle(mQuestions, answers);
					if ((resultBundle.getStringArrayList("erreurs")) == null) {
						// The reply is dispatched on the first byte of the first request sent. The
						// 0xf7 case below replaces mQuestions, so the next success is dispatched
						// on the identification request instead.
						byte requestCode = (mQuestions.get(0))[0];
						switch (requestCode) {
							case 0x01:
								Bundle information_bn = resultBundle.getBundle("informations");
								String serialnumber_str = information_bn.getString("numeroserie");
								if (mBlType == 82) {
									mProduct = new BLNR();
								} else if (mBlType == 226) {
									mProduct = new BLIP();
								} else if (mBlType == 34) {
									mProduct = new BLIS();
								} else {
									mProduct = new BLOL();
								}
								mProduct.mMD.setSN(serialnumber_str);
								// Characters 2 and 3 of the serial number are read as hexadecimal
								// to give the output count. For example, a serial number whose
								// third and fourth characters are "0C" gives 12.
								mProduct.mMD.setNbOut(Integer.parseInt(serialnumber_str.substring(2, 4), 16));
								mProduct.mGD.setName(mBleName);
								mProduct.mGD.setBluetoothKey(mKeyCode);
								mProduct.mMD.setAddress(information_bn.getString("adressemac"));
								mProduct.mMD.setVSoft(information_bn.getString("software"));
								mBleManager.endConnection();
								mHelpListView.setEnabled(true);
								mInfoMgr.hide();
								if (mBlType == 82) {
									Bundle status_bn = resultBundle.getBundle("statut");
									mProduct.mMiD.setMisting(status_bn.getBoolean("modebrumisation", false));
								}
								// A key of 0 saves the product at once. Any other value, including
								// the -1 left when no key was read, leads to the key prompt before
								// saving.
								if (mKeyCode == 0) {
									DataManager.saveProduct(mProduct, true);
									DataManager.setBeenHere();
									setResult(RESULT_OK);
									finish();
								} else {
									mAlertDlgTitle = mBleName;
									post(new Runnable() { @Override public void run() { askForKey(); } });
								}
								break; // Information request

							case (byte) 0xf7: {
								information_bn = resultBundle.getBundle("informations");
								// The key read here is kept in mKeyCode for the check in
								// askForKey. The identification request is then sent on the same
								// connection.
								mKeyCode = information_bn.getInt("bluetoothkey");
								mQuestions = mBinModule.identificationRequest();
								mBleManager.execRequests(mQuestions);
								break;
							}
						} // switch (requestCode)
					} else {
						// An answer in error ends the attempt as a failure does.
						sendEmptyMessage(BleManager.BLE_MANAGER_FAILURE);
					}
					break;

				case BleManager.BLE_MANAGER_CONNECT_TIMEOUT:
					if (!mApp.isBluetoothLEStarted()) {
						setResult(RESULT_ASK_BLE);
						finish();
						break;
					}
					mNbConnect ++;
					// Timeouts 1 to 3 and 5 to 6 reconnect silently. The 4th asks the user to stop
					// or continue, and the 7th or any later one only offers to stop.
					if (mNbConnect == 4) {
						showMsgBleTimeout1(new Runnable() { @Override public void run() { bleTimeoutStop(); } },
						                   new Runnable() { @Override public void run() { bleTimeoutContinue(); } });
					} else if (mNbConnect < 7) {
						Handler handler = new Handler();
						handler.post(new Runnable() { @Override public void run() { bleTimeoutContinue(); } });
					} else {
						showMsgBleTimeout2(new Runnable() { @Override public void run() { bleTimeoutStop(); } });
					}
					break;

				case BleManager.BLE_MANAGER_FAILURE:
				case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:
					// A failed request and a request timeout are handled the same way: the
					// connection is ended, the list re-enabled, and the adapter cycled or the
					// screen closed.
					mSoundPlayer.playSound(false);
					mInfoMgr.hide();
					mHelpListView.setEnabled(true);
					stopBleManager(true);
					if (!mApp.isBluetoothLEStarted()) {
						setResult(RESULT_ASK_BLE);
						finish();
					} else {
						restartBle();
					}
					break;

				default: break;
			}

		}
	};

	private void bleTimeoutContinue() {
		stopBleManager(false);
		// The same device is retried with a fresh manager and the same 4000 ms timeout. mNbConnect
		// is not reset, so the count keeps rising across these retries.
		mBleManager = new BleManager(this, mBleHandler, mBleDevice, 4000);
	}

	private void bleTimeoutStop() {
		mHelpListView.setEnabled(true);
		mInfoMgr.hide();
		stopBleManager(false);
		// Drops the entry that failed so it is not shown again until it advertises in a later
		// scan. It is found by its address: a pause may have cleared or rebuilt the list.
		for (int b=0; b<mBundleArray.size(); b++) {
			// Matching by address rather than by mCurrentPosition keeps this correct even after
			// the list was cleared or reordered.
			if (mBleDevice.getAddress().equals(getMacAdr(mBundleArray.get(b)))) {
				mBundleArray.remove(b);
				break;
			}
		}
		mHelpAdapter.notifyDataSetChanged();
		// The adapter is cycled after giving up, which also clears mBundleArray and leads to a new
		// scan once Bluetooth is back on.
		if (!mApp.isBluetoothLEStarted()) {
			setResult(RESULT_ASK_BLE);
			finish();
		} else {
			restartBle();
		}
	}

//------------------------------------------------------------------------------------------------------------------
	// ---------- Ask for Key ----------
//------------------------------------------------------------------------------------------------------------------
    public void askForKey() {
	    AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(mAlertDlgTitle);
	    adb.setMessage(R.string.clefsecuritesaisir);
	    final EditText keyEditText = new EditText(this);
	    keyEditText.setHint(R.string.clefsecurite);
	    keyEditText.setFocusable(true);
	    keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
	    adb.setView(keyEditText);
	    keyEditText.setFilters(new InputFilter[]{mKeyInputFilter});

	    adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
			    // Cancelling does not save the product; scanning resumes and the user can pick a
			    // device again.
			    startBleScanner();
		    }
	    });

	    adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
			    String clesecurite = keyEditText.getText().toString();
				// Saving needs a non-empty entry equal to the key read from the module. Otherwise
				// the dialog is reposted with a wrong-key title, and it repeats until the key
				// matches or the user cancels.
				if ((clesecurite.length() != 0) && (mKeyCode == Integer.parseInt(clesecurite))) {
					DataManager.saveProduct(mProduct, true);
					DataManager.setBeenHere();
					setResult(RESULT_OK);
					finish();
				} else {
					mAlertDlgTitle = getResources().getString(R.string.cleferronee);
					Handler handler = new Handler();
					handler.post(new Runnable() { @Override public void run() { askForKey(); } });
				}
		    }
	    });

	    AlertDialog aDlg = adb.show();
	    aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    // The title view is found through the platform's resource id, and both views are
	    // null-checked because a dialog theme may lack them.
	    @SuppressWarnings("ResourceType") int titleRid = getResources().getIdentifier("alertTitle", "id", "android");
	    TextView titleText = (TextView)aDlg.findViewById(titleRid);
	    if (null != titleText) {
		    titleText.setGravity(Gravity.CENTER);
	    }
	    TextView msgText = (TextView)aDlg.findViewById(android.R.id.message);
	    if (null != msgText) {
		    msgText.setGravity(Gravity.CENTER);
	    }
    } // askForKey

//------------------------------------------------------------------------------------------------------------------
	// ---------- BLE Adapter ----------
//------------------------------------------------------------------------------------------------------------------
	private void changeBlState(Boolean onWanted) {
		BluetoothManager btm = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		if (null != btm) {
			BluetoothAdapter bta = btm.getAdapter();
			if (null != bta) {
				if (onWanted) {
					bta.enable();
				} else {
					// Progress is shown only when switching off. It stays up through the off and
					// on states and is hidden in endBlState.
					mInfoMgr.showProgress(this);
					bta.disable();
				}
			}
		}
	} // changeBlState

	private final BroadcastReceiver mBtaReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int blState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (blState) {
					// Switching off leads to switching on again. Each step is posted to a new
					// Handler, not run inside onReceive.
					case BluetoothAdapter.STATE_OFF: {
						Handler handler = new Handler();
						handler.post(new Runnable() { @Override public void run() { changeBlState(true); } });
						break;
					}
					case BluetoothAdapter.STATE_ON:  {
						Handler handler = new Handler();
						handler.post(new Runnable() { @Override public void run() { endBlState(); } });
						break;
					}
					default: break;
				}
			}
		}
	};

	/**
	 * Ends the adapter cycle: the receiver is no longer needed, and scanning restarts 500 ms later
	 * through the same runnable onResume uses.
	 */
	private void endBlState() {
		mInfoMgr.hide();
		unregisterReceiver(mBtaReceiver);
		mBtaReceiverRegistered = false;
		mStartBleScannerHandler.postDelayed(mStartBleScannerRunnable, 500);
	}

	private void restartBle() {
		if (mApp.isBluetoothLEStarted()) {
			// The list is emptied before the adapter goes down, so no row stays tappable for a
			// device that cannot be reached. The receiver is registered before disable so that the
			// STATE_OFF broadcast is not missed.
			mBundleArray.clear();
			mHelpAdapter.notifyDataSetChanged();
			if (!mBtaReceiverRegistered) {
				IntentFilter iFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				registerReceiver(mBtaReceiver, iFilter);
				mBtaReceiverRegistered = true;
			}
			changeBlState(false);
		} else {
			setResult(RESULT_ASK_BLE);
			finish();
		}
	}

} // HelpBlActivity
