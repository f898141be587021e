/*
 * Holds a device's general settings and readings: name, install SSID, parent serial and version,
 * battery and RSSI levels, a clock string, web-server settings and a Bluetooth key. Battery and
 * RSSI setters silently drop out-of-range values, while jsonDecode writes the battery field
 * straight from JSON with no range check. The static RssiRawToLevel turns a raw signal reading
 * into the 0–4 level that setRssi accepts, using a threshold table filled once when the class
 * loads. copyFieldsTo and the JSON methods each cover a subset of the fields.
 */
package fr.welmevio.wfblbases;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralData {
	public final static String JSON_CTES_G_NAME = "gname"; 
	private static final String JSON_CTES_BATTERY = "battery";
	private static final String JSON_CTES_WEBSRV = "websrv"; 
	private static final String JSON_CTES_WEBURL = "weburl";
	private static final String JSON_CTES_WEBGID = "webgid";
	private static final String JSON_CTES_WEBSITE = "website";
	
	public final static String JSON_CTES_BLUETOOTHKEY = "bluetoothkey"; 
	
	public final static String JSON_CTES_SSIDINSTALL = "SsidInstall"; 
	public final static String JSON_CTES_PARENTSN = "ParentSN"; 
	public final static String JSON_CTES_PARENTMJORVSOFT = "ParentMajorVSoft"; 
	
	/**
	 * Ascending thresholds; the length is MAX_RSSI_LEVEL, so the static block must fill exactly
	 * that many slots.
	 */
	private static final int[] RSSILEVELS = new int[CtesWFBL.MAX_RSSI_LEVEL];

	static {
	   RSSILEVELS[0]  = -100;
	   RSSILEVELS[1]  = -90;
	   RSSILEVELS[2]  = -80;
	   RSSILEVELS[3]  = -60;
	}
	
	private String mName = "";
	private String mSsidInstall = "";
	private String mParentSN = "";
	private int mParentMajorVSoft = 0;
	private int mBatterie = 0;
	private String mDateHeureCourante = "";
	private int mWebSrv =  0;
	private String mWebURL = "";
	private String mWebGID = "";
	private String mWebSite = "";
	private boolean mAlarmeHeure = false;
	private int mBluetoothKey = 0;
	private int mRssi = 0;
	
	
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		mName = name;
	}

	public int getBatterie() {
		return mBatterie;
	}
	public void setBatterie(int batterie) {
		// An out-of-range value is dropped and the old level kept: at level 3, setBatterie(6)
		// leaves 3.
		if((batterie >= 0) && (batterie <= CtesWFBL.MAX_BATTERIE_LEVEL))
			mBatterie = batterie;
	}

	public String getSsidInstall() {
		return mSsidInstall;
	}
	public void setSsidInstall(String ssid) {
		mSsidInstall = ssid;;
	}

	
	public String getParentSN() {
		return mParentSN;
	}
	public void setParentSN(String parentSN) {
		mParentSN = parentSN;
	}

	public int getParentMajorVSoft() {
		return mParentMajorVSoft;
	}
	public void setParentMajorVSoft(int parentMajorVSoft) {
		mParentMajorVSoft = parentMajorVSoft;
	}
	
	public String getDateHeureCourante() {
		return mDateHeureCourante;
	}
	public void setDateHeureCourante(String dateHeureCourante) {
		mDateHeureCourante = dateHeureCourante;
	}
	
	/**
	 * Returns the flag boxed as a Boolean.
	 */
	public Boolean getAlarmeHeure() {
		return mAlarmeHeure;
	}
	public void setAlarmeHeure(boolean AlarmeHeure) {
		mAlarmeHeure = AlarmeHeure;
	}
	
	public int getWebSrv() {
		return mWebSrv;
	}
	public void setWebSrv(int webSrv) {
		mWebSrv = webSrv;
	}

	public String getWebURL() {
		return mWebURL;
	}
	public void setWebURL(String webURL) {
		mWebURL = webURL;
	}

	public String getWebGID() {
		return mWebGID;
	}
	public void setWebGID(String webGID) {
		mWebGID = webGID;
	}
	
	public String getWebSite() {
		return mWebSite;
	}
	public void setWebSite(String webSite) {
		mWebSite = webSite;
	}
	
	public int getBluetoothKey() {
		return mBluetoothKey;
	}
	public void setBluetoothKey(int key) {
		mBluetoothKey = key;;
	}

	
	public int getRssi() {
		return mRssi;
	}
	public void setRssi(int rssi) {
		if((rssi >= 0) && (rssi <= CtesWFBL.MAX_RSSI_LEVEL))
			mRssi = rssi;
	}
	
	/**
	 * The alarm flag is not copied; battery and RSSI pass through the range-checked setters, so a
	 * battery value jsonDecode stored outside 0–5 does not reach the copy.
	 */
	public void copyFieldsTo(GeneralData copy) {
		copy.setName(mName);
		copy.setSsidInstall(mSsidInstall);
		copy.setParentSN(mParentSN);
		copy.setParentMajorVSoft(mParentMajorVSoft);
		copy.setBatterie(mBatterie);
		copy.setDateHeureCourante(mDateHeureCourante);
		copy.setWebSrv(mWebSrv);
		copy.setWebURL(mWebURL);
		copy.setWebGID(mWebGID);
		copy.setWebSite(mWebSite);
		copy.setBluetoothKey(mBluetoothKey);
		copy.setRssi(mRssi);
	}
	
	/**
	 * The clock string, alarm flag and RSSI are not written; a JSONException skips the remaining
	 * puts.
	 */
	public void jsonEncode(JSONObject Obj) {
		try {
			Obj.put(JSON_CTES_G_NAME, mName);
			Obj.put(JSON_CTES_SSIDINSTALL, mSsidInstall);
			Obj.put(JSON_CTES_PARENTSN, mParentSN);
			Obj.put(JSON_CTES_PARENTMJORVSOFT, mParentMajorVSoft);
			Obj.put(JSON_CTES_BATTERY, mBatterie);
			Obj.put(JSON_CTES_WEBSRV, mWebSrv);
			Obj.put(JSON_CTES_WEBURL, mWebURL);
			Obj.put(JSON_CTES_WEBGID, mWebGID);
			Obj.put(JSON_CTES_WEBSITE, mWebSite);
			Obj.put(JSON_CTES_BLUETOOTHKEY, mBluetoothKey);

		} catch (JSONException e) {
		}
	}
	
	public void jsonDecode(JSONObject Obj) {
		// The first missing or mistyped key stops decoding silently, leaving that field and every
		// later one with its old value.
		try {
			mName = Obj.getString(JSON_CTES_G_NAME);
			mSsidInstall = Obj.getString(JSON_CTES_SSIDINSTALL);
			mParentSN = Obj.getString(JSON_CTES_PARENTSN);
			mParentMajorVSoft = Obj.getInt(JSON_CTES_PARENTMJORVSOFT);
			mBatterie = Obj.getInt(JSON_CTES_BATTERY);
			mWebSrv = Obj.getInt(JSON_CTES_WEBSRV);
			mWebURL = Obj.getString(JSON_CTES_WEBURL);
			mWebGID = Obj.getString(JSON_CTES_WEBGID);
			mWebSite = Obj.getString(JSON_CTES_WEBSITE);
			mBluetoothKey = Obj.getInt(JSON_CTES_BLUETOOTHKEY);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Returns the index of the first threshold strictly above value, or 4 when none is: -85 is not
	 * below -100 or -90 but is below -80, giving 2; -120 gives 0, and -60 or -50 give 4.
	 */
	public static int RssiRawToLevel(int value) {
		
		int level;
		for(level = 0; level < RSSILEVELS.length; level++)
		{
			if(value < RSSILEVELS[level])
				break;
		}
		return(level);
	}
	
	/**
	 * True when name differs from the stored name, including when name is null.
	 */
	public boolean isNameDifferent(String name)
	{
		String myname = getName();
		return((myname.equals(name)) == false);
	}
}
