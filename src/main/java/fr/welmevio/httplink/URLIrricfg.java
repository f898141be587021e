/*
 * Reads and writes a module's irrigation configuration through the irricfg resource. A GET reply
 * that holds both "valves" and "programs" is decoded into mIDToUse with IrrigationData.jsonDecode.
 * A POST body is the given IrrigationData encoded with jsonEncode. The POST reply gives only a
 * status code.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationData;

import org.json.JSONObject;

/**
 * Configuration d'irrigation d'un module (ressource irricfg) : stations et programmes, au format
 * JSON de IrrigationData. La lecture remplit mIDToUse ; l'ecriture envoie l'IrrigationData donne.
 */
public class URLIrricfg extends BaseGestionURL
{
    public URLIrricfg(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_IRRICFG;
    }

    @Override
    protected boolean constitueGET()
    {
        // No GET is built without an mIDToUse, because the reply is decoded into it.
        return mParent.mIDToUse != null;
    }

    @Override
    protected boolean constituePOST(Object commande)
    {
        // There is no try/catch here, so a command of another type or an exception from jsonEncode
        // leaves the method as an exception instead of a false return.
        JSONObject jsonObj = new JSONObject();

        ((IrrigationData) commande).jsonEncode(jsonObj);
        mPostRequest = jsonObj.toString();

        return true;
    }

    @Override
    protected String donneURL()
    {
        return mParent.donneURLModule(mbUseServeur, mURLServeurStr, "irricfg");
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

                // Both keys must be present before decoding; otherwise the code is 19 and mIDToUse
                // is left as it was.
                if ( jsonObj.has("valves") && jsonObj.has("programs") )
                    mParent.mIDToUse.jsonDecode(jsonObj);
                else
                    errorCode = 19;
            }
        }
        catch(Exception ignored)
        {
            // A non-JSON body or an exception from jsonDecode turns a 200 into 19.
            errorCode = 19;
        }

        return errorCode;
    }

    @Override
    protected int litReponsePOST(String Resultat)
    {
        return Utils.litErreur(Resultat);
    }
}
