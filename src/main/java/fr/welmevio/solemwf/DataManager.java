/*
 * Persists device, product, site and network records as JSON text files in the application's
 * private storage, all reached through App.context(). Two record models sit side by side: Device
 * with its Module, Automat and TapNose subclasses, stored as "WI"-prefixed files, and Product
 * objects, stored as "WJ"-prefixed files. File names are built from a kind letter and the serial
 * number, and the listing methods rebuild the serial from the name. convertAllFileV3toV4 turns
 * every readable "WI" record into a product through deviceToProduct, then deletes the source. The
 * status helpers fill in-memory records from key/value Bundles, and the callers are expected to
 * save the result with saveDevice, saveProduct or saveCurrent; no state is kept between calls
 * apart from the static file-name constants.
 */
package fr.welmevio.solemwf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DataManager
 * 
 * loads and saves devices, products, known IP addresses and sites.
 * Device and product files are saved in JSON format within the private directory of the application.
 */
public class DataManager {
	
	  /*
	   *  letters used in the device file names
	   */
	  private static String FILE_CURRENT_LETTER = "I";
	  /**
	   * Second letter of the device record names that convertAllFileV3toV4 reads; it equals
	   * FILE_CURRENT_LETTER, so the conversion scans exactly the "WI" files that getDevices lists.
	   */
	  private static String FILE_LETTER_END_V3 = "I";		// use for conversion
	  /**
	   * Second letter of every product record name, so product files start with "WJ" and never
	   * collide with the "WI" device files.
	   */
	  private static String FILE_LETTER_START_V4 = "J";
	  
	  /**
	   * Holds the serial+SSID to IP table as three parallel JSON arrays, written by snSsidIpWrite
	   * and read by snSsidIpLoadAll.
	   */
	  private static String KNOWN_IP_FILENAME = "snssidip.txt";
	  /**
	   * Holds the SiteList JSON; getAllSites reads it and saveAllSites replaces it whole.
	   */
	  private static String KNOWN_SITE_FILENAME = "sitegid.txt";
	  
	  /**
	   * The marker name carries the package versionCode, so each installed version has its own
	   * marker: versionCode 12 gives "BeenHere12.txt". If the package lookup fails, the fixed name
	   * "BeenHere.txt" is kept.
	   */
	  private static String beenHereFileName() {
		  String stName = "BeenHere.txt";
		  try{
			  PackageInfo pInfo = App.context().getPackageManager().getPackageInfo(App.context().getPackageName(), 0);
			  stName = String.format("BeenHere%d.txt", pInfo.versionCode);
		  }
		  catch(PackageManager.NameNotFoundException e){
			  
		  }
		  return stName;
	  }

	  /**
	   * Only the existence of the marker matters; its text is never read back. A failed write is
	   * ignored, so hasBeenHere keeps returning false.
	   */
	  public static void setBeenHere() {
		    String data = "been here";
			try{
				FileOutputStream fos = App.context().openFileOutput(beenHereFileName(), Context.MODE_PRIVATE);
			    fos.write(data.getBytes());
			    fos.flush();
			    fos.close();

			} catch (IOException ignore) {
			}
	  }
	  

	  /**
	   * Returns true once setBeenHere has run under the current versionCode, because both methods
	   * build the name through beenHereFileName.
	   */
	  public static boolean hasBeenHere() {
		dropOldDevices();
		
		// getFileStreamPath only resolves the path inside the private files directory; nothing is
		// opened or created here.
		File file = App.context().getFileStreamPath(beenHereFileName());
		return (file.exists());
	  }


  /**
   * Deletes at most one of the two current-record files. The "I" copy is checked first, and the
   * "R" copy is only looked at when no "I" copy exists.
   */
  public static void dropCurrent(String serNo) {
 	  File file = App.context().getFileStreamPath(String.format("I%s.txt", serNo));
 	  if(file.exists()) {
 		  file.delete();
 	  }
 	  else {
 		  file = App.context().getFileStreamPath(String.format("R%s.txt", serNo));
 		  if(file.exists())  {
 			  file.delete();
 		  }
 	  }
}
  
    /**
     * Writes the current-device copy, named "I<serial>.txt" for irrigation devices and
     * "R<serial>.txt" for the rest. It is kept apart from the "WI" records that saveDevice
     * manages.
     */
    public static void saveCurrent(Device theDevice) {
    	// Removes the previous copy first, so a device saved under the other letter earlier does
    	// not leave a second file for the same serial.
    	dropCurrent(theDevice.getSerialNo());
   		String fileName;
   		JSONObject jo;
   		// Module and TapNose share the "I" letter; every other kind, Automat or plain Device,
   		// falls to the "R" branch below.
   		if (theDevice.getDeviceKind() == Device.DEVICE_MODULE || theDevice.getDeviceKind() == Device.DEVICE_TAPNOSE) {
   			fileName = String.format("I%s.txt", theDevice.getSerialNo());
   			if (theDevice.getDeviceKind() == Device.DEVICE_TAPNOSE) {
   				TapNose t = (TapNose) theDevice;
   				// The TapNose encoding holds the module fields plus the misting fields at the top
   				// level of the same object.
   				jo = t.jsonEncode();
   			}
   			else {
    			Module m = (Module) theDevice; 
       			jo = m.jsonEncode();
   			}
   		}
   		else {
   			if (theDevice.getDeviceKind() == Device.DEVICE_AUTO) {
   				Automat a = (Automat) theDevice;
   				jo = a.jsonEncode();
   			}
   			else {
   				// A plain Device writes only the common identity, date and online fields.
   				jo = theDevice.jsonEncode();
   			}
   			fileName = String.format("R%s.txt", theDevice.getSerialNo());
   		}
    	// MODE_PRIVATE replaces any existing file. IO errors are swallowed, so the caller cannot
    	// tell whether the copy was written.
    	try {
   			FileOutputStream fos = App.context().openFileOutput(fileName, Context.MODE_PRIVATE);
   		    fos.write(jo.toString().getBytes());
   		    fos.flush();
   		    fos.close();
    	} catch (IOException ignore) {
   	    }
   	} 
   	
   	   /**
   	    * Instance method because it constructs the inner classes Automat, TapNose and Module,
   	    * which need an enclosing DataManager. Returns null when neither copy exists or when it
   	    * cannot be read or parsed.
   	    */
   	   public Device loadCurrent(String serNo) {
       	Device deviceCur = null;
		String fileName = String.format("I%s.txt", serNo);
		File file = App.context().getFileStreamPath(fileName);
		// Same lookup order as dropCurrent: "I<serial>.txt" first, then "R<serial>.txt".
		if (file.exists() == false)  {
	 		fileName = String.format("R%s.txt", serNo);
			file = App.context().getFileStreamPath(fileName);
		} 
 		if (file.exists() == true) {
   	        try {
				FileInputStream fis = App.context().openFileInput(fileName);
				// available() is taken as the whole length of this local file, so the JSON text is
				// read in a single call.
				byte[] buf = new byte[fis.available()]; 
				fis.read(buf, 0, fis.available());
			    fis.close();
			    String s = new String(buf);
				JSONObject jo = new JSONObject(s);
				// A record without "DeviceKind" throws JSONException here and the method returns
				// null.
				int kind = jo.getInt("DeviceKind");
				if (kind == Device.DEVICE_AUTO) {
					// Passing true makes the constructor create the wire list from the serial,
					// which jsonDecodeAutomat then fills in place.
					Automat automatCur = new Automat(jo.getString("SerialNo"), true);
					automatCur.jsonDecodeAutomat(jo, automatCur.getWires());
					deviceCur = automatCur;
				}
				else if (kind == Device.DEVICE_TAPNOSE) {
    				TapNose tapnoseCur = new TapNose(jo.getString("SerialNo"), true);
    				tapnoseCur.jsonDecode(jo, tapnoseCur.getValves(), tapnoseCur.getPrograms());
    				deviceCur = tapnoseCur;
				}
	    		else {    		
    				Module moduleCur = new Module(jo.getString("SerialNo"), true);
    				moduleCur.jsonDecodeModule(jo, moduleCur.getValves(), moduleCur.getPrograms());
    				deviceCur = moduleCur;
    			}
			}
		    catch(IOException | JSONException ignore) {
			}
        }
		return deviceCur;
	}
    	   
   	/**************** DEVICES ***************/
   	
   	   public String doesFileExist(String serNoRoot){
   		// Loads every stored device, then returns the full serial of the first one whose first 10
   		// characters equal serNoRoot, ignoring case. Returns "" when none matches. Each call
   		// re-reads all "WI" files.
   		ArrayList<Device> dList = getDevices();
   		String serNo="";
   		for (Device d : dList) {
			// The serial is cut to 10 characters, so serNoRoot needs exactly 10 characters to
			// match.
			String root = d.getSerialNo().substring(0,10);
			if(root.equalsIgnoreCase(serNoRoot)){ 
				serNo = d.getSerialNo();
				break;
			}
   		}
   		return serNo;
   	   	
   	   }
   	
   	   /**
   	    * Builds the "WI" record name from the serial: "WI", then a kind letter, then the serial
   	    * and ".txt". For example, a serial starting "52" gives "WIN52…txt".
   	    */
   	   private static String nameByKind(String serNo) {
    	   String h="W"+FILE_CURRENT_LETTER;
    	   String hdr;
    		// The letter comes from the serial prefix: "0…" gives B, "43" gives R, "52" gives N,
    		// and anything else gives I.
    		if(serNo.substring(0,1).equalsIgnoreCase("0")){
    			hdr = h+"B";
    		}
    		else	if(serNo.substring(0,2).equalsIgnoreCase("43")){
    			hdr = h+"R";
    		}
    		else	if(serNo.substring(0,2).equalsIgnoreCase("52")){
    			hdr = h+"N";
    		}
    		else {hdr = h+"I";}
 
    	   // With a 14-character serial the name is 3+14+4 = 21 characters, the length that
    	   // getDevices and convertAllFileV3toV4 filter on.
    	   return String.format("%s%s.txt", hdr, serNo);
      }
    
    
    /**
     * Deletes the "WI" record of this serial if it exists; a missing file is not an error.
     */
    public static void dropDevice(Device theDevice) {
    	String fileName = nameByKind(theDevice.getSerialNo());
    	File f = App.context().getFileStreamPath(fileName);
    	if (f.exists() == true) {
    		f.delete();
    	}
    }
    
    /**
     * Instance method, because loadDevice creates inner-class objects. Returns the devices in the
     * order of fileList(), skipping records that cannot be read.
     */
    public ArrayList<Device> getDevices() {

    	String header = "W"+FILE_CURRENT_LETTER;
		ArrayList<Device> devicesArray = new  ArrayList<>();
		
   	 	String[] fileList = App.context().fileList();
   	 	for (int i = 0; i < fileList.length; i++) {
   	 		// 21 = a 3-letter prefix, a 14-character serial and ".txt"; a name of any other length
   	 		// is not a device record.
   	 		if (fileList[i].length() == (3+14+4)) {
   	 			// Only the first two letters are compared, so the third letter (B, R, N or I)
   	 			// never filters anything out.
   	 			String hd = fileList[i].substring(0, 2);
   	 			// Characters 3 to 16 hold the serial, which loadDevice turns back into the same
   	 			// file name through nameByKind.
   	 			String sn = fileList[i].substring(3, 3+14);
   	 			if (hd.equals(header) == false) continue;
   	   	 		// An unreadable or unparsable record makes loadDevice return null, and that entry
   	   	 		// is left out.
   	   	 		Device d = loadDevice(sn);
   	   	 		if (d != null) devicesArray.add(d);
   	 		}
   	 	}
   	 	return devicesArray;
    }
            
    /****  saveDevice(Device theDevice, Boolean doReplace) ****
     * 
     * saves a JSON structure for a device
     * 1. if it exists and doReplace is false, nothing is done
     * 2. build a JSON object
     * 3. write a copy in the Documents directory, then write the file
     */  
    public static void saveDevice(Device theDevice, boolean doReplace) {
        /* 
         * chooses filename
         */
    	String fileName = nameByKind(theDevice.getSerialNo());
    	
    	// The target name depends only on the serial, so saving again overwrites the same record.
    	File f = App.context().getFileStreamPath(fileName);
    	// Writes when no record exists yet, or when doReplace is true; an existing record with
    	// doReplace false is left untouched.
    	boolean doSave = !f.exists() || doReplace;
  
    	if (doSave == true) {
    		  /*
    		   * if file already exists, drop it
    		   */
    		dropDevice(theDevice);
    		/*
    		 *  JSON for all features
    		 *  
    		 *  must split among device
    		 *  		module
    		 *  		automat
    		 */
    		JSONObject jo;
    		// Each branch calls the jsonEncode override of the concrete class, so valves,
    		// programs, wires and misting data are included where they exist.
    		if (theDevice.getDeviceKind() == Device.DEVICE_MODULE || theDevice.getDeviceKind() == Device.DEVICE_TAPNOSE) {     // copy valves and programs
    			if (theDevice.getDeviceKind() == Device.DEVICE_TAPNOSE) {   
    				TapNose tap = (TapNose) theDevice;   			
    				jo = tap.jsonEncode();
    			}
    			else {
    				Module mod = (Module) theDevice;
        			jo = mod.jsonEncode();
    			}
    		}
    		else {
    			if (theDevice.getDeviceKind() == Device.DEVICE_AUTO) {
            		Automat auto = (Automat) theDevice;
    				jo = auto.jsonEncode();
    			}
    			else {
    				jo = theDevice.jsonEncode();
    			}
    		}
    		
        	try {
        		// The Documents copy is written first, under the name "device_<record name>", so
        		// it can exist even when the private write below fails.
        		saveInDocument(jo,fileName,"device");
        		
        		// try-with-resources closes the stream even when the write throws.
        		try (FileOutputStream fos = App.context().openFileOutput(fileName, Context.MODE_PRIVATE)) {
    		    fos.write(jo.toString().getBytes());
    		    fos.flush();
        		}
        		
        	} catch (IOException ioe) {
        		// Errors from the private write are reported to
        		// SuiviErreurs.traiteErreurDsApplicatif and are not rethrown.
        		SuiviErreurs.traiteErreurDsApplicatif("DataManager","saveDevice",ioe,0);
    	    }
    	}
    }

    /**
     * Rebuilds a device from its "WI" record. Returns null when the file is missing, since
     * openFileInput then throws FileNotFoundException, an IOException, and also when the JSON
     * cannot be parsed.
     */
    public Device loadDevice(String serNo) {
    	Device theDevice = null;

		try {
			FileInputStream fis = App.context().openFileInput(nameByKind(serNo));
			byte[] buf = new byte[fis.available()]; 
			fis.read(buf, 0, fis.available());
		    fis.close();
		    String s = new String(buf);
			JSONObject jo = new JSONObject(s);
			/*
			 *  JSON to all features
			 *  
			 *  must create objects appropriately
			 */
			int kind = jo.getInt("DeviceKind");
			// The concrete class follows "DeviceKind". Each constructor gets true so that its
			// lists exist before the decoder fills them.
			if (kind == Device.DEVICE_AUTO) {
				Automat auto = new Automat(jo.getString("SerialNo"), true);
		  		auto.jsonDecodeAutomat(jo, auto.getWires());
				theDevice = auto;
			}
			else if (kind == Device.DEVICE_MODULE) {
				Module mod = new Module(jo.getString("SerialNo"), true);
				mod.jsonDecodeModule(jo, mod.getValves(), mod.getPrograms());
				theDevice = mod;
			}
			else if (kind == Device.DEVICE_TAPNOSE) {
				TapNose tap = new TapNose(jo.getString("SerialNo"), true);
				tap.jsonDecode(jo, tap.getValves(), tap.getPrograms());
				theDevice = tap;
			}
			else {
				// Any kind value other than AUTO, MODULE or TAPNOSE gives a plain Device whose
				// kind is forced to DEVICE_BORNE, whatever the stored value was.
				theDevice = new Device();
				theDevice.jsonDecode(jo);
				theDevice.setDeviceKind(Device.DEVICE_BORNE);
			}
		} catch (IOException | JSONException ignore) {
		}

    	return theDevice;
    }

    /**
     * updateDevice (newDevice, ..)
     * 
     * updates the stored file of the device with
     *  		Name, SSIDinstall, Soft
     *  when no file is stored yet, the new device itself is saved
     * @param newDevice
     * @param updateName
     * @param updateSSid
     * @param updateSoft
     */
    public void updateDevice(Device newDevice, boolean updateName, boolean updateSSid, boolean updateSoft) {
    	// Starts from the stored record, so fields the flags do not select keep their saved
    	// values.
    	Device oldDevice = loadDevice(newDevice.getSerialNo());
    	if (oldDevice == null) {
    		// With no stored record, every field of newDevice is saved, not only the selected
    		// ones.
    		oldDevice = newDevice;
    	}
    	else {
			 if (updateName == true) {
				 oldDevice.setName(newDevice.getName());
			 }
			 if (updateSSid == true) {
				 oldDevice.setSsidInstall(newDevice.getSsidInstall());
			 }
			
			 if (updateSoft == true) {
				 oldDevice.setSoft(newDevice.getSoft());
			 }
		}
		// Always replaces, because the record was either loaded from disk or did not exist.
		saveDevice(oldDevice, true);
    }

	public void saveQuery(Module theModule, boolean saveStatus) {
		// The stored record must decode as a Module or TapNose, since the result is cast to
		// Module; a missing record skips the update.
		Module oldModule = (Module) loadDevice(theModule.getSerialNo());
		if (oldModule != null) {
			// Query date and online flag are always copied. Status date and battery level are
			// copied only when saveStatus is true.
			oldModule.setQueryDate(theModule.getQueryDate());
			oldModule.setOnline(theModule.isOnline());
			if (saveStatus == true) {
				oldModule.setStatusDate(theModule.getStatusDate());
				oldModule.setBatterie(theModule.getBatterie());
			}
			saveDevice(oldModule, true);
		}
	}

   public static void dropOldDevices() {
    }
    
   /**
    * Compares year and day-of-year in the default calendar and time zone; the time of day is
    * ignored.
    */
   public static boolean isToday(long timeToCheck) {
       Calendar now = Calendar.getInstance(); //current date
       now.setTime(new Date(System.currentTimeMillis()));
       Calendar checkCal = Calendar.getInstance();  //construct a calendar for the given date
       checkCal.setTime(new Date(timeToCheck));
           
       return checkCal.get(Calendar.YEAR)==now.get(Calendar.YEAR) &&
                 checkCal.get(Calendar.DAY_OF_YEAR)==now.get(Calendar.DAY_OF_YEAR);
   }
   
