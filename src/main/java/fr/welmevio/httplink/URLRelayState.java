/*
 * Reads the state of a relay module's lines through the relaystate resource, directly or through
 * the server as mbUseServeur selects. The reply goes through the inherited
 * litReponsePOSTGETRelayState, the same parser that handles URLRelayControl's POST reply.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;

/**
 * Etat des 4 lignes d'un module relais WF-OL (ressource relaystate), range dans mRSDToUse.
 */
public class URLRelayState extends BaseGestionURL
{
    public URLRelayState(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_RELAYSTATE;
    }

    @Override
    protected boolean constitueGET()
    {
        // The read needs no body and no target check, so the GET is always built.
        return true;
    }

    @Override
    protected String donneURL()
    {
        return mParent.donneURLModule(mbUseServeur, mURLServeurStr, "relaystate");
    }

    @Override
    protected int litReponseGET(String Resultat)
    {
        return litReponsePOSTGETRelayState(Resultat);
    }
}
