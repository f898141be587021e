/*
 * Refreshes the home list of stored products each time the screen resumes, then keeps a Bluetooth
 * LE scan running to mark which Bluetooth products are in range. The refresh runs as a chain. An
 * optional web-server lookup adds unknown product IDs, one per round trip. A LAN discovery then
 * sets each product's LAN or web-server reachability. Finally a walk over mApp.mProductArray,
 * driven by mIndexProductArray, identifies each product over HTTP or TCP/XML and also inventories
 * types 1 and 9 to rebuild their child modules. Each step answers through a main-thread Handler
 * that advances the shared index and posts mCheckWFRunnable; setting the index to 0x10000 makes
 * mComHTTPHandler and mHandlerXML ignore late answers. When the walk ends it may offer an XML LAN
 * scan or restart the BLE scanner, which can also cycle the Bluetooth adapter or start a
 * firmware-update activity.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;
import fr.welmevio.wfblshared.blwfproducts.WFOL;
import fr.welmevio.xmllink.CtesXMLWF;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XML_BaseLink;
import fr.welmevio.xmllink.XmlAutomat;
import fr.welmevio.xmllink.XmlBorne;
import fr.welmevio.xmllink.XmlModule;

import java.util.ArrayList;

/**
 * Home Activity, l'activité principale
 * 
 */
public class HomeActivity extends HomeListActivity {

	/**
	 * Active BLE scan session; null when no scan runs, set by startBleScanner and cleared by
	 * cancelBleScanner.
	 */
	private MaitreAction_ScanGeneral mBleScanner;

	/** Durée d'un scenarii BLE */
	private final static int SCAN_DURATION = 10000;

	/** Durée d'un scénarii à partir de lollipop */
	private final static int SCAN_DURATION_FROM_LOLLIPOP = 30000;

	/** Nombre de scénarii successifs */
	private final static int SCAN_NB = 3;

	/** Pause entre les scénarii */
	private final static int SCAN_PAUSE = 1000;

	/**
	 * True when a group ID preference is set and both internet and WiFi are allowed; recomputed in
	 * onResume, it decides whether discovery also asks the web server for its product list.
	 */
	private boolean mbUseSrvWeb;
	private Context mThisContext;
	/**
	 * Re-read from mApp in onPause before stopping discovery, so the link being stopped is the
	 * current one.
	 */
	private HTTP_BaseLink mForScanHTTP;
	/**
	 * Re-read from mApp before each use, and null-checked, since XML steps are skipped when no XML
	 * link exists.
	 */
	private XML_BaseLink mForLANScanXML;
	/**
	 * Delayed start of startBleScanner; cancelBleScanner removes a pending start so restarts do
	 * not queue extra scans.
	 */
	private Handler mStartBleScannerHandler;
	private Runnable mStartBleScannerRunnable;
	/**
	 * On a WiFi network-state change in the foreground, this receiver forces onPause then
	 * onResume, stopping current work and running a fresh refresh; registered in onCreate, removed
	 * in onDestroy.
	 */
	private BroadcastReceiver mWifiStateChanged;

	/**
	 * Length in ms of each scan: 30000 from API 21 on, 10000 before, chosen once in onCreate.
	 */
	private int mScanDuration;

	/**
	 * Phases du dialogue TCP
	 */
	/**
	 * Pas de dialogue
	 */
	private static final int PHASE_NONE = 0;

	/**
	 * identification en cours
	 */
	private static final int PHASE_IDENTIFICATION = 1;

	/**
	 * inventaire de borne en cours
	 */
	private static final int PHASE_INVENTORY = 2;

	/**
	 * demande d'état en cours
	 */
	private static final int PHASE_STATUS = 3;

	/**
	 * Outstanding TCP request; set before the request thread starts so mHandlerXML picks the
	 * matching parser and manageAnswer the matching branch.
	 */
	private int mTcpPhase;
	
	/**
	 * Set while a web-server lookup runs so verifieProduitsInternet will not start a second one;
	 * cleared when the lookup ends or hands over to the LAN check.
	 */
	private boolean mbVerifON;

	/**
	 * Delays the XML LAN scan by 500 ms after the user agrees; onPause removes a pending run.
	 */
	private Handler mHandlerForScanXML;
	private Runnable mRunnableForScanXML;

	/**
	 * Every step of the product walk posts this rather than calling MetAjourUnProduitDansListe
	 * directly, so the next product runs on a later looper turn after the list redraws, without
	 * deepening the stack.
	 */
	private Runnable mCheckWFRunnable;
	/**
	 * Starts the LAN or web-server discovery, or falls back to a BLE scan when neither can start.
	 */
	protected Runnable mCheckLANRunnable;

	/**
	 * Dialog offering the XML scan, kept so onPause can dismiss it.
	 */
	protected AlertDialog mContinueCancelAlertDialog;

	/**
	 * Products not found by discovery that could still answer over TCP/XML: counted in
	 * VerifieAccesProduits and lowered on each XML identification; when nonzero at the end of the
	 * walk, an XML scan is offered.
	 */
	private int mNbProductArrayTCP = 0;

	/**
	 * Parsers and request builders reused for every TCP exchange.
	 */
	private XmlBorne mXmlBorne = new XmlBorne();
	private XmlModule mXmlModule = new XmlModule();
	private XmlAutomat mXmlAutomat = new XmlAutomat();
	
	/**
	 * Advertisement bundles of products seen in the current scan, keyed by MAC address; emptied by
	 * checkBleDevicesActive and cancelBleScanner.
	 */
	private Bundle mBleOnlineBundle = new Bundle();

	/**
	 * Intent that started this activity, relaunched by restartBle when BLE is not started.
	 */
	private Intent mIntentActivity;
	/**
	 * Firmware-update launches in this instance; once it reaches 3, update-mode advertisements are
	 * ignored.
	 */
	private int mNbDuf = 0;

	/**
	 * Whether mBtaReceiver is registered, so restartBle registers it once and onDestroy
	 * unregisters it only when needed.
	 */
	private boolean mBtaReceiverRegisted = false;

	// Détermine si on a déjà tenté d'activer BT avant de ré-instancier les
	// composants BT
	private boolean mJustAskedBTActivation = false;