   /**
    * Decides whether battery devices need a new query today, using the latest status date and the
    * latest query date over battery devices only.
    */
   public static boolean shouldQuery(ArrayList<Device> devices) {
	    long statusTime = 0;
	    long queryTime = 0;
	    
        for (Device d: devices) {
            // isBattery is true for serials starting with "F".
            if (d.isBattery() == true) {
            	// Keeps the maximum of each date. With no battery devices both stay 0, the 1970
            	// epoch, so both checks below come out true.
            	if (d.getStatusDate() > statusTime) statusTime = d.getStatusDate();
            	if (d.getQueryDate() > queryTime) queryTime = d.getQueryDate();
           }
        }
        Calendar now = Calendar.getInstance(); //current date
        now.setTime(new Date(System.currentTimeMillis()));
        Calendar statusCal = Calendar.getInstance(); //construct a calendar for the given date
        statusCal.setTime(new Date(statusTime));
           
   		// above1 is true when the latest status date falls on an earlier year, or on an earlier
   		// day-of-year, than now.
   		boolean above1 = true;
   		if (statusCal.get(Calendar.YEAR) < now.get(Calendar.YEAR)) {
       		above1 = true; 
   		}
   		else if (statusCal.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.DAY_OF_YEAR)) {
   			above1 = true; 
   		}
        else {
        	above1 = false;
   		}
        /*
         *  a query is needed only if neither the last status nor the last request
         *  (even without result) was done today
         */
        Calendar queryCal = Calendar.getInstance(); //construct a calendar for the given date
        queryCal.setTime(new Date(queryTime));
        // above2 applies the same rule to the latest query date, so an attempt today without a
        // reply still counts.
        boolean above2=true;
   		if (queryCal.get(Calendar.YEAR) < now.get(Calendar.YEAR)) {
       		above2 = true; 
   		}
   		else if (queryCal.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.DAY_OF_YEAR)) {
   			above2 = true; 
   		}
        else {
        	above2 = false;
   		}

        // Both must be stale. For example, a status received yesterday and a query sent this
        // morning give true and false, so the result is false.
        return above1 & above2;
   }
   
   /**
    * hasBleDevices()
    * 
    * check only for the announcement of one device
    * with BL prefix in its serialNo
    * @return a boolean "hasBluetooth"
    */
	
	public boolean hasBleDevices() {
    	// Loads every device file on each call and stops at the first Bluetooth one.
    	boolean hasBle = false;

		ArrayList<Device> devicesArray = getDevices();
		
    	for (Device d: devicesArray) {
    		if (d.isBluetooth() == true) {
    			hasBle = true;
    			break;
    		}
    	}
    	return hasBle;
    }
	
	/**
	 * getbledeviceFromMacAdresses(String macAdr)
	 * 
	 * @param macAdr 
	 * @return the device coresponding to this MAC Address, if found
	 * or null if not found
	 */
	public Device getbledeviceFromMacAdresses(String macAdr) {
		// Returns the first Bluetooth device whose MAC address is exactly equal, case-sensitive,
		// or null when none matches or no device is stored.
		Device ret = null;
    	ArrayList<Device> devicesArray = getDevices();
    	for (Device d : devicesArray) {
   			if (d.isBluetooth() == true && d.getMacAddress().equals(macAdr)) {
   				ret = d;
   				break;
   		}
    	}
    	return ret;
    }
	
	/**
	 * Addresses come in fileList() order; the capacity 4 is only an initial size, and duplicates
	 * are kept.
	 */
	public ArrayList<String> getKnownBleMacAdresses() {
    	ArrayList<Device> devicesArray = getDevices();
    	ArrayList<String> bleArray = new ArrayList<>(4);
    	for (Device d: devicesArray) {
    		if (d.isBluetooth() == true) {
    			bleArray.add(d.getMacAddress());
    		}
    	}
    	return bleArray;
    }

    
    /****** snSsidIp ****
     * 
     * Save, read functions on a Bundle having
     * 		key= serial number+ssid
     * 		value=IP address
     * stores it synchronously
     * 
     * we have here some JSON and Bundle management
     */
    
    
   public static void snSsidIpSave(Bundle ssiBundle) {
      // Merges with the stored table: the entries passed in win, and stored entries survive only
      // when their key is absent from the argument.
      Bundle oldSsiBundle = snSsidIpLoadAll();
      
      // Works on a copy of the argument, so the caller's Bundle is not modified by the merge.
      Bundle newSsiBundle = new Bundle(ssiBundle);
      for (String k : oldSsiBundle.keySet()) {
       	if (newSsiBundle.containsKey(k) == false) {
    		newSsiBundle.putString(k, oldSsiBundle.getString(k));
    	}
      }
      snSsidIpWrite(newSsiBundle);
    }
    
    /**
     * Rewrites the whole table. Every key must be the 14-character serial followed by the SSID,
     * because the key is split at index 14.
     */
    private static void snSsidIpWrite(Bundle ssiBundle) {
   		int nbItems = ssiBundle.size();
	   int n,s,i;

   		String snTable[] = new String[nbItems];
    	String ssidTable[] = new String[nbItems];
    	String ipTable[] = new String[nbItems];
    	
   		{
    		String tmpTable[] = new String[nbItems];
    		// The three arrays share the index n, so entry n of "SN", "SSID" and "IP" always
    		// describes the same key.
    		ssiBundle.keySet().toArray(tmpTable);
    		for (n=0; n<nbItems; n++) {
    			// For example, key "12345678901234HomeNet" gives serial "12345678901234" and SSID
    			// "HomeNet".
    			snTable[n] = tmpTable[n].substring(0, 14);
    			ssidTable[n] = tmpTable[n].substring(14);
    			ipTable[n] = ssiBundle.getString(tmpTable[n]);
    		}
    	}
    	
    	JSONObject jo = new JSONObject();
    	try {
    		JSONArray jn = new JSONArray();
    		for (n=0; n<nbItems; n++) {
    			jn.put(snTable[n]);
    		}
    		jo.put("SN", jn);
    		
    		JSONArray js = new JSONArray();
    		for (s=0; s<nbItems; s++) {
    			js.put(ssidTable[s]);
    		}
    		jo.put("SSID", js);
    		
    		JSONArray ji = new JSONArray();
    		for (i=0; i<nbItems; i++) {
    			ji.put(ipTable[i]);
    		}
    		jo.put("IP", ji);
    		
    	   	// MODE_PRIVATE replaces the file, so entries left out of ssiBundle are dropped from
    	   	// storage.
    	   	FileOutputStream fos = App.context().openFileOutput(KNOWN_IP_FILENAME, Context.MODE_PRIVATE);
    	    String jsonString = jo.toString();
	        fos.write(jsonString.getBytes());
	        fos.flush();
	        fos.close();
    	}
    	catch (JSONException je) {
    		// A JSON error is rethrown unchecked, while a write error is silently ignored.
    		throw new RuntimeException(je);
    	} catch (IOException ignore) {
    	}
    	
    }
    
	/**
	 * Returns every stored entry when ssidToLoad is null or empty; otherwise only the entries
	 * whose SSID part equals it, ignoring case.
	 */
	public static Bundle snSsidIpLoad(String ssidToLoad) {
    	Bundle ssiBundle = snSsidIpLoadAll();
    	
    	if (ssidToLoad != null && ssidToLoad.length() > 0) {
    		// The keys are iterated on a copy, so removing keys from ssiBundle cannot disturb the
    		// iterator.
    		Bundle tmpBundle = new Bundle(ssiBundle);
    		String key;
    		String ssid;
    		
    		Iterator<String> iterator = tmpBundle.keySet().iterator();
    		    while(iterator.hasNext()) {
    		     key = iterator.next();
    		     // The SSID is whatever follows the 14-character serial in the key.
    		     ssid = key.substring(14);
    		     if (ssid.equalsIgnoreCase(ssidToLoad) == false) {
    		    	 ssiBundle.remove(key);
    		     }
    		}
    	}
    	return ssiBundle;
    }
    
	/**
	 * Rebuilds the table from the three parallel arrays. A missing file, an unreadable file or an
	 * array shorter than "SN" returns an empty Bundle, because ssiBundle is replaced only after
	 * all three arrays have been read.
	 */
	private static Bundle snSsidIpLoadAll() {
    	 Bundle ssiBundle = new Bundle(1);
    	 File file = App.context().getFileStreamPath(KNOWN_IP_FILENAME);
	     if (file.exists()) {
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[fis.available()]; 
			fis.read(buf, 0, fis.available());
		    fis.close();
			
		    String jsonString = new String(buf);
			JSONObject jo = new JSONObject(jsonString);
			
    		int n,b,s,i;

    		JSONArray jn = jo.getJSONArray("SN");
    		// The entry count comes from "SN"; "SSID" and "IP" must hold at least as many values.
    		int nbItems = jn.length();
    		String snTable[] = new String[nbItems];
    		for (n=0; n<nbItems; n++) {
    			snTable[n] = jn.getString(n);
    		}
    		
    		JSONArray js = jo.getJSONArray("SSID");
    		String ssidTable[] = new String[nbItems];
    		for (s=0; s<nbItems; s++) {
    			ssidTable[s] = js.getString(s);
    		}
    		 
    		JSONArray ji = jo.getJSONArray("IP");
    		String ipTable[] = new String[nbItems];
    		for (i=0; i<nbItems; i++) {
    			ipTable[i] = ji.getString(i);
    		}

    		ssiBundle = new Bundle(nbItems);
    		for (b=0; b<nbItems; b++) {
    			// Rebuilds the key as serial+SSID, the layout snSsidIpWrite splits on.
    			String snssid = snTable[b]+ssidTable[b];
    			ssiBundle.putString(snssid, ipTable[b]);
    		}
	     }
	     catch (IOException | JSONException ignore) {
		}
	     }
	    return ssiBundle;
   	}
  

   /**
    * Removes every entry whose SSID part equals ssidToDrop, ignoring case, then rewrites the
    * table.
    */
   public static void snSsidIpDropSsid(String ssidToDrop) {
   	// A null argument makes snSsidIpLoad return the full table.
   	Bundle ssiBundle = snSsidIpLoad(null);
   	
   	if (ssidToDrop != null && ssidToDrop.length() > 0) {
   		Bundle tmpBundle = new Bundle(ssiBundle);
   		String key;
   		String ssid;
   		
   		Iterator<String> iterator = tmpBundle.keySet().iterator();
   		    while(iterator.hasNext()) {
   		     key = iterator.next();
   		     ssid = key.substring(14);
   		     if (ssid.equalsIgnoreCase(ssidToDrop) == true) {
   		    	 ssiBundle.remove(key);
   		     }
   		}
   	}
  	// The table is rewritten even when nothing matched or ssidToDrop is empty.
  	snSsidIpWrite(ssiBundle);
   }
	
	/**
	 * Removes one exact, case-sensitive serial+SSID key, then rewrites the table whether or not
	 * the key was present.
	 */
	public static void snSsidIpDropKey(String snSsid) {
		Bundle ssiBundle = snSsidIpLoadAll();
		if (ssiBundle.containsKey(snSsid) == true) {
			ssiBundle.remove(snSsid);
		}
		snSsidIpWrite(ssiBundle);
	}
	
	/**
	 * Appends one line per call to a shared-storage text file: a timestamp, the serial count, then
	 * a six-character slice of each serial.
	 */
	public static void saveToLog(ArrayList<String> snArray) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = Calendar.getInstance().getTime();
		String now = sdf.format(date);
		
		// For example, three serials give "2024-05-01 08:00:00 = 03 :", then three slices each
		// preceded by two spaces, then CRLF. Every serial needs at least 10 characters.
		StringBuilder logLine = new StringBuilder(String.format("%s = %02d :", now, snArray.size()));
		
		for (String s : snArray) {
			// Keeps characters 4 to 9 of the serial.
			String s1 = s.substring(4,10);
			logLine.append("  ");
			logLine.append(s1);
		}
		logLine.append("\r\n");
		
   		try {
		    File sdCard = Environment.getExternalStorageDirectory();
		    File file   = new File(sdCard,"WelmevioWF_log.txt");
		    // The true argument opens in append mode, so earlier lines are kept.
		    FileOutputStream fos = new FileOutputStream(file, true);
		    String data = logLine.toString();
		    fos.write(data.getBytes());
		    fos.flush();
		    fos.close();
   		} catch (IOException ignore) {
		}
	}
	
	/**
	 * Strips the colons from the MAC address: "AA:BB:CC:DD:EE:FF" gives "DFU_AABBCCDDEEFF.txt".
	 */
	private static String dfuFileName(String macAdr) {
		return String.format("DFU_%s.txt", macAdr.replace(":", ""));
	}

	/**
	 * Creates a marker whose only meaning is its existence, checked by isDfuFileExist and removed
	 * by dropDfuFile.
	 */
	public static void createDfuFile(String macAdr) {
   		try {
		   	String data = "DFU";
		   	String fileName = dfuFileName(macAdr);
   			FileOutputStream fos = App.context().openFileOutput(fileName, Context.MODE_PRIVATE);
   		    fos.write(data.getBytes());
   		    fos.flush();
   		    fos.close();
   		} catch (IOException ignore) {
		}
	}
	
	public static void dropDfuFile(String macAdr) {
	 	String fileName = dfuFileName(macAdr);
	 	File file = App.context().getFileStreamPath(fileName);
	 	if (file.exists() == true) {
	 		file.delete();
	 	}
	}
	
	public static boolean isDfuFileExist(String macAdr) {
	 	String fileName = dfuFileName(macAdr);
	 	File file = App.context().getFileStreamPath(fileName);
	 	return file.exists();
	}
	
