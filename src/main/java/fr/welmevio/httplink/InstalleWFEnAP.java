package fr.welmevio.httplink;

/**
 * Reglages d'installation d'un module en point d'acces (EcritInstallationAP).
 */
public class InstalleWFEnAP
{
    public String mMID      = "";
    public String mNom      = "";
    public String mSSID     = "";
    // "" pour un reseau ouvert, sinon "WPA2"
    public String mSecurite = "";
    public String mPWD      = "";
    // Canal de 1 a 11
    public int    mCanal    = 1;

    public InstalleWFEnAP()
    {
    }
}
