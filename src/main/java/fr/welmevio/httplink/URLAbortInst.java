package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;

/**
 * Fin d'installation sans nouveaux reglages (ressource abortinst, a l'adresse d'installation) :
 * le module garde ses reglages et quitte le mode installation.
 */
public class URLAbortInst extends BaseGestionURL
{
    private String mMID = "";

    public URLAbortInst(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_ABORTINST;
    }

    // commande : le MID du module
    @Override
    protected boolean constituePOST(Object commande)
    {
        mMID = (String) commande;
        mPostRequest = "{}";

        return true;
    }

    @Override
    protected String donneURL()
    {
        return mParent.donneURL(CtesWFBL.ADDRESSE_INSTALLATION, "/v1/module/" + mMID + "/abortinst");
    }

    @Override
    protected int litReponsePOST(String Resultat)
    {
        return Utils.litErreur(Resultat);
    }
}
