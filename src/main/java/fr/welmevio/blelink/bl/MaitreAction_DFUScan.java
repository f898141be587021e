/*
 * Watches BLE scan results for one device address and, on the first result from that address,
 * stops the scan and reports the device's mode through the origin handler. An advertised name
 * equal to the DFU name chosen for the scan type gives code 3. Otherwise the name's last character
 * decides: 'I' gives 4, 'N' gives 5 and anything else gives 14. Raw advertisements and ScanResult
 * callbacks feed the same classification, and a timeout reports code 11 with an empty address.
 */
package fr.welmevio.blelink.bl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import fr.welmevio.blelink.bl.bases.BLEUtilitaires;
import fr.welmevio.blelink.bl.bases.BaseAction_Scan;

public class MaitreAction_DFUScan extends BaseAction_Scan
{
    public static final int UNPRODUIT_EN_DFU = 0;
    public static final int UNPRODUIT_EN_I = 1;
    public static final int UNPRODUIT_EN_N = 2;
    public static final int PRODUITS_EN_DFU = 3;



    private String 	mAddrToCheck;

    /**
     * mAddrToCheck must use the same format as BluetoothDevice.getAddress(), since matching is an
     * exact, case-sensitive string equality.
     */
    public MaitreAction_DFUScan(Context orgContext, Handler orgHandler, int typeToScan, String addrToCheck, int horsTempsScan)
    {
        super(orgContext, orgHandler, horsTempsScan);
        mAddrToCheck = addrToCheck;

        mNomDFU = nomDFU(typeToScan);
    }

    @Override
    protected void notificationHorsTemps()
    {
        BLEUtilitaires.notifieFinSsAction(mOrgHandler, 51, 11, 0, "");
    }

    @Override
    protected void traiteAdvertisement(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        String utilStr = BLEUtilitaires.getWholeName(scanRecord);

        // Results from any other address are ignored, and the scan keeps running until this
        // address appears or the timeout fires.
        if (device.getAddress().equals(mAddrToCheck))
        {
            stopBLEScan();

            if (mNomDFU.equals(utilStr))                    //Si on repère le nom DFU
            {
                BLEUtilitaires.notifieFinSsAction(mOrgHandler, 51, 3, 0, mAddrToCheck);
            } else
            {
                //On regarde sa derniere lettre
                String fin = utilStr.isEmpty() ? "" : utilStr.substring(utilStr.length() - 1);
                if (fin.equals("I"))
                {
                    BLEUtilitaires.notifieFinSsAction(mOrgHandler, 51, 4, 0, mAddrToCheck);
                } else if (fin.equals("N"))
                {
                    BLEUtilitaires.notifieFinSsAction(mOrgHandler, 51, 5, 0, mAddrToCheck);
                } else
                {
                    BLEUtilitaires.notifieFinSsAction(mOrgHandler, 51, 14, 0, mAddrToCheck);
                }
            }
        }
    }

    @Override
    protected void traiteScanResult(ScanResult result)
    {
        String utilStr = result.getDevice().getName();

        // A device with no name is skipped even when its address matches, so the scan continues
        // for it.
        if (utilStr != null)
        {
            // Trimming lets a name such as "ABCN " be read as ending in N, so it reports 5.
            utilStr = utilStr.trim();
            if (result.getDevice().getAddress().equals(mAddrToCheck))
            {
                stopBLEScan();

                if (mNomDFU.equals(utilStr))                    //Si on repère le nom DFU
                {
                    BLEUtilitaires.notifieFinSsAction(mOrgHandler, 51, 3, 0, mAddrToCheck);
                } else
                {
                    //On regarde sa derniere lettre
                    int lenght = utilStr.length();
                    String fin = utilStr.isEmpty() ? "" : utilStr.substring(utilStr.length() - 1);
                    if (fin.equals("I"))
                    {
                        BLEUtilitaires.notifieFinSsAction(mOrgHandler, 51, 4, 0, mAddrToCheck);
                    } else if (fin.equals("N"))
                    {
                        BLEUtilitaires.notifieFinSsAction(mOrgHandler, 51, 5, 0, mAddrToCheck);
                    } else
                    {
                        BLEUtilitaires.notifieFinSsAction(mOrgHandler, 51, 14, 0, mAddrToCheck);
                    }
                }
            }
        }
    }
}
