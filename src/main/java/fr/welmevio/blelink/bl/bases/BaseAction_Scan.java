/*
 * Runs a timed Bluetooth LE scan and passes each result to overridable hooks while mbScanning is
 * set. On API 21 and later it uses BluetoothLeScanner with a ScanCallback; on older versions it
 * uses BluetoothAdapter.startLeScan. A timeout runnable posted on the caller's Handler stops the
 * scan and then calls notificationHorsTemps. stopBLEScanDevices ends the scan early and notifies
 * the handler only if a scan was running. Subclasses fill in initialiseResultat,
 * traiteAdvertisement or traiteScanResult, and notificationHorsTemps.
 */
package fr.welmevio.blelink.bl.bases;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class BaseAction_Scan
{
    // ====================================== Les champs
    protected Context mContext;
    protected Handler mOrgHandler;
    protected BluetoothManager mBluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;
    private ScanCallback mMyScanCallback;
    /**
     * Used only on the pre-Lollipop path, both to start and to stop a scan, so stopLeScan must get
     * this same instance.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback= new BluetoothAdapter.LeScanCallback() 
	{
		@Override
	    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			// Results that arrive after stopBLEScan has cleared the flag are dropped here.
			if (mbScanning)
			{
				traiteAdvertisement(device, rssi, scanRecord);			
			}
		}
	};    
    protected Runnable mRunnableHorsTps;
    protected int mDureeScan;
    protected String mNomDFU;
    protected Boolean mbScanning = false;

    public BaseAction_Scan(Context pCTX, Handler pHandler, int pDuree)
	{
		mContext = pCTX;
		mOrgHandler = pHandler;
		mDureeScan=pDuree;
		mBluetoothAdapter=null;
		mBluetoothManager =(BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		
		if(mBluetoothManager !=null)
		{
			mBluetoothAdapter = mBluetoothManager.getAdapter();			
		}
		
		// Timeout action posted by startBLEScanDevices with a delay of mDureeScan ms: it stops the
		// scan first, then reports the timeout to the subclass.
		mRunnableHorsTps = new Runnable() 
		{
			@Override
			public void run() 
			{
				stopBLEScan();
				notificationHorsTemps();
			}
		};
		
		// mMyScanCallback stays null below API 21, where only the legacy callback is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			mMyScanCallback = new ScanCallback()
			{
				@Override
				public void onScanResult(int callbackType, ScanResult result)
				{
					super.onScanResult(callbackType, result);
					if (mbScanning)
					{
						traiteScanResult(result);
					}
		        }	
				@Override
				public void onScanFailed(int errorCode)
				{
		            super.onScanFailed(errorCode);
		        }
			};
		}
	}

    protected void notificationHorsTemps()
	{
	}

	public boolean startBLEScanDevices()
    {
    	boolean bRlt = false;
    	
    	// Returns false without arming the timeout when BLE is not started or no adapter was
    	// obtained.
    	if (BLEUtilitaires.isBluetoothLEStarted(mContext)&&(mBluetoothAdapter!=null))
		{
			initialiseResultat();	

			// The timeout is armed before the scan starts. If the legacy start fails, it still
			// fires later and calls notificationHorsTemps.
			mOrgHandler.postDelayed(mRunnableHorsTps, mDureeScan);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{
				// An empty filter list applies no filtering, so every advertiser seen is reported.
				List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

				ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
				scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
				// A delay of 0 delivers each result through onScanResult as it arrives instead of
				// in batches.
				scanSettingsBuilder.setReportDelay(0);
				ScanSettings scanSettings = scanSettingsBuilder.build();
				
				scanSettings.getScanMode();
				final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
				scanner.startScan(scanFilters, scanSettings, mMyScanCallback);
				
				mbScanning = true;
				bRlt = true;
			}
			else
			{
				if (mBluetoothAdapter.startLeScan(mLeScanCallback))
				{
					mbScanning=true;
					bRlt = true;
				}
				else
				{
					mbScanning=false;
				}
			}
	    }
    	return bRlt;
	}

    protected void initialiseResultat()
	{
	}

	protected void stopBLEScan()
    {
    	// Cancels a pending timeout so a manual stop is not followed by a timeout notification.
    	mOrgHandler.removeCallbacks(mRunnableHorsTps);

    	if (mbScanning)
		{
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
				if (scanner != null)
				{
					// The flush runs while mbScanning is still true, so any buffered results still
					// reach traiteScanResult before the scan stops.
					scanner.flushPendingScanResults(mMyScanCallback);
					scanner.stopScan(mMyScanCallback);
				}
			}
			else
			{
		    	mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
	    	mbScanning = false;
		}
    	else
    	{
    		mbScanning = false;
    	}
	}

    public void stopBLEScanDevices()
    {
    	// The flag is read before stopBLEScan resets it, so the interruption is notified only when
    	// a scan was really running.
    	Boolean bScanning = mbScanning;
    	
    	stopBLEScan();

    	if(bScanning)
    	{
    		// 2 = Interruption à la demande de l'utilisateur
    		BLEUtilitaires.notifieFinSsAction(mOrgHandler, 50, 2, 0, "");    		
    	}
    }

    /**
     * Maps four fixed type codes to a DFU name; any other code gives an empty string.
     */
    protected String nomDFU(int typeToScan)
    {
    	String nomRlt = "";
    	if(typeToScan == 82)
    	{
    		nomRlt = "DFU-BL";
    	}
    	else if(typeToScan == 34)
    	{
    		nomRlt = "DFU-BLIS";
    	}
    	else if(typeToScan == 226)
    	{
    		nomRlt = "DFU-BLIP";
    	}
    	else if(typeToScan == 66)
    	{
    		nomRlt = "DFU-BLOL";
    	}
    	return nomRlt;
    }

    /**
     * Hook for the pre-Lollipop callback, called only while mbScanning is true.
     */
    protected void traiteAdvertisement(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
    	// par defaut doit être redefini dans la classe derivee
    	return;
    }
    
    protected void traiteScanResult(ScanResult result)
    {
    	// par defaut doit être redefini dans la classe derivee
    	return;
    }
}
