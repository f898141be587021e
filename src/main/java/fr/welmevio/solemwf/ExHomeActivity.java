/*
 * Refreshes the home screen's stored product list in stages. When the web server is in use, it
 * first asks the server which products belong to the preferred group and adds any unknown ones. It
 * then discovers products on the LAN over HTTP and checks each product in turn, by HTTP or by XML
 * over TCP. After that it may offer a second XML LAN discovery, and it scans for Bluetooth LE
 * products when allowed. Products are handled one at a time through the shared index
 * mIndexProductArray: each handler advances the index and posts mCheckWFRunnable, so handler
 * callbacks drive the pass. Hubs of types 1 and 9 get an extra inventory request, whose answer
 * adds, updates or drops the IP child products stored right after them in mApp.mProductArray.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.httplink.HTTP_BaseLink;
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
 * Fields used here but not declared (mApp, mHomeListAdapter, mIndexProductArray, mBleAllowed,
 * mInForeground, mbFromHandleClick) are inherited from ExHomeListActivity.
 */
public class ExHomeActivity extends ExHomeListActivity {



    /**
     * onCreate picks one of these two by SDK level and passes it to MaitreAction_ScanGeneral as
     * the scan duration; both currently hold 10000.
     */
    private final static int SCAN_DURATION = 10000;
    private final static int SCAN_DURATION_FROM_LOLLIPOP = 10000;
    private final static int SCAN_PAUSE = 1000;
    private final static int SCAN_NB = 3;

    /**
     * Phase of the current XML-over-TCP exchange. mHandlerXML uses it to choose the parser, and
     * manageAnswer uses it to decide how the parsed answer is applied.
     */
    private final static int PHASE_NONE = 0;
    private final static int PHASE_IDENTIFICATION = 1;
    private final static int PHASE_INVENTORY = 2;
    private final static int PHASE_STATUS = 3;

    private Context mThisContext;
    private Runnable mCheckWFRunnable;

    protected Runnable mCheckLANRunnable;
    protected AlertDialog mContinueCancelAlertDialog;

    /**
     * Number of products that HTTP discovery missed but that can be queried by XML; when the
     * per-product pass ends with this above zero, an XML LAN discovery follows.
     */
    private int mNbProductArrayTCP = 0;
    private int mTcpPhase;
    private int mScanDuration;
    /**
     * Holds a product that the web server reported but that is not stored locally, while its
     * identification is pending; ajouteProduitDuServeurInternet copies it into a typed product.
     */
    private Product mTempProduct;
    /**
     * Both links point at the application's shared link objects, and several methods reread them
     * from mApp before use.
     */
    private HTTP_BaseLink mForScanHTTP;
    private XML_BaseLink mForLANScanXML;
    /**
     * One parser of each kind is reused for every XML request built and every answer parsed in
     * this activity.
     */
    private XmlBorne mXmlBorne = new XmlBorne();
    private XmlModule mXmlModule = new XmlModule();
    private XmlAutomat mXmlAutomat = new XmlAutomat();
    private boolean mbUseSrvWeb;
    /**
     * True while the web-server pass started by verifieProduitsInternet runs; it stops a second
     * pass from starting on resume or refresh.
     */
    private boolean mbVerifON;

    private BroadcastReceiver mWifiStateChanged;

    private MaitreAction_ScanGeneral mBleScanner;
    /**
     * Maps each BLE MAC address seen during the current scan to its scan bundle;
     * checkBleDevicesActive consumes the entries and cancelBleScanner clears it.
     */
    private Bundle mBleOnlineBundle = new Bundle();
    /**
     * Number of DFU activities launched; the BLE handler launches another only while this is below
     * 3.
     */
    private int mNbDuf = 0;
    /**
     * Set when onActivityResult returns from the Bluetooth request, so the scan paths stop calling
     * askBTActivation again.
     */
    private boolean mJustAskedBTActivation = false;


    /**
     * Receives discovery and URL results from the HTTP and XML links by message code; each branch
     * decides the next stage of the refresh chain.
     */
    protected Handler mCheckLANHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // On réceptionne les messages de la classe HTTP_BaseLink

