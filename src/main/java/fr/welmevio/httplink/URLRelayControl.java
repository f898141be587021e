package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayStatusData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Commande manuelle des lignes d'un module relais WF-OL (ressource relaycontrol) : pour chaque
 * ligne (n de 1 a 4) l'etat voulu (0 arret, 1 marche, 2 auto) et la duree de marche en minutes.
 * La reponse est l'etat des lignes, range dans mRSDToUse.
 */
public class URLRelayControl extends BaseGestionURL
{
    public URLRelayControl(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_RELAYCONTROL;
    }

    @Override
    protected boolean constituePOST(Object commande)
    {
        boolean bRlt = true;

        try
        {
            RelayStatusData rsd = (RelayStatusData) commande;
            JSONArray jsonLignes = new JSONArray();

            for (int i = 0; i < CtesWFBL.REL_MAX_LIGNES; i++)
            {
                JSONObject jsonLigne = new JSONObject();

                jsonLigne.put("n", i + 1);
                jsonLigne.put("state", rsd.getState(i));
                jsonLigne.put("time", rsd.getONTime(i));
                jsonLignes.put(jsonLigne);
            }

            mPostRequest = new JSONObject().put("lines", jsonLignes).toString();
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
        return mParent.donneURLModule(mbUseServeur, mURLServeurStr, "relaycontrol");
    }

    @Override
    protected int litReponsePOST(String Resultat)
    {
        return litReponsePOSTGETRelayState(Resultat);
    }
}
