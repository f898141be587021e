package fr.welmevio.httplink;

/**
 * Reglages d'installation d'un module client d'un reseau existant (EcritInstallationClient).
 */
public class InstalleWFEnClient
{
    public String mMID      = "";
    public String mMSN      = "";
    public String mName     = "";
    public String mSSIDName = "";
    public String mPWD      = "";

    public InstalleWFEnClient()
    {
    }
}
