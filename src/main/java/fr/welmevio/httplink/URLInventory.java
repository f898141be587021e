/*
 * Reads and changes a radio master's association table through the inventory resource.
 * constituePOST builds the body from a CommandeAssociation: a flag and the MSNs to associate or
 * dissociate. GET and POST replies are both checked by litReponseInventaire, which decodes the
 * whole reply object into mMBTAToUse. The status comes from Utils.litErreur, and 19 stands for a
 * reply without a table or one that fails to parse.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Table des 8 produits radio associes a un maitre radio WF-MB (ressource inventory), au format
 * JSON de MBTableauAssociation. La lecture, et l'ecriture d'une (dis)association
 * (CommandeAssociation), rendent la table, rangee dans mMBTAToUse.
 */
public class URLInventory extends BaseGestionURL
{
    public URLInventory(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_INVENTORY;
    }

    @Override
    protected boolean constitueGET()
    {
        // No GET is built without an mMBTAToUse, since the reply is decoded into it unchecked.
        return mParent.mMBTAToUse != null;
    }

    @Override
    protected boolean constituePOST(Object commande)
    {
        boolean bRlt = true;

        try
        {
            CommandeAssociation ca = (CommandeAssociation) commande;
            JSONObject jsonObj = new JSONObject();

            // true becomes "association":1 and false becomes 0, and the MSN table is sent as a
            // JSON array under "msn".
            jsonObj.put("association", ca.mbAssociation ? 1 : 0);
            jsonObj.put("msn", new JSONArray(ca.mTblAssocieDissocie));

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
        return mParent.donneURLModule(mbUseServeur, mURLServeurStr, "inventory");
    }

    @Override
    protected int litReponseGET(String Resultat)
    {
        return litReponseInventaire(Resultat);
    }

    @Override
    protected int litReponsePOST(String Resultat)
    {
        return litReponseInventaire(Resultat);
    }

    private int litReponseInventaire(String Resultat)
    {
        int errorCode = Utils.litErreur(Resultat);

        try
        {
            if ( errorCode == 200 )
            {
                JSONObject jsonObj = new JSONObject(Resultat);

                // Les cases absentes de la reponse sont libres
                if ( jsonObj.has("wfxpx") )
                {
                    // If jsonDecode throws after this reset, the table stays emptied and the
                    // method returns 19.
                    mParent.mMBTAToUse.doReset();
                    mParent.mMBTAToUse.jsonDecode(jsonObj);
                }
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
}
