/*
 * Scans for BLE products and reports each newly seen one to the caller's handler. The base scan
 * class hands advertisements over in one of two ways: as raw bytes through traiteAdvertisement, or
 * as ScanResult objects through traiteScanResult. Both apply the same chain of tests: a non-empty
 * name, a fixed address prefix, a first sighting recorded in mCheckList, then one of three
 * acceptance rules chosen by the constructor (no UUID filter, exact DFU name, or matching 128-bit
 * service UUID). Accepted products are packed into a Bundle by notifieNouveauProduit and sent with
 * what = 1. A timeout is reported through BLEUtilitaires.notifieFinSsAction, and
 * initialiseResultat empties mCheckList so that a new scan reports products again.
 */
package fr.welmevio.blelink.bl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.blelink.bl.bases.BLEUtilitaires;
import fr.welmevio.blelink.bl.bases.BaseAction_Scan;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Scan des produits BLE.<br>
 * Les doublons (même adresse) sont ignorés ; pour chaque nouveau produit,
 * un message est transmis au handler d'origine.
 */
public class MaitreAction_ScanGeneral extends BaseAction_Scan {
	
	/**
	 * Addresses already seen during the current scan. An address is added on first sight whether
	 * or not the product is then accepted, so a product rejected by the UUID filter is not
	 * examined again until initialiseResultat clears the list.
	 */
	private ArrayList<String> mCheckList = new ArrayList<>();
	
	/**
	 * Service UUID a product must advertise to be accepted; null means every product with the
	 * right address prefix and a non-empty name is accepted.
	 */
	private UUID mWantedUUID;

	/**
	 * A typeToScan of 0 disables UUID filtering. Any other value sets the wanted UUID, taken from
	 * a BleUUID built on codeClient, and sets the exact name mNomDFU that marks a product in DFU
	 * mode.
	 */
	public MaitreAction_ScanGeneral(Context contexteUtil
			, Handler handler
			, int typeToScan 
			, int timeoutMs
			, int codeClient)
	{
		super(contexteUtil, handler, timeoutMs);
				
		mCheckList.clear();
		// initialisations filtrage...
		if (typeToScan == 0) 
		{
			// pas de filtrage sur l'UUID
			mWantedUUID = null;
			mNomDFU = "DFU-" ;
		} else 
		{
			// A type that donneUUIDToScan does not map leaves mWantedUUID null, so the scan then
			// accepts products exactly as in the unfiltered case.
			donneUUIDToScan(typeToScan, codeClient);
			mNomDFU = nomDFU(typeToScan);
		}
	}


	/**
	 * Reports the timeout as an end-of-action message (what 53 via notifieFinSsAction) with code
	 * 50, result 1 and parameter 0.
	 */
	@Override
	protected void notificationHorsTemps()
	{
		// S'il y a un timeout, on le notifie
		BLEUtilitaires.notifieFinSsAction(mOrgHandler, 50, 1, 0, ""); 
	}

	
	
	/**
	 * Empties the seen-address list so that every product can be reported again.
	 */
	@Override
	protected void initialiseResultat()
	{
		// on vide la table des devices déjà rencontrés
		mCheckList.clear();
	}
	

	/**
	 * Maps the product type to one of four UUID getters of a BleUUID constructed with codeClient;
	 * any other type leaves the filter null.
	 */
	private void donneUUIDToScan(int typeProduitToScan, int codeClient)
	{
        BleUUID bleUUID = new BleUUID(codeClient);

		mWantedUUID = null;
		if (typeProduitToScan == 82)
		{
			mWantedUUID = bleUUID.getUUID_BL_NR();
			
		}
		else if (typeProduitToScan == 226)
		{
			mWantedUUID = bleUUID.getUUID_BL_IP();
		} else if (typeProduitToScan == 34)
		{
			mWantedUUID = bleUUID.getUUID_BL_IS();
		} else if (typeProduitToScan == 66)
		{
			mWantedUUID = bleUUID.getUUID_BL_OL();
		}
	}