	// Gestion du moment où on essaie d'accrocher un produit
	protected Handler mCheckLANHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// Message 10 closes LAN discovery; it is stopped before its lists are read so no
			// further results arrive meanwhile.
			if (msg.what == 10)
			{
				mForScanHTTP.stoppeDecouverteLAN();
			
				// During an installation the walk is skipped: the list is re-enabled and only the
				// BLE scan restarts. Otherwise the web-server list is requested when enabled, its
				// answer returning here as message 12; without it, access is verified at once.
				if(EstEnInstall()==false)
				{
					if (mbUseSrvWeb) {
						ModifieUICheckON(true);
						mForScanHTTP.decouvreListeServeur(mCheckLANHandler, "api.cloud-service.example",
			                    mApp.GetPreferenceGID());
					}
					else
					{	
						VerifieAccesProduits();
					}
				} else 				{
					registerForContextMenu(mHomeListView);
					mHomeListView.smoothScrollToPosition(0);
					ModifieUICheckON(false);
					mHomeListAdapter.setUptadingItem(-1);
					if (mBleAllowed  && hasBleProduct()) {
						restartBleScanner();
					}
				}
			}
			else if(msg.what == 12)
			{
				// Message 12 with action 1 carries the web-server ID list; access is verified
				// whether or not the request succeeded, so a failed lookup only leaves products
				// unmatched by web ID.
				int Action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
				int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
				if(Action==1)
				{
					if(resultat==1)
					{
						VerifieAccesProduits();
					}
					else
					{
						VerifieAccesProduits();
					}
				}
			}
			else if(msg.what == 11)
			{
				// Message 11 closes the XML LAN scan: matches are merged by MiseaJourXML when the
				// link exists, then the list returns to idle and the BLE scan restarts.
				ModifieUICheckON(false);
				mForLANScanXML = mApp.mXMLLink;
				if(mForLANScanXML != null)
				{
					MiseaJourXML();
				}
				registerForContextMenu(mHomeListView);
				mHomeListView.smoothScrollToPosition(0);
				ModifieUICheckON(false);
				mHomeListAdapter.setUptadingItem(-1);
				mHomeListAdapter.notifyDataSetChanged();
				if (mBleAllowed &&  hasBleProduct()) {
					restartBleScanner();
				}
			}
			return true;
		}
	});
	
	
	//Gestion du retour d'une requete vers les différents produits
	protected Handler mComHTTPHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// Answers arriving after onPause or a refresh restart fail this guard, since both push
			// the index to 0x10000.
			mInfoMgr.hide();
			if(mInForeground && mIndexProductArray<mApp.mProductArray.size())
			{
				int Action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
				int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
				// Action 2 answers an identification and action 30 an inventory; actions 10 and 21
				// are judged by result only, in the else branch below.
				if(Action!=10 && Action != 21)
				{
					if(Action==2)
					{
						if(resultat==1)
						{
							
					    	 // On success the product is persisted; types 1 and 9 stay on the same
					    	 // index for an inventory request, other types move to the next
					    	 // product.
					    	 Product wfTrt = mApp.mProductArray.get(mIndexProductArray);
					    	 DataManager.saveProduct(wfTrt, true);

							gereFichierSite();
							if(wfTrt.mMD.getType()!= 1 && wfTrt.mMD.getType()!= 9)
							{
								mIndexProductArray++;
								new Handler().post(mCheckWFRunnable);
							}
							else
							{
								new Handler().post(new Runnable() {
									@Override
									public void run()
									{
										requetesInventaire();								
									}
		                        });
							}
						}
						else
						{
							// A failed exchange plays the failure sound and clears both
							// reachability flags, which child modules later copy in
							// MetAjourUnProduitDansListe, then moves on.
							mSoundPlayer.playSound(false);
							mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(false);
				    		mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(false);
							mIndexProductArray++;
							new Handler().post(mCheckWFRunnable);
						}
					}
					else if(Action==30)
					{
						// Résultat de l'inventaire : on reconstruit les WFIP rattachés au produit en cours
						mHomeListView.setEnabled(false);
						if(resultat==1)
						{
							// Children sit directly after their parent in the array; their parent
							// SN is cleared first so any child the inventory no longer lists stays
							// orphaned and is removed below.
							Product toTrt = mApp.mProductArray.get(mIndexProductArray);
							int iSuiv=mIndexProductArray+1;
							while(iSuiv<mApp.mProductArray.size() && mApp.mProductArray.get(iSuiv).mGD.getParentSN().equals(mApp.mProductArray.get(mIndexProductArray).mMD.getSN()))
							{
								mApp.mProductArray.get(iSuiv).mGD.setParentSN("");
								iSuiv++;
							}
							
							
							//Construction de la liste des WFIP
							if(toTrt.mMBTA != null)
							{
								Product wfip;
								// One child is rebuilt per non-empty slot of mMBTA's 8 slots: slot
								// type 242 gives WFIP_EU, any other WFIP_US, and each inherits the
								// parent's web identity, address and reachability before
								// TraiteWFIPFromInventory updates or inserts it.
								for(int iPas=0;iPas<8;iPas++)
								{
									if(toTrt.mMBTA.getSN(iPas).equals(""))
										continue;
									
									if(toTrt.mMBTA.getType(iPas)==242)
										wfip = new WFIP_EU();
									else
										wfip = new WFIP_US();
									wfip.mMD.setNbOut(toTrt.mMBTA.getNbOut(iPas));
									wfip.mMD.setSN(toTrt.mMBTA.getSN(iPas));
									wfip.mMD.setIDWeb(toTrt.mMD.getIDWeb());
									wfip.mGD.setWebSrv(toTrt.mGD.getWebSrv());
									wfip.mGD.setWebGID(toTrt.mGD.getWebGID());
									wfip.mGD.setWebURL(toTrt.mGD.getWebURL());
									wfip.mGD.setWebSite(toTrt.mGD.getWebSite());
									wfip.mGD.setName(toTrt.mMBTA.getNom(iPas));
									wfip.mGD.setSsidInstall(toTrt.mGD.getSsidInstall());
									wfip.mGD.setParentSN(toTrt.mMD.getSN());
									wfip.mGD.setParentMajorVSoft(toTrt.mMD.getMajorVSoft());
									wfip.mCD.setAddress(toTrt.mCD.getAddress());
									wfip.mCD.setByNet(toTrt.mCD.isByNet());
									wfip.mCD.setByWebSrv(toTrt.mCD.isByWebSrv());
									TraiteWFIPFromInventory(wfip, toTrt);
								}
							}
							
							//Il faut maintenant tester le reste de la liste pour voir s'il reste des WFIP
							iSuiv = mIndexProductArray + 1;
							
							// Removes orphans. Example: [P, A, B, X] at index 0 with only A
							// inventoried. A is re-parented. B keeps an empty parent SN, so it is
							// dropped from storage and the array. The decrement re-checks index 2,
							// now X, and the loop stops at X, whose type is neither 242 nor 250.
							while(iSuiv<mApp.mProductArray.size() && ((mApp.mProductArray.get(iSuiv).mMD.getType() == 242) || (mApp.mProductArray.get(iSuiv).mMD.getType() == 250)))
							{
								if(mApp.mProductArray.get(iSuiv).mGD.getParentSN().isEmpty())
								{
									DataManager.dropProduct(mApp.mProductArray.get(iSuiv));
									mApp.mProductArray.remove(iSuiv);
									iSuiv--;
								}
								
								iSuiv++;								
							}
							
							mIndexProductArray++;
							new Handler().post(mCheckWFRunnable);
						}
						else
						{
							mSoundPlayer.playSound(false);
							mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(false);
				    		mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(false);
							mIndexProductArray++;
							new Handler().post(mCheckWFRunnable);
						
						}
						mHomeListView.setEnabled(true);
					}
				}
				else
				{
					// Actions 10 and 21 just advance on result 1, and take the failure path
					// otherwise.
					if(resultat==1)
					{
						mIndexProductArray++;
						new Handler().post(mCheckWFRunnable);
					}
					else
					{
						mSoundPlayer.playSound(false);
						mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(false);
			    		mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(false);
						mIndexProductArray++;
						new Handler().post(mCheckWFRunnable);
					}
				}
			}
			
			// Runs even for dropped answers, keeping the updating marker and reachability drawn
			// current.
			mHomeListView.invalidateViews();
			return true;
		}
	});

	private Product mTempProduct;
	
	protected Handler mHandlerXML = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			mInfoMgr.hide();
			if(mInForeground && mIndexProductArray<mApp.mProductArray.size())
			{
				switch(msg.what)
				{
				// Message 5524737 carries the reply under "answer". Identification and inventory
				// replies use mXmlModule, while status replies pick a parser by product type. A
				// type without a parser leaves an empty bundle, which manageAnswer sees as
				// error-free.
				case 5524737:
				{
	
					Product wfTrt = mApp.mProductArray.get(mIndexProductArray);
					Bundle resultBundle = new Bundle(1);
					String xmlData = msg.getData().getString("answer");
	
					if(mTcpPhase==PHASE_IDENTIFICATION || mTcpPhase==PHASE_INVENTORY)
					resultBundle= mXmlModule.parseXml(xmlData);	
	
					else
					{
						if(wfTrt.mMD.getType()== 1 || wfTrt.mMD.getType()== 9)
							resultBundle= mXmlBorne.parseXml(xmlData);	
						else if(wfTrt.mMD.getType()== 18)
							resultBundle= mXmlModule.parseXml(xmlData);	
						else if(wfTrt.mMD.getType()== 67)
							resultBundle= mXmlAutomat.parseXml(xmlData);	
					}
					manageAnswer(resultBundle);
					break;
				}
				// The other three codes move straight to the next product without touching its
				// flags.
				case 5524738:
				case 5524753:
				case 5524754:
				{
					// passage au produit suivant
					mIndexProductArray++;
					new Handler().post(mCheckWFRunnable);				
				}
	
				}
			}
				
			return true;
		}
	});
		
	protected Handler mBleHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			if(mInForeground)
			{
				switch (msg.what)
				{
				case 1:
				{
					Bundle advBundle = msg.getData();
					
					// Update-mode or installing advertisement: a stored product with that MAC and
					// a stored update file gets the update started, the scan cancelled and the
					// counter raised; a match without a file is left unchanged.
					if (advBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu") || advBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall"))
					{
						if(mNbDuf < 3)
						{
							BluetoothDevice parcelable = advBundle.getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
							String bleMacAdr = advBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
							
							for (Product p : mApp.mProductArray)
							{
								if (bleMacAdr.equals(p.mMD.getAddress()))
								{
									if (DataManager.isDfuFileExist(bleMacAdr))
									{
										p.mCD.setBleDfu(true);
										mNbDuf++;
										cancelBleScanner();
										launchBleDfuActivity(p);
									} 
									break;
								}
							}
						}
					}
					else if (!advBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu"))
					{
						// Normal advertisement: kept by MAC for checkBleDevicesActive, and the
						// matching product is shown online by attaching its device.
						BluetoothDevice bleDevice = (BluetoothDevice) advBundle.getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
						String macAdress = advBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
						
						if (!advBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall"))
						{
							for (Product p : mApp.mProductArray)
							{
								if (macAdress.equals(p.mMD.getAddress()))
								{
									mBleOnlineBundle.putBundle(macAdress, advBundle);
									p.mCD.setBluetoothDevice(bleDevice);
									mHomeListView.invalidateViews();
									p.mCD.setBleDfu(false);
									break;
								}
							}
						}
					}
					
					break;
				}
				case 53:
				{
					int result = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat");
					
					// Only result 1 restarts the scan, and only when a Bluetooth product remains.
					if (result == 1)
					{
						if (hasBleProduct())
						{
							restartBleScanner();
						}
					}
					break;
				}
				default:
					break;
				}
			}
			return true;
		}
	});
	private boolean mHasAskedBTActivation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		
		mIntentActivity = getIntent();
		
		// The duration is fixed for the life of the activity since only onCreate chooses it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			mScanDuration = SCAN_DURATION_FROM_LOLLIPOP;
		}
		else
		{
			mScanDuration = SCAN_DURATION;
		}
		
		mbUseSrvWeb = false;

		mThisContext = this;
		mForScanHTTP = mApp.mHTTPLink;
		mForLANScanXML = mApp.mXMLLink;
		
		// Controle des box
		mCheckLANRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// A false return means no discovery started, so nothing else will restart the BLE
				// scan.
				if (!lanceCheckLAN())
				{
					if (mBleAllowed && hasBleProduct() )
					{
						restartBleScanner();
					}
				}
			}
		};

		mHandlerForScanXML = new Handler();
		mRunnableForScanXML = new Runnable()
		{
			@Override
			public void run()
			{
				startCheckXMLInRunnable();
			}
		};
		
		// Gestion de l'itération vers les différents produits
		mCheckWFRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				MetAjourUnProduitDansListe();
			}
		};
		mStartBleScannerHandler = new Handler();
		mStartBleScannerRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				startBleScanner();
			}
		};
	
		mTcpPhase = PHASE_NONE;
		
		IntentFilter intentWifiState = new IntentFilter();
		intentWifiState.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mWifiStateChanged = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
				{	
					if (mInForeground)
					{
						// Lifecycle methods are called directly to stop discovery and BLE work and
						// rerun the full refresh for the new network.
						onPause();
						onResume();
					}
				}
			}
		};
		registerReceiver(mWifiStateChanged, intentWifiState);
		
		mbVerifON = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mWifiStateChanged);
		// endBlState may have unregistered mBtaReceiver already; the flag prevents a second
		// unregister, which would throw.
		if (mBtaReceiverRegisted)
		{
			unregisterReceiver(mBtaReceiver);
			mBtaReceiverRegisted = false;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Set when a result shows the mode dialog, so this one resume does not start a refresh
		// behind it.
		if (mSkipOnResume)
		{
			mSkipOnResume = false;
			return;
		}
		
		if(mApp.mHTTPLink.estConnecteEnWifi())
			mApp.setStoredSsid(mApp.getPresentSsid());
		else
			mApp.setStoredSsid("");
		
		mbUseSrvWeb=false;
		if(mApp.GetPreferenceGID().equals("")==false && mApp.getInternetAllowedPreference() && mApp.getWifiAllowedPreference())
			mbUseSrvWeb=true;
		// After BorneActivity returns anything but 1, only the list and BLE scan are refreshed;
		// otherwise the full web and LAN verification runs.
		if (!mbFromHandleClick)
		{
			verifieProduitsInternet();
		}
		else
		{
			
			mHomeListAdapter.setUptadingItem(-1);
			mHomeListAdapter.notifyDataSetChanged();
			if (mBleAllowed && hasBleProduct())
			{
				restartBleScanner();
			}
		}
		mbFromHandleClick = false;
	}

	@Override
	protected void relanceRefreshListe()
	{
		// 0x10000 exceeds any list size, so pending answers of an earlier walk fail their index
		// guard before a new LAN check is posted.
		mIndexProductArray = 0x10000;
		mCheckLANHandler.post(mCheckLANRunnable);
	}
	
	@Override
	protected void onPause()
	{
		// Stops every source of callbacks: pending LAN check, HTTP and XML discovery, delayed XML
		// scan, dialog and BLE scan; the index is pushed past the list so answers in flight are
		// ignored.
		mCheckLANHandler.removeCallbacks(mCheckLANRunnable);
		mForScanHTTP = mApp.mHTTPLink;
		if(mForScanHTTP != null)
			mForScanHTTP.stoppeDecouverteLAN();
					
		mHandlerForScanXML.removeCallbacks(mRunnableForScanXML);
		mForLANScanXML = mApp.mXMLLink;
		if(mForLANScanXML != null)
			mForLANScanXML.stoppeDecouverteLAN();
		
		if (mContinueCancelAlertDialog != null)
		{
			mContinueCancelAlertDialog.dismiss();
			mContinueCancelAlertDialog=null;
		}
		ModifieUICheckON(false);
		mIndexProductArray = 0x10000;
		cancelBleScanner();
		super.onPause();
	}

	/**
	 * Its completion reaches mCheckLANHandler as message 11; an exception is shown as a toast
	 * only.
	 */
	private void startCheckXMLInRunnable()
	{
		try
		{
			mForLANScanXML = mApp.mXMLLink;
			if(mForLANScanXML != null)
			{
				ModifieUICheckON(true);
				mForLANScanXML.decouvreLAN(mCheckLANHandler, false);
			}
		}
		catch (Exception e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}		
	}
	
	/**
	 * Returns true only when a discovery started, whose answer drives the rest; WiFi wins over the
	 * web server. No products, WiFi disallowed, neither route, or an exception give false, and the
	 * caller falls back to BLE.
	 */
	private boolean lanceCheckLAN()
	{
		boolean bRet = false;
		try
		{
			if(mApp.mProductArray.size() > 0 && mApp.getWifiAllowedPreference())
			{
				if(mApp.mHTTPLink.estConnecteEnWifi())
				{
					ModifieUICheckON(true);
					mForScanHTTP.decouvreLAN(mCheckLANHandler);
					bRet = true;
				}
				else if(mbUseSrvWeb==true)
				{
						ModifieUICheckON(true);
						mForScanHTTP.decouvreListeServeur(mCheckLANHandler, "api.cloud-service.example",
			                  mApp.GetPreferenceGID());
					bRet = true;
				}
			}
		}
		catch (Exception e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return bRet;
	}

	/**
	 * Products below major version 4 whose MAC the XML scan found take the found IP and LAN
	 * reachability, saved at once; then each product's reachability is copied to every entry
	 * naming it as parent.
	 */
	private void MiseaJourXML()
	{
		for (Product trt : mApp.mProductArray)
		{
			if (trt != null)
			{
				// //////////////////
				// Vérification est ce un produit détecté en XML
				if (trt.mMD.getMajorVSoft() < 4)
				{
					ArrayList<UnWFForAdd> resultList = mForLANScanXML.getListeWFToAdd();
					if (resultList != null)
					{
						for (UnWFForAdd wfTrouve : resultList)
						{
							// On modifie les produits qui étaient en WEB avec le produit local
							if (trt.mMD.getAddress().equals(wfTrouve.mMacAddr))
							{
								trt.mCD.setAddress(wfTrouve.mAdIP);
								trt.mCD.setByNet(true);
								DataManager.saveProduct(trt,true);
								break;
							}
						}
					}
				}

				for (int i = 0; i < mApp.mProductArray.size(); i++)
				{
					if (trt.mMD.getSN().equals(mApp.mProductArray.get(i).mGD.getParentSN()))
					{
						mApp.mProductArray.get(i).mCD.setByNet(trt.mCD.isByNet());
						mApp.mProductArray.get(i).mCD.setByWebSrv(trt.mCD.isByWebSrv());
					}
				}
			}
		}
		
		// Emptied so the next XML scan starts from a fresh list.
		mForLANScanXML.clearAllLists();
	}
	
	/**
	 * True only when HTTP discovery found exactly one product and it is flagged as installing;
	 * zero or several results give false.
	 */
	private boolean EstEnInstall()
	{
		boolean bRlt = false;

		ArrayList<UnWFForAdd> resultList = mForScanHTTP.getListeWFToAdd();
		if (resultList != null)
		{
			if (resultList.size() == 1) {
				UnWFForAdd wfTrouve = resultList.get(0);
				bRlt = wfTrouve.mbInstallation;
			}
		}		
		return bRlt;
	}

	/**
	 * The context menu is removed for the walk and re-registered at its end; index 0 starts the
	 * walk synchronously.
	 */
	private void DemarreMiseAJourListe()
	{
		unregisterForContextMenu(mHomeListView);
		mIndexProductArray = 0;
		MetAjourUnProduitDansListe();
	}
	

	/**
	 * Only major version 1 is polled over XML, and only with no recorded install SSID or one equal
	 * to the joined network; an install SSID of another network gives false.
	 */
	private boolean estUnProduitXMLInterrogeable(Product trt)
	{
		boolean ret = false;
		if (trt.mMD.getMajorVSoft() == 1)
		{
			if (trt.mGD.getSsidInstall().isEmpty())
			{
				ret = true;
			}
			else
			{
				if (trt.mGD.getSsidInstall().equals(mApp.getPresentSsid()))
				{
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Both flags are cleared, then a MAC match in the LAN list sets LAN reachability and copies IP
	 * and web ID (and version for major 1), and a web-ID match in the server list sets web
	 * reachability. The lists stay readable until the loop ends, then are cleared and the walk
	 * starts.
	 */
	private void VerifieAccesProduits()
	{
		// Vérifie les accès
		ModifieUICheckON(false);
		mNbProductArrayTCP=0;
		for (Product trt : mApp.mProductArray)
		{
			if (trt != null)
			{
				// //////////////////
				// Vérification est ce un produit détecté par cette box
				boolean bFound = false;
				trt.mCD.setByNet(false);
				trt.mCD.setByWebSrv(false);

				ArrayList<UnWFForAdd> resultList = mForScanHTTP.getListeWFToAdd();
				if (resultList != null)
				{
					for (UnWFForAdd wfTrouve : resultList)
					{
						// On modifie les produits qui étaient en WEB avec le
						// produit local
						if (trt.mMD.getAddress().equals(wfTrouve.mMacAddr))
						{
							if (trt.mMD.getMajorVSoft() == 1)
								trt.mMD.setVSoft(wfTrouve.mVSoft);
							trt.mMD.setIDWeb(wfTrouve.mMID);

							trt.mCD.setAddress(wfTrouve.mAdIP);
							bFound = true;
							trt.mCD.setByNet(true);
							trt.SetHTTPLink(mApp.mHTTPLink);
							break;
						}
					}
				}

				ArrayList<String> resultID = mForScanHTTP.getListeIDsServeur();
				if (resultID != null)
				{
					for (String idWEB : resultID)
					{
						// On modifie les produits qui étaient en WEB avec le
						// produit local
						if (trt.mMD.getIDWeb().equals(idWEB))
						{
								trt.mCD.setByWebSrv(true);
								bFound = true;
								break;
						}
					}
				}

				if (bFound == false)
				{
					trt.mCD.setByNet(false);
					// Unmatched products that are not child modules (242, 250) or Bluetooth, and
					// that XML could reach, are counted for the XML scan offer.
					if (trt.mMD.getType() != 242 && trt.mMD.getType() != 250 && !WFBLUtils.isBluetooth(trt.mMD.getType()))
					{
						if(estUnProduitXMLInterrogeable(trt))
						{
							mNbProductArrayTCP++;
						}
					}
				}
			}
		}

		mForScanHTTP.clearAllLists();
		DemarreMiseAJourListe();

	}

	/**
	 * LAN is tried before the web server, and a request that cannot start clears that route's
	 * flag. With neither flag or an index past the list it returns false and the caller skips the
	 * product; answers go to mComHTTPHandler.
	 */
	private boolean traiteIdentificationHTTP(Product wfTrt)
	{
		boolean bOK = false;
		if(mIndexProductArray<mApp.mProductArray.size())
		{
			if (wfTrt.mCD.isByNet())
			{
				bOK = mApp.mProductArray.get(mIndexProductArray).Identifie(mComHTTPHandler, false, "api.cloud-service.example", mApp.GetPreferenceGID());
				if(!bOK)
					mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(false);
			}
			else if (wfTrt.mCD.isByWebSrv())
			{
				bOK = mApp.mProductArray.get(mIndexProductArray).Identifie(mComHTTPHandler, true, "api.cloud-service.example", mApp.GetPreferenceGID());
				if(!bOK)
					mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(false);
			}	
		}
		return bOK;
	}

	/**
	 * Returns true without waiting: the request runs on its own thread and any outcome returns as
	 * a message to mHandlerXML.
	 */
	private boolean traiteIdentificationXML(Product wfTrt)
	{
		boolean bOK = false;
		mTcpPhase = PHASE_IDENTIFICATION;
		// on fait une demande TCP d'identification au produit
		TcpManager tcpMgr = new TcpManager(mHandlerXML,
				wfTrt.mCD.getAddress());
		tcpMgr.setCommand(mXmlModule.identificationRequest(),
				CtesXMLWF.HRSTEMPS_XML_SECTEUR);
		Thread tcpThread = new Thread(tcpMgr);
		tcpThread.start();
		bOK = true;
		return bOK;
	}	
	
	/**
	 * Same route order and flag clearing as traiteIdentificationHTTP, with the inventory answer
	 * reaching mComHTTPHandler as action 30.
	 */
	private boolean traiteInventaireHTTP(Product wfTrt)
	{
		boolean bOK = false;
		if(mIndexProductArray<mApp.mProductArray.size())
		{
			if (wfTrt.mCD.isByNet())
				{
					bOK = mApp.mProductArray.get(mIndexProductArray).FaitInventaire(mComHTTPHandler, false, "api.cloud-service.example", mApp.GetPreferenceGID());
					if(!bOK)
						mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(false);
				}
			else if (wfTrt.mCD.isByWebSrv())
				{
				bOK = mApp.mProductArray.get(mIndexProductArray).FaitInventaire(mComHTTPHandler, true, "api.cloud-service.example", mApp.GetPreferenceGID());
				if(!bOK)
					mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(false);
				}
			}
		return bOK;
	}
		
	/**
	 * The phase is set before the thread starts so the reply is handled as an inventory.
	 */
	private boolean traiteInventaireXML(Product wfTrt)
	{
		boolean bOK = false;
		mTcpPhase = PHASE_INVENTORY;	
		// on fait une demande TCP vers le serveur pour avoir la liste des
		// modules RX
		TcpManager tcpMgr = new TcpManager(mHandlerXML,
				wfTrt.mCD.getAddress());
	
	   tcpMgr.setCommand(mXmlBorne.inventoryRequest(),
			CtesXMLWF.HRSTEMPS_XML_SECTEUR);
		Thread tcpThread = new Thread(tcpMgr);
		tcpThread.start();
		bOK = true;
		return bOK;
	}


	/**
	 * HTTP from major version 4, XML below; a request that cannot start lets the walk continue,
	 * and an index past the list returns the list to idle.
	 */
	private void requetesInventaire()
	{
		if(mIndexProductArray<mApp.mProductArray.size())
		{
			boolean bOK = false; 
			Product wfTrt = mApp.mProductArray.get(mIndexProductArray);
			
			if(wfTrt.mMD.getMajorVSoft()>=4)
			{	
				bOK = traiteInventaireHTTP(wfTrt);
			}
			else
			{
				bOK = traiteInventaireXML(wfTrt);
			}
			if(!bOK)
			{
				mIndexProductArray++;
				mComHTTPHandler.post(mCheckWFRunnable);
			}
		}
		else
		{
			registerForContextMenu(mHomeListView);
			mHomeListView.smoothScrollToPosition(0);
			ModifieUICheckON(false);
			mHomeListAdapter.setUptadingItem(-1);
			mHomeListAdapter.notifyDataSetChanged();
		}	
	}
	
	private void MetAjourUnProduitDansListe()
	{
		if(mIndexProductArray < mApp.mProductArray.size())
		{
			boolean bOK = false; 
			Product wfTrt = mApp.mProductArray.get(mIndexProductArray);
			
			// Child modules are not contacted: they take the web ID and reachability of the entry
			// whose SN matches their parent SN, then the walk moves on.
			if(wfTrt.mMD.getType()== 242 || wfTrt.mMD.getType()== 250)
			{
				//Il ne faut pas discuter mais on va rechercher son état au niveau de la borne
				Product finder;
				for(int i = 0; i<mApp.mProductArray.size();i++)
				{
					finder = mApp.mProductArray.get(i);
					if(finder.mMD.getSN().equals(mApp.mProductArray.get(mIndexProductArray).mGD.getParentSN()))
					{
						mApp.mProductArray.get(mIndexProductArray).mMD.setIDWeb(finder.mMD.getIDWeb());
						mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(finder.mCD.isByNet());
						mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(finder.mCD.isByWebSrv());
					}
				}
				mIndexProductArray++;
				mComHTTPHandler.post(mCheckWFRunnable);
			}
			else
			{
				// Marks the row and stamps the query time. Bluetooth and unreachable products
				// leave bOK false and are skipped here; otherwise the answer handler advances the
				// index.
				mHomeListAdapter.setUptadingItem(mIndexProductArray);
				wfTrt.mCD.setQueryDate(System.currentTimeMillis());
				if(!WFBLUtils.isBluetooth(wfTrt.mMD.getType()))
				{
					if (wfTrt.mMD.getMajorVSoft()>=4)
					{	
						bOK = traiteIdentificationHTTP(wfTrt);
					}
					else if(estUnProduitXMLInterrogeable(wfTrt))
					{
						bOK = traiteIdentificationXML(wfTrt);
					}
					else
					{
						bOK = false;
					}
				}
				if (!bOK)
				{
					mIndexProductArray++;
					mComHTTPHandler.post(mCheckWFRunnable);
				}
				mHomeListView.smoothScrollToPosition(mIndexProductArray);
			}
		}
		else
		{
			// End of walk: if XML-reachable products remain and WiFi is up, an XML scan is offered
			// (never for one package name); otherwise the BLE scan restarts.
			if(mNbProductArrayTCP>0)
			{
				registerForContextMenu(mHomeListView);
				mHomeListView.smoothScrollToPosition(0);
				ModifieUICheckON(false);
				mHomeListAdapter.setUptadingItem(-1);
				boolean bCheckXML = false;
				// The HTTP link's WiFi state wins; the XML link is asked only when no HTTP link
				// exists.
				if (mApp.mHTTPLink != null)
				{
					bCheckXML = mApp.mHTTPLink.estConnecteEnWifi();
				}
				else if (mApp.mXMLLink != null)
				{
					bCheckXML = mApp.mXMLLink.estConnecteEnWifi();
				}
				if (mApp.getPackageName().contains("jardibric"))
				{
					bCheckXML = false;
				}
				if(bCheckXML)
				{
					askScanXml();
				}
				else if (mBleAllowed && hasBleProduct())
				{
					restartBleScanner();
				}	
			}
			else
			{
				registerForContextMenu(mHomeListView);
				mHomeListView.smoothScrollToPosition(0);
				ModifieUICheckON(false);
				mHomeListAdapter.setUptadingItem(-1);
				if (mBleAllowed && hasBleProduct())
				{
					restartBleScanner();
				}
			}
		}
		mHomeListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Asks first unless the last install was an XML product, then scans after 500 ms; the flag is
	 * reset either way, so only the first walk after such an install skips the question.
	 */
	private void askScanXml()
	{
		if (!mApp.mbXMLLastInstalledWF)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(R.string.modulesxmlpasvus);
			adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					new Handler().post(new Runnable()
					{
						@Override
						public void run()
						{
							if (mBleAllowed && hasBleProduct())
							{
								mContinueCancelAlertDialog = null;
								restartBleScanner();
							}
						}
					});
				}
			});
			adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					mContinueCancelAlertDialog = null;
					mHandlerForScanXML.postDelayed(mRunnableForScanXML, 500);
				}
			});
			
			mContinueCancelAlertDialog = adb.show();
		}
		else
		{
			mContinueCancelAlertDialog = null;
			mHandlerForScanXML.postDelayed(mRunnableForScanXML, 500);
		}
		mApp.mbXMLLastInstalledWF = false;
	}
	
	
	/**
	 * Matches on serial number alone and returns the first hit, or null.
	 */
	protected Product ProduitConnu(Product toAdd)
	{
		Product ret = null;

		for (Product p : mApp.mProductArray)
		{
			if (p.mMD.getSN().equals(toAdd.mMD.getSN()))
			{
				ret = p;
				break;
			}
		}
		return ret;
	}
		
	/**
	 * Unknown children are inserted at index+1, right after the parent, where the walk visits them
	 * next; new slots 0 and 1 end as [parent, slot1, slot0]. A known child is re-parented and
	 * takes the parent's address and reachability.
	 */
	private void TraiteWFIPFromInventory(Product wfip, Product wfmb) {
		Product p = ProduitConnu(wfip);
		if(p == null)
		{
			mApp.mProductArray.add(mIndexProductArray+1, wfip);
			DataManager.saveProduct(wfip, true);
		} 
		else if(p.mMD.getSN().equals(wfip.mMD.getSN()))
		{
			p.mGD.setName(wfip.mGD.getName());
			p.mGD.setSsidInstall(wfip.mGD.getSsidInstall());
			p.mGD.setParentSN(wfmb.mMD.getSN());
			p.mGD.setParentMajorVSoft(wfmb.mMD.getMajorVSoft());
			p.mCD.setAddress(wfmb.mCD.getAddress());
			p.mCD.setByNet(wfmb.mCD.isByNet());
			p.mCD.setByWebSrv(wfmb.mCD.isByWebSrv());
			DataManager.saveProduct(p, true);
		}
	}

	/**
	 * Applies a parsed TCP reply to the current product by mTcpPhase; an "erreurs" list takes the
	 * failure path. Each branch ends by advancing, or after identifying type 1 or 9, by
	 * inventorying the same product.
	 */
	protected void manageAnswer(Bundle resultBundle) {
		if(mIndexProductArray<mApp.mProductArray.size())
		{
			ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
			Product toTrt = mApp.mProductArray.get(mIndexProductArray);
			if (errorsArray != null)
			{
				mSoundPlayer.playSound(false);
				mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(false);
	    		mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(false);
				mIndexProductArray++;
				new Handler().post(mCheckWFRunnable);
				return;
			}	
	
			switch (mTcpPhase) {
				case PHASE_IDENTIFICATION:
				{	
					Bundle infoBundle = resultBundle.getBundle("informations");
					if (infoBundle != null)
					{
						Utilitaires.BundleInfosToProduct(toTrt, infoBundle);
						// The current SSID becomes the install SSID, so later XML polling happens
						// only on this network.
						toTrt.mGD.setSsidInstall(mApp.getPresentSsid());
						toTrt.mCD.setByNet(true);
						DataManager.saveProduct(toTrt,true);
						if(mNbProductArrayTCP>0)
							mNbProductArrayTCP--;
						
						if(toTrt.mMD.getType()== 1 || toTrt.mMD.getType()== 9)
						{
							new Handler().post(new Runnable() {
								@Override
								public void run()
								{
									requetesInventaire();								
								}
	                        });
						}
						else
						{
							mIndexProductArray++;
							new Handler().post(mCheckWFRunnable);
						}
					}
					else
					{
						mIndexProductArray++;
						new Handler().post(mCheckWFRunnable);
						return;
					}
					break;
				}
				case PHASE_INVENTORY:
				{
					mHomeListView.setEnabled(false);
					
					ArrayList<Bundle> inventoryArray = resultBundle.getParcelableArrayList("devices");
					int iSuiv=mIndexProductArray+1;

					//On Nettoie l'arbre 
					while(iSuiv<mApp.mProductArray.size() && mApp.mProductArray.get(iSuiv).mGD.getParentSN().equals(toTrt.mMD.getSN()))
					{
						mApp.mProductArray.get(iSuiv).mGD.setParentSN("");
						iSuiv++;
					}
					
					
					if (inventoryArray != null)
					{
						int iSlot = 0;
						for (Bundle deviceBundle : inventoryArray)
						{
							// Devices fill mMBTA slots in list order; past 8 slots, or without
							// mMBTA, they are ignored and existing children then stay orphaned and
							// are removed below.
							if(toTrt.mMBTA != null && iSlot < 8){
								
								//Ajout dans la liste du produit en cours des modules de l'inventaire
								String ser = deviceBundle.getString("numeroserie");
								String data = deviceBundle.getString("type");
								String name = deviceBundle.getString("nom");
								int iPas = iSlot++;
								// Output count from serial characters 2 and 3: "XY04..." gives 4;
								// a shorter serial or non-digits there throws.
								int NbOut = Integer.parseInt(ser.substring(2, 4));
								toTrt.mMBTA.setSN(iPas, ser);
								toTrt.mMBTA.setNom(iPas, name);
								toTrt.mMBTA.setNbOut(iPas, NbOut);
								Product wfip;
								if(toTrt.mMBTA.getType(iPas)==242)
									wfip = new WFIP_EU();
								else
									wfip = new WFIP_US();
								wfip.mMD.setNbOut(toTrt.mMBTA.getNbOut(iPas));
								wfip.mMD.setSN(toTrt.mMBTA.getSN(iPas));
								wfip.mMD.setIDWeb(toTrt.mMD.getIDWeb());
								wfip.mGD.setWebSrv(toTrt.mGD.getWebSrv());
								wfip.mGD.setWebGID(toTrt.mGD.getWebGID());
								wfip.mGD.setWebURL(toTrt.mGD.getWebURL());
								wfip.mGD.setWebSite(toTrt.mGD.getWebSite());
								wfip.mGD.setName(toTrt.mMBTA.getNom(iPas));
								wfip.mGD.setSsidInstall(toTrt.mGD.getSsidInstall());
								wfip.mGD.setParentSN(toTrt.mMD.getSN());
								wfip.mGD.setParentMajorVSoft(toTrt.mMD.getMajorVSoft());
								wfip.mCD.setAddress(toTrt.mCD.getAddress());
								wfip.mCD.setByNet(toTrt.mCD.isByNet());
								wfip.mCD.setByWebSrv(toTrt.mCD.isByWebSrv());
								TraiteWFIPFromInventory(wfip, toTrt);
							}
						}
					}
					
					//Il faut maintenant tester le reste de la liste pour voir s'il reste des WFIP
					iSuiv = mIndexProductArray + 1;
					
					while(iSuiv<mApp.mProductArray.size() && ((mApp.mProductArray.get(iSuiv).mMD.getType() == 242) || (mApp.mProductArray.get(iSuiv).mMD.getType() == 250)))
					{
						if(mApp.mProductArray.get(iSuiv).mGD.getParentSN().isEmpty())
						{
							DataManager.dropProduct(mApp.mProductArray.get(iSuiv));
							mApp.mProductArray.remove(iSuiv);
							iSuiv--;
						}
						
						iSuiv++;								
					}
					
					mHomeListView.setEnabled(true);
					mIndexProductArray++;
					new Handler().post(mCheckWFRunnable);
					break;
				}
				case PHASE_STATUS:
				{
					// Types 1, 9 and 18 read one "statut" bundle, type 67 a list under the same
					// key; without a usable status the flags stay unchanged.
					Bundle statusBundle = resultBundle.getBundle("statut");
					if (statusBundle != null)
					{
						if(toTrt.mMD.getType()== 1 || toTrt.mMD.getType()== 9)
						{	
							Utilitaires.setStatusIrrigation(toTrt, statusBundle);
						}
						else if(toTrt.mMD.getType()== 18)
						{
							Utilitaires.setStatusIrrigation(toTrt, statusBundle);
						}
						toTrt.mCD.setByNet(true);
						DataManager.saveProduct(toTrt,true);
					}
					else if(toTrt.mMD.getType()== 67)
					{
						ArrayList<Bundle> ListstatusBundle = resultBundle.getParcelableArrayList("statut");
						if (ListstatusBundle != null)
						{
							Utilitaires.setStatusRelay(toTrt, ListstatusBundle);
							toTrt.mCD.setByNet(true);
							DataManager.saveProduct(toTrt,true);
						}
					}
					mIndexProductArray++;
					new Handler().post(mCheckWFRunnable);
					break;
				}

			}
		}
	}

	/**
	 * Bluetooth products seen in the last scan window get their device back, all others are set
	 * offline with a null device; the bundle is then emptied so each window starts empty.
	 */
	private void checkBleDevicesActive() {
		for (Product p : mApp.mProductArray) {
			if (WFBLUtils.isBluetooth(p.mMD.getType())) {
				p.mCD.setBluetoothDevice(null);
				for (String key : mBleOnlineBundle.keySet()) {
					if (key.equals(p.mMD.getAddress())) {
						Bundle temp = mBleOnlineBundle.getBundle(key);
						BluetoothDevice device = (BluetoothDevice) temp.getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
						p.mCD.setBluetoothDevice(device);
						mBleOnlineBundle.remove(key);
						break;
					}
				}
			}
		}
		mBleOnlineBundle.clear();
	}

	// ///////////////// BLE //////////////////////////////////

	private void restartBleScanner() {
		// Order matters: cancelBleScanner clears mBleOnlineBundle, so sightings are applied first;
		// the new scan starts after SCAN_PAUSE (1000 ms).
		checkBleDevicesActive();
		cancelBleScanner();
		mHomeListView.invalidateViews();
		mStartBleScannerHandler.postDelayed(mStartBleScannerRunnable, SCAN_PAUSE);

	}
	
	/**
	 * Each part is null-checked, so it may run before setup or repeatedly; exceptions while
	 * stopping are swallowed.
	 */
	@Override
	protected void cancelBleScanner() {
		try
		{
			if (mStartBleScannerHandler != null)
			{
				mStartBleScannerHandler.removeCallbacks(mStartBleScannerRunnable);
			}
			if (mBleOnlineBundle != null)
			{
				mBleOnlineBundle.clear();
			}
			if (mBleScanner != null) 
			{
				mBleScanner.stopBLEScanDevices();
				mBleScanner = null;
			}
		} 
		catch (Exception e)
		{
			
		}
		
	}

	/**
	 * With a BLE device already connected the adapter is cycled instead of scanning. A scan
	 * failing with Bluetooth off relaunches this activity, or retries after SCAN_PAUSE if
	 * activation was refused; with Bluetooth on the adapter is cycled.
	 */
	private void startBleScanner() {
		if (BleManager.hasDeviceConnected(this)) {
			restartBle();
		}
		else
		{
		
			mBleScanner = new MaitreAction_ScanGeneral(mApp, mBleHandler, 0, mScanDuration, Tools.getClientID(mApp.getPackageName()));
			if(mBleScanner!= null)
			{
				if(!mBleScanner.startBLEScanDevices())
				{
					BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
					if (!bleAdapter.isEnabled())
					{
						if (!mHasAskedBTActivation)
						{
							launchHome();
						}
						else
						{
							restartBleScanner();
						}
					}
					else
					{
						restartBle();
					}
				}
			}
		}
	}

	@Override
	protected void askBleActivation() {
		// Starts AskBleActivity (request 16705) only when the device has BLE, the preference
		// allows it and BLE is not started.
		if (mBleFeature && mApp.getBleAllowedPreference()) {
			if (!mApp.isBluetoothLEStarted()) {
				Intent askIntent = new Intent(this, AskBleActivity.class);
				askIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(askIntent, 16705);
			}
			else
			{
				mBleAllowed = true;
				mHasAskedBTActivation = false;
			}
		}
		else
		{
			mHasAskedBTActivation = false;
		}
	}

	// ///////////////// ACTIVITY ///////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		switch (requestCode)
		{
			case BorneActivity.BORNE_ACTIVITY: 
			{
				// Result 1 makes the next onResume run the full verification; any other result
				// only refreshes the list.
				if (resultCode == 1)
				{
					mbFromHandleClick = false;
				}
				else
				{
					mbFromHandleClick = true;
				}
				
				break;
			}
			case 18497:
			{				
				if (resultCode == 1)
				{
					launchHome();
				}
				break;
			}
			case 16705:
			{
				// A refusal is remembered so startBleScanner retries rather than relaunching this
				// activity.
				if (resultCode == Activity.RESULT_OK)
				{
					mBleAllowed = true;
					mHasAskedBTActivation = false;
				}
				else
				{
					mHasAskedBTActivation = true;
				}
				mJustAskedBTActivation = true;
				break;
			}
			case MistingNrActivity.MISTINGNR_ACTIVITY:
			case ModuleNrActivity.MODULENR_ACTIVITY:
			{
				// Result 2 with a selected row shows the mode dialog and suppresses the refresh of
				// the following resume.
				if (resultCode == 2)
				{
					if (mPosition >= 0)
					{
						mSkipOnResume=true;
						showModeDialog(requestCode);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Restarts this activity over a cleared stack with the slide animation, ending this instance.
	 */
	private void launchHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		finish();
	}

	private void restartBleCC()
	{
        // turn bluetooth off, then on again
        if (BluetoothAdapter.getDefaultAdapter().isEnabled())
        	BluetoothAdapter.getDefaultAdapter().disable();
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
        	BluetoothAdapter.getDefaultAdapter().enable();
        restartBleScanner();
	}
	
	/**
	 * Gates each BLE restart: true as soon as one product has a Bluetooth type.
	 */
	protected boolean hasBleProduct()
	{
		boolean ret = false;
		for (Product p : mApp.mProductArray)
		{
			if (WFBLUtils.isBluetooth(p.mMD.getType()))
			{
				ret = true;
				break;
			}
		}			
		return ret;
	}

	/**
	 * Starts the web-server lookup when enabled, answers going to mRecupServeurInternetHandler;
	 * otherwise goes straight to the LAN check. Ignored while a lookup runs.
	 */
	private void verifieProduitsInternet()
	{
		if(!mbVerifON)
		{
			if (mbUseSrvWeb)
			{
				ModifieUICheckON(true);
				mbVerifON= true;
				mForScanHTTP.decouvreListeServeur(mRecupServeurInternetHandler, "api.cloud-service.example", mApp.GetPreferenceGID());
			}
			else
			{
				mbVerifON= false;
				ModifieUICheckON(false);
				mCheckLANHandler.post(mCheckLANRunnable);
				
			}
		}
	}
	

	/**
	 * Action 1 brings the server ID list, action 2 the identification of one unknown product; a
	 * failed identification ends the lookup and hands over to the LAN check.
	 */
	private Handler mRecupServeurInternetHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg)
		{
			if(msg.what == 12)
			{
				int Action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
				int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);

				if (Action == 1)
				{
					traiteListeSiteDePreference();
				}
				else if (Action == 2)
				{
					if (resultat == 1)
					{
						ajouteProduitDuServeurInternet();
					}
					else
					{
						mbVerifON = false;
						ModifieUICheckON(false);
						mCheckLANHandler.post(mCheckLANRunnable);
					}
				}
				return true;
			}
			return true;			
		}});
	
	/**
	 * Identifies only the first server ID missing from storage; its answer saves it and restarts
	 * the lookup, so three unknown IDs take three rounds. With none unknown, or a request that
	 * cannot start, the list refreshes and the LAN check follows.
	 */
	private void traiteListeSiteDePreference()
	{
		boolean bProduitAVerifier = false;
		ArrayList<Product> productArray = new ArrayList<Product>();
		// Stops any running walk so its answers are ignored while the list is rebuilt.
		mIndexProductArray = 0x10000;
		productArray = DataManager.getAllProductsInOrder();
		
		ArrayList<String> resultID = mForScanHTTP.getListeIDsServeur();
		if (resultID != null)
		{
			for (String idWEB : resultID)
			{
				// vérifie si ce produit est dans la liste déja crée
				boolean bTrouve = false;
				for (Product trt : productArray)
				{
					if (trt != null)
					{
						if (trt.mMD.getIDWeb().equals(idWEB))
						{
							bTrouve = true;
							break;
						}
					}
				}

				if (bTrouve == false)
				{	
					// Produit inconnu : on l'identifie auprès du serveur
					mTempProduct = new Product();
					mTempProduct.mMD.setIDWeb(idWEB);
					mTempProduct.mCD.setByWebSrv(true);
					mTempProduct.SetHTTPLink(mApp.mHTTPLink);
					bProduitAVerifier = mTempProduct.Identifie(mRecupServeurInternetHandler, true, "api.cloud-service.example", mApp.GetPreferenceGID());
					break;
				}
			}
		}
		
		if(!bProduitAVerifier)
		{
			listRefresh();
			mbVerifON= false;
			ModifieUICheckON(false);
			mCheckLANHandler.post(mCheckLANRunnable);			
		}
	}
	
	/**
	 * Concrete class by reported type: 18 WFIS, 67 WFOL, 1 WFMB_EU, any other WFMB_US. It is
	 * stored as web-reachable without parent, then the lookup restarts for the next unknown ID.
	 */
	void ajouteProduitDuServeurInternet()
	{
		Product newProduct;
		if (mTempProduct.mMD.getType() == 18)
		{
			newProduct = new WFIS(mApp.mHTTPLink);
		}
		else if (mTempProduct.mMD.getType() == 67)
		{
			newProduct = new WFOL(mApp.mHTTPLink);
		}
		else if (mTempProduct.mMD.getType() == 1)
		{
			newProduct = new WFMB_EU(mApp.mHTTPLink);
		}
		else
		{
			newProduct = new WFMB_US(mApp.mHTTPLink);
		}

		newProduct.mMD.setNbOut(mTempProduct.mMD.getNbOut());
		newProduct.mMD.setAddress(mTempProduct.mMD.getAddress());
		newProduct.mMD.setSN(mTempProduct.mMD.getSN());
		newProduct.mMD.setVSoft(mTempProduct.mMD.getVSoftString());
		newProduct.mMD.setIHard(mTempProduct.mMD.getIHard());
		newProduct.mMD.setIDWeb(mTempProduct.mMD.getIDWeb());
		newProduct.mGD.setName(mTempProduct.mGD.getName());
		newProduct.mGD.setSsidInstall(mTempProduct.mGD.getSsidInstall());
		newProduct.mGD.setParentSN("");
		newProduct.mGD.setWebSrv(mTempProduct.mGD.getWebSrv());
		newProduct.mGD.setWebURL(mTempProduct.mGD.getWebURL());
		newProduct.mGD.setWebGID(mTempProduct.mGD.getWebGID());
		newProduct.mGD.setWebSite(mTempProduct.mGD.getWebSite());
		newProduct.mCD.setByWebSrv(true);
		DataManager.saveProduct(newProduct, true);
						
		mbVerifON= false;
		verifieProduitsInternet();
	}
	
	/**
	 * Drives the cycle started by restartBle: OFF turns the adapter back on, ON ends the cycle;
	 * both run on a later main-looper turn.
	 */
	private final BroadcastReceiver mBtaReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			int state;
	        final String action = intent.getAction();

	        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	            state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	            switch (state) {
	            case BluetoothAdapter.STATE_OFF:
	                new Handler().post(new Runnable() {
	                    @Override
	                    public void run()
	                    {
	                    	changeBlState(true);
	                    }
	                });
	                break;
	            case BluetoothAdapter.STATE_ON:
	                new Handler().post(new Runnable() {
	                    @Override
	                    public void run()
	                    {
	                    	endBlState();
	                    }
	                });
	                break;
			default:
				break;
	          
	            }
	        }
		}
	};
	
	/**
	 * Registers mBtaReceiver once, then disables the adapter behind a progress indicator; the
	 * receiver re-enables it and endBlState restarts the scan. If BLE is not started, the activity
	 * is relaunched with its original intent instead.
	 */
	private void restartBle() {
		if (!mBtaReceiverRegisted
			) {
			IntentFilter iFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(mBtaReceiver, iFilter);
			mBtaReceiverRegisted = true;
		}
		if (mApp.isBluetoothLEStarted())
		{
			changeBlState(false);
		}
		else
		{
			startActivity(mIntentActivity);
			finish();
		}
	}
	
	/**
	 * true enables the adapter; false shows progress, kept until endBlState, and disables it. A
	 * missing manager or adapter does nothing.
	 */
	private void changeBlState(Boolean onWanted) {
			BluetoothManager btm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	        if (btm != null) {
	    		BluetoothAdapter bta = btm.getAdapter();
	    		if (bta != null) {
	    			if(onWanted)
	    				bta.enable();
	    			else
	    			{
	    				mInfoMgr.showProgress(this);
	    				bta.disable();
	    			}
	    		}
	        }

	}
	
	/**
	 * Hides progress, unregisters and clears the flag so onDestroy will not unregister again, then
	 * scans after 500 ms.
	 */
	private void endBlState() {
		mInfoMgr.hide();
		unregisterReceiver(mBtaReceiver);
		mBtaReceiverRegisted = false;
		
		mStartBleScannerHandler.postDelayed(mStartBleScannerRunnable, 500);
	}
}
