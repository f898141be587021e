/*
 * Reads and writes a relay module's line configuration through the relaycfg resource. A GET reply
 * with a "lines" key is decoded into mRDToUse with RelayData.jsonDecode. A POST body is the given
 * RelayData encoded with jsonEncode. The POST reply gives only a status code.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayData;

import org.json.JSONObject;

/**
 * Configuration des 4 lignes d'un module relais WF-OL (ressource relaycfg), au format JSON de
 * RelayData. La lecture remplit mRDToUse ; l'ecriture envoie le RelayData donne.
 */
public class URLRelaycfg extends BaseGestionURL
{
    public URLRelaycfg(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_RELAYCFG;
    }

    @Override
    protected boolean constitueGET()
    {
        // No GET is built without an mRDToUse, because the reply is decoded into it.
        return mParent.mRDToUse != null;
    }

    @Override
    protected boolean constituePOST(Object commande)
    {
        // There is no try/catch here, so a command that is not a RelayData, or an exception from
        // jsonEncode, leaves the method as an exception.
        JSONObject jsonObj = new JSONObject();

        ((RelayData) commande).jsonEncode(jsonObj);
        mPostRequest = jsonObj.toString();

        return true;
    }

    @Override
    protected String donneURL()
    {
        return mParent.donneURLModule(mbUseServeur, mURLServeurStr, "relaycfg");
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

                // A 200 reply without "lines" becomes 19, and mRDToUse is left as it was.
                if ( jsonObj.has("lines") )
                    mParent.mRDToUse.jsonDecode(jsonObj);
                else
                    errorCode = 19;
            }
        }
        catch(Exception ignored)
        {
            errorCode = 19;
        }

        return errorCode;
    }

    @Override
    protected int litReponsePOST(String Resultat)
    {
        // Only the status code is read back after writing the configuration.
        return Utils.litErreur(Resultat);
    }
}
