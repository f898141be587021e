/*
 * Holds the state that every screen shares, reached as the Application object: the product list,
 * the site list, one HTTP link and one XML link, the module being installed, and an original/copy
 * product pair for the editing screens. The links, the sound player and the preferences file are
 * created in onCreate, so any use of them or any preference getter or setter needs onCreate to
 * have run first. Preferences live in the private file "preferences". Setters write with apply(),
 * which updates the in-memory values at once and writes to disk in the background.
 */
package fr.welmevio.solemwf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

import fr.welmevio.blelink.bl.bases.BLEUtilitaires;
import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.WFEnInstallation;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.xmllink.XML_BaseLink;

/**
 * The application: shared state of the screens, links and persistent preferences.
 */
public class App extends Application
{
	/**
	 * Static so that code without an App reference can reach the application context; it stays
	 * null until onCreate runs.
	 */
	private static Context sContext;

	public ArrayList<Product> mProductArray = new ArrayList<Product>();
	public SiteList mSites = new SiteList();
	public HTTP_BaseLink mHTTPLink;
	public XML_BaseLink mXMLLink;
	public WFEnInstallation mWFInst;
	public boolean mbXMLLastInstalledWF;

	private Product mOrgProduct;
	private Product mCpyProduct;

	private SharedPreferences mPreferences;
	private SoundPlayer mSoundPlayer;
	private String mStoredSsid = "";
	private int mOtafuRequestCode;
	private boolean mStarting;
	private String mBleMacAddressToCheck;

	public static Context context()
	{
		return sContext;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The application context lives as long as the process, so keeping it in a static field
		// holds no screen in memory.
		sContext = getApplicationContext();
		mPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
		mSoundPlayer = new SoundPlayer(this);
		// Each link is built once, with this App as its context, and shared by all screens through
		// these public fields.
		mHTTPLink = new HTTP_BaseLink(this);
		mXMLLink = new XML_BaseLink(this);
	}

	/** The product that a screen opens, and the copy that the editing screens change. */
	public void setOrgProduct(Product product) { mOrgProduct = product; }
	public Product getOrgProduct() { return mOrgProduct; }
	public void setCpyProduct(Product product) { mCpyProduct = product; }
	public Product getCpyProduct() { return mCpyProduct; }

	public SoundPlayer getSoundPlayer() { return mSoundPlayer; }

	/**
	 * Wi-Fi and BLE both start as not allowed until a screen stores true.
	 */
	public boolean getWifiAllowedPreference() { return mPreferences.getBoolean("wifiallowed", false); }
	public void setWifiAllowedPreference(boolean b) { mPreferences.edit().putBoolean("wifiallowed", b).apply(); }
	public boolean getBleAllowedPreference() { return mPreferences.getBoolean("bleallowed", false); }
	public void setBleAllowedPreference(boolean b) { mPreferences.edit().putBoolean("bleallowed", b).apply(); }
	// no screen sets it: the site's web server is used whenever a site is chosen
	public boolean getInternetAllowedPreference() { return mPreferences.getBoolean("internetallowed", true); }
	/**
	 * Unlike the Wi-Fi and BLE flags, the transmit overlay defaults to shown.
	 */
	public boolean getOverlayPreferenceTransmit() { return mPreferences.getBoolean("overlaytransmit", true); }
	public void setOverlayPreferenceTransmit(boolean b) { mPreferences.edit().putBoolean("overlaytransmit", b).apply(); }
	public void setOverlayPreferenceScan(boolean b) { mPreferences.edit().putBoolean("overlayscan", b).apply(); }
	public void setSuggestDeactivationBLPreference(boolean b) { mPreferences.edit().putBoolean("suggestdeactivationbl", b).apply(); }
	public void setSuggestDeactivationWFPreference(boolean b) { mPreferences.edit().putBoolean("suggestdeactivationwf", b).apply(); }
	/**
	 * Returns "" while no GID has been stored.
	 */
	public String GetPreferenceGID() { return mPreferences.getString("gid", ""); }
	public void SetPreferenceGID(String gid) { mPreferences.edit().putString("gid", gid).apply(); }

	/** The SSID of the Wi-Fi network in use, without quotes; "" when not on Wi-Fi. */
	public String getPresentSsid()
	{
		if (!WFBLUtils.isWifiConnected(this))
			return "";
		String ssid = ((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo().getSSID();
		// getSSID() returns the name in quotes, so "\"Home\"" becomes Home. When Android cannot
		// tell the SSID, it returns a value in angle brackets such as "<unknown ssid>", which the
		// startsWith("<") test turns into "".
		return ssid == null || ssid.startsWith("<") ? "" : ssid.replace("\"", "");
	}
	/**
	 * Kept only in memory, not in the preferences, so it is "" again after the process restarts.
	 */
	public String getStoredSsid() { return mStoredSsid; }
	public void setStoredSsid(String ssid) { mStoredSsid = ssid; }

	public boolean isBluetoothLEStarted() { return BLEUtilitaires.isBluetoothLEStarted(this); }
	public void setBleMacAddressToCheck(String address) { mBleMacAddressToCheck = address; }

	public void setStarting() { mStarting = true; }
	public void clrStarting() { mStarting = false; }

	public void setOtafuRequestCode(int code) { mOtafuRequestCode = code; }
	public int getOtafuRequestCode() { return mOtafuRequestCode; }
}
