/*
 * Handles the installation resource of a module being set up, always at
 * CtesWFBL.ADDRESSE_INSTALLATION with the module's MID in the path. constitueGET (from
 * mWFInstToUse) or constituePOST (from the command) stores that MID in mMID. donneURL then reads
 * it, so a constitue method must run before the URL is built. The GET reply fills mWFInstToUse,
 * including the list of networks the module sees. The POST reply gives only a status code.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installation d'un module (ressource installation), a l'adresse d'installation. La lecture
 * remplit mWFInstToUse, dont les reseaux vus par le module ; l'ecriture envoie les reglages en
 * point d'acces (InstalleWFEnAP, mode CtesWFBL.MODE_AP) ou en client (InstalleWFEnClient, mode 1).
 */
public class URLInstallation extends BaseGestionURL
{
    /**
     * MID placed in the URL path; it holds whatever the last constitue call stored.
     */
    private String mMID = "";

    public URLInstallation(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_INSTALLATION;
    }

    @Override
    protected boolean constitueGET()
    {
        // mWFInstToUse must already carry the MID; an empty one gives the path
        // "/v1/module//installation".
        mMID = mParent.mWFInstToUse.mMID;

        return true;
    }

    @Override
    protected boolean constituePOST(Object commande)
    {
        boolean bRlt = true;

        try
        {
            JSONObject jsonObj = new JSONObject();

            // Any command that is not an InstalleWFEnAP is cast to InstalleWFEnClient; another
            // type throws ClassCastException, which the catch turns into false.
            if ( commande instanceof InstalleWFEnAP )
            {
                InstalleWFEnAP iap = (InstalleWFEnAP) commande;

                mMID = iap.mMID;
                // The two modes send different keys: access point sends nom, ssid, securite, pwd
                // and canal; client sends msn, name, ssidname and pwd.
                jsonObj.put("mode", CtesWFBL.MODE_AP);
                jsonObj.put("nom", iap.mNom);
                jsonObj.put("ssid", iap.mSSID);
                jsonObj.put("securite", iap.mSecurite);
                jsonObj.put("pwd", iap.mPWD);
                jsonObj.put("canal", iap.mCanal);
            }
            else
            {
                InstalleWFEnClient icl = (InstalleWFEnClient) commande;

                mMID = icl.mMID;
                jsonObj.put("mode", 1);
                jsonObj.put("msn", icl.mMSN);
                jsonObj.put("name", icl.mName);
                jsonObj.put("ssidname", icl.mSSIDName);
                jsonObj.put("pwd", icl.mPWD);
            }

            mPostRequest = jsonObj.toString();
        }
        catch(Exception ignored)
        {
            bRlt = false;
        }

        return bRlt;
    }

    @Override
    protected String donneURL()
    {
        // For a MID of "A1", the path is "/v1/module/A1/installation" on the installation address,
        // whatever mbUseServeur says.
        return mParent.donneURL(CtesWFBL.ADDRESSE_INSTALLATION, "/v1/module/" + mMID + "/installation");
    }

    @Override
    protected int litReponseGET(String Resultat)
    {
        int errorCode = Utils.litErreur(Resultat);

        try
        {
            if ( errorCode == 200 )
            {
                JSONObject jsonObj = new JSONObject(Resultat);
                WFEnInstallation wfInst = mParent.mWFInstToUse;

                // The mid read back overwrites the one that built the URL, so the next request
                // uses the module's own value.
                wfInst.mMID        = jsonObj.getString("mid");
                wfInst.mMType      = jsonObj.getInt("mtype");
                wfInst.mNbOut      = jsonObj.getInt("nbout");
                wfInst.mAdresseMac = jsonObj.getString("adressemac");
                wfInst.mMSN        = jsonObj.getString("msn");
                wfInst.mVSoft      = jsonObj.getString("vsoft");
                wfInst.mIHard      = jsonObj.getString("ihard").charAt(0);
                wfInst.mNom        = jsonObj.getString("nom");
                wfInst.mSSID       = jsonObj.getString("ssid");
                wfInst.mWebSrv     = jsonObj.getInt("websrv");
                wfInst.mWebURL     = jsonObj.getString("weburl");
                wfInst.mWebGID     = jsonObj.getString("webgid");
                wfInst.mWebSite    = jsonObj.getString("website");

                JSONArray jsonHotspots = jsonObj.getJSONArray("hotspots");

                // The list is cleared before the refill, so repeated reads do not pile up entries;
                // an empty "hotspots" array leaves it empty, and a hotspot lacking a key leaves
                // only the ones added before it.
                wfInst.listeHotSpots.clear();
                for (int i = 0; i < jsonHotspots.length(); i++)
                {
                    JSONObject jsonHotspot = jsonHotspots.getJSONObject(i);
                    UnHotspotInstallation hotspot = new UnHotspotInstallation();

                    hotspot.mSSID     = jsonHotspot.getString("ssid");
                    hotspot.mSecurite = jsonHotspot.getString("securite");
                    hotspot.mRSSI     = jsonHotspot.getInt("rssi");
                    hotspot.mCanal    = jsonHotspot.getInt("canal");
                    wfInst.listeHotSpots.add(hotspot);
                }
            }
        }
        catch(Exception ignored)
        {
            // A missing key or malformed body turns a 200 into 19; the fields set before the
            // failure keep their new values.
            errorCode = 19;
        }

        return errorCode;
    }

    @Override
    protected int litReponsePOST(String Resultat)
    {
        // Only the status code is read from the reply to the settings POST.
        return Utils.litErreur(Resultat);
    }
}
