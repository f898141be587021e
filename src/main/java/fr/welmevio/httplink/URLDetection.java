/*
 * Reads and drives a radio master's detection resource through the BaseGestionURL hooks.
 * constituePOST turns a CommandeDetection into a JSON body. donneURL targets the module's
 * "detection" resource, either directly or through the server as mbUseServeur selects. Both the
 * GET and the POST replies go through litReponseDetection, which copies the detection state into
 * the parent's mMBSDToUse. The status comes from Utils.litErreur, and 19 replaces it when a 200
 * reply cannot be parsed or lacks a key.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;

import org.json.JSONObject;

/**
 * Detection d'un produit radio par un maitre radio WF-MB (ressource detection). L'ecriture met la
 * detection en marche ou a l'arret (CommandeDetection) ; la lecture et la reponse a l'ecriture
 * rendent l'etat de la detection et le produit detecte ("msn" vide : aucun), ranges dans
 * mMBSDToUse.
 */
public class URLDetection extends BaseGestionURL
{
    public URLDetection(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_DETECTION;
    }

    @Override
    protected boolean constitueGET()
    {
        // Returns false when there is no mMBSDToUse to fill, because litReponseDetection writes
        // into it without a null check.
        return mParent.mMBSDToUse != null;
    }

    @Override
    protected boolean constituePOST(Object commande)
    {
        boolean bRlt = true;

        try
        {
            CommandeDetection cd = (CommandeDetection) commande;
            JSONObject jsonObj = new JSONObject();

            // The flag is sent as an integer, so true gives "detection":1 and false gives 0; a
            // command of the wrong type throws ClassCastException, which the catch turns into
            // false.
            jsonObj.put("detection", cd.mbActiveDetection ? 1 : 0);
            jsonObj.put("categorie", cd.mCategorie);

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
        return mParent.donneURLModule(mbUseServeur, mURLServeurStr, "detection");
    }

    @Override
    protected int litReponseGET(String Resultat)
    {
        return litReponseDetection(Resultat);
    }

    @Override
    protected int litReponsePOST(String Resultat)
    {
        return litReponseDetection(Resultat);
    }

    private int litReponseDetection(String Resultat)
    {
        int errorCode = Utils.litErreur(Resultat);

        try
        {
            if ( errorCode == 200 )
            {
                JSONObject jsonObj = new JSONObject(Resultat);

                // The stored state is reset before the setters run, so a reply that fails on a
                // later key leaves the object reset and only partly filled.
                mParent.mMBSDToUse.doReset();
                mParent.mMBSDToUse.setDetectionEnCours(jsonObj.getInt("detection") == 1);
                mParent.mMBSDToUse.setCategorieDetectee(jsonObj.getInt("categorie"));
                mParent.mMBSDToUse.setDetectedMSN(jsonObj.getString("msn"));
                mParent.mMBSDToUse.setDetectedNom(jsonObj.getString("nom"));
                mParent.mMBSDToUse.setDetectedType(jsonObj.getString("type"));
            }
        }
        catch(Exception ignored)
        {
            // Any non-JSON body or missing key turns a 200 into 19, even if some setters above
            // have already run.
            errorCode = 19;
        }

        return errorCode;
    }
}
