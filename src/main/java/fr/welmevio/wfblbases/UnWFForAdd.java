package fr.welmevio.wfblbases;

/**
 * A Wi-Fi module found on the LAN (by the XML scan or the HTTP discovery), as offered for adding or
 * matched against the saved products by its MAC address ("AA:BB:CC:DD:EE:FF").
 */
public class UnWFForAdd {
	public String mAdIP = "";
	public String mMacAddr = "";
	public String mMSN = "";
	public String mVSoft = "";
	public String mIHard = "";
	public String mNom = "";
	public String mMID = "";
	public int mMType = 0;
	public int mNbVoies = 0;
	// true when the module is in install mode (its own access point)
	public boolean mbInstallation = false;
}
