/*
 * Reads and writes a module's information resource. A GET needs no body. A POST body is chosen by
 * the command string, "nom" or "internet", and its values are taken from mGDToUse. GET and POST
 * replies are both parsed by litReponseInformation. It splits the identity between mMDToUse (type,
 * outputs, MAC, serial, software, hardware index, web ID) and mGDToUse (name, installation SSID,
 * web server settings).
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;

import org.json.JSONObject;

/**
 * Identite et reglages internet d'un module (ressource information). La lecture remplit
 * mMDToUse/mGDToUse ; l'ecriture envoie le nom ("nom") ou les reglages du serveur web
 * ("internet") pris dans mGDToUse, et la reponse, l'identite a jour, est relue de meme.
 */
public class URLInformation extends BaseGestionURL
{
    public URLInformation(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_INFORMATION;
    }

    @Override
    protected boolean constitueGET()
    {
        return true;
    }

    @Override
    protected boolean constituePOST(Object commande)
    {
        boolean bRlt = true;

        try
        {
            JSONObject jsonObj = new JSONObject();

            // The literal is compared first, so a null command gives no exception; null or any
            // other string leaves bRlt false, although "{}" is still stored in mPostRequest.
            if ( "nom".equals(commande) )
            {
                jsonObj.put("nom", mParent.mGDToUse.getName());
            }
            else if ( "internet".equals(commande) )
            {
                // The four web server keys always go together, so a POST of "internet" rewrites
                // all of them from mGDToUse in one request.
                jsonObj.put("websrv", mParent.mGDToUse.getWebSrv());
                jsonObj.put("weburl", mParent.mGDToUse.getWebURL());
                jsonObj.put("webgid", mParent.mGDToUse.getWebGID());
                jsonObj.put("website", mParent.mGDToUse.getWebSite());
            }
            else
                bRlt = false;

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
        return mParent.donneURLModule(mbUseServeur, mURLServeurStr, "information");
    }

    @Override
    protected int litReponseGET(String Resultat)
    {
        return litReponseInformation(Resultat);
    }

    @Override
    protected int litReponsePOST(String Resultat)
    {
        return litReponseInformation(Resultat);
    }

    // Retourne 200, le code de {"error":N}, ou 19 si une cle manque
    private int litReponseInformation(String Resultat)
    {
        // Only a 200 from Utils.litErreur leads to parsing; any other code is returned as is, and
        // both data objects are left untouched.
        int errorCode = Utils.litErreur(Resultat);

        try
        {
            if ( errorCode == 200 )
            {
                JSONObject jsonObj = new JSONObject(Resultat);

                // Le type d'abord : il borne le nombre de voies
                mParent.mMDToUse.setType(jsonObj.getInt("mtype"));
                mParent.mMDToUse.setNbOut(jsonObj.getInt("nbout"));
                mParent.mMDToUse.setAddress(jsonObj.getString("adressemac"));
                mParent.mMDToUse.setSN(jsonObj.getString("msn"));
                mParent.mMDToUse.setVSoft(jsonObj.getString("vsoft"));
                // Only the first character of "ihard" is kept; an empty string throws
                // StringIndexOutOfBoundsException, which ends up as 19.
                mParent.mMDToUse.setIHard(jsonObj.getString("ihard").charAt(0));
                mParent.mMDToUse.setIDWeb(jsonObj.getString("mid"));

                mParent.mGDToUse.setName(jsonObj.getString("nom"));
                mParent.mGDToUse.setSsidInstall(jsonObj.getString("ssid"));
                mParent.mGDToUse.setWebSrv(jsonObj.getInt("websrv"));
                mParent.mGDToUse.setWebURL(jsonObj.getString("weburl"));
                mParent.mGDToUse.setWebGID(jsonObj.getString("webgid"));
                mParent.mGDToUse.setWebSite(jsonObj.getString("website"));
            }
        }
        catch(Exception ignored)
        {
            // The setters stop at the first missing key, so the values copied before it stay in
            // mMDToUse/mGDToUse while the method returns 19.
            errorCode = 19;
        }

        return errorCode;
    }
}
