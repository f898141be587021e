/*
 * Fetches the MIDs of a site's modules from the web server and appends them to
 * mParent.mListeIDsServeur. There is no POST; only the GET reply's "modules" array is read.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Liste des MID des modules d'un site, demandee au serveur web du site (en-tete gid) ; rangee
 * dans la liste des ID du lien.
 */
public class URLListeID extends BaseGestionURL
{
    public URLListeID(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_LISTE_ID;
    }

    @Override
    protected boolean constitueGET()
    {
        return true;
    }

    @Override
    protected String donneURL()
    {
        // The server address mURLServeurStr is always used, whatever mbUseServeur says.
        return mParent.donneURL(mURLServeurStr, "/v1/modules");
    }

    @Override
    protected int litReponseGET(String Resultat)
    {
        int errorCode = Utils.litErreur(Resultat);

        try
        {
            if ( errorCode == 200 )
            {
                JSONArray jsonIDs = new JSONObject(Resultat).getJSONArray("modules");

                // The loop holds the list's lock throughout, so code that locks the same list sees
                // either none or all of this reply's IDs.
                synchronized (mParent.mListeIDsServeur)
                {
                    // IDs are appended; the list is not cleared here, so each successful read adds
                    // its IDs after those already there.
                    for (int i = 0; i < jsonIDs.length(); i++)
                        mParent.mListeIDsServeur.add(jsonIDs.getString(i));
                }
            }
        }
        catch(Exception ignored)
        {
            // A missing "modules" array or a non-JSON body turns a 200 into 19.
            errorCode = 19;
        }

        return errorCode;
    }
}