/****************** V4 -- merging Product -- ***********************
 * 
 *         functions to convert all files and rename with J prefix
 *  load and save one existing product with JSON
 */
    public void convertAllFileV3toV4() {
    	// Scans the same "WI" names as getDevices; the serial comes from characters 3 to 16 of the
    	// name.
    	String header = "W"+FILE_LETTER_END_V3;
    	String [] fileList = App.context().fileList();
    	for (int i = 0; i < fileList.length; i++) {
    		if (fileList[i].length() == (3+14+4)) {
    			String hd = fileList[i].substring(0, 2);
    			String sn = fileList[i].substring(3, 3+14);
    			if (hd.equals(header) == true) {
    				Device device = loadDevice(sn);
    				// An unreadable record is skipped and its file is kept for a later attempt.
    				if (device == null) continue;
    				Product product = deviceToProduct(device);
    				// The product is written under its "WJ" name, replacing any product already
    				// stored for the serial.
    				saveProduct(product, true);
    				// The source record is deleted once saveProduct returns; saveProduct reports
    				// write errors without throwing, so deletion goes ahead either way.
    				File f = App.context().getFileStreamPath(fileList[i]);
    				if (f.exists() == true) {
    					f.delete();
    				}
    			}
    		}
		}
    }

	/**
	 * Copies name, program and duration by index; stations must be at least as long as valves.
	 */
	public static void valvesToIrrigationStations(ArrayList<Valve> valves, IrrigationStation[] stations) {
		for (int i=0; i<valves.size(); i++) {
    		stations[i].setName(valves.get(i).getName());
    		stations[i].setPgm(valves.get(i).getPgm());
    		stations[i].setDuration(valves.get(i).getDuration());
    	}
	}

	/**
	 * Copies each program's settings into the product array by index; programsEncoded must be at
	 * least as long as programs.
	 */
	public static void programsToIrrigationPrograms(ArrayList<Program> programs, IrrigationProgram[] programsEncoded) {
		for (int i=0; i<programs.size(); i++) {
    		programsEncoded[i].setDayTitles(programs.get(i).getDayTitles());
    		programsEncoded[i].setCycleTypes(programs.get(i).getCycleTypes());
    		programsEncoded[i].setCycleTitles(programs.get(i).getCycleTitles());
    		programsEncoded[i].setCycle(programs.get(i).getCycle());
    		programsEncoded[i].setWeekDays(programs.get(i).getWeekDays());
    		programsEncoded[i].setSynchroDay(programs.get(i).getSynchroDay());
    		programsEncoded[i].setPeriodLength(programs.get(i).getPeriodLength());
    		programsEncoded[i].setWaterBudget(programs.get(i).getWaterBudget());
    		// The loop length comes from the destination array; the source returns -1 for any
    		// index at or above 8.
    		for (int s=0; s<programsEncoded[i].getStartTimes().length; s+=1) {
    			programsEncoded[i].getStartTimes()[s]=programs.get(i).getStartTimeAtIndex(s);
    		}
    	}
	}

	/**** deviceToProduct(Device device) *** transfer a device to a Product
	 * 
	 * available for conversion and compatibility with older file format
	 * of one device -> for Activities dealing with Products
	 * 
	 * discriminate among TapNose, Module and Automat
	 * the data is known here and duplicate on the various GD, CD, MD
	 */
    public static Product deviceToProduct(Device device) {
        // The first two serial characters are read as hex: "F2…" gives 0xF2, which becomes a
        // WFIP_EU through the switch below.
        int type = Integer.parseInt(device.getTypeFromSerialNo(),16);
        Product product = DataManager.giveProductWithManufacturerType(type);
        // An unmapped type returns null without copying anything.
        if (product == null) return product;
        
    	Automat automat = null;
    	Module module = null;
    	// The classes are matched exactly, so a TapNose follows the Module path and a plain Device
    	// takes neither.
    	if (device.getClass().equals(Module.class) || device.getClass().equals(TapNose.class)) {
    		module = (Module) device;
    	}
    	else if (device.getClass().equals(Automat.class)) {
    		automat = (Automat) device;
    	}
    	
        // The output count is the wire count for an Automat or the valve count for a Module; for a
        // plain Device the product default stays.
        if (automat != null) product.mMD.setNbOut(automat.getWires().size());
        else if (module != null) product.mMD.setNbOut(module.getValves().size());
        product.mMD.setVSoft(device.getSoft());

        product.mMD.setAddress(device.getMacAddress());
        product.mMD.setSN(device.getSerialNo());

        product.mGD.setName(device.getName());
        if (automat != null) product.mGD.setBatterie(automat.getBatterie());
        else if (module != null) product.mGD.setBatterie(module.getBatterie());
        product.mGD.setSsidInstall(device.getSsidInstall());
		product.mGD.setParentSN(device.getParentSN());
		product.mGD.setBluetoothKey(device.getBluetoothKey());
        if (automat != null) product.mGD.setRssi(automat.getRssi());
        else if (module != null) product.mGD.setRssi(module.getRssi());
        
        // Connection data: IP address, query flag and the query and status dates in milliseconds.
        product.mCD.setAddress(device.getIpAddress());
        product.mCD.setIsQueried(device.isQueried());
        product.mCD.setQueryDate(device.getQueryDate());
        product.mCD.setStatusDate(device.getStatusDate());
		product.mCD.setLastVersionAskedForUpdate(device.getLastVersionAskedForUpdate());

	    // Only modules carry the running state: off delay, current program and station, remaining
	    // minutes and sensor alert.
	    if (module != null) {
	        product.mISD.setOffState(module.getOffState());
	        product.mISD.setEncoursPgm(module.getEncoursPgm());
	        product.mISD.setEncoursStation(module.getEncoursStation());
	        product.mISD.setDureeRestante(module.getDureeRestante());
	    
	        product.mISD.setSensorAlert(module.hasSensorAlert());
	    }

        if (module != null) {
            valvesToIrrigationStations(module.getValves(), product.mID.mStations);
            programsToIrrigationPrograms(module.getPrograms(), product.mID.mPrograms);
        }
	    if (automat != null) {
	        int i;
	        // The loop length comes from the product's line array, so the Automat must have at
	        // least as many wires.
	        for (i=0; i<product.mRD.mLines.length; i++) {
	        	product.mRD.mLines[i].setName(automat.getWires().get(i).getName());
	        	product.mRD.mLines[i].setRandom(automat.getWires().get(i).isRandom());
	        	for (int s=0; s<product.mRD.mLines[i].mSlots.length; s++) {
	        		product.mRD.mLines[i].mSlots[s].setTime(automat.getWires().get(i).getSlot(s).getFromTime(),
	        			automat.getWires().get(i).getSlot(s).getToTime());
	        		product.mRD.mLines[i].mSlots[s].setDays(automat.getWires().get(i).getSlot(s).getDays());
	        	}
	        }
	        // The relay status arrays are filled for exactly four lines, with the origin always
	        // set to 0.
	        for (i=0; i<4; i++) {
		        product.mRSD.mLineState[i] = automat.getWires().get(i).getState();
		        product.mRSD.mTimeLeft[i] = automat.getWires().get(i).getTimeLeft();
		        product.mRSD.mOrigine[i] = 0;
		        product.mRSD.mONTime[i] = automat.getWires().get(i).getOnDuration();
	        }
	    }
	    
        // Type 0x52 maps to BLNR above, and this branch needs the device to be a TapNose, since it
        // is cast to read the misting data.
        if (product.mMD.getType() == 0x52) {
        	TapNose tapnose = (TapNose) module;
        	Misting misting = tapnose.getMisting();
        	product.mMiD.setMisting(misting.isMisting());
            product.mMiD.setSpan(misting.getSpan());
            product.mMiD.setInterval(misting.getInterval());
            product.mMiD.setRunningDays(misting.getRunningDays());
            product.mMiD.setMistingState(misting.getMistingState());
            
            // Copies as many time ranges as the product's array holds; the TapNose's Misting holds
            // eight.
            for (int i=0; i<product.mMiD.mStartEnds.length; i++) {
            	StartEnd s = misting.getStartEnd(i);
            	product.mMiD.mStartEnds[i].setTime(s.getFromTime(), s.getUptoTime());
			}
       }
        
	    return product;
    }
    
    /**
     * Inner class holding the common device fields with their JSON form. Its subclasses add valves
     * and programs (Module), wires (Automat) or misting (TapNose), and "DeviceKind" in the JSON
     * tells loadDevice which one to build.
     */
    private class Device {
    	   /**
    	    * Kind codes stored under "DeviceKind"; the value 3 has no name but is accepted by
    	    * setDeviceKind.
    	    */
    	   public final static int DEVICE_BORNE = 0;			// default value
    	   public final static int DEVICE_MODULE = 1;			// use Module object
    	   public final static int DEVICE_AUTO = 2;			// use Automat object
    	   public final static int DEVICE_TAPNOSE = 4;		// use tapnose object


    	   /**
    	    * Serial type codes, the first two characters of a serial read as hex. They match the
    	    * cases of giveProductWithManufacturerType.
    	    */
    	   public final static String SNTYPE_MB_EU = "01";
    	   public final static String SNTYPE_MB_US = "09";
    	   public final static String SNTYPE_IS = "12";
    	   public final static String SNTYPE_IP_EU = "F2";
    	   public final static String SNTYPE_IP_US = "FA";
    	   public final static String SNTYPE_BLIS = "22";
    	   public final static String SNTYPE_BLIP = "E2";
    	   public final static String SNTYPE_NR = "52";
    	   public final static String SNTYPE_OL = "43";
    	   public final static String SNTYPE_BLOL = "42";

    	   public final static String TYPE_WFMB = "WF-MB";
    	   public final static String TYPE_WFOL = "WF-OL";
    	   public final static String TYPE_WFIS = "WF-IS";
    	   public final static String TYPE_WFIP = "WF-IP";
    	   public final static String TYPE_BLOL = "BL-OL";
    	   public final static String TYPE_BLNR = "BL-NR";
    	   public final static String TYPE_BLIS = "BL-IS";
    	   public final static String TYPE_BLIP = "BL-IP";

    	   /**
    	    * Fields are protected so that the subclasses can set them directly, as their
    	    * constructors and status setters do.
    	    */
    	   protected int mDeviceKind;		/** kind DEVICE_BORNE , DEVICE_MODULE, DEVICE_AUTO, DEVICE_TAPNOSE */
    	   protected String mMacAddress;    // component MAC address
    	   protected String mSerialNo;    // component serial No, simple alphanumeric text
    	   protected String mParentSN;		// serial No of the parent device
    	   protected String mSsidInstall; // SSID used during install
    	   protected String mIpAddress;		// used for local connexion
    	   
    	   protected String mType;        // simple alphanumeric text
    	   protected String mName;        // user given name (default= serial No)
    	   protected String mSoft;        // soft version
    	   // status
    	   protected boolean mTimeAlert;
    	   protected boolean mQueried;		// if the device has been queried
    	   protected boolean mOnline;			// current status of online
    	   protected boolean mInBleDfu;		// bluetooth DFU
    	   /**
    	    * Both dates are milliseconds since the epoch; 0 means never.
    	    */
    	   protected long mStatusDate;		// last valid status date
    	   protected long mQueryDate;		// date of last query
    	   protected int mBluetoothKey = 0;
    	   protected String mLastVersionAskedForUpdate = "";
    	   /**
    	    * Runtime handle only; it is not written by jsonEncode and is copied only by
    	    * Module.copyFieldsTo.
    	    */
    	   protected BluetoothDevice mBluetoothDevice = null;

		public String getLastVersionAskedForUpdate() {
    		return mLastVersionAskedForUpdate;
    	}

		public void setLastVersionAskedForUpdate(String lastVersionAskedForUpdate) {
    		mLastVersionAskedForUpdate = lastVersionAskedForUpdate;
    	}

		public int getBluetoothKey() {
			return mBluetoothKey;
		}

		public void setBluetoothKey(int key) {
			mBluetoothKey = key;
		}

		public BluetoothDevice getBluetoothDevice() {
			return mBluetoothDevice;
		}

		public void setBluetoothDevice(BluetoothDevice bleDevice) {
			mBluetoothDevice = bleDevice;
		}

		/**
		 * Every string starts empty rather than null, so comparisons and JSON encoding work on a
		 * new Device.
		 */
		public Device() {

    		mDeviceKind = DEVICE_BORNE;
    		mMacAddress = new String("");
    		mSerialNo = new String("");
    		mParentSN = new String("");
    		mSsidInstall = new String("");
    		mIpAddress = new String("");
    		mType = new String("");
    		mName = new String("");
    		mSoft = new String("");
    		mTimeAlert = false;
    		mQueried = false;
    		mOnline = false;
    		mInBleDfu = false;
    		mStatusDate = 0;
    		mQueryDate = 0;
    		mBluetoothKey = 0;
    		mBluetoothDevice = null;
    	}
    	
    	public int getDeviceKind() { return mDeviceKind; }
    	public void setDeviceKind(int deviceKind) {
     	  // Values outside 0 to 4 are ignored and the previous kind is kept.
     	  if (deviceKind >=0 && deviceKind <=Device.DEVICE_TAPNOSE) {
    	      mDeviceKind=deviceKind;
    	  }
    	}

    	public String getMacAddress() { return mMacAddress; }
    	public void setMacAddress(String theMacAddress) { mMacAddress = theMacAddress; }
    	public String getSerialNo() { return mSerialNo; }
    	/**
    	 * Needs a serial of at least two characters.
    	 */
    	public String getTypeFromSerialNo() {
    		return mSerialNo.substring(0,2);
    	}
    	/**
    	 * Hex conversion: "E2" gives 226.
    	 */
    	public int getManufacturerTypeFromSerialNo() { return Integer.parseInt(this.getTypeFromSerialNo(),16); }
    	/**
    	 * Characters 2 and 3 of the serial, which the constructors read as a decimal count: "04"
    	 * gives 4.
    	 */
    	public String getNbValvesFromSerialNo() {return mSerialNo.substring(2,4); }
    	public void setSerialNo(String theSerialNo) { mSerialNo = theSerialNo; }
    	public String getParentSN() { return mParentSN; }
    	public void setParentSN(String parentSN) { mParentSN = parentSN; }
    	public String getSsidInstall() { return mSsidInstall; }
    	public void setSsidInstall(String ssid) { mSsidInstall = ssid; }
    	public String getType() { return mType; }
    	public void setType(String theType) { mType = theType; }
    	public String getName() { return mName; }
    	public void setName(String theName) { mName = theName; }
    	public String getSoft() { return mSoft; }
    	public void setSoft(String soft) { mSoft = soft; }
    	public boolean hasTimeAlert() { return mTimeAlert; }
    	public void setTimeAlert(boolean timeAlert) { mTimeAlert = timeAlert; }
    	public boolean isQueried() { return mQueried; }
    	public void setQueried(boolean queried) { mQueried = queried; }
    	public boolean isOnline() { return mOnline; }
    	public void setOnline(boolean online) { mOnline = online; }
    	public boolean inBleDfu() { return mInBleDfu; }
    	public void setBleDfu(boolean inBleDfu) { mInBleDfu = inBleDfu; }
    	public String getIpAddress() { return mIpAddress; }
    	public void setIpAddress(String theIpAddress) { mIpAddress = theIpAddress; }
    	public long getStatusDate() { return mStatusDate; }
    	public void setStatusDate(long date) { mStatusDate = date; }
    	public long getQueryDate() { return mQueryDate; }
    	public void setQueryDate(long date) { mQueryDate = date; }
    	
    	/**
    	 * Compares only kind, MAC address, serial, type and name; dates, status and network fields
    	 * are not part of the test.
    	 */
    	public boolean isDifferent(Device orgDevice) {
    		if (orgDevice.mDeviceKind != mDeviceKind) return true;
    		
        	if ( 	orgDevice.mMacAddress.equals(mMacAddress) == false ||
        			orgDevice.mSerialNo.equals(mSerialNo) == false ||
        			orgDevice.mType.equals(mType) == false || 
        			orgDevice.mName.equals(mName) == false ) {
        		return true;
        	}
    		
    		return false;
    	}
    	
    	/**
    	 * Copies identity, network and online fields. Dates, query flag, DFU flag and the
    	 * Bluetooth fields are left unchanged on the destination.
    	 */
    	public void copyFieldsTo(Device destDevice) {
    		/*
    		 *  using copy to copy the Strings
    		 */
    		destDevice.setDeviceKind(mDeviceKind);
    		destDevice.setMacAddress(new String(mMacAddress));
    		destDevice.setSerialNo(new String(mSerialNo));
    		destDevice.setParentSN(new String(mParentSN));
    		destDevice.setSsidInstall(new String(mSsidInstall));
    		destDevice.setType(new String(mType));
    		destDevice.setName(new String(mName));
    		destDevice.setSoft(new String(mSoft));
    		destDevice.setIpAddress(new String(mIpAddress));
    		destDevice.setTimeAlert(mTimeAlert);
    		destDevice.setOnline(mOnline);
    	}
    	
 		/**
 		 * Orders by name, ignoring case: negative when this device sorts first.
 		 */
 		public int compare(Device o) {
 			// always returns name as the order criteria
 			return (mName.compareToIgnoreCase(o.mName));
 		}
    	
    	/**
    	 * Writes the common fields. Subclass overrides start from this object and add their own
    	 * keys.
    	 */
    	public JSONObject jsonEncode() {
    	  JSONObject jo = new JSONObject();
      	
          try {
        	  jo.put("DeviceKind", mDeviceKind);
        	  jo.put("MacAddress", mMacAddress);
        	  jo.put("SerialNo", mSerialNo);
        	  jo.put("ParentSN", mParentSN);
        	  jo.put("SsidInstall", mSsidInstall);
        	  jo.put("Type", mType);
        	  jo.put("Name", mName);
        	  jo.put("Soft", mSoft);
        	  jo.put("StatusDate", mStatusDate);
        	  jo.put("QueryDate", mQueryDate);
        	  // The boolean is written as 1 or 0.
        	  jo.put("Online", mOnline ? 1 : 0);
          } catch (JSONException ignore) {}
    
          return jo;
      }
        
    
    /**
     * Fields are read in order; the first missing key stops the decoding, and that field and every
     * later one keep their previous values.
     */
    public void jsonDecode(JSONObject jo) {
        try {
         	  mDeviceKind = jo.getInt("DeviceKind");
        	  mMacAddress = jo.getString("MacAddress");
        	  mSerialNo = jo.getString("SerialNo");
        	  mParentSN = jo.getString("ParentSN")	;
            mSsidInstall = jo.getString("SsidInstall");
       	    mType = jo.getString("Type");
    	    mName = jo.getString("Name");
        	  mSoft = jo.getString("Soft");
        	  mStatusDate = jo.getLong("StatusDate");
        	  mQueryDate = jo.getLong("QueryDate");
    		  // Only a stored value of 1 counts as online.
    		  mOnline = jo.getLong("Online") == 1;
    	} catch (JSONException ignore) {
        }
     }
     	
	public boolean isBattery() {
		// Battery devices are those whose serial starts with "F" or "f".
		return (mSerialNo.substring(0,1).equalsIgnoreCase("F") == true);
 	}

	public boolean isBluetooth() {
		String type = this.getTypeFromSerialNo();
		// Bluetooth means type code E2, 22, 52 or 42.
		return (type.equals(SNTYPE_BLIP) == true || type.equals(SNTYPE_BLIS) == true || type.equals(SNTYPE_NR) == true || type.equals(SNTYPE_BLOL) == true);
	}

	/**
	 * A Bluetooth device counts as reachable once a BluetoothDevice handle is attached; any other
	 * device once it has a non-empty IP address.
	 */
	public boolean isReachable() {
		boolean r = true;
		if (isBluetooth() == true) {
			if (getBluetoothDevice() == null) r = false;
		}
		else {
			if (getIpAddress().length() <= 0) r = false;
		}
		return r;
	}

	/**
	 * Adds the key to the caller's object and returns that same object; a JSON error is rethrown
	 * unchecked.
	 */
	public JSONObject jsonEncodeBluetooth(JSONObject jo) {
	    try {
	    	jo.put("BluetoothKey", mBluetoothKey);
	    } catch (JSONException je) {
	    	throw new RuntimeException(je);
	    }
	    return jo;
	}

	/**
	 * A record without "BluetoothKey" leaves the current key unchanged.
	 */
	public void jsonDecodeBluetooth(JSONObject jo) {
	    try {
	        mBluetoothKey = jo.getInt("BluetoothKey");
	    } catch (JSONException ignore) {
	    }
	}

	public JSONObject jsonEncodeLastVersionAskedForUpdate(JSONObject jo) {
	    try {
	        jo.put("LastVersionAskedForUpdate", mLastVersionAskedForUpdate);
	    } catch (JSONException je) {
	    	throw new RuntimeException(je);
	    }
	    return jo;
	}

	/**
	 * A record without the key leaves the current value, "" by default.
	 */
	public void jsonDecodeLastVersionAskedForUpdate(JSONObject jo) {
	    try {
	        mLastVersionAskedForUpdate = jo.getString("LastVersionAskedForUpdate");
	    } catch (JSONException ignore) {
        }
	}

	}

    /**
     * Device with a list of Wire objects that hold state and time slots, plus battery and signal
     * levels.
     */
    private class Automat extends Device {
    	private int mBatterie;
    	private int mRssi;
    	private ArrayList<Wire> mWires;
    	
    	/**
    	 * With createWires false the wire list stays null, so any later call that touches the
    	 * wires needs the object built with true.
    	 */
    	public Automat(String theSN, boolean createWires) {
    		super();
    		mBluetoothKey = 0;
    		mBluetoothDevice = null;
    		mBatterie = 0;
    		mRssi = 0;
    		setDeviceKind(DEVICE_AUTO);
    		setSerialNo(new String(theSN));
    		setName(new String(theSN));
    		if (createWires) {
    			int n,nbWires;
    			// The wire count is serial characters 2 and 3 read as decimal: "04" gives four
    			// wires, numbered 1 to 4.
    			String nbValves = theSN.substring(2, 4);
    			nbWires = Integer.parseInt(nbValves);
    			mWires = new ArrayList<>(nbWires);
    			for (n=0; n<nbWires; n++) {
    				Wire w = new Wire(n+1);
    				w.setName(w.defaultName());
    				mWires.add(w);
    			}
    		}
    	}
    	
    	/**
    	 * Resets every wire: name, random flag, state and slots.
    	 */
    	public void resetAll() {
    		for (Wire w : mWires) {
    			w.doReset();
    		}
    	}
    	
    	/**
    	 * True only when every wire is in its reset state.
    	 */
    	public boolean isReset() {
    		for (Wire w : mWires) {
    			if (w.isReset() == false) {
    				return false;
    			}
    		}
    		return true;
    	}
    	
        public int getBatterie() { return mBatterie; }
        public void setBatterie(int batterie) {
         	  // Battery levels outside 0 to 5 are ignored.
         	  if (batterie >=0 && batterie <=5) {
        	      mBatterie = batterie;
        	  }
        }
        public int getRssi() { return mRssi; }
        public void setRssi(int rssi) {
         	  // Signal levels outside 0 to 4 are ignored.
         	  if (rssi >=0 && rssi <=4) {
        	      mRssi = rssi;
        	  }
        }
        public ArrayList<Wire> getWires() { return mWires; }
        
    	
    	/**
    	 * Copies by index over this automat's wires, so the destination must hold at least as
    	 * many.
    	 */
    	public void copyFieldsTo(Automat destAutomat) {
    		super.copyFieldsTo(destAutomat);
    		
    		int i;	
    		for (i=0; i<mWires.size(); i++) {
    			Wire srcWire = mWires.get(i);
    			Wire dstWire = destAutomat.getWires().get(i);
    			srcWire.copyFieldsToWire(dstWire);
    		}
    	}

    	/**
    	 * A fresh Automat built from the same serial gets the same wire count, which copyFieldsTo
    	 * needs.
    	 */
    	public Automat buildCopy() {
    		Automat a = new Automat(getSerialNo(),true);
    		copyFieldsTo(a);
    		return a;
    	} 
        
    	/**
    	 * Different when the base fields differ, when the wire counts differ, or when any wire
    	 * differs position by position.
    	 */
    	public boolean isDifferent(Automat orgAutomat) {
    		if (super.isDifferent(orgAutomat) == true) return true;
    		
    		if (mWires.size() != orgAutomat.getWires().size()) return true;
    		
    		for (int i=0; i<mWires.size(); i++) {
    			Wire srcWire = mWires.get(i);
    			Wire orgWire = orgAutomat.getWires().get(i);
    			if (srcWire.isDifferent(orgWire) == true) return true;
    		}
    		
    		
    		return false;
    	}
  
    	/**
    	 * Applies one status Bundle per line and stamps the status date with the current time,
    	 * even for an empty list.
    	 */
    	public void setStatus(ArrayList<Bundle> bundles) {
     		mStatusDate = System.currentTimeMillis();
     		int no;
     		for (Bundle statusBundle : bundles) {
    			String etat = statusBundle.getString("etat");
    			String num = statusBundle.getString("num");
     			if (num != null && etat != null) {
     				// "num" is 1-based: "1" updates the first wire.
     				no = Integer.parseInt(num);
         	    	Wire w = mWires.get(no-1);
     				// "arret" switches the wire off and clears its remaining time.
     				if (etat.equalsIgnoreCase("arret")) {
     					w.setState(Wire.EWIRESTATEOFF, 0);
     				}
     				else {
         				int duree = 0;
             			String reste = statusBundle.getString("dureerestante");
             			if (reste != null) {
                   			// "dureerestante" must read "HH:MM": "02:15" gives 2*60+15 = 135
                   			// minutes. Without it the duration is 0.
                   			String h = reste.substring(0,2);
                			String m = reste.substring(3,5);
                			duree = Integer.parseInt(h)*60+Integer.parseInt(m);
             			}
         				// "auto" gives the AUTO state; any other value gives ON.
         				w.setState(etat.equalsIgnoreCase("auto") ? Wire.EWIRESTATEAUTO : Wire.EWIRESTATEON, duree);
     				}
     			}
    	    }
    	}
  
    	/**
    	 * Bit i is set when wire i+1 has time left: wires 1 and 3 running give binary 101, that is
    	 * 5.
    	 */
    	public int getRunningLines() {
        	int running = 0;
        	int i,mask;
        	Wire w;
        	mask = 1;
        	for (i=0; i<mWires.size(); i++) {
        		w = mWires.get(i);
        		if (w.getTimeLeft() > 0) {
        			running |= mask;
        		}
        		mask <<= 1;
        	}

        	return running;
        }
        
        public String getStatusText() {
        	int l,running;
        	Wire w;

        	running = getRunningLines();
        	StringBuffer wstatus = new StringBuffer();
        	if (isOnline() && running != 0) {
         		int nbL = 0;
         		// Counts the set bits to choose the singular or plural resource.
         		while (running != 0) {
         			if ((running&1) != 0) nbL++;
         			running >>= 1;
         		}
         		String ligne = App.context().getResources().getString(R.string.ligne);
         		String string = App.context().getResources().getString(R.string.lignes);
        		wstatus.append(String.format("%s ", nbL <= 1 ? ligne : string)); 
        		for (l=0; l<mWires.size(); l++) {
        			w = mWires.get(l);
        			if (w.getTimeLeft() > 0) {
        				wstatus.append(String.format("%d,", l+1)); 
        			}
        		}
           		// Drops the comma left after the last line number.
           		wstatus.deleteCharAt(wstatus.length()-1);
           		wstatus.append(" "); 
           		wstatus.append(App.context().getResources().getString(R.string.encours));
        	}
       		return wstatus.toString();
        }

    	/**
    	 * Copies the online flag and each wire's state and remaining time; the destination needs
    	 * at least as many wires.
    	 */
    	public void copyStatusToAutomat(Automat destAutomat) {
    		destAutomat.setOnline(isOnline());
    		int i;	
    		for (i=0; i<mWires.size(); i++) {
    			Wire srcWire = mWires.get(i);
    			Wire dstWire = destAutomat.getWires().get(i);
    			dstWire.setState(srcWire.getState(),srcWire.getTimeLeft());
    		}
    	}

    	private void jsonEncodeAutomat(JSONObject jo) {
    		try {
    			JSONArray ja = new JSONArray();
    			for (int i=0; i<mWires.size(); i++) {
    				Wire w = mWires.get(i);
    				JSONObject j = w.jsonEncode();
    				ja.put(j);
    			}
    			jo.put("Wires", ja);
    		} catch (JSONException ignore) {
    		}
    	}

    	/**
    	 * Adds the wires, then the Bluetooth key for Bluetooth serials, then the last version
    	 * asked for update.
    	 */
    	@Override
    	public JSONObject jsonEncode() {
   			JSONObject jo = super.jsonEncode();
   			jsonEncodeAutomat(jo);
   			if (isBluetooth() == true) {
   				jsonEncodeBluetooth(jo);
   			}
   			jsonEncodeLastVersionAskedForUpdate(jo);
    		return jo;
    	}
    	
    	/* JSONDecode(), in Automat, is done "inline" 
    	 * all objects are created in the calling method 
    	 */
    	  
    	public void jsonDecodeAutomat(JSONObject jo, ArrayList<Wire> wires) {
    		// The base fields are decoded first, so the isBluetooth test below uses the stored
    		// serial.
    		super.jsonDecode(jo);
   			
   	        try {
    			JSONArray ja = jo.getJSONArray("Wires");
    			// Wires are filled in place by index; the wires list must be at least as long as
    			// the stored array.
    			for (int i=0; i<ja.length(); i++) {
    				Wire w = wires.get(i);
    				JSONObject j = ja.getJSONObject(i);
    		        w.jsonDecode(j);
     			}
    			if (isBluetooth() == true) {
    				jsonDecodeBluetooth(jo);
    			}
    			jsonDecodeLastVersionAskedForUpdate(jo);
   	        } catch (JSONException ignore) {
    		}
   		}
  
        public void logData() {
           for (Wire w : mWires) {
        		w.logData();
        	}
        }
    }
 
    /**
     * Device with stations (Valve), programs (Program) and a running status read from status
     * Bundles; TapNose extends it with misting.
     */
    private class Module extends Device {
        private ArrayList<Valve> mValves;
        private ArrayList<Program> mPrograms;
        
        /**
         * Range 0 to 15 days, or 0xFF, as enforced by setOffState.
         */
        protected int mOffState;		// off delay in days, 0xFF = off without delay
        private boolean mOrgManuel;	// origin of the current program is manual
        private int mEncoursPgm;		// current program, 0=A (-1 is no)
        private int mEncoursStation;	// current station, 0 = none
        private int mDureeRestante;	// current remaining time, in minutes
        
        private int mBatterie;		// charge level of battery
        private int mRssi;			// RSSI level
        protected boolean mSensorAlert;	// sensor alert
         
        /**
         * Defaults to three programs, matching the A to C range that Valve.setPgm accepts.
         */
        public Module(String theSN, boolean createArrays) {
          	super();
	  		commonConstructor(theSN, createArrays, 3);
	  	}
    
        public Module(String theSN, boolean createArrays, int nbPrograms) {
          	super();
	  		commonConstructor(theSN, createArrays, nbPrograms);
	  	}
     
        /**
         * The kind is set to MODULE here; TapNose sets its own kind after this runs.
         */
        private void commonConstructor(String theSN, boolean createArrays, int nbPrograms) {
	  		setDeviceKind(DEVICE_MODULE);
	  		setSerialNo(new String(theSN));
	  		setName(new String(theSN));
	  		if (createArrays) {
		  		int i;
		        // The valve count is serial characters 2 and 3 read as decimal, so "08" gives
		        // eight valves.
		        String nbValves = theSN.substring(2, 4);
		        int nb = Integer.parseInt(nbValves);
		        mValves = new ArrayList<>(nb);
		        for (i=0; i<nb; i++) {
		        	mValves.add(new Valve());
		        }

		        mPrograms = new ArrayList<>(nbPrograms);
		        for (i=0; i<nbPrograms; i++) {
		        	mPrograms.add(new Program());
		        }
	        }
	  		// Clears the running state before any status arrives.
	  		resetEnCours();
	 		mBatterie = 0;
	 		mRssi = 0;
	 		mSensorAlert = false;
    	}

     	/**
     	 * Resets every program and valve, then names each valve with the station resource and its
     	 * 1-based number.
     	 */
     	public void resetAll() {
     		int i;
     		for (i=0; i<mPrograms.size(); i++) {
     			mPrograms.get(i).resetAll();
     		}

     		for (i=0; i<mValves.size(); i++) {
     			Valve v = mValves.get(i);
     			v.resetAll();
     			String name = String.format("%s %d", App.context().getResources().getString(R.string.station), i+1);
     			v.setName(name);
         	}
        }

     	/**
     	 * Besides the reset values, each valve must carry the default name "<station> n", so a
     	 * renamed valve counts as configured.
     	 */
     	public boolean isReset() {
     		int i;
     		Valve v;
     		String n;
     		for (i=0; i<mPrograms.size(); i++) {
     			if (mPrograms.get(i).isReset() == false) {
     				return false;
     			}
     		}

     		for (i=0; i<mValves.size(); i++) {
     			v = mValves.get(i);
     			if (v.isReset() == false) {
     				return false;
     			}
     			n = String.format("%s %d", App.context().getResources().getString(R.string.station), i+1);
     			if (n.equals(v.getName()) == false) {
     				return false;
     			}
         	}
     		return true;
        }

       /**
        * -1 means no current program and 0 no current station.
        */
       public void resetEnCours() {
        	mOrgManuel = false;
        	mEncoursPgm = -1;
        	mEncoursStation = 0;
        	mDureeRestante = 0;
        }
     	
        public int getOffState() { return mOffState; }
        public void setOffState(int offState) { 
           	// Values outside 0 to 15 other than 0xFF are ignored.
           	if ((offState >=0 && offState <=15) || offState == 0xFF) {
       	      mOffState = offState;
       	  }
        }
        
        public boolean isOrgManuel() { return mOrgManuel; }
        public int getEncoursPgm() { return mEncoursPgm; }
        public void setEncoursPgm(int encoursPgm) { mEncoursPgm = encoursPgm; }
        public int getEncoursStation() { return mEncoursStation; }
        public void setEncoursStation(int encoursStation) { mEncoursStation = encoursStation; }
        
		public ArrayList<Valve> getValves() { return mValves; }
        public void setValves(ArrayList<Valve> valves) { mValves = valves; }

		public ArrayList<Program> getPrograms() { return mPrograms; }
        public void setPrograms(ArrayList<Program> programs) { mPrograms = programs; }

        public int getDureeRestante() { return mDureeRestante; }
        public void setDureeRestante(int dureeRestante) { mDureeRestante = dureeRestante; }

        public int getBatterie() { return mBatterie; }
        public void setBatterie(int batterie) {
         	  if (batterie >=0 && batterie <=5) {
        	      mBatterie = batterie;
        	  }
        }
        public int getRssi() { return mRssi; }
        public void setRssi(int rssi) {
         	  if (rssi >=0 && rssi <=4) {
        	      mRssi = rssi;
        	  }
        }
        public boolean hasSensorAlert() { return mSensorAlert; }
        public void setSensorAlert(boolean sensorAlert) { mSensorAlert = sensorAlert; }
        
     	/**
     	 * The Bluetooth key and handle are copied first, then the base fields, valves, programs
     	 * and status. The destination lists must be at least as long as this module's lists.
     	 */
     	public void copyFieldsTo(Module destModule) {
    		if (isBluetooth() == true) {
    			destModule.setBluetoothKey(mBluetoothKey);
    			destModule.setBluetoothDevice(mBluetoothDevice);
    		}
    		super.copyFieldsTo(destModule);
    		
    		int i;	
    		for (i=0; i<mValves.size(); i++) {
    			Valve srcValve = mValves.get(i);
    			Valve dstValve = destModule.mValves.get(i);
    			srcValve.copyFieldsToValve(dstValve);
    		}
    		
    		for (i=0; i<mPrograms.size(); i++) {
    			Program srcPgm = mPrograms.get(i);
    			Program dstPgm = destModule.mPrograms.get(i);
    			srcPgm.copyFieldsToProgram(dstPgm);
    		}
    		
    		copyStatusToModule(destModule);
    	}
     	
    	public Module buildCopy() {
    		// Built with the same program count, so copyFieldsTo finds a destination for every
    		// program.
    		Module m = new Module(getSerialNo(), true, mPrograms.size());
    		copyFieldsTo(m);
    		return m;
    	} 
      	
    	/**
    	 * The program loop uses this module's count and indexes orgModule by it, so both need the
    	 * same number of programs.
    	 */
    	public boolean isDifferent(Module orgModule) {
    		if (super.isDifferent(orgModule) == true) return true;
    		
    		if (orgModule.mValves.size() != mValves.size()) return true;
    		
    		int i;
    		for (i=0; i<mValves.size(); i++) {
    			Valve srcValve = mValves.get(i);
    			Valve orgValve = orgModule.mValves.get(i);
    			if (orgValve.isDifferent(srcValve) == true) return true;
    		}
    		
    		for (i=0; i<mPrograms.size(); i++) {
    			Program srcPgm = mPrograms.get(i);
    			Program orgPgm = orgModule.mPrograms.get(i);
    			if (orgPgm.isDifferent(srcPgm) == true) return true;
    		}
    		
    		return false;
    	}
     	
    	/**
    	 * Resets the whole running state and stamps the status date before parsing. A null Bundle
    	 * therefore leaves a cleared status with a fresh date.
    	 */
    	public void setStatus(Bundle statusBundle) {
     		int n;
     		mStatusDate = System.currentTimeMillis();
     		setOffState(0);
     		mOrgManuel = false;
     		mEncoursPgm = -1;
     		mEncoursStation = 0;
     		mDureeRestante = 0;
     		for (n=0; n<mValves.size(); n++) {
     			mValves.get(n).setAnomaly(false);
     		}
     		
     		if (statusBundle != null) {
    			String sonde = statusBundle.getString("sonde");
    			String etat = statusBundle.getString("etat");
    			String org = statusBundle.getString("origine");
    			String delai = statusBundle.getString("delai");
     			String ecPgm = statusBundle.getString("encourspgm");
    			String ecStation = statusBundle.getString("encoursvoie");
    			String dureeRst = statusBundle.getString("dureerestante");
    			
    			String batterie = statusBundle.getString("batterie");
    			String rssi = statusBundle.getString("rssi");
    			String defauts = statusBundle.getString("defautsvoies");
    			
    			setSensorAlert(false);
     		
    			if (sonde != null) {
    				if (sonde.equalsIgnoreCase("ouverte")) {
     					setSensorAlert(true);
     				}
     			}
     			
    			if (etat != null) {
    				if (etat.equalsIgnoreCase("OFF")) {
      					if (delai != null) {
      						// "delai" goes through setOffState, so a value above 15, such as "20",
      						// is dropped and the 0 set at the top remains.
      						setOffState(Integer.parseInt(delai));
      					}
      					else {
      						// OFF without a delay is stored as 0xFF.
      						setOffState(0xFF);
      					}
    				}
    				else {
    					setOffState(0);
    				}
    			}
    			
        		if (org != null) {
        			mOrgManuel = org.equalsIgnoreCase("manuel");
        		}
    			
    			if (ecPgm != null) {
     				char cPgm = ecPgm.charAt(0);
    				// The program letter becomes its index: "B" gives 1.
    				mEncoursPgm = (int) (cPgm - 'A');
    			}
    			
    			if (ecStation != null) {
    				mEncoursStation = Integer.parseInt(ecStation);

 					// The remaining time is read only when a current station is given: "01:05"
 					// gives 65 minutes.
 					if (dureeRst != null) {
 						String h = dureeRst.substring(0,2);
 						String m = dureeRst.substring(3);
 						int hh = Integer.parseInt(h);
 						int mm = Integer.parseInt(m);
    					mDureeRestante = hh*60 + mm;
 					}
    			}

    			if (batterie != null) {
     				// Battery and RSSI are assigned directly, without the range checks of
     				// setBatterie and setRssi.
     				mBatterie = Integer.parseInt(batterie);
    			}
    			if (rssi != null) {
     				mRssi = Integer.parseInt(rssi);
    			}
    			// A comma-separated list of 1-based station numbers: "1,3" flags valves 0 and 2.
    			// Reading stops at the first token that is not an integer, and numbers beyond the
    			// valve count are ignored.
    			if (defauts != null && defauts.length() > 0) {
    				Scanner s = new Scanner(defauts);
    				s.useDelimiter(",");
    				while (s.hasNextInt()) {
    					n = s.nextInt()-1;
    					if (n < mValves.size()) {
    						mValves.get(n).setAnomaly(true);
    					}
    				}
    				s.close();
    			}
    		}
     	}
    	
    	/**
    	 * Copies the status fields and each valve's anomaly flag. The destination needs at least
    	 * as many valves, and the off state passes through its range check.
    	 */
    	public void copyStatusToModule(Module destModule) {
    		destModule.mStatusDate = mStatusDate;
    		destModule.setOnline(isOnline());
    		destModule.setSensorAlert(mSensorAlert);
        	
    		destModule.setOffState(getOffState());
    		destModule.mOrgManuel = mOrgManuel;
    		destModule.mEncoursStation = mEncoursStation;
    		destModule.mEncoursPgm = mEncoursPgm;
    		destModule.mDureeRestante = mDureeRestante;
    		
    		destModule.mBatterie = mBatterie;
    		destModule.mRssi = mRssi;
    		
    		int i;	
    		for (i=0; i<mValves.size(); i++) {
    			Valve v = mValves.get(i);
    			Valve w = destModule.mValves.get(i);
    			w.setAnomaly(v.isAnomaly());			
    		}
    	}
    	
    	/**
    	 * True as soon as one valve is flagged.
    	 */
    	public boolean hasValveAnomaly() {
    		Valve v;
			int i;
			for (i=0; i<mValves.size(); i++) {
				v = mValves.get(i);
				if (v.isAnomaly()) return true;
			}
			return false;
    	}
    	
        /**
         * Returns one message per problem, or "" when the module is still in its reset state. Only
         * valves with a duration are checked against their program. For example, a valve with 10
         * minutes on program B, whose start times are all -1, sets bit 1 of sasbsc and produces
         * the no-start message for B.
         */
        public String checkConsistency(Context context) {
        	String mErrors = "";
        	int n,i,d,sasbsc,wawbwc;
        	sasbsc=0;
        	wawbwc=0;
 			if (isReset() == false) {
 				n = 0;
 				ArrayList<Valve> vArray = getValves();
 	 			ArrayList<Program> pArray = getPrograms();
 	 			Valve vv;
 	 			Program pp;
 	 			for (i=0; i<vArray.size(); i++) {
 	 				vv = vArray.get(i);
 	 				d = vv.getDuration();
 	 				if (d > 0) {
 	 					pp = pArray.get(vv.getPgm());
 	 					// Start times are kept sorted with the -1 entries last, so a negative
 	 					// first entry means the program has no start time.
 	 					if (pp.getStartTimeAtIndex(0) < 0) {
 	 						sasbsc |= 1<<(vv.getPgm());
 	 					}
 	 					
 	 					// A custom cycle with no weekday bit set never runs.
 	 					if (pp.getCycle() == Program.EPGMCYCLEPERSONNALISE && pp.getWeekDays() == 0) {
 	 						wawbwc |= 1<<(vv.getPgm());
 	 					}
 	 				}
 	 				// The total of all durations, used below to report that no station has a
 	 				// duration.
 	 				n += d;
 	 			}
 	 			if (n == 0) {
 	 				mErrors += context.getString(R.string.aucuneduree);
 	 			}
 	 			n=getPrograms().size();
 				for (i=0; i<n; i++) {
 					if ((sasbsc & (1<<i)) != 0) {
 						// Passes i+'A' as an int: 66 for program B.
 						mErrors += String.format(context.getString(R.string.pgmsansdemarrage), i+'A');
 					}
 					if ((wawbwc & (1<<i)) != 0) {
 						mErrors += String.format(context.getString(R.string.pgmsansjour), i+'A');
 					}
 				}
 	 		}
           	return mErrors;
       }

    
    	/**
    	 * Writes the battery level and the valve and program arrays; a JSON error is rethrown
    	 * unchecked.
    	 */
    	private void jsonEncodeModule(JSONObject jo) {
    		try {
    			int i;
       	        jo.put("Batterie", mBatterie);
    			
    			JSONArray jv = new JSONArray();
    			for (i=0; i<mValves.size(); i++) {
    				Valve v = mValves.get(i);
    				JSONObject j = v.jsonEncode();
    				jv.put(j);
    			}
    			jo.put("Valves", jv);
    		       
    			JSONArray jp = new JSONArray();
    			for (i=0; i<mPrograms.size(); i++) {
    				Program p = mPrograms.get(i);
    				JSONObject j = p.jsonEncode();
    				jp.put(j);
    			}
    			jo.put("Programs", jp);
    		} catch (JSONException je) {
           		throw new RuntimeException(je);
    		}
    	}

    	/**
    	 * Adds the module arrays, then the Bluetooth key for Bluetooth serials, then the last
    	 * version asked for update.
    	 */
    	@Override
    	public JSONObject jsonEncode() {
    		JSONObject jo = super.jsonEncode();
    		jsonEncodeModule(jo);
   			if (isBluetooth() == true) {
   				jsonEncodeBluetooth(jo);
   			}
   			jsonEncodeLastVersionAskedForUpdate(jo);
           	return jo;
   		}
    	
        /* JSONDecode(), in Module, is done "inline" 
         * the valves and programs lists are filled in the lists given by the calling method 
         */
    	public void jsonDecodeModule(JSONObject jo, ArrayList<Valve> valves, ArrayList<Program> programs) {
    		// Decodes the base fields first, so the serial, and with it isBluetooth, comes from
    		// the record.
    		super.jsonDecode(jo);

    		try {
      			int i;
    			mBatterie = jo.getInt("Batterie");
  		      
   			    JSONArray jv = jo.getJSONArray("Valves");
    			// Each list is cleared and refilled with new objects, so its length follows the
    			// stored array and not the serial.
    			valves.clear();
    			for (i=0; i<jv.length(); i++) {
    				JSONObject j = jv.getJSONObject(i);
    				Valve v = new Valve();
    				v.jsonDecode(j);
    				valves.add(v);
    			}
    			
      			JSONArray jp = jo.getJSONArray("Programs");
    			programs.clear();
    			for (i=0; i<jp.length(); i++) {
    				JSONObject j = jp.getJSONObject(i);
    				Program p = new Program();
    				p.jsonDecode(j);
    				programs.add(p);
    			}
       			if (isBluetooth() == true) {
       				jsonDecodeBluetooth(jo);
       			}
       			jsonDecodeLastVersionAskedForUpdate(jo);
   			} catch (JSONException ignore) {
    		}
    	}
    }
    
    /**
     * Watering schedule for one program: a cycle type, a weekday mask, period settings, a water
     * budget and up to eight start times in minutes after midnight, sorted with -1 entries last.
     */
    private class Program {
    	/**
    	 * Cycle indexes, which also index mCycleTypes and mCycleTitles.
    	 */
    	public final static int EPGMCYCLEPERSONNALISE = 0;
    	public final static int EPGMCYCLEJOURSPAIRS = 1;
    	public final static int EPGMCYCLEJOURSIMPAIRS = 2;
   		public final static int EPGMCYCLEJOURSIMPAIRS31 = 3;
   		public final static int EPGMCYCLEPERIODIQUE = 4;
    	/**
    	 * Size of mStartTimes and the number of entries always written to JSON.
    	 */
    	public final static int MAX_START_TIME = 8;
    	        
        private ArrayList<String> mCycleTypes = new ArrayList<>();
        private ArrayList<String> mCycleTitles;
 	    private ArrayList<String> mDayTitles;
  		
        private int mCycle;
        private int mWeekDays;
        private int mSynchroDay;
        private int mPeriodLength;
        private int mStartTimes[];
        private int mWaterBudget;
        
        /**
         * Builds the name lists in the same order as the cycle constants, then applies the
         * defaults through resetAll.
         */
        public Program() {
            
	        mCycleTypes.add("perso");
	        mCycleTypes.add("pairs");
	        mCycleTypes.add("impairs");
	        mCycleTypes.add("impairs 31");
	        mCycleTypes.add("periodique");

        	mDayTitles = new ArrayList<>();
            mDayTitles.add("Lu");
            mDayTitles.add("Ma");
            mDayTitles.add("Me");
            mDayTitles.add("Je");
            mDayTitles.add("Ve");
            mDayTitles.add("Sa");
            mDayTitles.add("Di");
            
        	mCycleTitles = new ArrayList<>();
        	mCycleTitles.add("perso");
        	mCycleTitles.add("pairs");
        	mCycleTitles.add("impairs");
        	mCycleTitles.add("impairs31");
        	mCycleTitles.add("periodique");

            mStartTimes = new int[MAX_START_TIME];
            
            resetAll();
        }
        
     	public void resetAll() {
            mCycle = EPGMCYCLEPERSONNALISE;
            // 127 sets all seven low bits, that is every day of the week.
            mWeekDays = 127;
            mSynchroDay = 0;
            mPeriodLength = 1;
            mWaterBudget = 100;
            
            int i;
            for (i=0; i<MAX_START_TIME; i++) {
            	// -1 marks an unused start time.
            	mStartTimes[i] = -1;
            }
        }
        
      	public boolean isReset() {
     		int s;
    		
            if (mCycle != EPGMCYCLEPERSONNALISE ||
            		mWeekDays != 127 ||
            		mSynchroDay != 0 ||
            		mPeriodLength != 1 ||
            		mWaterBudget != 100) return false;
            
            for (s=0; s<MAX_START_TIME; s++) {
              	if (mStartTimes[s] != -1) return false;
            }
            return true;
        }
        
        public ArrayList<String> getCycleTitles() { return mCycleTitles; }
        public ArrayList<String> getDayTitles() { return mDayTitles; }
        public ArrayList<String> getCycleTypes() { return mCycleTypes; }
        public void setDayTitles(ArrayList<String> dayTitles) { mDayTitles = dayTitles; }
 
        /**
         * The current cycle indexes the name list, so index 3 gives "impairs 31".
         */
        public String getCycleType() { return mCycleTypes.get(mCycle); }
        public String getCycleName() { return mCycleTitles.get(mCycle); }
        public int getCycle() { return mCycle; }
        public void setCycle(int cycle) {
       	 	// Only indexes below the list size of 5 are accepted; anything larger is ignored.
       	 	if (cycle < mCycleTitles.size()) {
        	      mCycle=cycle;
        	  }
        }
        
        public int getWeekDays() { return mWeekDays; }
        public void setWeekDays(int weekDays) { mWeekDays = weekDays; }

        public int getSynchroDay() { return mSynchroDay; }
        public void setSynchroDay(int synchroDay) { mSynchroDay = synchroDay; }

        public int getPeriodLength() { return mPeriodLength; }
        public void setPeriodLength(int periodLength) { mPeriodLength = periodLength; }

        /**
         * Counts the leading used entries: {360, 720, -1, …} gives 2.
         */
        public int getNbStartTimes() {
        	int nb;
        	for (nb=0; nb<MAX_START_TIME && mStartTimes[nb] != -1; nb++) {
        	}
        	return nb;
        }
        
        public int[] getStartTimes() { return mStartTimes; }
 
        public void setStartTimes(int[] startTimes) {
         	mStartTimes = startTimes;
        }
       	
        
        /**
         * Sets or deletes a start time while keeping the array sorted with the empty entries last.
         */
        public void setStartTimeAtIndex(int thisIndex, int thisTime) {
        	int i,j,left,right;
        	
        	// An index of 8 or more, or a time of 1440 or more, is ignored.
        	if (thisIndex >= MAX_START_TIME || thisTime >= 24*60) return;
        		
        	if (thisTime == -1) { // if thisTime == -1 we delete the start time at position index
                // Deleting shifts the later entries left by one and empties the last slot:
                // deleting index 0 of {360, 480, -1, …} leaves {480, -1, …}.
                for (i = thisIndex; i < MAX_START_TIME - 1 ; i++) {  
                    mStartTimes[i] = mStartTimes[i + 1];
                }
                mStartTimes[MAX_START_TIME-1] = -1;
        	} 
        	else {
        		mStartTimes[thisIndex] = thisTime; 	
        		// we resort the start times with a bubble sort, -1 going to the end
        		for (i = MAX_START_TIME-1; i > 0; i--) { 		
        			for (j = 0; j < i; j++) { 	
        				// -1 is swapped for 65536, above any valid minute value, so empty entries
        				// sort after real times. For example, setting index 1 of {480, -1, …} to
        				// 360 gives {360, 480, -1, …}.
        				left = (mStartTimes[j] == -1 ? 64*1024 : mStartTimes[j]); 
        				right = (mStartTimes[j+1] == -1 ? 64*1024 : mStartTimes[j+1]) ; 	
        				if (left > right) { // inverse both values
        					mStartTimes[j] = (right == 64*1024 ? -1: right); 
        					mStartTimes[j+1] = (left == 64*1024 ? -1: left);			
        				} 		
          			}	
        		}	
        	}
        }	
        
        public int getStartTimeAtIndex(int thisIndex) {
          	// An index of 8 or more returns -1, as an empty entry would.
          	return (thisIndex < MAX_START_TIME ? mStartTimes[thisIndex] : -1);
        }
        
        public void setWaterBudget(int newWaterBudget) {
         	// Budgets outside 0 to 200 are ignored.
         	if (newWaterBudget >=0 && newWaterBudget <=200) {
        	      mWaterBudget = newWaterBudget;
        	  }
        }
        
        public int getWaterBudget() { return mWaterBudget; }
 
        /**
         * Looks up the exact type name; an unknown name leaves the cycle unchanged.
         */
        public void setCycleViaType(String type) {      
        	for (int i=0; i<mCycleTypes.size(); i++) {
              	if (type.equals(mCycleTypes.get(i)) == true) {
              		mCycle=i;
            		break;
              	}
        	}
        }
  
        /**
         * Adds the bit of the matching day title, ignoring case: "Me" has index 2 and sets bit
         * value 4. Bits are only ever added here, never cleared.
         */
        public void setWeekdayViaTitle(String title) {
        	int d, i;
        	d = 1;
        	for (i=0; i<mDayTitles.size(); i++) {
             	if (title.equalsIgnoreCase(mDayTitles.get(i)) == true) {
             		mWeekDays |= d;
           	  		break;
             	}
       	  		d <<= 1;
        	}
        }
      
        /**
         * Copies the schedule values and start times; the name lists are not copied.
         */
        public void copyFieldsToProgram(Program destPgm) {
    		destPgm.mCycle = mCycle;
    		destPgm.mWeekDays = mWeekDays;
    		destPgm.mSynchroDay = mSynchroDay;
    		destPgm.mPeriodLength = mPeriodLength;
    		destPgm.mWaterBudget = mWaterBudget;

    		int i;
            for (i=0; i<MAX_START_TIME; i++) {
            	destPgm.mStartTimes[i] = mStartTimes[i];
            }
     	}
        
        /**
         * Weekdays are compared only in the custom cycle, period and synchro day only in the
         * periodic cycle; start times are always compared.
         */
        public boolean isDifferent(Program orgPgm) {
    		int i;
    		if (orgPgm.mCycle != mCycle  || orgPgm.mWaterBudget != mWaterBudget) return true;
    			
    		if (mCycle == EPGMCYCLEPERSONNALISE) {
    			if (orgPgm.mWeekDays != mWeekDays) return true;
    		}
    		if (mCycle == EPGMCYCLEPERIODIQUE) {
    			if (orgPgm.mPeriodLength != mPeriodLength || orgPgm.mSynchroDay != mSynchroDay) return true;
    		}
    		
     		for (i=0; i<MAX_START_TIME; i++) {
    			if (orgPgm.mStartTimes[i] != mStartTimes[i]) return true;
    		}
    		
    		return false;
    	}
       
    	/**
    	 * Always writes all eight start times, -1 entries included.
    	 */
    	public JSONObject jsonEncode() {
    	  JSONObject jo = new JSONObject();
          try {
        	  jo.put("Cycle", mCycle);
        	  jo.put("WeekDays", mWeekDays);
        	  jo.put("SynchroDay", mSynchroDay);
        	  jo.put("PeriodLength", mPeriodLength);
        	  jo.put("WaterBudget", mWaterBudget);
       
        	  JSONArray ja = new JSONArray();
        	  for (int i=0; i<MAX_START_TIME; i++) {
        		  ja.put(mStartTimes[i]);
        	  }
        	  jo.put("StartTimes", ja);
          } catch (JSONException ignore) {		
          }
          return jo;
       }

       /**
        * A missing key or fewer than eight start times stops decoding there; fields read before it
        * keep their new values.
        */
       public void jsonDecode(JSONObject jo) {
          try {
        	  mCycle = jo.getInt("Cycle");
        	  mWeekDays = jo.getInt("WeekDays");
        	  mSynchroDay = jo.getInt("SynchroDay");
        	  mPeriodLength = jo.getInt("PeriodLength");
        	  mWaterBudget = jo.getInt("WaterBudget");
        	  JSONArray ja = jo.getJSONArray("StartTimes");
        	  for (int i=0; i<MAX_START_TIME; i++) {
        		  mStartTimes[i] = ja.getInt(i);
        	  }
          } catch (JSONException ignore) {
          }
       }
    }
    
    /**
     * One station: a name, a program index from 0 to 2, a duration in minutes, and an anomaly flag
     * that comes only from status data.
     */
    private class Valve {
   	    private String mName;
        private int mPgm;            // current Prog attach to current valve, 0 = prog A...
        private int mDuration;        // duration of operation in minute
        private boolean mAnomaly;
        
        public Valve() {
        	resetAll();
        }
        
       public void resetAll() {
            mName = "";
            mPgm=0;
            mDuration=0;
            mAnomaly = false;
        }
      
        public boolean isReset() {
            // The name is not checked here; Module.isReset checks it separately.
            if (mPgm != 0 || mDuration != 0 || mAnomaly) return false;
            return true;
        }

        public String getName() { return mName; }
        public void setName(String name) { mName = name; }
		public boolean isAnomaly() { return mAnomaly; }
		public void setAnomaly(boolean anomaly) { mAnomaly = anomaly; }
		public int getPgm() { return mPgm; }
		public int getDuration() { return mDuration; }
		public void setPgm(int value) {
			// Values above 2 fall back to program 0.
			if (value <= 2) {
				mPgm=value;
			}
			else {
				mPgm=0;
			}
		}
		
		public void setDuration(int value) {
			// Durations outside 0 to 720 minutes, that is 12 hours, fall back to 0.
			if (value >=0 && value <=60*12) {
				mDuration=value;
			}
			else {
				mDuration=0;
			}
		}
		
		/**
		 * Goes through the setters, so the destination gets the same range checks.
		 */
		public void copyFieldsToValve(Valve destValve) {
	   		destValve.mName = new String(mName);
	   		destValve.setPgm(mPgm);
	   		destValve.setDuration(mDuration);
	   		destValve.mAnomaly = mAnomaly;
		}

		/**
		 * The anomaly flag is not compared, since it comes from status data and not from settings.
		 */
		public boolean isDifferent(Valve orgValve) {
			if (orgValve.mName.equals(mName) == false) return true;
			if (orgValve.mPgm != mPgm) return true;
			if (orgValve.mDuration != mDuration) return true;
			return false;
		}
		
        public JSONObject jsonEncode() {
      	  JSONObject jo = new JSONObject();
          try {
        	  jo.put("Name", mName);
        	  jo.put("Pgm", mPgm);
        	  jo.put("Duration", mDuration);
          } catch (JSONException ignore) {		
          }
          return jo;
        }
      
        /**
         * The anomaly is not stored, so it is cleared on load until the next status.
         */
        public void jsonDecode(JSONObject jo) {
          try {
        	  mName = jo.getString("Name");
        	  mPgm = jo.getInt("Pgm");
        	  mDuration = jo.getInt("Duration");
        	  mAnomaly = false;
          } catch (JSONException ignore) {
          }
        }
    }
    
    /**
     * Misting time range in minutes after midnight; -1 in either field marks it unused.
     */
    private class StartEnd {
        public static final int MAXSTARTEND = 8;
    	private int mFromTime;
        private int mUptoTime;
        
        public StartEnd() {
        	doReset();
        }
 
    	public void doReset() {
            mFromTime=-1;
            mUptoTime=-1;
    	}
        
    	public boolean isReset() {
    		// Unused as soon as either end is -1.
    		if (mFromTime == -1 || mUptoTime == -1) return true;
    		return false;
    	}
    	
    	public void setTime(int from, int upto){
    		// Both ends must lie in 0 to 1439; otherwise both are cleared to -1.
    		if (from < 0 || from >= 24*60 || upto < 0 || upto >= 24*60) {
    			doReset();
    		}
    		else {
    			mFromTime=from;
           	 	mUptoTime=upto;
    		}
    	}
    	
    	public void getTime(int [] from, int[] upto) {
            from[0] = mFromTime;
            upto[0] = mUptoTime;
    	}
    	
       	public int getFromTime() { return mFromTime; }
      	public int getUptoTime() { return mUptoTime; }
      	
      	public void setFromTime(int time) { mFromTime=time; }
      	public void setUptoTime(int time) { mUptoTime=time; }
      	
      	/**
      	 * An end before the start wraps over midnight: from 1380 to 60 gives 1440-1320 = 120
      	 * minutes. Equal ends give 1440.
      	 */
      	public int getDuration() {
      		int d;
      		if (mFromTime < 0) d = 0;
      		else if (mFromTime < mUptoTime) d = mUptoTime-mFromTime;
      		else d = 24*60-(mFromTime-mUptoTime);
      		return d;
      	}
      	
      	public void copyFieldsToStartEnd(StartEnd destStartEnd) {
      		// Goes through setTime, so out-of-range values arrive as -1.
      		destStartEnd.setTime(mFromTime, mUptoTime);
      	}
      	
       	public boolean isDifferent(StartEnd orgStartEnd) {
       		int tFrom[] = new int[1];
       		int tUpto[] = new int[1];
       		orgStartEnd.getTime(tFrom, tUpto);
       		if (tFrom[0] != mFromTime || tUpto[0] != mUptoTime) return true;
       		return false;
       	}
      	
    	/**
    	 * A JSON error is rethrown unchecked, not swallowed.
    	 */
    	public JSONObject jsonEncode() {
    	  JSONObject jo = new JSONObject();
          try {
        	  jo.put("FromTime", mFromTime);
        	  jo.put("UptoTime", mUptoTime);
        	  return jo;
          } catch (JSONException je) {		
          		throw new RuntimeException(je);
          }
      }
    
    public void jsonDecode(JSONObject jo) {
       try {
     	  mFromTime = jo.getInt("FromTime");
     	  mUptoTime = jo.getInt("UptoTime");
       } catch (JSONException je) {
	      	throw new RuntimeException(je);
       }
    }
    }

    /**
     * Misting settings for a TapNose: an on/off flag, span, interval, a running-day mask, a state
     * from 1 to 3, and eight StartEnd ranges.
     */
    private class Misting {
        public static final int MAXSTARTEND = 8;

        public static final int MINSPAN = 5;
        public static final int MININTERVAL = 30;
        
        public static final int EMISTINGSTATEON = 1;
        public static final int EMISTINGSTATEOFF = 2;
        public static final int EMISTINGSTATEAUTO = 3;

        private boolean mMisting;
    	private int mSpan;
        private int mInterval;
        private int mRunningDays;
        private int mMistingState;
        private ArrayList<StartEnd> mStartEnds;
        
        /**
         * Creates all eight ranges, so getStartEnd(0) to getStartEnd(7) never return null.
         */
        public Misting() {
            mStartEnds = new ArrayList<>(MAXSTARTEND);
            
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());
            mStartEnds.add(new StartEnd());

            doReset();
        }
        
        /**
         * Clears the misting flag as well; resetAll keeps it.
         */
        public void doReset() {
            mMisting=false;
           	resetAll();
        }
        
    	public void resetAll() {
    		mSpan = MINSPAN;
    		mInterval = MININTERVAL;
	        // 127 means every day, and the state returns to OFF.
	        mRunningDays = 127;
	        mMistingState = EMISTINGSTATEOFF;
	        for (StartEnd s : mStartEnds) {
	        	s.doReset();
	        }
    	}
    	
    	public void setMisting(boolean misting) {
    		mMisting = misting;
    	}
    	public boolean isMisting() { return mMisting; }
      	public ArrayList<StartEnd> getStartEndList() { return mStartEnds; }
      	/**
      	 * Returns null for a rank of 8 or more.
      	 */
      	public StartEnd getStartEnd(int rank) { return rank < mStartEnds.size() ? mStartEnds.get(rank) : null; }
      	
      	public void setMistingState(int state) {
        	// States outside 1 to 3 are ignored.
        	if (state >= EMISTINGSTATEON && state <= EMISTINGSTATEAUTO) {
        		mMistingState=state;
        	}
        }
    	public int getMistingState() { return mMistingState; }
    	
    	public int getSpan() { return mSpan; }
      	public void setSpan(int span) { mSpan=span; }
      	public int getInterval() { return mInterval; }
      	public void setInterval(int interval) { mInterval=interval; }
        public int getRunningDays() { return mRunningDays; }
        public void setRunningDays(int runningDays) {
         	mRunningDays = runningDays;
        }
        
       	/**
       	 * Copies the settings and every range, and the state only when copyState is true; the
       	 * destination must have as many ranges.
       	 */
       	public void copyFieldsToMisting(Misting destMisting, boolean copyState) {
       		destMisting.setMisting(mMisting);
       		destMisting.setSpan(mSpan);
    		destMisting.setInterval(mInterval);
    		destMisting.setRunningDays(mRunningDays);
    		if (copyState == true) destMisting.setMistingState(mMistingState);

    		int i;
    		StartEnd srcStartEnd,dstStartEnd;
    		for (i=0; i<mStartEnds.size(); i++) {
    			srcStartEnd = mStartEnds.get(i);
    			dstStartEnd = destMisting.getStartEnd(i);
    			srcStartEnd.copyFieldsToStartEnd(dstStartEnd);
    		}
      	}
    	
       	/**
       	 * The misting on/off flag itself is not compared.
       	 */
       	public boolean isDifferent(Misting orgMisting) {
       		int i;
       		StartEnd srcStartEnd,orgStartEnd;

       		if (mSpan != orgMisting.getSpan()) return true;
       		if (mInterval != orgMisting.getInterval()) return true;
       		if (mMistingState != orgMisting.getMistingState()) return true;
       		if (mRunningDays != orgMisting.getRunningDays()) return true;

       		for (i=0; i<mStartEnds.size(); i++) {
    			srcStartEnd = mStartEnds.get(i);
    			orgStartEnd = orgMisting.getStartEnd(i);
       			if (srcStartEnd.isDifferent(orgStartEnd) == true) return true;
       		}
       		return false;
       	}
       	
        /**
         * Sorts the ranges by start time and puts fully empty ranges, with both ends -1, last.
         */
        public void sortStartEnds() {
            Collections.sort(mStartEnds, new Comparator<Object>() {
               	  @Override
               	  public int compare(Object arg0, Object arg1) {
        			int f1[] = new int[1];
        			int u1[] = new int[1];
        			int f2[] = new int[1];
        			int u2[] = new int[1];
        			((StartEnd) arg0).getTime(f1, u1);
        			((StartEnd) arg1).getTime(f2, u2);
        			int rc;
        			if (f1[0] == -1 && u1[0] == -1 && f2[0] == -1 && u2[0] == -1) {
        				rc = 0;
        			}
        			else if (f1[0] == -1 && u1[0] == -1) rc = 1;
        			else if (f2[0] == -1 && u2[0] == -1) rc = -1;
        			else if (f1[0] < f2[0]) rc = -1;
        			else if (f1[0] == f2[0]) rc = 0;
        			else rc = 1;
        			return rc;
        		  }
        	    });
        }

        /**
         * Checks the schedule only in AUTO state; any other state returns "".
         */
        public String checkConsistency(Context context, int mistingState) {
        	String mErrors = "";
        	int n, s;
 			if (mistingState == EMISTINGSTATEAUTO) {
 				n = 0;
 				// The loop stops at the first complete range, since one is enough.
 				for (s=0; s<mStartEnds.size() && n == 0; s++) {
 					if (mStartEnds.get(s).getFromTime() != -1 && mStartEnds.get(s).getUptoTime() != -1) n++;
 				}
  			if (n == 0) {
 	 				mErrors += String.format("%s",context.getString(R.string.sansdemarrage));
 	 			}
 	 			if (mRunningDays == 0) {
 	 				mErrors += context.getString(R.string.aucunjour);
 	 			}
 			}
 			return mErrors;
        }

     	/**
     	 * Writes into the caller's object, which lets TapNose add these keys at the top level of
     	 * its own record.
     	 */
     	public JSONObject jsonEncode(JSONObject jo) {
     		try {
    			jo.put("Misting", mMisting ? 1 : 0);
    			jo.put("Span", mSpan);
    			jo.put("Interval", mInterval);
    			jo.put("RunningDays", mRunningDays);
    			jo.put("MistingState", mMistingState);
    			JSONArray ja = new JSONArray();
    			for (int i=0; i<mStartEnds.size(); i++) {
    				ja.put(mStartEnds.get(i).jsonEncode());
    			}
    			jo.put("StartEnds", ja);
    			return jo;
    		} catch (JSONException je) {
    			throw new RuntimeException(je);
    		}
      	}
      	
     	/**
     	 * Ranges are filled in place. A StartEnd decoding error is rethrown as RuntimeException
     	 * and is not caught by this method.
     	 */
     	public void jsonDecode(JSONObject jo) {
     		try {
    			mMisting = jo.getInt("Misting") != 0 ? true : false;
    			mSpan = jo.getInt("Span");
     			mInterval = jo.getInt("Interval");
     			mRunningDays = jo.getInt("RunningDays");
     			mMistingState = jo.getInt("MistingState");
    			JSONArray ja = jo.getJSONArray("StartEnds");
    			for (int i=0; i<mStartEnds.size(); i++) {
    				StartEnd mS = mStartEnds.get(i);
    				mS.jsonDecode((JSONObject) ja.get(i));
    			}
    		} catch (JSONException ignore) {
    		}
    	}
    }
    
	/**
	 * One automat output line: a 1-based number, a name, a random flag, a state with remaining
	 * minutes, an ON duration and eight time slots.
	 */
	private class Wire {
        
		private static final int MAXSLOT = 8;
        
        private static final int EWIRESTATEOFF = 0;
        private static final int EWIRESTATEON = 1;
        private static final int EWIRESTATEAUTO = 2;
        
        private int mNumber;		// line number (for user)
        private boolean mRandom;	// line random
        private String mName;// line name
        
        private int mWireState;		// EWIRESTATEOFF, EWIRESTATEON, EWIRESTATEAUTO
        private int mTimeLeft;		// remaining time (if ON) in minutes
        public int mOnDuration;	// set ON duration

        private ArrayList<Slot> mSlots;
        
        /**
         * All eight slots are created up front, so getSlot(0) to getSlot(7) return a slot.
         */
        public Wire(int number) {
        	mNumber = number;
        	mRandom = false;
        	mName = defaultName();
        	mWireState = EWIRESTATEOFF;
        	mTimeLeft = 0;
            mSlots = new ArrayList<>(MAXSLOT);
            
            mSlots.add(new Slot());
            mSlots.add(new Slot());
            mSlots.add(new Slot());
            mSlots.add(new Slot());
            mSlots.add(new Slot());
            mSlots.add(new Slot());
            mSlots.add(new Slot());
            mSlots.add(new Slot());

            mOnDuration = 0;
         }
       
    	/**
    	 * "<ligne> n" from the string resource, so the default name follows the device language.
    	 */
    	protected String defaultName() {
     		return String.format("%s %d", App.context().getResources().getString(R.string.ligne), mNumber);
    	}
        	
    	public void doReset() {
    		mRandom = false;
    		mName = defaultName();
    		setState(EWIRESTATEOFF, 0);

    		for (Slot s : mSlots) {
    			s.doReset();
    		}
    	}
       	
    	public boolean isReset() {
    		if (mRandom == true) return false;
    		if (mName.equals(defaultName()) == false) return false;
     		if (mWireState != EWIRESTATEOFF || mTimeLeft != 0) {
    			return false;
    		}
    		for (Slot s : mSlots) {
     			if (s.isReset() == false) return false;
    		}
    		return true;
    	}
    	
     	public void setRandom(boolean alea) {mRandom = alea; }
     	public boolean isRandom() { return mRandom; }
     	public int getNumber() { return mNumber; }
    	public void setName(String newName) { mName = newName; }
    	public String getName() { return mName; }

       	public ArrayList<Slot> getSlotList() { return mSlots; }
      	public Slot getSlot(int rank) { return rank < mSlots.size() ? mSlots.get(rank) : null; }
      	
        public void setState(int state, int timeleft) {
         	  // States outside 0 to 2 are ignored. OFF always clears the remaining time; ON and
         	  // AUTO keep the given minutes.
         	  if (state >=EWIRESTATEOFF && state <=EWIRESTATEAUTO) {
         		  mWireState = state;
         		  if (mWireState == EWIRESTATEOFF) {
         			  mTimeLeft = 0;
         		  }
         		  else {
         			  mTimeLeft = timeleft;
         		  }
        	  }
        }

     	public int getState() { return mWireState; }
     	public int getTimeLeft() { return mTimeLeft; }
    	public void setOnDuration(int onDuration) {
    		// Durations above 1440 minutes are ignored.
    		if (onDuration <= 24*60) {
    			mOnDuration = onDuration;
    		}
        }
    	public int getOnDuration() { return mOnDuration; }
  
      	public void copyFieldsToWire(Wire destWire) {
    		destWire.setRandom(mRandom);
    		// An empty name is not copied, so the destination keeps its own.
    		if (mName.isEmpty() == false) {
    			destWire.setName(new String(mName));
    		}
    		destWire.setState(mWireState, mTimeLeft);
    		destWire.mOnDuration = mOnDuration;

    		int i;
    		Slot srcSlot,dstSlot;
    		for (i=0; i<mSlots.size(); i++) {
    			srcSlot = mSlots.get(i);
    			dstSlot = destWire.getSlot(i);
    			srcSlot.copyFieldsToSlot(dstSlot);
    		}
     	}
 
      	/**
      	 * Remaining time is not compared, and the ON duration is compared only when this wire is
      	 * ON.
      	 */
      	public boolean isDifferent(Wire orgWire) {
      		if (mRandom != orgWire.isRandom()) return true; 
      		if (mName.equals(orgWire.getName()) == false) return true; 
      		if (mWireState != orgWire.getState()) return true;
      		if (mWireState == EWIRESTATEON) {
      			if (orgWire.getOnDuration() != mOnDuration) return true; 
      		}
       		
       		int i;
      		Slot srcSlot;
      		Slot orgSlot;
      		for (i=0; i<mSlots.size(); i++) {
    			srcSlot = mSlots.get(i);
    			orgSlot = orgWire.getSlot(i);
     			if (srcSlot.isDifferent(orgSlot) == true) return true;
    		}
      		return false;
      	}
      	
      	public boolean isNameDifferent(Wire orgWire) {
      		return (mName.equals(orgWire.getName()) == false); 
      	}
      	
      	public boolean isStateDifferent(Wire orgWire) {
      		if (mWireState != orgWire.getState()) return true;
      		if (mWireState == EWIRESTATEON) {
      			if (orgWire.getOnDuration() != mOnDuration) return true; 
      		}
      		return false;
      	}
      	
      	public boolean areSlotsDifferent(Wire orgWire) {
       		int i;
      		Slot srcSlot;
      		Slot orgSlot;
      		for (i=0; i<mSlots.size(); i++) {
    			srcSlot = mSlots.get(i);
    			orgSlot = orgWire.getSlot(i);
     			if (srcSlot.isDifferent(orgSlot) == true) return true;
    		}
      		return false;
      	}
      	 
      	/**
      	 * Same order as Misting.sortStartEnds: by start time, with fully empty slots last.
      	 */
      	public void sortSlots() {
            Collections.sort(mSlots, new Comparator<Object>() {
               	  @Override
               	  public int compare(Object arg0, Object arg1) {
        			int f1[] = new int[1];
        			int u1[] = new int[1];
        			int f2[] = new int[1];
        			int u2[] = new int[1];
        			((Slot) arg0).getTime(f1, u1);
        			((Slot) arg1).getTime(f2, u2);
        			int rc;
        			if (f1[0] == -1 && u1[0] == -1 && f2[0] == -1 && u2[0] == -1) {
        				rc = 0;
        			}
        			else if (f1[0] == -1 && u1[0] == -1) rc = 1;
        			else if (f2[0] == -1 && u2[0] == -1) rc = -1;
        			else if (f1[0] < f2[0]) rc = -1;
        			else if (f1[0] == f2[0]) rc = 0;
        			else rc = 1;
        			return rc;
        		  }
        	    });
        }
       
        public void logData() {
       		int i;
        	for (i=0; i<mSlots.size(); i++) {
    			mSlots.get(i).logData(i);
    		}
        }
        
     	/**
     	 * A JSON error is rethrown unchecked.
     	 */
     	public JSONObject jsonEncode() {
      	  JSONObject jo = new JSONObject();
          try {
        	  jo.put("Number", mNumber);
        	  jo.put("Random", mRandom ? 1 : 0);
        	  jo.put("Name", mName);
        	  jo.put("WireState", mWireState);
        	  jo.put("TimeLeft", mTimeLeft);
        	  jo.put("OnDuration", mOnDuration);

        	  JSONArray ja = new JSONArray();
        	  for (int i=0; i<mSlots.size(); i++) {
        		  ja.put(mSlots.get(i).jsonEncode());
        	  }
        	  jo.put("Slots", ja);
        	  return jo;
          } catch (JSONException je) {
        	  throw new RuntimeException(je);
          }
       }

       /**
        * Slots are filled in place; the stored array must hold at least eight entries.
        */
       public void jsonDecode(JSONObject jo) {
          try {
         	  mNumber = jo.getInt("Number");
        	  mRandom = jo.getInt("Random") != 0 ? true : false;
        	  mName = jo.getString("Name");
        	  mWireState = jo.getInt("WireState");
        	  mTimeLeft = jo.getInt("TimeLeft");
        	  mOnDuration = jo.getInt("OnDuration");

        	  JSONArray ja = jo.getJSONArray("Slots");
        	  for (int i=0; i<mSlots.size(); i++) {
            	  Slot mS = mSlots.get(i);
            	  mS.jsonDecode((JSONObject) ja.get(i));
           	  }
          } catch (JSONException je) {
        	  throw new RuntimeException(je);
          }
       }
   }
    
    /**
     * Automat time slot in minutes after midnight, with a running-day mask.
     */
    private class Slot {
        
    	private int mFromTime;
        private int mUptoTime;
        /**
         * Seven-bit day mask; 0 means no day.
         */
        private int mRunningDays;
        
        public Slot() {
        	doReset();
        }
 
        public void doReset() {
            mFromTime=-1;
            mUptoTime=-1;
            mRunningDays=0;
    	}
        
    	public boolean isReset() {
    		// Reset means no valid time range and no day selected.
    		if ((mFromTime == -1 || mUptoTime == -1) && mRunningDays == 0) return true;
    		return false;
     	}

    	public void setTime(int from, int upto){
    		// Both ends must lie in 0 to 1439; otherwise both are cleared to -1.
    		if (from < 0 || from >= 24*60 || upto < 0 || upto >= 24*60) {
    			mFromTime=-1;
           	 	mUptoTime=-1;
    		}
    		else {
    			mFromTime=from;
           	 	mUptoTime=upto;
    		}
    	}
    	
    	public void getTime(int [] from, int[] upto) {
            from[0] = mFromTime;
            upto[0] = mUptoTime;
    	}
    	
       	public int getFromTime() { return mFromTime; }
      	public int getToTime() { return mUptoTime; }
      	
      	/**
      	 * Same wrap rule as StartEnd: from 1320 to 120 gives 1440-1200 = 240 minutes.
      	 */
      	public int getDuration() {
      		int d;
      		if (mFromTime < 0) d = 0;
      		else if (mFromTime < mUptoTime) d = mUptoTime-mFromTime;
      		else d = 24*60-(mFromTime-mUptoTime);
      		return d;
      	}
      	
      	public void setDays(int days) {
     		// Masks of 128 or more are ignored.
     		if (days < (1<<7)) {
     			mRunningDays = days;
    		}
     	}
      	public int getDays() { return mRunningDays; }
  
      	public void copyFieldsToSlot(Slot destSlot) {
      		destSlot.setTime(mFromTime, mUptoTime);
      		destSlot.setDays(mRunningDays);
      	}
      	
     	public boolean isDifferent(Slot orgSlot) {
       		int tFrom[] = new int[1];
    		int tUpto[] = new int[1];
       		orgSlot.getTime(tFrom, tUpto);
       		// Times and days are all compared.
       		if (tFrom[0] != mFromTime || tUpto[0] != mUptoTime || orgSlot.getDays() != mRunningDays) return true;
       		return false;
       	}
      	
    	public void logData(int no) {
     	}
      	  
    	public JSONObject jsonEncode() {
    	  JSONObject jo = new JSONObject();
          try {
        	  jo.put("FromTime", mFromTime);
        	  jo.put("UptoTime", mUptoTime);
        	  jo.put("RunningDays", mRunningDays);
        	  return jo;
          } catch (JSONException je) {
        	  throw new RuntimeException(je);
          }
      }
    
    public void jsonDecode(JSONObject jo) {
       try {
     	  mFromTime = jo.getInt("FromTime");
      	  mUptoTime = jo.getInt("UptoTime");
      	  mRunningDays = jo.getInt("RunningDays");
       } catch (JSONException je) {
     	  throw new RuntimeException(je);
       }
     }
    }

   /**
    * Module with a single program plus misting settings, stored in the same record.
    */
   private class TapNose extends Module { 
	    private Misting mMisting;
	    
	    public TapNose(String theSN, boolean createArrays) {
	    	// One program instead of the Module default of three.
	    	super(theSN, createArrays, 1);
	    	mMisting = new Misting();
			// Set after the Module constructor, which had set DEVICE_MODULE.
			setDeviceKind(DEVICE_TAPNOSE);
	    }

		public Misting getMisting() { return mMisting; }
	    
	    @Override
	   	public TapNose buildCopy() {
	   		// A fresh TapNose from the same serial has the same valve count and one program, as
	   		// copyFieldsTo needs.
	   		TapNose t = new TapNose(getSerialNo(), true);
    		copyFieldsTo(t);
			mMisting.copyFieldsToMisting(t.getMisting(), true);
    		return t;
    	}

		/**
		 * Maps "etat" to a misting state: "off" gives OFF, "on" gives ON, and any other value
		 * gives AUTO.
		 */
		public void setMistingStatus(Bundle statusBundle) {
	 		{
      			Misting o = this.getMisting();
      			if (statusBundle != null) {
      				String etat = statusBundle.getString("etat");
      				String batterie = statusBundle.getString("batterie");
      				
      				if (etat != null) {
      					if (etat.equalsIgnoreCase("off")) {
       						o.setMistingState(Misting.EMISTINGSTATEOFF);
       					}
       					else if (etat.equalsIgnoreCase("on")) {
       						o.setMistingState(Misting.EMISTINGSTATEON);
       					}
       					else {
       						o.setMistingState(Misting.EMISTINGSTATEAUTO);
       					}
      				}
      				if (batterie != null) {
      					setBatterie(Integer.parseInt(batterie));
       				} 
      				// When "modebrumisation" is missing from the Bundle, misting is set on.
      				o.setMisting(statusBundle.getBoolean("modebrumisation",true));
	            }
     		}
		}

      	/*
      	 * setStatus (Bundle bundle) : the TapNose uses the parent's routine setStatus
      	 */
    	
    	@Override
    	public void resetAll() {
    		// Resets the misting settings, then the module's programs and valves.
    		Misting o = this.getMisting();
    		o.resetAll();
    		super.resetAll();
    	}
    	
    	/**
    	 * Copies the module part, which already includes the status, then the misting settings
    	 * with their state.
    	 */
    	public void copyFieldsTo(TapNose destTapNose) {
    		super.copyFieldsTo(destTapNose);
			mMisting.copyFieldsToMisting(destTapNose.getMisting(), true);
    		copyStatusToModule(destTapNose);
    	}
    	
    	@Override
    	public JSONObject jsonEncode()  {
    		JSONObject jo;
   			// The module encoding already holds the valves, programs and Bluetooth data; the
   			// misting keys are added at the top level.
   			jo = super.jsonEncode();
   			mMisting.jsonEncode(jo);
   			jsonEncodeLastVersionAskedForUpdate(jo);
    		return jo;
    	}

    	public void jsonDecode(JSONObject jo, ArrayList<Valve> valves, ArrayList<Program> programs)  {
        	// The module part is decoded first; the misting and last-version keys are then read
        	// from the same object.
        	super.jsonDecodeModule(jo, valves, programs);
           	mMisting.jsonDecode(jo);
   			jsonDecodeLastVersionAskedForUpdate(jo);
    	}
    }

 /*************************************** BL and WF V4 products *******************
  * 
  *  WF prefix stands for Wi-Fi products
  *  BL prefix stands for Bluetooth products
  *  	MB = miniborne  
  */

	public static void saveCurrent(Product product) {
		// The current copy is keyed by the product serial, the same way as saveCurrent(Device).
		String mSN = product.mMD.getSN();
		dropCurrent(mSN);
		JSONObject jo = new JSONObject();
		String fileName;
		// Exact class match: the Wi-Fi and Bluetooth irrigation classes and BLNR use the "I"
		// letter.
		if (product.getClass().equals(WFIS.class) || product.getClass().equals(WFIP_EU.class)
				|| product.getClass().equals(WFIP_US.class) || product.getClass().equals(WFMB_EU.class)
				|| product.getClass().equals(WFMB_US.class) || product.getClass().equals(BLIS.class)
				|| product.getClass().equals(BLIP.class) || product.getClass().equals(BLNR.class)) {
			fileName = String.format("I%s.txt", mSN);
			if (product.getClass().equals(WFIS.class)) {
				WFIS wfis = (WFIS) product;
				wfis.jsonEncode(jo);
			}
			else if (product.getClass().equals(WFIP_EU.class)) {
				WFIP_EU wfip = (WFIP_EU) product;
				wfip.jsonEncode(jo);
			}
			else if (product.getClass().equals(WFIP_US.class)) {
				WFIP_US wfip = (WFIP_US) product;
				wfip.jsonEncode(jo);
			}
			else if (product.getClass().equals(WFMB_EU.class)) {
				WFMB_EU wfmb = (WFMB_EU) product;
				wfmb.jsonEncode(jo);
			}
			else if (product.getClass().equals(WFMB_US.class)) {
				WFMB_US wfmb = (WFMB_US) product;
				wfmb.jsonEncode(jo);
			}
			else if (product.getClass().equals(BLIS.class)) {
				BLIS blis = (BLIS) product;
				blis.jsonEncode(jo);
			}
			else if (product.getClass().equals(BLIP.class)) {
				BLIP blip = (BLIP) product;
				blip.jsonEncode(jo);
			}
			else {
				BLNR blnr = (BLNR) product;
				blnr.jsonEncode(jo);
			}
		}
		else {
			// Every other class takes the "R" letter; anything that is not WFOL is encoded as
			// BLOL.
			fileName = String.format("R%s.txt", mSN);
			if (product.getClass().equals(WFOL.class)) {
				WFOL wfol = (WFOL) product;
				wfol.jsonEncode(jo);
			}
			else {
				BLOL blol = (BLOL) product;
				blol.jsonEncode(jo);
			}
		}
		try {
			FileOutputStream fos = App.context().openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(jo.toString().getBytes());
			fos.flush();
			fos.close();
		} catch (IOException ioe) {
			// Write errors are reported and not rethrown.
			SuiviErreurs.traiteErreurDsApplicatif("DataManager","saveCurrent",ioe,0);
		}
	}

	/**
	 * Uses the same "WJ" naming as saveProduct, so a true result means a product record exists.
	 */
	public static Boolean doesProductFileExist(int type, String sn) {
		String fileName = nameByKind(type, sn);
		return App.context().getFileStreamPath(fileName).exists();
	}

	/**
	 * Writes when no record exists or when doReplace is true. Unlike saveDevice, no Documents copy
	 * is made.
	 */
	public static void saveProduct(Product theProduct, boolean doReplace) {
		String fileName = nameByKind(theProduct.mMD.getType(), theProduct.mMD.getSN());
		File f = App.context().getFileStreamPath(fileName);
		boolean doSave = !f.exists() || doReplace;

		if (doSave == true) {
			// The old record is deleted before writing.
			dropProduct(theProduct);
			JSONObject jo = new JSONObject();
			// jsonEncode dispatches to the concrete product class.
			theProduct.jsonEncode(jo);
			try {
				FileOutputStream fos = App.context().openFileOutput(fileName, Context.MODE_PRIVATE);
				fos.write(jo.toString().getBytes());
				fos.flush();
				fos.close();
			} catch (IOException ioe) {
				SuiviErreurs.traiteErreurDsApplicatif("DataManager","saveProduct",ioe,0);
			}
		}
	}

	/*
	 *  writes a copy of the JSON data in the application's own Documents directory
	 */
	private static void saveInDocument(JSONObject jo, String fileName, String prefixe) {
		try {
			// The app-specific Documents folder on external storage; null when that storage is not
			// available, and then no copy is written.
			File path = App.context().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
			if (path == null) return;
			// The copy is named "<prefixe>_<fileName>": "device_WIB…txt" for saveDevice.
			File file = new File(path, String.format("%s_%s", prefixe, fileName));
			// Creates the folder if needed before the stream is opened.
			path.mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			file.createNewFile();
			fos.write(jo.toString().getBytes());
			fos.flush();
			fos.close();
		} catch (IOException ioe) {
			SuiviErreurs.traiteErreurDsApplicatif("DataManager","saveInDocument",ioe,0);
		}
	}

	/**
	 * Deletes the product's "WJ" record if present.
	 */
	public static void dropProduct(Product theProduct) {
		String fileName = nameByKind(theProduct.mMD.getType(), theProduct.mMD.getSN());
		File f = App.context().getFileStreamPath(fileName);
		if (f.exists() == true) {
			f.delete();
		}
	}

	/**
	 * Builds the "WJ" product name from the type code: 0x01 or 0x09 gives B, 0x42 or 0x43 gives R,
	 * 0x52 gives N, anything else gives I. For example, type 0x43 with a 14-character serial gives
	 * "WJR<serial>.txt".
	 */
	private static String nameByKind(int mType, String sn) {
		String h = "W"+FILE_LETTER_START_V4;
		String hdr;
		if (mType == 0x01 || mType == 0x09) {
			hdr = h+"B";
		}
		else if (mType == 0x42 || mType == 0x43) {
			hdr = h+"R";
		}
		else if (mType == 0x52) {
			hdr = h+"N";
		}
		else {
			hdr = h+"I";
		}
		return String.format("%s%s.txt", hdr, sn);
	}

 /**
  * Returns a new empty product of the class mapped to the type code, or null for any unmapped
  * code.
  */
 private static Product giveProductWithManufacturerType(int type) {
 	Product upperObject = null;
 	switch(type) {
 	case 0xFA: upperObject = new WFIP_US(); break;
 	case 0x09: upperObject = new WFMB_US(); break;
 	case 0x12: upperObject = new WFIS(); break;
 	case 0x01: upperObject = new WFMB_EU(); break;
 	case 0xF2: upperObject = new WFIP_EU(); break;
 	case 0x43: upperObject = new WFOL(); break;

 	case 0x22: upperObject = new BLIS(); break;
 	case 0xE2: upperObject = new BLIP(); break;
 	case 0x52: upperObject = new BLNR(); break;
 	case 0x42: upperObject = new BLOL(); break;
 	default: break;
 	}
 	return upperObject;
 }

	/**
	 * Adds one Site per distinct web GID found in the product records. Products with an empty site
	 * or GID are skipped, as are GIDs that isGIDExist already reports.
	 */
	public static void updateSitesFromProducts(SiteList sites) {
		String header = "W"+FILE_LETTER_START_V4;
		String[] fileList = App.context().fileList();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].length() == (3+14+4)) {
				String hd = fileList[i].substring(0, 2);
				if (hd.equals(header) == true) {
					Product product = loadProductFromFileName(fileList[i]);
					if (product != null && product.mGD.getWebSite().isEmpty() == false && product.mGD.getWebGID().isEmpty() == false
							&& sites.isGIDExist(product.mGD.getWebGID()) == false) {
						sites.mList.add(new Site(product.mGD.getWebSite(), product.mGD.getWebGID()));
					}
				}
			}
		}
	}

	/*
	 *  order : mains powered Wi-Fi products, each battery Wi-Fi product after its parent,
	 *  then Bluetooth products
	 */
	public static ArrayList<Product> getAllProductsInOrder() {
		// Orders the products: mains-powered Wi-Fi products first, each battery Wi-Fi product
		// after its parent, then Bluetooth products.
		String header = "W"+FILE_LETTER_START_V4;
		ArrayList<Product> products = new ArrayList<>();
		ArrayList<Product> productsInOrder = new ArrayList<>();
		String[] fileList = App.context().fileList();
		int i;
		for (i = 0; i < fileList.length; i++) {
			if (fileList[i].length() == (3+14+4)) {
				String hd = fileList[i].substring(0, 2);
				if (hd.equals(header) == true) {
					Product product = loadProductFromFileName(fileList[i]);
					if (product != null) products.add(product);
				}
			}
		}
		// First pass: products that are neither battery nor Bluetooth, in fileList() order.
		for (Product p : products) {
			if (WFBLUtils.isBattery(p.mMD.getType()) == false && WFBLUtils.isBluetooth(p.mMD.getType()) == false) {
				productsInOrder.add(p);
			}
		}
		// Second pass: battery Wi-Fi products, each inserted right after its parent. Two children
		// C1 then C2 of parent P end up as P, C2, C1.
		for (Product p : products) {
			if (WFBLUtils.isBattery(p.mMD.getType()) == true && WFBLUtils.isBluetooth(p.mMD.getType()) == false) {
				boolean placed = false;
				for (i = 0; i < productsInOrder.size(); i++) {
					Product parent = productsInOrder.get(i);
					if (p.mGD.getParentSN().equalsIgnoreCase(parent.mMD.getSN())) {
						// A child can also be found as a parent, since placed children are part of
						// the list that is searched.
						productsInOrder.add(i+1, p);
						placed = true;
						break;
					}
				}
				if (placed == false) {
					// A child whose parent is not found goes to the end of the list.
					productsInOrder.add(p);
				}
			}
		}
		// Third pass: every Bluetooth product, battery or not.
		for (Product p : products) {
			if (WFBLUtils.isBluetooth(p.mMD.getType()) == true) {
				productsInOrder.add(p);
			}
		}
		return productsInOrder;
	}

	/**
	 * Builds the name from type and serial and returns null when the record is missing or
	 * unreadable.
	 */
	public static Product loadProduct(int type, String sn) {
		String fileName = nameByKind(type, sn);
		return loadProductFromFileName(fileName);
	}

	static Product loadProductFromFileName(String fileName) {
		Product currentProduct = null;
		try {
			FileInputStream fis = App.context().openFileInput(fileName);
			byte[] buf = new byte[fis.available()];
			fis.read(buf, 0, fis.available());
			fis.close();
			String s = new String(buf);
			JSONObject jo = new JSONObject(s);
			currentProduct = initFromJSON(jo);
		}
		catch(IOException ioe) {
			// Errors are reported under the "loadDevice" label and null is returned.
			SuiviErreurs.traiteErreurDsApplicatif("DataManager","loadDevice",ioe,0);
		}
		catch(JSONException je) {
			SuiviErreurs.traiteErreurDsApplicatif("DataManager","loadDevice",je,0);
		}
		return currentProduct;
	}

	/**
	 * Builds the product class given by "mtype" and lets it decode itself.
	 */
	private static Product initFromJSON(JSONObject jo) {
		Product currentProduct = null;
		try {
			int mType = jo.getInt("mtype");
			if (mType == 0x12) {
				WFIS wfis = new WFIS();
				wfis.jsonDecode(jo);
				currentProduct = wfis;
			}
			else if (mType == 0xF2) {
				WFIP_EU wfip = new WFIP_EU();
				wfip.jsonDecode(jo);
				currentProduct = wfip;
			}
			else if (mType == 0xFA) {
				WFIP_US wfip = new WFIP_US();
				wfip.jsonDecode(jo);
				currentProduct = wfip;
			}
			else if (mType == 0x01) {
				WFMB_EU wfmb = new WFMB_EU();
				wfmb.jsonDecode(jo);
				currentProduct = wfmb;
			}
			else if (mType == 0x09) {
				WFMB_US wfmb = new WFMB_US();
				wfmb.jsonDecode(jo);
				currentProduct = wfmb;
			}
			else if (mType == 0x22) {
				BLIS blis = new BLIS();
				blis.jsonDecode(jo);
				currentProduct = blis;
			}
			else if (mType == 0xE2) {
				BLIP blip = new BLIP();
				blip.jsonDecode(jo);
				currentProduct = blip;
			}
			else if (mType == 0x52) {
				BLNR blnr = new BLNR();
				blnr.jsonDecode(jo);
				currentProduct = blnr;
			}
			else if (mType == 0x43) {
				WFOL wfol = new WFOL();
				wfol.jsonDecode(jo);
				currentProduct = wfol;
			}
			else {
				BLOL blol = new BLOL();
				blol.jsonDecode(jo);
				currentProduct = blol;
			}
		}
		catch(Exception ex) {
			SuiviErreurs.traiteErreurDsApplicatif("DataManager","initFromJSON",ex,0);
		}
		return currentProduct;
	}

	/**
	 * Same "I" then "R" lookup as loadCurrent, but builds a Product through initFromJSON.
	 */
	public static Product loadCurrentProduct(String mSN) {
		Product currentProduct = null;
		String fileName = String.format("I%s.txt", mSN);
		File file = App.context().getFileStreamPath(fileName);
		if (file.exists() == false) {
			fileName = String.format("R%s.txt", mSN);
				file = App.context().getFileStreamPath(fileName);
		} 
		if (file.exists() == true) {
			try {
				FileInputStream fis = App.context().openFileInput(fileName);
				byte[] buf = new byte[fis.available()]; 
				fis.read(buf, 0, fis.available());
				fis.close();
				String s = new String(buf);
				JSONObject jo = new JSONObject(s);
				/*
				 *  initializing from JSON decoding
				 */
				currentProduct = initFromJSON(jo);
			}
			catch(IOException ioe) {
				SuiviErreurs.traiteErreurDsApplicatif("DataManager","loadCurrent",ioe,0);
			}
			catch(JSONException je) {
				SuiviErreurs.traiteErreurDsApplicatif("DataManager","loadCurrent",je,0);
			}
		} 
		return currentProduct;
	}

	/**
	 * Builds the watering status line. Offline gives "deconnecte". Online gives "off" with the
	 * remaining days, or "on", then the current station and its remaining time. For example,
	 * station 2 of a two-output product with 95 minutes left adds " <station> 2 01:35".
	 */
	public static String wateringStatus (Product product) {
		StringBuffer wstatus = new StringBuffer();
		
		if (product.mCD.isOnline() == true) {
			if (product.mISD.getOffState() > 0) {
	    		wstatus.append(App.context().getResources().getString(R.string.off));
	    		// 0xFF means off with no delay, so no day count is shown.
	    		if (product.mISD.getOffState() != 0xFF) {
	    			wstatus.append(String.format(" %d ", product.mISD.getOffState()));
	        		if (product.mISD.getOffState() == 1) {
	        			wstatus.append(App.context().getResources().getString(R.string.jour));
	        		}
	        		else {
	        			wstatus.append(App.context().getResources().getString(R.string.jours));
	        		}
	    		}
			}
			else {
	    		wstatus.append(App.context().getResources().getString(R.string.on));
			}
			if (product.mISD.getEncoursStation() > 0) {
				// The station number is shown only when the product has more than one output.
				if (product.mMD.getNbOut() > 1) {
					wstatus.append(String.format(" %s %d", App.context().getResources().getString(R.string.station), product.mISD.getEncoursStation()));
				}
	    		wstatus.append(String.format(" %02d:%02d", product.mISD.getDureeRestante()/60, product.mISD.getDureeRestante()%60));
			}
 		}
		else {
       		wstatus.append(App.context().getResources().getString(R.string.deconnecte));
		}

		return wstatus.toString();
	}

	/**
	 * Updates the stored product and not the given one: the query date always, and the status date
	 * and battery only when saveStatus is true. A missing record skips the update.
	 */
	public static void saveQuery(Product theProduct, boolean saveStatus) {
		Product oldProduct = DataManager.loadProduct(theProduct.mMD.getType(), theProduct.mMD.getSN());
		if (oldProduct != null) {
 			 oldProduct.mCD.setQueryDate(theProduct.mCD.getQueryDate());
			 if (saveStatus == true) {
				 oldProduct.mCD.setStatusDate(theProduct.mCD.getStatusDate());
				 oldProduct.mGD.setBatterie(theProduct.mGD.getBatterie());
			 }
			 DataManager.saveProduct(oldProduct, true);
		}
	}

	/**
	 * Same checks as Module.checkConsistency on the product's stations and programs: one message
	 * when no station has a duration, then per program a no-start or no-day message. Returns ""
	 * for a reset product.
	 */
	public static String checkConsistencyIrrigation(Product product) {
		String mErrors = "";
		int n,i,sasbsc,wawbwc;
		IrrigationStation vv;
		IrrigationProgram pp;
		
		sasbsc=0;
		wawbwc=0;
		if (product.mID.isReset() == false) {
			n = 0;
 			for (i=0; i<product.mID.mStations.length; i++) {
				vv = product.mID.mStations[i];
 				int d = vv.getDuration();
   				if (d > 0) {
      					// The station's program index selects the program, so it must be below the
      					// program count.
      					pp = product.mID.mPrograms[vv.getPgm()];
      					if (pp.getStartTimeAtIndex(0) < 0) {
      						sasbsc |= 1<<(vv.getPgm());
      					}
      					
      					// cycle 0 : days of the week
      					if (pp.getCycle() == 0 && pp.getWeekDays() == 0) {
      						wawbwc |= 1<<(vv.getPgm());
      					}
      				}
  	 				n += d;
  	 			}
  	 			if (n == 0) {
 	 				mErrors += App.context().getString(R.string.aucuneduree);
			}
 	 			n=product.mID.mPrograms.length;
 				for (i=0; i<n; i++) {
 					if ((sasbsc & (1<<i)) != 0) {
 						// Passes i+'A' as an int, 65 for program A.
 						mErrors += String.format(App.context().getString(R.string.pgmsansdemarrage), i+'A');
 					}
 					if ((wawbwc & (1<<i)) != 0) {
 						mErrors += String.format(App.context().getString(R.string.pgmsansjour), i+'A');
 					}
 				}
  		}
 		return mErrors;
    }
	
	/**
	 * Reports an AUTO-state schedule (state 3) with no complete start/end range, or with no
	 * running day; any other state returns "".
	 */
	public String checkConsistencyMisting(MistingData mistingData, int mistingState) {
		String mErrors = "";
		int n, s;
			if (mistingState == 3) {	// auto misting state
				n = 0;
				for (s=0; s<mistingData.mStartEnds.length && n == 0; s++) {
					if (mistingData.mStartEnds[s].getFromTime() != -1 && mistingData.mStartEnds[s].getUptoTime() != -1) n++;
				}
				if (n == 0) {
 	 				mErrors += String.format("%s",App.context().getString(R.string.sansdemarrage));
 	 			}
 	 			if (mistingData.getRunningDays() == 0) {
 	 				mErrors += String.format("%s",App.context().getString(R.string.aucunjour));
 	 			}
			}
			return mErrors;
	 }

	/**
	 * Same mapping as TapNose.setMistingStatus: "off" gives 2, "on" gives 1, any other value gives
	 * 3, and a missing "modebrumisation" turns misting on.
	 */
	public static void setMistingStatus(Product mProduct, Bundle statusBundle) {
		MistingData mistingData = mProduct.mMiD;
		if (statusBundle != null) {
			String etat = statusBundle.getString("etat");
			String batterie = statusBundle.getString("batterie");
			
			// misting states : 1 = on, 2 = off, 3 = auto
			if (etat != null) {
				if (etat.equalsIgnoreCase("off")) {
					mistingData.setMistingState(2);
				} 
				else if (etat.equalsIgnoreCase("on")) {
					mistingData.setMistingState(1);
				}
				else {
					mistingData.setMistingState(3);
				}
			}
			if (batterie != null) {
				mProduct.mGD.setBatterie(Integer.parseInt(batterie));
			} 
			mistingData.setMisting(statusBundle.getBoolean("modebrumisation",true));
        }
	}

	/**
	 * Clears the running state and every station anomaly, and stamps the status date, before
	 * parsing; a null Bundle leaves that cleared state.
	 */
	public static void setStatusIrrigation(Product mProduct, Bundle statusBundle) {
		mProduct.mCD.setStatusDate(System.currentTimeMillis());
		mProduct.mISD.setOffState(0);
		mProduct.mISD.setOrgManuel(false); 
		mProduct.mISD.setEncoursPgm(-1); 
		mProduct.mISD.setEncoursStation(0);
		mProduct.mISD.setDureeRestante(0);
		int n;
		for (n=0; n<mProduct.mID.mStations.length; n++) {
			mProduct.mISD.setStationAnomaly(n,false);
		}
		
		if (statusBundle != null) {
			String sonde = statusBundle.getString("sonde");
			String etat = statusBundle.getString("etat");
			String org = statusBundle.getString("origine");
			String delai = statusBundle.getString("delai");
			String ecPgm = statusBundle.getString("encourspgm");
			String ecStation = statusBundle.getString("encoursvoie");
			String dureeRst = statusBundle.getString("dureerestante");
			
			String batterie = statusBundle.getString("batterie");
			String rssi = statusBundle.getString("rssi");
			String defauts = statusBundle.getString("defautsvoies");
			
			mProduct.mISD.setSensorAlert(false);
						
			if (sonde != null) {
				if (sonde.equalsIgnoreCase("ouverte")) {
					mProduct.mISD.setSensorAlert(true);
				}
			}
			
			if (etat != null) {
				if (etat.equalsIgnoreCase("OFF")) {
					if (delai != null) {
						mProduct.mISD.setOffState(Integer.parseInt(delai));
					}
					else {
						mProduct.mISD.setOffState(0xFF);
					}
				}
				else {
					mProduct.mISD.setOffState(0);
				}
			}
			
			if (org != null) {
				mProduct.mISD.setOrgManuel(org.equalsIgnoreCase("manuel")); 
			}
			
			if (ecPgm != null) {
				char cPgm = ecPgm.charAt(0);
				// The program letter becomes its index: "C" gives 2.
				mProduct.mISD.setEncoursPgm((int) (cPgm - 'A'));
			}
			
			if (ecStation != null) {
				
				mProduct.mISD.setEncoursStation(Integer.parseInt(ecStation));
     
				// Read only when a station is given: "00:45" gives 45 minutes.
				if (dureeRst != null) {
					String h = dureeRst.substring(0,2);
					String m = dureeRst.substring(3);
					int hh = Integer.parseInt(h);
					int mm = Integer.parseInt(m);
					mProduct.mISD.setDureeRestante(hh*60 + mm);
				}
			}

			if (batterie != null) {
				mProduct.mGD.setBatterie(Integer.parseInt(batterie));
			}
			if (rssi != null) {
				mProduct.mGD.setRssi(Integer.parseInt(rssi));
			}
			// 1-based station list: "2" flags station index 1; numbers beyond the station count
			// are ignored.
			if (defauts != null && defauts.length() > 0) {
				Scanner s = new Scanner(defauts);
				s.useDelimiter(",");
				while (s.hasNextInt()) {
					n = s.nextInt()-1;
					if (n < mProduct.mID.mStations.length) {
						mProduct.mISD.setStationAnomaly(n, true);
					}
				}
				s.close();
			}
		}
	}

	/**
	 * Resets the relay status, then applies one Bundle per line, with the line number from "num"
	 * converted to a 0-based index.
	 */
	public static void setStatusRelay(Product mProduct, ArrayList<Bundle> ListstatusBundle) {
		Bundle statusBundlerel;
		
		mProduct.mCD.setStatusDate(System.currentTimeMillis());

		mProduct.mRSD.doReset();
		if (ListstatusBundle != null) {
			// numWire and origin carry over between Bundles, so a Bundle without "num" or
			// "origine" reuses the previous values.
			int numWire=0;
			int origin = 1;
			Iterator <Bundle> ibundleList = ListstatusBundle.iterator();
			
			while(ibundleList.hasNext()) {
				 statusBundlerel = ibundleList.next();
                
				String etat = statusBundlerel.getString("etat");
				String org = statusBundlerel.getString("origine");
				String dureeRst = statusBundlerel.getString("dureerestante");
				String num = statusBundlerel.getString("num");
				if (num != null) {
					 numWire = Integer.parseInt(num);
				}

				if (org != null) {
					if (org.equalsIgnoreCase("manuel")) {
						// Origin 0 stands for "manuel"; any other given origin is stored as 1.
						origin=0;
					} else origin=1;
				}
				if (etat != null) {
					if (etat.equalsIgnoreCase("arret")) {
						// "arret" stores state 0 with no remaining time.
						mProduct.mRSD.setState(numWire-1, 0, origin, 0);
					}
					else if (etat.equalsIgnoreCase("auto")) {
						if (dureeRst != null) {
							String h = dureeRst.substring(0,2);
							String m = dureeRst.substring(3);
							int hh = Integer.parseInt(h);
							int mm = Integer.parseInt(m);
							// "auto" stores state 2 with "HH:MM" converted to minutes, or 0 when
							// it is missing.
							mProduct.mRSD.setState(numWire-1, 2, origin, hh*60 + mm);
						}
						else {
							mProduct.mRSD.setState(numWire-1, 2, origin, 0);
						}
					}
					else {
						// Any other state stores 1, and only when a remaining time is given;
						// without one the line stays as reset.
						if (dureeRst != null) {
							String h = dureeRst.substring(0,2);
							String m = dureeRst.substring(3);
							int hh = Integer.parseInt(h);
							int mm = Integer.parseInt(m);
							mProduct.mRSD.setState(numWire-1, 1, origin, hh*60 + mm);
						}
					}
				}
			}
		}
	}

	/**
	 * Copies name, program and duration by index; the product must have at least as many stations.
	 */
	public static void setStatusIrrigationStation(Product mProduct, ArrayList<IrrigationStation> valves) {
		for (int i=0; i<valves.size(); i++) {
        		mProduct.mID.mStations[i].setName(valves.get(i).getName());
        		mProduct.mID.mStations[i].setPgm(valves.get(i).getPgm());
        		mProduct.mID.mStations[i].setDuration(valves.get(i).getDuration());
 		}
	}

	public static void setStatusIrrigationPrograms(Product mProduct, ArrayList<IrrigationProgram> programs) {
		for (int i=0; i<programs.size(); i++) {
        		mProduct.mID.mPrograms[i].setDayTitles(programs.get(i).getDayTitles());
        		mProduct.mID.mPrograms[i].setCycleTypes(programs.get(i).getCycleTypes());
        		mProduct.mID.mPrograms[i].setCycleTitles(programs.get(i).getCycleTitles());
        		mProduct.mID.mPrograms[i].setCycle(programs.get(i).getCycle());
        		mProduct.mID.mPrograms[i].setWeekDays(programs.get(i).getWeekDays());
        		mProduct.mID.mPrograms[i].setSynchroDay(programs.get(i).getSynchroDay());
        		mProduct.mID.mPrograms[i].setPeriodLength(programs.get(i).getPeriodLength());
        		mProduct.mID.mPrograms[i].setWaterBudget(programs.get(i).getWaterBudget());
           		// The loop length comes from the product's array; the source gives -1 beyond its
           		// last start time.
           		for (int s=0; s<mProduct.mID.mPrograms[i].getStartTimes().length; s+=1) {
        			mProduct.mID.mPrograms[i].getStartTimes()[s]=programs.get(i).getStartTimeAtIndex(s);
        		}
        	}
	}
	
	/**
	 * Returns the stored site list. A missing file gives a new empty list; read and parse errors
	 * are ignored, and the list is returned as decoded so far.
	 */
	public static SiteList getAllSites() {
		SiteList siteList = new SiteList();
   	 	File file = App.context().getFileStreamPath(KNOWN_SITE_FILENAME);
	     if (file.exists()) {
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[fis.available()]; 
			fis.read(buf, 0, fis.available());
		    fis.close();
			
		    String jsonString = new String(buf);
			JSONObject jo;
			jo = new JSONObject(jsonString);
			siteList.jsonDecode(jo);
	     }
	     catch (IOException | JSONException ignore) {
        }
	     }
	    return siteList;
	}

	/**
	 * Deletes the old file, then writes the full list; write errors are reported and not rethrown.
	 */
	public static void saveAllSites(SiteList siteList) {
	 	File file = App.context().getFileStreamPath(KNOWN_SITE_FILENAME);
        if (file.exists() == true) {
        	file.delete();
        }
        try {
			JSONObject jo = new JSONObject();
			siteList.jsonEncode(jo);
    		FileOutputStream fos = App.context().openFileOutput(file.getName(), Context.MODE_PRIVATE);
    		String jsonString = jo.toString();
	        fos.write(jsonString.getBytes());
	        fos.flush();
	        fos.close();
        } catch (IOException ioe) {
			SuiviErreurs.traiteErreurDsApplicatif("DataManager","saveAllSites",ioe,0);
		}
	}

 }
