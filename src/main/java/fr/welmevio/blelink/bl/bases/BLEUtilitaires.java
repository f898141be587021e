/*
 * Static helpers for the BLE scan actions: a check that the device supports BLE with its adapter
 * enabled, two parsers for raw advertisement bytes, and senders of start and end messages to a
 * Handler. Both parsers walk the advertisement as a chain of length/type/data structures, where
 * each length byte counts the type byte plus the data. Each parser stops at the first structure of
 * the type it looks for. The notifiers build their Bundle with WFBLUtils.BundleNotification and
 * pass failures to SuiviErreurs instead of throwing.
 */
package fr.welmevio.blelink.bl.bases;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.WFBLUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class BLEUtilitaires {
	
	/**
	 *  teste l'état du bluetooth
	 *  dans la configuration courante.
	 *  @return true si le Bluetooth LE est disponible et activé
	 */
	public static boolean isBluetoothLEStarted(Context contexteUtil)
	{
		boolean bBluetoothOK = false ;
        // The result is false as soon as the BLE feature, the Bluetooth system service or its
        // adapter is missing; only after all three are found is the adapter's enabled state
        // consulted.
        final PackageManager packageManager = contexteUtil.getPackageManager();

        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

	        BluetoothManager btm = (BluetoothManager)(contexteUtil.getSystemService(Context.BLUETOOTH_SERVICE ));

	        if (btm != null)
	        {
	        	// check has service
		        BluetoothAdapter bta = btm.getAdapter();
		        if (bta != null)
		        {
		        	bBluetoothOK =  bta.isEnabled();
		        }
		    }
        }

		return bBluetoothOK;
	}
	
	
	  /**
	   * Returns the complete local name (type 0x09) decoded as UTF-8, or "" when it is absent.
	   * Example: bytes 05 09 41 42 43 44 give left 0 and right min(0+5, end) = 5, then a 4-byte
	   * copy of indices 2..5, yielding "ABCD".
	   */
	  public static String getWholeName (byte[] advData)
	  {
		    int left_position  = 0 ;
		    int right_position = 0 ;
		    byte advDataLen  = 0 ;
		    byte advDataType = 0 ;
		    
		    boolean bTrouve = false ;
		    
		    while (left_position + 1 < advData.length) 
		    {
		        advDataLen  = advData[left_position];
		        advDataType = advData[left_position + 1];
		        if (advDataType == (byte)0x09) // 0x09 : nom complet
		        {
		            bTrouve = true ;
		            break;
		        }
		        // The length byte is read unsigned and the step skips the length byte itself plus
		        // the counted bytes; a zero length advances by one.
		        left_position += (advDataLen & 0xFF) + 1;
		    }
		    if (!bTrouve)
		    {
		        return "" ;
		    }
		    // Clamped to the last index so that a length running past the buffer cannot read out
		    // of bounds.
		    right_position = Math.min(left_position + (advData[left_position] & 0xFF), advData.length - 1);
		    if (right_position < left_position + 1)
		    {
		        return "" ;
		    }
		    // Trailing zero bytes inside the field are dropped, but the scan stops before reaching
		    // the type byte.
		    while (right_position > left_position + 1 && advData[right_position] == 0x00 ) 
		    {
		        right_position--;  // truncate \0 (padding bytes)
		    }

		    byte modifiedAdvData[] = new byte[right_position - left_position - 1] ;

		    for(int i=left_position + 2, j = 0; i < right_position+1; ++i, ++j)
		    {
		        modifiedAdvData[j] = advData[i] ;
		    }
		    
		    String fromAdvData = "" ;
		    try { fromAdvData = new String(modifiedAdvData, "UTF-8"); }
		    catch (UnsupportedEncodingException e) { }
		    return fromAdvData ;
	 }
	
	
	/**
	 * Returns the first UUID of a complete 128-bit service UUID list (type 7), or the all-zero
	 * UUID when no such list is found or fewer than 16 bytes follow its header.
	 */
	public static UUID extractUuid(byte[] advData)  // works only for 128bit uuids
	{
		int position = 0 ;
		while (position + 1 < advData.length)
		{
		    byte len = advData[position];
		    byte type = advData[position+1];
		    if (type == 7)
		    {
		        position+=2;	// on décale l'index sur le 1er byte de l'uuid
		        break;
		    }
		    position += (len & 0xFF)+1;
		}
		
		UUID uuid = new UUID(0,0) ;
		if (advData.length - position >= 16)
		{   
			StringBuilder sb = new StringBuilder(40);  
			// Advertised UUID bytes are little-endian, so they are read from last to first to give
			// the usual 32-digit big-endian hex string.
			for(int i = position+15; i>=position; --i)
			{
		        sb.append(String.format("%02X", advData[i]));
		    }		
			
			// Dashes are inserted from right to left so that the earlier offsets stay valid,
			// giving the 8-4-4-4-12 form that UUID.fromString expects.
			sb.insert(20, '-');
			sb.insert(16, '-');
			sb.insert(12, '-');
			sb.insert(8, '-');
			
		    uuid = UUID.fromString(sb.toString());
		} 
		
		return uuid;
	}
	

	/**
	 * Sends a start message (what 52) with result 1 and parameter 0 to the handler that
	 * Message.obtain binds it to.
	 */
	public static void notifieDebutSsAction(Handler handlerToUse, int codeSsAction, String numeroSerie)
	{
		try
		{
			Message notification = Message.obtain(handlerToUse);
			Bundle result = WFBLUtils.BundleNotification(codeSsAction
					, true
					, 1
					, 0
					, numeroSerie);
			
			notification.what = 52 ;
			notification.setData(result);
			notification.sendToTarget();
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique("UtilitairesBLEWFV4","notifieDebutSsAction", ex, 0);
		}		
		
	}

	
	/**
	 * Works like notifieDebutSsAction but uses what 53 and the result and parameter supplied by
	 * the caller.
	 */
	public static void notifieFinSsAction(Handler handlerToUse
			, int codeSsAction
			, int resultat
			, int parametre
			, String numeroSerie)
	{
		try
		{
			Message notification = Message.obtain(handlerToUse);
			Bundle result = WFBLUtils.BundleNotification(codeSsAction
						, true
						, resultat
						, parametre
						, numeroSerie);
			notification.what = 53 ;
			notification.setData(result);
			notification.sendToTarget();
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique("UtilitairesBLEWFV4", "notifieFinSsAction", ex, 0);
		}
	}

	
}
