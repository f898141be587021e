package fr.welmevio.xmllink;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.wfblbases.CommunicationData;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.MBStatusData;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblbases.WFBLUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

//------------------------------------------------------------------------------------------------------
/**
 * The XML link of the application (first generation modules, software major version 1): the data
 * of the product being handled (set by the product before each exchange) and the XML scan of the
 * LAN. The scan asks each address of the phone's Wi-Fi /24 for an identification (or only the
 * install address of a module in install mode) and posts NOTIFICATION_END_SCANXML once done.
 */
public class XML_BaseLink {
//------------------------------------------------------------------------------------------------------
    public Context mContext;

    public ManufacturerData mMDToUse;
    public GeneralData mGDToUse;
    public CommunicationData mCDToUse;
    public IrrigationData mIDToUse;
    public IrrigationStatusData mISDToUse;
    public MBStatusData mMBSDToUse;
    public MBTableauAssociation mMBTAToUse;

    private ArrayList<UnWFForAdd> mListeWFToAdd = new ArrayList<UnWFForAdd>();
    // Each scan has its number; a stopped or replaced scan posts nothing.
    private volatile int mNumDecouverte = 0;

    // Timeout of one probe on the LAN, and number of addresses probed at once
    private static final int HRSTEMPS_SONDE = 500;
    private static final int NB_SONDES_SIMULTANEES = 32;

    //------------------------------------------------------------------------------------------------------
    public XML_BaseLink(Context context) {
        mContext = context;
    }
    //------------------------------------------------------------------------------------------------------
    public boolean estConnecteEnWifi() {
        return WFBLUtils.isWifiConnected(mContext);
    }
    //------------------------------------------------------------------------------------------------------
    public ArrayList<UnWFForAdd> getListeWFToAdd() {
        return mListeWFToAdd;
    }
    //------------------------------------------------------------------------------------------------------
    public void clearAllLists() {
        mListeWFToAdd = new ArrayList<UnWFForAdd>();
    }
    //------------------------------------------------------------------------------------------------------
    public void stoppeDecouverteLAN() {
        mNumDecouverte++;
    }
    //------------------------------------------------------------------------------------------------------
    /**
     * Posts what=11 to the handler, obj TRUE (the scan is over), data "iserror" (the scan could not
     * run: no Wi-Fi address), "isinstall" with the module's "informations" when a module answered on
     * the install address; the modules found on the LAN are in getListeWFToAdd().
     */
    public void decouvreLAN(final Handler handler, final boolean onlyInstallAddress) {
        final int numDecouverte = ++mNumDecouverte;
        final int ipWifi = adresseWifi();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle(3);
                data.putBoolean("iserror", false);
                data.putBoolean("isinstall", false);
                if (onlyInstallAddress) {
                    XmlInstall xmlInstall = new XmlInstall();
                    Bundle infoBundle = null;
                    try {
                        String answer = TcpManager.echange(CtesWFBL.ADDRESSE_INSTALLATION, xmlInstall.identificationRequest(), 2000);
                        infoBundle = xmlInstall.parseXml(answer).getBundle("informations");
                    } catch (Exception e) {
                        // no module on the install address
                    }
                    if (infoBundle != null) {
                        data.putBoolean("isinstall", true);
                        data.putBundle("informations", infoBundle);
                    }
                }
                else if (ipWifi == 0) {
                    data.putBoolean("iserror", true);
                }
                else {
                    ArrayList<UnWFForAdd> trouves = sondeLAN(ipWifi);
                    if (numDecouverte == mNumDecouverte)
                        mListeWFToAdd = trouves;
                }
                if (numDecouverte == mNumDecouverte) {
                    Message msg = handler.obtainMessage(CtesWFBL.NOTIFICATION_END_SCANXML, Boolean.TRUE);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }
    //------------------------------------------------------------------------------------------------------
    // IPv4 address of the phone on Wi-Fi (byte 0 = first number), 0 when not connected
    private int adresseWifi() {
        try {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.getConnectionInfo().getIpAddress();
        } catch (Exception e) {
            return 0;
        }
    }
    //------------------------------------------------------------------------------------------------------
    /**
     * Asks the addresses of the /24 for an identification; each module that answers is one
     * UnWFForAdd, in address order.
     */
    private ArrayList<UnWFForAdd> sondeLAN(int ipWifi) {
        final String prefixe = String.format("%d.%d.%d.", ipWifi & 0xFF, (ipWifi >> 8) & 0xFF, (ipWifi >> 16) & 0xFF);
        final int moi = (ipWifi >>> 24);
        final UnWFForAdd[] reponses = new UnWFForAdd[256];
        final int numDecouverte = mNumDecouverte;

        ExecutorService sondes = Executors.newFixedThreadPool(NB_SONDES_SIMULTANEES);
        // the phone itself and the install address (asked by the install pass) are left out
        final String adresseInstallation = WFBLUtils.adresseLocale(CtesWFBL.ADDRESSE_INSTALLATION);
        for (int i = 1; i < 255; i++) {
            if (i == moi || adresseInstallation.equals(prefixe + i))
                continue;
            final int hote = i;
            sondes.execute(new Runnable() {
                @Override
                public void run() {
                    if (numDecouverte == mNumDecouverte)
                        reponses[hote] = identifie(prefixe + hote);
                }
            });
        }
        sondes.shutdown();
        try {
            sondes.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            sondes.shutdownNow();
        }

        ArrayList<UnWFForAdd> trouves = new ArrayList<UnWFForAdd>();
        for (UnWFForAdd wf : reponses) {
            if (wf != null)
                trouves.add(wf);
        }
        return trouves;
    }
    //------------------------------------------------------------------------------------------------------
    private UnWFForAdd identifie(String ip) {
        XmlModule xmlModule = new XmlModule();
        try {
            String answer = TcpManager.echange(ip, xmlModule.identificationRequest(), HRSTEMPS_SONDE);
            Bundle infoBundle = xmlModule.parseXml(answer).getBundle("informations");
            if (infoBundle == null)
                return null;

            UnWFForAdd wf = new UnWFForAdd();
            String mac = infoBundle.getString("adressemac");
            wf.mAdIP = ip;
            wf.mMacAddr = String.format("%s:%s:%s:%s:%s:%s", mac.substring(0, 2), mac.substring(2, 4), mac.substring(4, 6), mac.substring(6, 8), mac.substring(8, 10), mac.substring(10, 12));
            wf.mMSN = xmlModule.getSernoString();
            wf.mMType = WFBLUtils.getWFMTypeFromMSN(wf.mMSN);
            wf.mNbVoies = WFBLUtils.getWFNbOutFromMSN(wf.mMSN);
            wf.mVSoft = infoBundle.getString("software", "");
            wf.mIHard = infoBundle.getString("hardware", "");
            wf.mNom = infoBundle.getString("nom", "");
            wf.mbInstallation = false;
            return wf;
        } catch (Exception e) {
            // nothing (or no module) at this address
            return null;
        }
    }
}
