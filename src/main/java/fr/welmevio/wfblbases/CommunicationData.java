/*
 * Holds one device's link state: address, query flag and date, status timestamp, update-version
 * string, BLE DFU flag and three transport flags. The online flag is derived: each transport
 * setter recomputes it as the OR of net, web server and Bluetooth, and setOffLine clears all four
 * together. copyFieldsTo replays the values through the copy's setters, and jsonEncode and
 * jsonDecode store a subset of the fields under fixed keys.
 */
package fr.welmevio.wfblbases;

import android.bluetooth.BluetoothDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationData {
	private static final String JSON_CTES_QUERYDATE = "querydate";
	private static final String JSON_CTES_ISBYNET = "isbynet";
	private static final String JSON_CTES_ISBYSRVWEB = "isbysrvweb";
	public final static String JSON_CTES_LASTVERSIONASKEDFORUPDATE = "lastVersionAskedForUpdate";
	private static final String JSON_CTES_IPADRESS = "ipadress";

	private String mAddress = "";
	private boolean mbIsQueried = false;
	private long  mlQueryDate = 0;
	private boolean mbIsOnline = false;
	private boolean mbByNet = false;
	private boolean mbByWebSrv = false;
	private boolean mbByBluetooth = false;
	private long mStatusDate = 0;
	private String mLastVersionAskedForUpdate = "";
	private boolean mInBleDfu = false;
	private BluetoothDevice mBluetoothDevice = null;

	public String getAddress() {
		return mAddress;
	}
	public void setAddress(String address) {
		mAddress  = address;
	}
	public boolean isQueried() {
		return mbIsQueried;
	}
	public void setIsQueried(boolean isQueried) {
		mbIsQueried  = isQueried;
	}
	public long getQueryDate() {
		return mlQueryDate;
	}
	public void setQueryDate(long queryDate) {
		mlQueryDate  = queryDate;
	}
	public boolean isOnline() {
		return mbIsOnline;
	}
	public void setOffLine() {
		mbByNet = false;
		mbByWebSrv = false;
		mbByBluetooth = false;
		
		mbIsOnline  = false;
	}
	public boolean isByNet() {
		return mbByNet;
	}
	public void setByNet(boolean byNet) {
		mbByNet  = byNet;
		// Online is recomputed from all three flags, so net=false with websrv=true still gives
		// online=true.
		if(!mbByNet && !mbByWebSrv && !mbByBluetooth)
			mbIsOnline = false;
		else
			mbIsOnline = true;
	}
	public boolean isByWebSrv() {
		return mbByWebSrv;
	}
	public void setByWebSrv(boolean byWebSrv) {
		mbByWebSrv  = byWebSrv;
		if(!mbByNet && !mbByWebSrv && !mbByBluetooth)
			mbIsOnline = false;
		else
			mbIsOnline = true;
	}
	public void setByBluetooth(boolean byBluetooth) {
		mbByBluetooth  = byBluetooth;
		if(!mbByNet && !mbByWebSrv && !mbByBluetooth)
			mbIsOnline = false;
		else
			mbIsOnline = true;
	}
	public boolean inBleDfu() {
		return mInBleDfu;
	}
	public void setBleDfu(boolean inBleDfu) {
		mInBleDfu  = inBleDfu;
	}
	public String getLastVersionAskedForUpdate() {
		return mLastVersionAskedForUpdate ;
	}
	public void setLastVersionAskedForUpdate(String lastVersionAskedForUpdate) {
		mLastVersionAskedForUpdate  = lastVersionAskedForUpdate;
	}
	public long getStatusDate() {
		return mStatusDate;
	}
	public void setStatusDate(long date) {
		// Zero means now, so a status date of 0 can't be stored; copying an object whose status
		// date is 0 stamps the copy with the current time.
		if(date == 0)
			mStatusDate  =  System.currentTimeMillis();
		else
			mStatusDate  = date;
	}
	public BluetoothDevice getBluetoothDevice() {
		return mBluetoothDevice;
	}
	public void setBluetoothDevice(BluetoothDevice device) {
		mBluetoothDevice  = device;
		// setByBluetooth then redoes this from all three flags, so a null device still leaves the
		// object online if net or web server is set.
		mbIsOnline = device != null;
		setByBluetooth(device != null);
	}
		
	/**
	 * The device reference and the online flag aren't assigned here; online is rederived in the
	 * copy by the three transport setters.
	 */
	public void copyFieldsTo(CommunicationData copy) {
		copy.setAddress(new String(mAddress));
		copy.setByNet(mbByNet);
		copy.setByWebSrv(mbByWebSrv);
		copy.setByBluetooth(mbByBluetooth);
		copy.setIsQueried(mbIsQueried);
		copy.setQueryDate(mlQueryDate);
		
		copy.setLastVersionAskedForUpdate(mLastVersionAskedForUpdate);
		copy.setBleDfu(mInBleDfu);
		
		copy.setStatusDate(mStatusDate);
	}
	/**
	 * Bluetooth, online, DFU and status date are not written; a JSONException skips the remaining
	 * puts without error.
	 */
	public void jsonEncode(JSONObject Obj) {
		  try {
			  Obj.put(JSON_CTES_QUERYDATE, mlQueryDate);
			  Obj.put(JSON_CTES_ISBYNET, mbByNet);
			  Obj.put(JSON_CTES_ISBYSRVWEB, mbByWebSrv);
			  Obj.put(JSON_CTES_LASTVERSIONASKEDFORUPDATE, mLastVersionAskedForUpdate);
			  Obj.put(JSON_CTES_IPADRESS, mAddress);
			  } catch (JSONException e) {
			}
	}
	/**
	 * The first missing or mistyped key ends decoding silently, so later fields keep their old
	 * values; the flags are assigned directly, so mbIsOnline is not recomputed.
	 */
	public void jsonDecode(JSONObject Obj) {
		try {
			mlQueryDate = Obj.getLong(JSON_CTES_QUERYDATE);
			mbByNet = Obj.getBoolean(JSON_CTES_ISBYNET);
			mbByWebSrv = Obj.getBoolean(JSON_CTES_ISBYSRVWEB);
			mLastVersionAskedForUpdate = Obj.getString(JSON_CTES_LASTVERSIONASKEDFORUPDATE);
			mAddress = Obj.getString(JSON_CTES_IPADRESS);
	    } catch (JSONException e) {
	    }
	}
}
