package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;

/**
 * "GET OTAFU" (ressource otafu) : demande au module, avant l'envoi de ses images par
 * POST multipart sur la meme ressource (Otafu), ce qu'il accepte de mettre a jour.
 */
public class URLOtafu extends BaseGestionURL
{
    // MID du module en installation (demandeOTAFU), sinon null : le module est mMDToUse
    private String mMIDInstallation = null;

    public URLOtafu(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_OTAFU;
    }

    // Le module en installation est a l'adresse d'installation
    public boolean demandeOTAFU(WFEnInstallation wfInst, boolean useServeur)
    {
        mMIDInstallation = wfInst.mMID;

        return lecture(useServeur, "", "");
    }

    @Override
    protected boolean constitueGET()
    {
        return true;
    }

    @Override
    protected String donneURL()
    {
        if ( mMIDInstallation != null )
            return mParent.donneURL(CtesWFBL.ADDRESSE_INSTALLATION, "/v1/module/" + mMIDInstallation + "/otafu");

        return mParent.donneURLModule(mbUseServeur, mURLServeurStr, "otafu");
    }

    @Override
    protected int litReponseGET(String Resultat)
    {
        return Utils.litErreur(Resultat);
    }
}
