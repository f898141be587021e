/*
 * Holds mutable public fields describing one device found during a BLE scan, defaulting to empty
 * strings, zero, false and null.
 */
package fr.welmevio.blelink.bl;

import android.bluetooth.BluetoothDevice;

public class BLEDiscoveredDevices {
    public String mName                = "";
    public boolean mbIsInDFU           = false;
    public boolean mbIsInInstall       = false;
    public int mRssi                   = 0;
    public String  mAdresse            = "";
    public BluetoothDevice mBLEDevice  = null;
}
