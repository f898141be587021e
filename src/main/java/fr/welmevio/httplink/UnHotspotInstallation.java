package fr.welmevio.httplink;

/**
 * Un reseau Wi-Fi vu par un module en installation.
 */
public class UnHotspotInstallation
{
    public String  mSSID     = "";
    // "SANS" ou "NONE" pour un reseau ouvert, "WEP", sinon WPA
    public String  mSecurite = "";
    // Niveau en dBm
    public int     mRSSI     = 0;
    // Canal de 1 a 13
    public int     mCanal    = 1;
    public boolean mbChecked = false;

    public UnHotspotInstallation()
    {
    }
}