	@Override
    protected void traiteAdvertisement(BluetoothDevice device, int adRssi, byte[] adScanRecord) {
		// First eight characters of the colon-separated address, i.e. its first three octets,
		// compared below with a fixed prefix.
		String welmevioAdr = device.getAddress().substring(0, 8);

        // The name comes from the complete-local-name field of the raw advertisement and is
        // trimmed; advertisements without it are skipped.
        String nomStr = BLEUtilitaires.getWholeName(adScanRecord) ;
        nomStr = nomStr.trim();

        if (nomStr.isEmpty()) {
            return;
        }

        if (welmevioAdr.equalsIgnoreCase("C8:B9:61")) {
			// IsInListe also records the address, so this test runs before any branch that could
			// reject the product.
			if ( ! IsInListe(device.getAddress())) {
			    if (mWantedUUID == null) {
                    // aucun filtrage par UUID : tout produit est enregistré

                    BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();

				    newDevice.mAdresse = device.getAddress();
				    newDevice.mRssi = adRssi;
                    newDevice.mBLEDevice = device;

                    // In unfiltered mode a name containing DFU- marks DFU mode and is kept whole.
                    // Otherwise the last character is a flag: "ABC12I" becomes name "ABC12" with
                    // mbIsInInstall true, and "ABC12X" becomes "ABC12" with mbIsInInstall false.
                    if (nomStr.contains("DFU-")) {
                        newDevice.mbIsInDFU = true;
                        newDevice.mbIsInInstall = false;
                        newDevice.mName = nomStr;
                    } else {
                        newDevice.mbIsInDFU = false;
                        newDevice.mName = nomStr.substring(0, nomStr.length() - 1)  ;

                        if (nomStr.substring(nomStr.length() - 1).equalsIgnoreCase("I")) {
                            newDevice.mbIsInInstall = true;
                        } else {
                            newDevice.mbIsInInstall = false;
                        }
                    }

				    notifieNouveauProduit(newDevice);
                }
                else if (mNomDFU.equals(nomStr)) {
                    BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();

                    newDevice.mAdresse = device.getAddress();
				    // produit en mode DFU, reconnu par son nom
				    newDevice.mbIsInDFU = true;
				    newDevice.mName = nomStr;
				    newDevice.mbIsInInstall = false;
                    newDevice.mRssi = adRssi;
                    newDevice.mBLEDevice = device;

                    notifieNouveauProduit(newDevice);

				} else {

				    // filtrage sur l'UUID annoncé
                    UUID uuidDevice = BLEUtilitaires.extractUuid(adScanRecord);

                    // Only the first 128-bit UUID found in the advertisement is compared, so a
                    // product that lists the wanted UUID in second place is not accepted.
                    if (uuidDevice.compareTo(mWantedUUID) == 0) {

                        BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();

                        newDevice.mAdresse = device.getAddress();
                        newDevice.mbIsInDFU = false;
                        newDevice.mName = nomStr.substring(0, nomStr.length() - 1)  ;

                        if (nomStr.substring(nomStr.length() - 1).equalsIgnoreCase("I")) {
                            newDevice.mbIsInInstall = true;
                        } else {
                            newDevice.mbIsInInstall = false;
                        }
                        newDevice.mRssi = adRssi;
                        newDevice.mBLEDevice = device;

				        notifieNouveauProduit(newDevice);
                    }
                }
            }
        }
    }

