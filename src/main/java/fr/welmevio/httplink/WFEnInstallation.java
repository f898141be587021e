package fr.welmevio.httplink;

import java.util.ArrayList;

/**
 * Module en cours d'installation : ce que LitInstallation lit du module, dont les reseaux qu'il
 * voit.
 */
public class WFEnInstallation
{
    public String mMID        = "";
    public int    mMType      = 0;
    public int    mNbOut      = 0;
    public String mAdresseMac = "";
    public String mMSN        = "";
    public String mVSoft      = "";
    public String mNom        = "";
    public String mSSID       = "";
    public String mWebURL     = "";
    public String mWebGID     = "";
    public String mWebSite    = "";
    public char   mIHard      = '0';
    public int    mWebSrv     = 0;
    public ArrayList<UnHotspotInstallation> listeHotSpots = new ArrayList<UnHotspotInstallation>();

    public WFEnInstallation()
    {
    }
}