            if (msg.what == 10) {
                Log.e("Notif", "NOTIFICATION_END_DNSSD");
                // Discovery is stopped before its list is used. When exactly one discovered
                // product is in installation mode, the product checks are skipped and only the BLE
                // stage runs. Otherwise the web server's ID list is fetched first, or the products
                // are matched right away.
                mForScanHTTP.stoppeDecouverteLAN();
                if (EstEnInstall() == false) {
                    if (mbUseSrvWeb) {
                        ModifieUICheckON(true);
                        mForScanHTTP.decouvreListeServeur(mCheckLANHandler, "remote-service.example", mApp.GetPreferenceGID());
                    } else {
                        VerifieAccesProduits();
                    }
                } else {
                    ModifieUICheckON(false);
                    // When Bluetooth is not started, the BLE stage is replaced: every BLE product
                    // loses its device and the LAN check is reposted, so the refresh loop keeps
                    // running.
                    if (mBleAllowed && hasBleProduct()) {
                        if (!mJustAskedBTActivation) {
                            askBTActivation();
                        }
                        if (mApp.isBluetoothLEStarted()) {
                            startBleScanner();
                        } else {
                            mBleOnlineBundle.clear();
                            checkBleDevicesActive();
                            mCheckLANHandler.post(mCheckLANRunnable);
                        }


                    }
                }
            } else if (msg.what == 12) {
                Log.e("Notif", "NOTIFICATION_END_WORKURL");
                int action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
                int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
                // Action 1 answers the server-list request made above; VerifieAccesProduits runs
                // whatever the result and uses whatever IDs the link holds.
                if (action == 1) {
                    // On a fait une requete sur la liste des sites web : la réponse est dans mForScanHTTP
                    if (resultat == 1) {
                        VerifieAccesProduits();
                    } else {
                        VerifieAccesProduits();
                    }
                }

            } else if (msg.what == 11) {
                Log.e("Notif", "NOTIFICATION_END_SCANXML");
                ModifieUICheckON(false);
                // Ends the XML LAN discovery started by startCheckXMLInRunnable. The link is
                // reread from mApp because stoppeAllScans nulls this field.
                mForLANScanXML = mApp.mXMLLink;
                if (mForLANScanXML != null) {
                    MiseaJourXML();
                }
                ModifieUICheckON(false);
                mHomeListAdapter.notifyDataSetChanged();
                // The sender is expected to put a Boolean in msg.obj. When it is true, the chain
                // goes on to the BLE stage or back to the LAN loop; when false, nothing is posted
                // here.
                if ((Boolean) msg.obj) {
                    if (mBleAllowed && hasBleProduct()) {
                        startBleScanner();
                    } else {
                        mBleOnlineBundle.clear();
                        checkBleDevicesActive();
                        mCheckLANHandler.post(mCheckLANRunnable);
                    }
                }
            } else if (msg.what == 9) {
                Log.e("Notif", "NOTIFICATION_SERVICE_DNSSD");
                // Each product found during discovery is reported at once, so it and its children
                // show as on the network before discovery ends.
                UnWFForAdd wfTrouve = (UnWFForAdd) msg.obj;
                MetAjourProduit(wfTrouve);
            }
        }
    };

    /**
     * Receives the results of HTTP identification (actions 2, 10, 21) and inventory (action 30)
     * for the product at mIndexProductArray. Most branches advance the index and post
     * mCheckWFRunnable; a successful hub identification posts the inventory instead. While the
     * activity is in the background the result is ignored, and because nothing reposts the
     * runnable the chain stops.
     */
    protected Handler mComHTTPHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mInfoMgr.hide();
            if (mInForeground) {

                int action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
                int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
                // Actions 10 and 21 both move on to the next product. On failure a failure sound
                // plays first and the product is marked unreachable both by server and by network.
                if ((action == 10) || (action == 21)) {
                    if (resultat == 1) {
                        mIndexProductArray++;
                        new Handler().post(mCheckWFRunnable);
                    }
                    else {
                        mSoundPlayer.playSound(false);
                        mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(false);
                        mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(false);
                        mHomeListAdapter.notifyDataSetChanged();
                        mIndexProductArray++;
                        new Handler().post(mCheckWFRunnable);
                    }
                }
                else if (action == 2) {
                    if (resultat == 1) {
                        if (mIndexProductArray < mApp.mProductArray.size()) {
                            Product wfTrt = mApp.mProductArray.get(mIndexProductArray);

                            // The identified product is persisted before the next step is chosen.
                            DataManager.saveProduct(wfTrt,  true);

                            gereFichierSite();
                            // Les bornes (types 1 et 9) passent ensuite par l'inventaire
                            if ((wfTrt.mMD.getType() != 1) && (wfTrt.mMD.getType() != 9)) {
                                mIndexProductArray++;
                                new Handler().post(mCheckWFRunnable);
                            } else {
                                // The inventory is posted so it starts after this handler returns.
                                // The index is not advanced, because the inventory answer (action
                                // 30) still concerns this hub.
                                new Handler().post(new Runnable() {
                                    public void run() {
                                        requetesInventaire();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        mSoundPlayer.playSound(false);
                        if (mIndexProductArray < mApp.mProductArray.size()) {
                            mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(false);
                        }
                        if (mIndexProductArray < mApp.mProductArray.size()) {
                            mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(false);
                        }
                        mHomeListAdapter.notifyDataSetChanged();
                        mIndexProductArray++;
                        new Handler().post(mCheckWFRunnable);
                    }
                }
                else if (action == 30) {
                    if (resultat == 1) {
                        // Si une borne a inventorié des produits, il faut les mettre à jour ou les ajouter :
                        if (mIndexProductArray < mApp.mProductArray.size()) {
                            // On détache de cette borne les produits qui lui étaient rattachés,
                            // ceux présents dans l'inventaire seront rattachés à nouveau
                            int i = mIndexProductArray + 1;
                            // Children are expected to sit right after their hub, so the scan
                            // stops at the first product whose parent serial differs. Example: hub
                            // at index 3, children at 4 and 5, another product at 6 — indexes 4
                            // and 5 are detached and 6 ends the loop.
                            while (i < mApp.mProductArray.size()) {
                                if (!mApp.mProductArray.get(i).mGD.getParentSN().equals(mApp.mProductArray.get(mIndexProductArray).mMD.getSN())) {
                                    break;
                                } else {
                                    // on détache le produit de la borne
                                    mApp.mProductArray.get(i).mGD.setParentSN("");
                                }
                                i++;
                            }
                        }
                        // traitement de chaque produit :
                        // => s'ils existent déjà, on passe tous leurs params de connexion :
                        if (mIndexProductArray < mApp.mProductArray.size()) {
                            Product wfTrt = mApp.mProductArray.get(mIndexProductArray);

                            // On ajoute un par un tous les produits créés dans ce WFMB :
                            if (wfTrt.mMBTA != null) {
                                // The hub table has 8 slots, and a slot with an empty serial is
                                // unused. Each used slot becomes a new WFIP_EU when its type is
                                // 242, otherwise a WFIP_US, carrying the hub's web identity,
                                // install SSID, address and reachability. TraiteWFIPFromInventory
                                // then merges it into the list.
                                for (int i = 0; i < 8; i++) {
                                    if (wfTrt.mMBTA.getSN(i).equals("") == false) {
                                        Product wfip = null;
                                        if (wfTrt.mMBTA.getType(i)  == 242)
                                            wfip = new WFIP_EU();
                                        else
                                            wfip = new WFIP_US();
                                        wfip.mMD.setNbOut(wfTrt.mMBTA.getNbOut(i));
                                        wfip.mMD.setSN(wfTrt.mMBTA.getSN(i));
                                        wfip.mMD.setIDWeb(wfTrt.mMD.getIDWeb());
                                        wfip.mGD.setWebSrv(wfTrt.mGD.getWebSrv());
                                        wfip.mGD.setWebGID(wfTrt.mGD.getWebGID());
                                        wfip.mGD.setWebURL(wfTrt.mGD.getWebURL());
                                        wfip.mGD.setWebSite(wfTrt.mGD.getWebSite());
                                        wfip.mGD.setName(wfTrt.mMBTA.getNom(i));
                                        wfip.mGD.setSsidInstall(wfTrt.mGD.getSsidInstall());
                                        wfip.mGD.setParentSN(wfTrt.mMD.getSN());
                                        wfip.mGD.setParentMajorVSoft(wfTrt.mMD.getMajorVSoft());

                                        wfip.mCD.setAddress(wfTrt.mCD.getAddress());
                                        wfip.mCD.setByNet(wfTrt.mCD.isByNet());
                                        wfip.mCD.setByWebSrv(wfTrt.mCD.isByWebSrv());

                                        TraiteWFIPFromInventory(wfip, wfTrt);
                                    }
                                }
                            }

                            // Les produits IP restés détachés sont supprimés
                            int i = mIndexProductArray + 1;
                            // Children of types 242 and 250 that are still without a parent were
                            // not in the inventory, so they are dropped from storage and from the
                            // list. i-- keeps the product shifted into slot i from being skipped.
                            // Example: [hub, A detached, B attached, X type 1] — A is removed, B
                            // is kept, X ends the scan.
                            while (i < mApp.mProductArray.size()) {
                                if ((mApp.mProductArray.get(i).mMD.getType()) != 242 && (mApp.mProductArray.get(i).mMD.getType()) != 250) {
                                    break;
                                } else {
                                    if (mApp.mProductArray.get(i).mGD.getParentSN().isEmpty()) {
                                        DataManager.dropProduct(mApp.mProductArray.get(i));
                                        mApp.mProductArray.remove(i);
                                        i--;
                                    }
                                }
                                i++;
                            }
                        }
                        // Le prochain produit  :
                        mIndexProductArray++;
                        new Handler().post(mCheckWFRunnable);
                    }
                    else {
                        mSoundPlayer.playSound(false);
                        if (mIndexProductArray < mApp.mProductArray.size()) {
                            mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(false);
                            mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(false);
                        }
                        mHomeListAdapter.notifyDataSetChanged();
                        mIndexProductArray++;
                        new Handler().post(mCheckWFRunnable);
                    }

                }
            }
            // The list view is refreshed for every message, including those ignored in the
            // background.
            mHomeListAdapter.notifyDataSetChanged();
        }
    };


    /**
     * Receives the outcome of each TcpManager exchange for the product at mIndexProductArray. Code
     * 5524737 carries the XML text under "answer". Codes 5524738, 5524753 and 5524754 all mark the
     * product off the network and move to the next one.
     */
    protected Handler mHandlerXML = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Product wfTrt;
            mInfoMgr.hide();
            if (mInForeground) {
                switch (msg.what) {
                    case 5524737: {
                        // On trouve l'id produit dans la tableau
                        wfTrt = null;
                        if (mIndexProductArray < mApp.mProductArray.size()) {
                            wfTrt = mApp.mProductArray.get(mIndexProductArray);
                        }
                        if (wfTrt != null) {
                            Bundle resultBundle = new Bundle(1);
                            String answer = msg.getData().getString("answer");
                            // During identification and inventory, XmlModule parses the answer
                            // whatever the type. Otherwise the parser follows the type: 1 and 9
                            // use XmlBorne, 18 uses XmlModule and 67 uses XmlAutomat. Any other
                            // type passes the new empty bundle, which has no "erreurs" list.
                            if ((mTcpPhase == PHASE_IDENTIFICATION) || (mTcpPhase == PHASE_INVENTORY)) {
                                resultBundle = mXmlModule.parseXml(answer);
                            } else if ((wfTrt.mMD.getType() == 1) || (wfTrt.mMD.getType() == 9)) {
                                resultBundle = mXmlBorne.parseXml(answer);
                            } else if (wfTrt.mMD.getType() == 18) {
                                resultBundle = mXmlModule.parseXml(answer);
                            } else if (wfTrt.mMD.getType() == 67) {
                                resultBundle = mXmlAutomat.parseXml(answer);
                            }
                            manageAnswer(resultBundle);
                        }


                    }
                    break;
                    case 5524738:
                    case 5524753:
                    case 5524754:
                        wfTrt = null;
                        if (mIndexProductArray < mApp.mProductArray.size()) {
                            wfTrt = mApp.mProductArray.get(mIndexProductArray);
                        }
                        if (wfTrt != null) {
                            wfTrt.mCD.setByNet(false);
                        }
                        mIndexProductArray++;
                        new Handler().post(mCheckWFRunnable);
                        break;
                }
                mHomeListAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * Receives BLE scan events: code 1 for each device seen, and code 53, which stops the scanner
     * and resumes the LAN loop.
     */
    protected Handler mBleHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mInForeground) {
                switch (msg.what) {
                    case 1: {
                        Bundle b = msg.getData();
                        // A device in firmware-update or installation mode leads to a DFU launch
                        // only when a stored product has its MAC, DataManager holds a DFU file for
                        // that MAC, and fewer than three launches have happened. The scan is
                        // cancelled before the DFU activity starts.
                        if ((b.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu") || b.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall")) && (mNbDuf < 3)) {
                            BluetoothDevice bleDevice = b.getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
                            String bleMacAdr = b.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
                            // find good product
                            for (Product p : mApp.mProductArray) {
                                if (bleMacAdr.equals(p.mMD.getAddress())) {
                                    if (DataManager.isDfuFileExist(bleMacAdr)) {
                                        p.mCD.setBleDfu(true);
                                        mNbDuf++;
                                        cancelBleScanner();
                                        launchBleDfuActivity(p);
                                    }
                                    break;
                                }
                            }

                        } else if (b.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu") == false) {
                            BluetoothDevice bleDevice = b.getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
                            String bleMacAdr = b.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
                            if (b.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall") == false) {
                                mBleOnlineBundle.putBundle(bleMacAdr, b);
                                for (Product p : mApp.mProductArray) {
                                    if (bleMacAdr.equals(p.mMD.getAddress())) {
                                        p.mCD.setBluetoothDevice(bleDevice);
                                        mHomeListAdapter.notifyDataSetChanged();
                                        p.mCD.setBleDfu(false);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 53: {
                        // A result of 1 rebuilds every BLE product's device from mBleOnlineBundle
                        // before cancelBleScanner clears it. With any other result, products keep
                        // the devices attached during the scan.
                        int nb = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat");
                        if (nb == 1) {
                            if (hasBleProduct()) {
                                checkBleDevicesActive();
                            }
                        }
                        cancelBleScanner();
                        mCheckLANHandler.post(mCheckLANRunnable);

                        break;
                    }
                }
            }
        }
    };

    /**
     * Handles the answers of the web-server pass: action 1 carries the list of product IDs, action
     * 2 the identification of one unknown product.
     */
    private Handler mRecupServeurInternetHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (msg.what == 12) {
                int action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
                int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
                if (action == 1) {
                    // On a fait une requete sur la liste des sites web : la réponse est dans mForScanHTTP
                    traiteListeSiteDePreference();
                } else if (action == 2) {
                    // réponse à l'identification d'un produit
                    if (resultat == 1)
                        ajouteProduitDuServeurInternet();
                    else {
                        // A failed identification ends the pass and hands over to the LAN loop;
                        // that unknown ID is tried again only on a later pass.
                        mbVerifON = false;

                        ModifieUICheckON(false);
                        mCheckLANHandler.post(mCheckLANRunnable);
                    }
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 21) {
            mScanDuration = SCAN_DURATION_FROM_LOLLIPOP;
        } else {
            mScanDuration = SCAN_DURATION;
        }

        mbUseSrvWeb = false;
        mThisContext = this;
        // The activity uses the application's HTTP and XML link objects rather than owning its
        // own.
        mForScanHTTP = mApp.mHTTPLink;
        mForLANScanXML = mApp.mXMLLink;


        // One round of the refresh loop. When no HTTP discovery or server-list request was started
        // (empty list, Wi-Fi disabled in preferences, no Wi-Fi and no web server, or an
        // exception), the BLE stage runs directly if allowed. With Bluetooth not started, this
        // runnable reposts itself with no delay. If BLE is not allowed, the loop ends here.
        mCheckLANRunnable = new Runnable() {
            public void run() {
                if (lanceCheckLAN() == false) {
                    if (mBleAllowed && hasBleProduct()) {
                        if (!mJustAskedBTActivation) {
                            askBTActivation();
                        }
                        if (mApp.isBluetoothLEStarted()) {
                            startBleScanner();
                        } else {
                            mBleOnlineBundle.clear();
                            checkBleDevicesActive();
                            mCheckLANHandler.post(mCheckLANRunnable);
                        }


                    }
                }
            }
        };

        // Runs the next per-product step; handlers post it after changing mIndexProductArray.
        mCheckWFRunnable = new Runnable() {
            public void run() {
                MetAjourUnProduitDansListe();
            }
        };

        mTcpPhase = PHASE_NONE;
        mJustAskedBTActivation = false;
        mbVerifON = false;

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The current SSID is stored only while connected by Wi-Fi; otherwise the stored value is
        // cleared.
        if (mApp.mHTTPLink.estConnecteEnWifi())
            mApp.setStoredSsid(mApp.getPresentSsid());
        else
            mApp.setStoredSsid("");

        // Recomputed on each resume: the web server is used only when a group ID preference is set
        // and internet use is allowed.
        mbUseSrvWeb = false;
        if (!(mApp.GetPreferenceGID().equals("")) && (mApp.getInternetAllowedPreference()))
            mbUseSrvWeb = true;

        // Returning from a list click skips the web-server pass and goes straight to the LAN loop;
        // the flag is consumed here.
        if (!mbFromHandleClick)
            verifieProduitsInternet();
        else {
            mCheckLANHandler.post(mCheckLANRunnable);
        }
        mbFromHandleClick = false;


    }


    @Override
    protected void relanceRefreshListe() {
        // At 0x10000 (65536), every index < size() check fails for shorter lists, so callbacks
        // still in flight no longer touch a product. A pending per-product step takes its
        // end-of-list branch instead.
        mIndexProductArray = 0x10000;
        stoppeAllScans();
        verifieProduitsInternet();

    }


    @Override
    protected void onPause() {

        // The dialog is dismissed so its buttons cannot start a stage after the activity leaves
        // the foreground.
        if (mContinueCancelAlertDialog != null) {
            mContinueCancelAlertDialog.dismiss();
            mContinueCancelAlertDialog = null;
        }

        ModifieUICheckON(false);
        mIndexProductArray = 0x10000;
        stoppeAllScans();
        cancelBleScanner();
        super.onPause();
    }

    /**
     * Removes pending LAN-loop rounds and stops LAN discovery on both links. The XML field is
     * nulled so later code rereads it from mApp. Exceptions are ignored so that onPause and a
     * refresh can go on.
     */
    private void stoppeAllScans() {
        Log.e("stopScans", "start");
        try {
            mCheckLANHandler.removeCallbacks(mCheckLANRunnable);
            mForScanHTTP = mApp.mHTTPLink;
            mForLANScanXML = mApp.mXMLLink;
            if (mForScanHTTP != null)
                mForScanHTTP.stoppeDecouverteLAN();
            if (mForLANScanXML != null) {
                mForLANScanXML.stoppeDecouverteLAN();
                mForLANScanXML = null;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Starts the XML LAN discovery, whose end is handled under code 11 in mCheckLANHandler; an
     * exception is shown as a toast.
     */
    private void startCheckXMLInRunnable() {
        try {
            mForLANScanXML = mApp.mXMLLink;
            if (mForLANScanXML != null) {
                ModifieUICheckON(true);
                mForLANScanXML.decouvreLAN(mCheckLANHandler, false);
            }
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when it started a request that reports back to mCheckLANHandler. On Wi-Fi
     * that is an HTTP LAN discovery; off Wi-Fi with the web server in use, it is the server
     * product list. An empty product list, Wi-Fi disabled in preferences, or an exception returns
     * false.
     */
    private boolean lanceCheckLAN() {
        boolean bRet = false;
        try {
            if ((mApp.mProductArray.size() > 0) && (mApp.getWifiAllowedPreference())) {
                if (mApp.mHTTPLink.estConnecteEnWifi()) {
                    ModifieUICheckON(true);
                    mForScanHTTP.decouvreLAN(mCheckLANHandler);
                    bRet = true;
                } else if (mbUseSrvWeb) {
                    ModifieUICheckON(true);
                    mForScanHTTP.decouvreListeServeur(mCheckLANHandler, "remote-service.example", mApp.GetPreferenceGID());
                    bRet = true;
                }
            }
        } catch (Exception ex ) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }


        return bRet;
    }

    /**
     * Applies the XML discovery results. Each product with major version below 4 whose MAC matches
     * a discovered module gets that IP, is marked on the network and is saved. Every product whose
     * parent serial equals this product's serial then copies its reachability flags. The link's
     * lists are cleared so the next discovery starts empty.
     */
    private void MiseaJourXML() {
        ArrayList<UnWFForAdd> resultList;

        for (Product trt : mApp.mProductArray) {
            if (trt != null) {
                if (trt.mMD.getMajorVSoft() < 4) {
                    // Recherche du produit dans la liste de tous les produits XML
                    resultList = mForLANScanXML.getListeWFToAdd();
                    if (resultList != null) {
                        for (UnWFForAdd wfTrouve : resultList) {
                            if (trt.mMD.getAddress().equals(wfTrouve.mMacAddr)) {
                                trt.mCD.setAddress(wfTrouve.mAdIP);
                                trt.mCD.setByNet(true);
                                DataManager.saveProduct(trt,  true);
                                break;
                            }
                        }
                    }
                }
                // Appliquer au produits enfants
                for (int i = 0; i < mApp.mProductArray.size(); i++) {
                    if (trt.mMD.getSN().equals(mApp.mProductArray.get(i).mGD.getParentSN())) {
                        mApp.mProductArray.get(i).mCD.setByNet(trt.mCD.isByNet());
                        mApp.mProductArray.get(i).mCD.setByWebSrv(trt.mCD.isByWebSrv());
                    }
                }
            }
        }
        mForLANScanXML.clearAllLists();
    }

    /**
     * True only when HTTP discovery found exactly one product and that product reports
     * installation mode; zero or several results give false.
     */
    private boolean EstEnInstall() {
        boolean bRlt = false;

        // Recherche du produit dans la liste de tous les produits découverts
        ArrayList<UnWFForAdd> resultList;
        resultList = mForScanHTTP.getListeWFToAdd();
        if ((resultList != null) && (resultList.size() == 1)) {
            UnWFForAdd wfTrouve = resultList.get(0);
            if (wfTrouve.mbInstallation) {
                bRlt = true;
            }
        }
        return bRlt;
    }

    /**
     * Starts the per-product pass at index 0; each later step is posted by a handler.
     */
    private void DemarreMiseAJourListe() {
        mIndexProductArray = 0;
        MetAjourUnProduitDansListe();
    }

    /**
     * Products of major version 4 or more have their flags reset, then are matched against the
     * HTTP discovery list by MAC and the server ID list by web ID; one found in neither ends up
     * unreachable. Products still not found are counted in mNbProductArrayTCP when XML-queryable,
     * while children (242, 250) and Bluetooth types are never counted. Both lists are cleared
     * before the pass starts.
     */
    private void VerifieAccesProduits() {

        boolean bFound;
        ArrayList<UnWFForAdd> resultList;

        ModifieUICheckON(false);
        mNbProductArrayTCP = 0;
        for (Product trt : mApp.mProductArray) {
            if (trt != null) {
                bFound = false;
                // -----------------------------------------------------------------------------------------------------------
                // On recherche le produit dans la liste des produits en DHCP : si il est présent, on stocke les infos DHCP
                // On recherche le produit dans la liste des produits en serveur web : si il est présent, on stocke les infos serveur web
                if (trt.mMD.getMajorVSoft() >= 4) {
                    trt.mCD.setByNet(false);
                    trt.mCD.setByWebSrv(false);
                    resultList = mForScanHTTP.getListeWFToAdd();
                    if (resultList != null) {
                        for (UnWFForAdd wfTrouve : resultList) {
                            if (trt.mMD.getAddress().equals(wfTrouve.mMacAddr)) {
                                if (trt.mMD.getMajorVSoft() == 1)
                                    trt.mMD.setVSoft(wfTrouve.mVSoft);
                                trt.mMD.setIDWeb(wfTrouve.mMID);
                                trt.mCD.setAddress(wfTrouve.mAdIP);
                                trt.mCD.setByNet(true);
                                trt.SetHTTPLink(mApp.mHTTPLink);
                                bFound = true;
                                break;
                            }
                        }
                    }

                    // et pour les produits vus depuis le serveur web
                    ArrayList<String> resultID = mForScanHTTP.getListeIDsServeur();
                    if (resultID != null) {
                        for (String idWEB : resultID) {
                            if (trt.mMD.getIDWeb().equals(idWEB)) {
                                trt.mCD.setByWebSrv(true);
                                bFound = true;
                                break;
                            }
                        }
                    }
                }

                if (bFound == false) {
                    if (trt.mMD.getType() == 242 || trt.mMD.getType() == 250) {
                        // produits rattachés à une borne : rien à faire
                    } else if (WFBLUtils.isBluetooth(trt.mMD.getType())) {
                            // on ne fait rien
                    } else if (estUnProduitXMLInterrogeable(trt)) {
                        mNbProductArrayTCP++;
                    }
                }
                mHomeListAdapter.notifyDataSetChanged();
            }
        }
        mForScanHTTP.clearAllLists();
        DemarreMiseAJourListe();

    }

    /**
     * Only major version 1 products qualify, and only when no install SSID is stored or it matches
     * the current SSID, so a module installed on another network is not queried over TCP.
     */
    private boolean estUnProduitXMLInterrogeable(Product trt) {
        boolean ret = false;

        if (trt.mMD.getMajorVSoft() == 1) {
            if (trt.mGD.getSsidInstall().isEmpty())
                ret = true;
            else if (trt.mGD.getSsidInstall().equals(mApp.getPresentSsid()))
                ret = true;
        }
        return ret;
    }

    /**
     * The local network is preferred over the web server. The caller passes the product at
     * mIndexProductArray, which is the one called. If the request cannot be sent, the flag of the
     * path tried is cleared and false makes the caller skip ahead; a product reachable by neither
     * path also gives false.
     */
    private boolean traiteIdentificationHTTP(Product wfTrt) {
        boolean bOK = false;
        if (wfTrt.mCD.isByNet()) {
            bOK = mApp.mProductArray.get(mIndexProductArray).Identifie(mComHTTPHandler, false,
                    "remote-service.example",
                    mApp.GetPreferenceGID());
            if (!bOK)
                mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(false);
        } else if (wfTrt.mCD.isByWebSrv()) {
            bOK = mApp.mProductArray.get(mIndexProductArray).Identifie(mComHTTPHandler, true, "remote-service.example", mApp.GetPreferenceGID());
            if (!bOK)
                mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(false);
        }

        return bOK;
    }

    /**
     * Sends the module identification request over TCP on a new thread, and the answer arrives on
     * mHandlerXML. It returns true in every case, so a failure shows up only as an error message
     * there.
     */
    private boolean traiteIdentificationXML(Product wfTrt) {
        mTcpPhase = PHASE_IDENTIFICATION;
        TcpManager tcpMgr = new TcpManager(mHandlerXML, wfTrt.mCD.getAddress());
        tcpMgr.setCommand(mXmlModule.identificationRequest(), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
        Thread tcpThread = new Thread(tcpMgr);
        tcpThread.start();
        return true;
    }

    private boolean traiteInventaireHTTP(Product wfTrt) {
        boolean bOK = false;
        if (wfTrt.mCD.isByNet()) {
            bOK = mApp.mProductArray.get(mIndexProductArray).FaitInventaire(mComHTTPHandler, false, "remote-service.example", mApp.GetPreferenceGID());
            if (!bOK)
                mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(false);
        } else if (wfTrt.mCD.isByWebSrv()) {
            bOK = mApp.mProductArray.get(mIndexProductArray).FaitInventaire(mComHTTPHandler, true, "remote-service.example", mApp.GetPreferenceGID());
            if (!bOK)
                mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(false);
        }

        return bOK;
    }

    /**
     * mTcpPhase is set before the thread starts so that mHandlerXML and manageAnswer treat the
     * answer as an inventory.
     */
    private boolean traiteInventaireXML(Product wfTrt) {
        mTcpPhase = PHASE_INVENTORY;
        TcpManager tcpMgr = new TcpManager(mHandlerXML, wfTrt.mCD.getAddress());
        tcpMgr.setCommand(mXmlBorne.inventoryRequest(), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
        Thread tcpThread = new Thread(tcpMgr);
        tcpThread.start();
        return true;
    }

    /**
     * Hubs of version 4 or more are inventoried by HTTP, with the answer under action 30 on
     * mComHTTPHandler; older ones use XML. Past the end of the list, it only closes the progress
     * state.
     */
    private void requetesInventaire() {
        if (mIndexProductArray < mApp.mProductArray.size()) {
            Product wfTrt = mApp.mProductArray.get(mIndexProductArray);
            boolean bOK;
            if (wfTrt.mMD.getMajorVSoft() >= 4) {
                bOK = traiteInventaireHTTP(wfTrt);
            } else {
                bOK = traiteInventaireXML(wfTrt);
            }
            // S'il y a eu un problème, on passe au suivant :
            if (!bOK) {
                mIndexProductArray++;
                mComHTTPHandler.post(mCheckWFRunnable);
            }
        } else {
            ModifieUICheckON(false);
            mHomeListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the product at mIndexProductArray, or ends the pass once the index reaches the list
     * size. A skipped or failed product advances the index and reposts this step; a sent request
     * waits for its handler to advance. Bluetooth products are skipped because bOK stays false.
     */
    private void MetAjourUnProduitDansListe() {
        if (mIndexProductArray < mApp.mProductArray.size()) {
            boolean bOK = false;
            Product wfTrt = mApp.mProductArray.get(mIndexProductArray);
            // Children of types 242 and 250 cannot be contacted, so they copy the web ID and
            // reachability of the product whose serial equals their parent serial. They sit after
            // their hub, so the hub has already been handled in this pass.
            if ((wfTrt.mMD.getType() == 242) || (wfTrt.mMD.getType() == 250)) {
                // les produits virtuels : on ne peut pas communiquer avec eux,
                // on ne fait que leur recopier les infos de leur parent
                for (int i = 0; i < mApp.mProductArray.size(); i++) {
                    if (mApp.mProductArray.get(i).mMD.getSN().equals(mApp.mProductArray.get(mIndexProductArray).mGD.getParentSN())) {
                        mApp.mProductArray.get(mIndexProductArray).mMD.setIDWeb(mApp.mProductArray.get(i).mMD.getIDWeb());
                        mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(mApp.mProductArray.get(i).mCD.isByNet());
                        mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(mApp.mProductArray.get(i).mCD.isByWebSrv());
                    }
                }
                mIndexProductArray++;
                mComHTTPHandler.post(mCheckWFRunnable);
            } else {
                if (WFBLUtils.isBluetooth(wfTrt.mMD.getType())) {
                   // on ne fait rien
                } else if (wfTrt.mMD.getMajorVSoft() >= 4) {
                    bOK = traiteIdentificationHTTP(wfTrt);
                } else if (estUnProduitXMLInterrogeable(wfTrt)) {
                    bOK = traiteIdentificationXML(wfTrt);
                } else {
                    bOK = false;
                }
                // S'il y a eu un problème, on passe au suivant :
                if (!bOK) {
                    mIndexProductArray++;
                    mComHTTPHandler.post(mCheckWFRunnable);
                }
            }
        } else {
            // Some products could only be reached by XML. On Wi-Fi the HTTP scans stop and an XML
            // discovery is offered; otherwise the BLE stage or the next LAN round follows. Wi-Fi
            // state comes from the HTTP link, and from the XML link only when the HTTP link is
            // null.
            if (mNbProductArrayTCP > 0) {
                ModifieUICheckON(false);

                boolean bCheckXML = false;
                if (mApp.mHTTPLink != null)
                    bCheckXML = mApp.mHTTPLink.estConnecteEnWifi();
                else
                    if (mApp.mXMLLink != null)
                        bCheckXML = mApp.mXMLLink.estConnecteEnWifi();

                if (bCheckXML) {
                    stoppeAllScans();
                    askScanXml();
                }
                else
                {
                    if (mBleAllowed && hasBleProduct()) {
                        if (!mJustAskedBTActivation) {
                            askBTActivation();
                        }
                        if (mApp.isBluetoothLEStarted()) {
                            startBleScanner();
                        } else {
                            mBleOnlineBundle.clear();
                            checkBleDevicesActive();
                            mCheckLANHandler.post(mCheckLANRunnable);
                        }
                    }
                    else
                        mCheckLANHandler.post(mCheckLANRunnable);
                }
            } else {
                ModifieUICheckON(false);
                if (mBleAllowed && hasBleProduct()) {
                    if (!mJustAskedBTActivation) {
                        askBTActivation();
                    }
                    if (mApp.isBluetoothLEStarted()) {
                        startBleScanner();
                    } else {
                        mBleOnlineBundle.clear();
                        checkBleDevicesActive();
                        mCheckLANHandler.post(mCheckLANRunnable);
                    }
                }
                else
                {
                    mHomeListAdapter.notifyDataSetChanged();
                    mCheckLANHandler.post(mCheckLANRunnable);
                }
            }
        }
    }

    /**
     * Marks the discovered product and its children, matched by parent serial, as on the network;
     * a serial that matches nothing changes nothing.
     */
    private void MetAjourProduit(UnWFForAdd wfTrouve) {
        String serial = wfTrouve.mMSN;

        for (int i = 0; i < mApp.mProductArray.size(); i++) {
            if (mApp.mProductArray.get(i).mMD.getSN().equals(serial) || (mApp.mProductArray.get(i).mGD.getParentSN().equals(serial))) {
                mApp.mProductArray.get(i).mCD.setByNet(true);
            }
        }
        mHomeListAdapter.notifyDataSetChanged();
    }




    /**
     * Asks whether to run an XML discovery, unless mApp.mbXMLLastInstalledWF is set, in which case
     * it runs at once. "No" moves on to the BLE stage or the LAN loop. The flag is cleared either
     * way, so only one pass after it is set skips the question.
     */
    private void askScanXml() {
        if (!mApp.mbXMLLastInstalledWF) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(R.string.modulesxmlpasvus);
            adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The next stage is posted so it runs after the dialog callback returns.
                    new Handler().post(new Runnable() {
                        public void run() {
                            if (mBleAllowed && hasBleProduct()) {
                                mContinueCancelAlertDialog = null;
                                if (!mJustAskedBTActivation) {
                                    askBTActivation();
                                }
                                if (mApp.isBluetoothLEStarted()) {
                                    startBleScanner();
                                } else {
                                    mBleOnlineBundle.clear();
                                    checkBleDevicesActive();
                                    mCheckLANHandler.post(mCheckLANRunnable);
                                }
                            } else {
                                mBleOnlineBundle.clear();
                                checkBleDevicesActive();
                                mCheckLANHandler.post(mCheckLANRunnable);
                            }
                        }
                    });
                }
            });
            adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mContinueCancelAlertDialog = null;
                    mHomeListAdapter.notifyDataSetChanged();
                    startCheckXMLInRunnable();
                }
            });
            mContinueCancelAlertDialog = adb.show();
        } else {
            mContinueCancelAlertDialog = null;
            mHomeListAdapter.notifyDataSetChanged();
            startCheckXMLInRunnable();
        }
        mApp.mbXMLLastInstalledWF= false;
    }


    /**
     * Returns the first stored product with the same serial, or null when none matches.
     */
    protected Product ProduitConnu(Product toAdd) {
        Product ret = null;
        for (Product p : mApp.mProductArray) {
            if (p.mMD.getSN().equals(toAdd.mMD.getSN())) {
                ret = p;
                break;
            }
        }
        return ret;
    }


    /**
     * True as soon as one stored product has a Bluetooth type; an empty list gives false.
     */
    protected boolean hasBleProduct() {
        boolean ret = false;
        for (Product p : mApp.mProductArray) {
            if (WFBLUtils.isBluetooth(p.mMD.getType())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    // Ajoute le produit IP inventorié ou met à jour le produit déjà connu
    private void TraiteWFIPFromInventory(Product wfip, Product wfmb) {
        // A new child is inserted right after the hub, which keeps children next to their parent
        // as the detach and purge loops need. Slots inserted in order end up reversed: new slots 0
        // then 1 give hub, slot 1, slot 0. A known product only gets its name, SSID, parent, and
        // the hub's address and reachability.
        Product p = ProduitConnu(wfip);
        if (p == null) {
            // produit à ajouter
            mApp.mProductArray.add(mIndexProductArray + 1, wfip);
            DataManager.saveProduct(wfip,  true);
        } else if (p.mMD.getSN().equals(wfip.mMD.getSN())) {
            // uniquement des infos à mettre à jour
            p.mGD.setName(wfip.mGD.getName());
            p.mGD.setSsidInstall(wfip.mGD.getSsidInstall());
            p.mGD.setParentSN(wfmb.mMD.getSN());
            p.mGD.setParentMajorVSoft(wfmb.mMD.getMajorVSoft());

            p.mCD.setAddress(wfmb.mCD.getAddress());
            p.mCD.setByNet(wfmb.mCD.isByNet());
            p.mCD.setByWebSrv(wfmb.mCD.isByWebSrv());
            DataManager.saveProduct(p,  true);
        }
    }

    /**
     * Applies a parsed XML answer to the product at mIndexProductArray according to mTcpPhase. An
     * "erreurs" list marks the product unreachable and moves on. Otherwise each phase ends by
     * advancing the index, or by posting the inventory for a hub just identified. In PHASE_NONE
     * nothing is posted.
     */
    protected void manageAnswer(Bundle resultBundle) {

        Bundle infoBundle;
        ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
        if (mIndexProductArray < mApp.mProductArray.size()) {
            Product toTrt = mApp.mProductArray.get(mIndexProductArray);

            if (errorsArray != null) {
                int mTcpPhase = this.mTcpPhase;
                mSoundPlayer.playSound(false);
                mApp.mProductArray.get(mIndexProductArray).mCD.setByWebSrv(false);
                mApp.mProductArray.get(mIndexProductArray).mCD.setByNet(false);
                mHomeListAdapter.notifyDataSetChanged();
                mIndexProductArray++;
                new Handler().post(mCheckWFRunnable);

            } else {
                ArrayList<Bundle> inventoryArray;

                switch (mTcpPhase) {
                    case PHASE_IDENTIFICATION:
                        // The current SSID is recorded as the install network, which
                        // estUnProduitXMLInterrogeable compares against on later passes.
                        infoBundle = resultBundle.getBundle("informations");
                        if (infoBundle != null) {
                            Utilitaires.BundleInfosToProduct(toTrt, infoBundle);
                            toTrt.mGD.setSsidInstall(mApp.getPresentSsid());
                            toTrt.mCD.setByNet(true);
                            DataManager.saveProduct(toTrt,  true);
                            if (mNbProductArrayTCP > 0)
                                mNbProductArrayTCP--;
                            // Hubs go on to the inventory for the same index. mNbProductArrayTCP
                            // was lowered above because this product answered by XML.
                            if ((toTrt.mMD.getType() == 1) || (toTrt.mMD.getType() == 9)) {
                                new Handler().post(new Runnable() {
                                    public void run() {
                                        requetesInventaire();
                                    }
                                });
                            } else {
                                mIndexProductArray++;
                                new Handler().post(mCheckWFRunnable);
                            }
                        }
                        else
                        {
                            mIndexProductArray++;
                            new Handler().post(mCheckWFRunnable);
                        }

                        break;
                    case PHASE_INVENTORY:

                        // On détache de cette borne les produits qui lui étaient rattachés,
                        // ceux présents dans l'inventaire seront rattachés à nouveau
                        int i = mIndexProductArray + 1;
                        // Same detach as in the HTTP inventory: the contiguous children that
                        // follow the hub lose their parent until the inventory reattaches them.
                        while (i < mApp.mProductArray.size()) {
                            if (!mApp.mProductArray.get(i).mGD.getParentSN().equals(toTrt.mMD.getSN())) {
                                break;
                            } else {
                                // on détache le produit de la borne
                                mApp.mProductArray.get(i).mGD.setParentSN("");
                            }
                            i++;
                        }

                        // Device bundles fill hub slots in arrival order, and those past the
                        // eighth are ignored; slot, not i, counts them. The output count comes
                        // from serial characters 2 and 3, so "AB04xx" gives 4. A serial shorter
                        // than 4 characters, or non-numeric there, throws.
                        inventoryArray = resultBundle.getParcelableArrayList("devices");
                        if (inventoryArray != null) {
                            int slot = 0;
                            for (Bundle unBundle : inventoryArray) {
                                // On ajoute un par un tous les produits créés dans ce WFMB :
                                if (toTrt.mMBTA != null) {
                                    String ser = unBundle.getString("numeroserie");
                                    String type = unBundle.getString("type");
                                    String nom = unBundle.getString("nom");
                                    i = slot++;
                                    if (i < 8) {
                                        int nbOut = Integer.parseInt(ser.substring(2, 4));
                                        toTrt.mMBTA.setSN(i, ser);
                                        toTrt.mMBTA.setNom(i, nom);
                                        toTrt.mMBTA.setNbOut(i, nbOut);

                                        Product wfip = null;
                                        if (toTrt.mMBTA.getType(i)  == 242)
                                            wfip = new WFIP_EU();
                                        else
                                            wfip = new WFIP_US();
                                        wfip.mMD.setNbOut(toTrt.mMBTA.getNbOut(i));
                                        wfip.mMD.setSN(toTrt.mMBTA.getSN(i));
                                        wfip.mMD.setIDWeb(toTrt.mMD.getIDWeb());
                                        wfip.mGD.setWebSrv(toTrt.mGD.getWebSrv());
                                        wfip.mGD.setWebGID(toTrt.mGD.getWebGID());
                                        wfip.mGD.setWebURL(toTrt.mGD.getWebURL());
                                        wfip.mGD.setWebSite(toTrt.mGD.getWebSite());
                                        wfip.mGD.setName(toTrt.mMBTA.getNom(i));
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
                        }

                        // Les produits IP restés détachés sont supprimés
                        i = mIndexProductArray + 1;
                        // Children still detached after the inventory are dropped; i-- makes up
                        // for the shift caused by remove.
                        while (i < mApp.mProductArray.size()) {
                            if ((mApp.mProductArray.get(i).mMD.getType()) != 242 && (mApp.mProductArray.get(i).mMD.getType()) != 250) {
                                break;
                            } else {
                                if (mApp.mProductArray.get(i).mGD.getParentSN().isEmpty()) {
                                    DataManager.dropProduct(mApp.mProductArray.get(i));
                                    mApp.mProductArray.remove(i);
                                    i--;
                                }
                            }
                            i++;
                        }

                        mIndexProductArray++;
                        new Handler().post(mCheckWFRunnable);
                        break;
                    // Types 1, 9 and 18 read a "statut" bundle. Type 67 gets a list under the same
                    // key instead, so the list is read only when no single bundle is found.
                    case PHASE_STATUS:
                        infoBundle = resultBundle.getBundle("statut");
                        if (infoBundle != null) {
                            if ((toTrt.mMD.getType() == 1) || (toTrt.mMD.getType() == 9)) {
                                Utilitaires.setStatusIrrigation(toTrt, infoBundle);
                            } else if (toTrt.mMD.getType() == 18) {
                                Utilitaires.setStatusIrrigation(toTrt, infoBundle);
                            }
                            toTrt.mCD.setByNet(true);
                            DataManager.saveProduct(toTrt,  true);
                        }
                        else
                        {
                            if (toTrt.mMD.getType() == 67) {
                                ArrayList<Bundle> ListinfoBundle = resultBundle.getParcelableArrayList("statut");

                                if (ListinfoBundle != null) {
                                    Utilitaires.setStatusRelay(toTrt, ListinfoBundle);
                                    toTrt.mCD.setByNet(true);
                                    DataManager.saveProduct(toTrt,  true);
                                }
                            }

                        }
                        mIndexProductArray++;
                        new Handler().post(mCheckWFRunnable);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Rebuilds each BLE product's device from mBleOnlineBundle: the device is cleared first, then
     * set when the product's MAC is a key. Matched entries are removed and the rest dropped, so
     * devices with no stored product are discarded. With an empty bundle, every BLE product ends
     * with no device.
     */
    private void checkBleDevicesActive () {
        for (Product p : mApp.mProductArray)  {
            if (WFBLUtils.isBluetooth(p.mMD.getType())) {
                p.mCD.setBluetoothDevice(null);
                for (String key : mBleOnlineBundle.keySet()) {
                    if (key.equals(p.mMD.getAddress())) {
                        BluetoothDevice device = mBleOnlineBundle.getBundle(key).getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
                        p.mCD.setBluetoothDevice(device);

                        mBleOnlineBundle.remove(key);
                        break;
                    }
                }
            }
        }
        mBleOnlineBundle.clear();
        mHomeListAdapter.notifyDataSetChanged();
    }

    /**
     * Stops and releases the scanner and forgets the devices seen; exceptions while stopping are
     * ignored.
     */
    @Override
    protected void cancelBleScanner() {
        try {
            if (mBleOnlineBundle != null) {
                mBleOnlineBundle.clear();
            }
            if (mBleScanner != null) {
                mBleScanner.stopBLEScanDevices();
                mBleScanner = null;
            }
        } catch (Exception e) {

        }
    }



    /**
     * Replaces any running scanner; results go to mBleHandler.
     */
    private void startBleScanner() {

        if (mBleScanner != null) {
            cancelBleScanner();
        }
        mBleScanner = new MaitreAction_ScanGeneral(mApp, mBleHandler, 0, mScanDuration, Tools.getClientID(mApp.getPackageName()));

        if (mBleScanner != null) {
            // When the start fails, the adapter is toggled and the LAN loop resumes, so the start
            // is tried again on a later round.
            if (mBleScanner.startBLEScanDevices() == false) {
                restartBle();
                cancelBleScanner();
                // cancelBleScanner has just cleared the bundle, so every BLE product loses its
                // device here.
                checkBleDevicesActive();
                mCheckLANHandler.post(mCheckLANRunnable);
            }
        }
    }

    /**
     * The adapter is disabled when on and enabled when off; the second test reads the state again
     * after the disable call.
     */
    private void restartBle () {
        if ( BluetoothAdapter.getDefaultAdapter().isEnabled() )
            BluetoothAdapter.getDefaultAdapter().disable();
        if ( !BluetoothAdapter.getDefaultAdapter().isEnabled() )
            BluetoothAdapter.getDefaultAdapter().enable();
    }

    @Override
    protected void askBTActivation() {
        if (mBleFeature && mApp.getBleAllowedPreference()) {
            // we ask for BleBluetooth activation
            if (!mApp.isBluetoothLEStarted()) {
                Intent askIntent = new Intent( this, AskBleActivity.class);
                askIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivityForResult(askIntent, 16705);
            }
            else
                mBleAllowed = true;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case 16705:
                if (resultCode == Activity.RESULT_OK) {
                    mBleAllowed = true;
                }
                mJustAskedBTActivation = true;
                break;
        }
    }

    /**
     * Starts the web-server pass unless one is already running. Without the web server, it goes
     * straight to the LAN loop. mbVerifON stays true until the list answer or the identification
     * answer ends the pass.
     */
    private void verifieProduitsInternet() {
        Log.e("verifieProduitsInternet", "start");
        if (!mbVerifON) {
            if (mbUseSrvWeb) {
                ModifieUICheckON(true);
                mbVerifON = true;
                mForScanHTTP.decouvreListeServeur(mRecupServeurInternetHandler, "remote-service.example", mApp.GetPreferenceGID());
            } else {
                mbVerifON = false;
                ModifieUICheckON(false);
                mCheckLANHandler.post(mCheckLANRunnable);
            }
        }
    }

    // Traitement de la réponse du serveur
    private void traiteListeSiteDePreference()  {
        boolean bTrouve;
        boolean bProduitAVerifier = false;
        ArrayList<Product> productArray = new ArrayList<Product>();

        // Only the first unknown server ID is identified. ajouteProduitDuServeurInternet saves it
        // and calls verifieProduitsInternet again, so unknown IDs are added one per round. The
        // index is parked at 0x10000 meanwhile so no per-product step acts.
        mIndexProductArray = 0x10000;

        // Stored products come from DataManager rather than mApp.mProductArray, so a product saved
        // in an earlier round counts as known.
        productArray = DataManager.getAllProductsInOrder();

        // Boucle sur tous les produits trouvés par la réponse serveur : les éléments renvoyés sont les identifiants de chaque produit connecté
        ArrayList<String> resultID;
        resultID = mForScanHTTP.getListeIDsServeur();
        if (resultID != null) {
            for (String idWEB : resultID) {
                bTrouve = false;
                for (Product trt : productArray) {
                    // Recherche du produit dans notre liste de produits
                    if (trt != null) {
                        if (trt.mMD.getIDWeb().equals(idWEB)) {
                            bTrouve = true;
                            break;
                        }
                    }
                }
                if (bTrouve == false){
                    mTempProduct = new Product();
                    mTempProduct.mMD.setIDWeb(idWEB);
                    mTempProduct.mCD.setByWebSrv(true);
                    mTempProduct.SetHTTPLink(mApp.mHTTPLink);
                    bProduitAVerifier = mTempProduct.Identifie(mRecupServeurInternetHandler, true, "remote-service.example", mApp.GetPreferenceGID());
                    break;
                }

            }
        }

        // When no identification was sent (no IDs, all known, or the request failed), the list is
        // reloaded and the LAN loop takes over.
        if (!bProduitAVerifier) {
            listRefresh();
            // Il n'y a aucun site en cours de vérification, même pas un produit (on continue alors)
            mbVerifON = false;
            ModifieUICheckON(false);
            mCheckLANHandler.post(mCheckLANRunnable);
        }

    }


    void ajouteProduitDuServeurInternet() {
        Product newProduct;
        // Types 18, 67 and 1 get their own classes; any other type falls back to WFMB_US.
        if (mTempProduct.mMD.getType() == 18)
            newProduct = new WFIS(mApp.mHTTPLink);
        else if (mTempProduct.mMD.getType() == 67)
            newProduct = new WFOL(mApp.mHTTPLink);
        else if (mTempProduct.mMD.getType() == 1)
            newProduct = new WFMB_EU(mApp.mHTTPLink);
        else
            newProduct = new WFMB_US(mApp.mHTTPLink);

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

        // Only web-server reachability is set, and the parent serial is emptied, before saving;
        // the pass then resumes to look for the next unknown ID.
        newProduct.mCD.setByWebSrv(true);
        // -------------------------------------------------------------------------------
        // enregistrer le produit
        DataManager.saveProduct(newProduct,  true);
        mbVerifON = false;
        verifieProduitsInternet();

    }



}