    @Override
    protected void traiteScanResult(ScanResult scanResult) {
        ScanRecord scanRecord = scanResult.getScanRecord();

        String welmevioAdr = scanResult.getDevice().getAddress().substring(0, 8);

        // Unlike traiteAdvertisement, the name comes from the device object, is not trimmed and
        // may be null, hence the extra check.
        String nomStr = scanResult.getDevice().getName() ;

        if (nomStr == null || nomStr.isEmpty()) {
            return;
        }

        if (welmevioAdr.equalsIgnoreCase("C8:B9:61")) {
			if ( ! IsInListe(scanResult.getDevice().getAddress())) {
			    if (mWantedUUID == null) {
                    // aucun filtrage par UUID : tout produit est enregistré

                    BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();

				    newDevice.mAdresse = scanResult.getDevice().getAddress();
				    newDevice.mRssi = scanResult.getRssi();
                    newDevice.mBLEDevice = scanResult.getDevice();

                    if (nomStr.contains("DFU-")) {
                        newDevice.mbIsInDFU = true;
                        newDevice.mbIsInInstall = false;
                        newDevice.mName = nomStr;
                    } else {
                        newDevice.mbIsInDFU = false;
                        newDevice.mName = nomStr.substring(0, nomStr.length() - 1)  ;

                        if (nomStr.substring(nomStr.length() - 1).equalsIgnoreCase("I")) {
                            newDevice.mbIsInInstall = true;
                        } else {
                            newDevice.mbIsInInstall = false;
                        }
                    }

				    notifieNouveauProduit(newDevice);
                }
                else if (mNomDFU.equals(nomStr)) {
                    BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();

                    newDevice.mAdresse = scanResult.getDevice().getAddress();
				    // produit en mode DFU, reconnu par son nom
				    newDevice.mbIsInDFU = true;
				    newDevice.mName = nomStr;
				    newDevice.mbIsInInstall = false;
                    newDevice.mRssi = scanResult.getRssi();
                    newDevice.mBLEDevice = scanResult.getDevice();

                    notifieNouveauProduit(newDevice);

				} else {

				    // filtrage sur l'UUID annoncé
                    UUID uuidDevice = BLEUtilitaires.extractUuid(scanRecord.getBytes());

                    // The raw bytes of the ScanRecord go through the same extractUuid parser as
                    // the byte-array path.
                    if (uuidDevice.compareTo(mWantedUUID) == 0) {

                        BLEDiscoveredDevices newDevice = new BLEDiscoveredDevices();

                        newDevice.mAdresse = scanResult.getDevice().getAddress();
                        newDevice.mbIsInDFU = false;
                        newDevice.mName = nomStr.substring(0, nomStr.length() - 1)  ;

                        if (nomStr.substring(nomStr.length() - 1).equalsIgnoreCase("I")) {
                            newDevice.mbIsInInstall = true;
                        } else {
                            newDevice.mbIsInInstall = false;
                        }
                        newDevice.mRssi = scanResult.getRssi();
                        newDevice.mBLEDevice = scanResult.getDevice();

				        notifieNouveauProduit(newDevice);
                    }
                }
            }
        }
    }


	/**
	 * Returns true when the address was already seen; otherwise records it and returns false. If
	 * the list operation throws, the result stays true, so the advertisement is treated as a
	 * duplicate and dropped.
	 */
	private Boolean IsInListe(String addrLue) {
		Boolean bRlt = true;
		try {
			if ( ! mCheckList.contains(addrLue)) 
			{
				mCheckList.add(addrLue);
				bRlt = false;
			}
		}
		catch (Exception ex)
		{
			
		}
		return bRlt ;
	}

	/**
	 * notifier la récéption de la carte
	 * @param deviceToAdd 			produit découvert
	 * 
	 */
	public void notifieNouveauProduit(BLEDiscoveredDevices deviceToAdd) {
		try
		{
			// The message is bound to mOrgHandler and delivered there with what = 1 and the six
			// product fields under fixed keys. Any exception is swallowed, so a failed
			// notification is silently lost.
			Message notification = Message.obtain(mOrgHandler) ;
			Bundle result = new Bundle(5);
			result.putString("fr.welmevio.wfblbases.cteswfbl.madresse", deviceToAdd.mAdresse);
			result.putBoolean("fr.welmevio.wfblbases.cteswfbl.indfu", deviceToAdd.mbIsInDFU);
			result.putBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall", deviceToAdd.mbIsInInstall);
			result.putString("fr.welmevio.wfblbases.cteswfbl.name", deviceToAdd.mName);
			result.putInt("fr.welmevio.wfblbases.cteswfbl.rssi", deviceToAdd.mRssi);
            result.putParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice", deviceToAdd.mBLEDevice);
			notification.what = 1 ;
			notification.setData(result);
			notification.sendToTarget();
		}
		catch(Exception ex)
		{
			
		}
	}
	
}
