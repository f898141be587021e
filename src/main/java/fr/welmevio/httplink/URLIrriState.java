package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;

import org.json.JSONObject;

/**
 * Etat d'un module d'irrigation (ressource irristate). La lecture, et l'ecriture d'une mise en
 * marche ou d'un arret (ChangeEtatIrrigation), rendent l'etat, range dans mISDToUse/mGDToUse.
 */
public class URLIrriState extends BaseGestionURL
{
    public URLIrriState(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_IRRISTATE;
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
            ChangeEtatIrrigation cei = (ChangeEtatIrrigation) commande;
            JSONObject jsonObj = new JSONObject();

            // A l'arret, raindelay donne les jours d'arret (255 : permanent)
            jsonObj.put("state", cei.mbON ? 1 : 0);
            if ( !cei.mbON )
                jsonObj.put("raindelay", cei.mRainDelay);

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
        return mParent.donneURLModule(mbUseServeur, mURLServeurStr, "irristate");
    }

    @Override
    protected int litReponseGET(String Resultat)
    {
        return litReponsePOSTGETIrriState(Resultat);
    }

    @Override
    protected int litReponsePOST(String Resultat)
    {
        return litReponsePOSTGETIrriState(Resultat);
    }
}
