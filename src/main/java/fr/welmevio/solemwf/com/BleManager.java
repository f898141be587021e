/*
 * Drives one Bluetooth LE session with a single device and reports each outcome as a Message to
 * the handler given to the constructor. The constructor starts the GATT connection, and the
 * callbacks then run in a fixed order: service discovery picks two characteristics, a CCC
 * descriptor write plus setCharacteristicNotification turns on notifications, and a first RSSI
 * read sends BLE_MANAGER_CONNECTED. execRequests then writes queued frames one at a time. Each
 * notification stores an answer and either writes the next frame or, once the queue is empty,
 * sends BLE_MANAGER_SUCCESS with all answers. Failed steps retry through one shared counter, and
 * endConnection together with two timeout runnables stops the session.
 */
package fr.welmevio.solemwf.com;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fr.welmevio.solemwf.Tools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class BleManager
{
  /**
   * Message.what codes posted to the caller's handler; callers switch on these values to learn how
   * a step ended.
   */
  public static final int BLE_MANAGER_CONNECTED = 4345089;
  public static final int BLE_MANAGER_SUCCESS = 4345090;
  public static final int BLE_MANAGER_FAILURE = 4345091;
  public static final int BLE_MANAGER_CONNECT_TIMEOUT = 4345092;
  public static final int BLE_MANAGER_REQUEST_TIMEOUT = 4345093;
  /**
   * Format for the Bundle keys of a success message: answer i is stored under this pattern with i
   * filled in, so the first answer's key is blemanager_result_0.
   */
  public static final String RESULT = "blemanager_result_%d";
  public static final String RSSI = "blemanager_rssi";
  public static final int TIMEOUT_VALUE = 4000;
  /**
   * Delay in ms of the request timeout. It is posted once the connected message has gone out and
   * is cancelled only when a success message is sent.
   */
  private static final int TIMEOUT_VALUE_REQUEST = 6000;
  // Thresholds (dBm) used to turn the raw RSSI into a signal level from 0 to 4
  private static final int[] RSSILEVELS = new int[] { -100, -90, -80, -60 };
  /**
   * Client Characteristic Configuration descriptor on the Bluetooth base UUID. Writing
   * ENABLE_NOTIFICATION_VALUE to it turns on notifications at the device.
   */
  public static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
  private Context mContext;
  private Handler mOrgHandler;
  private BluetoothDevice mBluetoothDevice;
  /**
   * Connect timeout in ms from the constructor; zero or less disables both the connect and the
   * request timeout.
   */
  private int mTimeout;
  private Handler mTimeoutHandler;
  private Runnable mConnectTimeoutRunnable;
  private Runnable mRequestTimeoutRunnable;
  private BluetoothGatt mBluetoothGatt;
  private BluetoothGattCharacteristic mBgcWrite;
  private BluetoothGattCharacteristic mBgcRead;
  /**
   * Shared retry budget for whichever GATT step is in flight. Each successful step resets it to 9,
   * and checkRetries uses it up.
   */
  private int mRetries;
  /**
   * Signal level from 0 to 4 derived from the last RSSI read, not the raw dBm value.
   */
  private int mRssi;
  /**
   * Set by endConnection. Once it is true, the callbacks ignore further events, and a later
   * disconnect event clears the references.
   */
  private boolean mDisconnectWanted;
  /**
   * False until the first RSSI read succeeds. It separates the connect phase from the request
   * phase in the RSSI and disconnect callbacks.
   */
  private boolean mDidSendBleManagerConnected;
  /**
   * Frames still to write, front first. doWriteCharacteristic removes a frame only after its write
   * is accepted.
   */
  private ArrayList<byte[]> mRequestArray;
  /**
   * Answers in arrival order, one entry per notification; execRequests creates a new list for each
   * batch.
   */
  private ArrayList<byte[]> mAnswerArray;
  private BleUUID mBleUUID;

  private BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
  {
    @Override
    public void onConnectionStateChange (BluetoothGatt gatt, int status, int newState)
    {
      if (status == BluetoothGatt.GATT_SUCCESS)
      {
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
          // A connection that completes after endConnection is closed at once instead of going on
          // to discovery.
          if (mDisconnectWanted)
          {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
          }
          else
          {
            mRetries = 9;
            mBluetoothGatt.discoverServices();
          }
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
          if (mDisconnectWanted)
          {
            // After a wanted disconnect, references are dropped so the object no longer holds the
            // context, device or characteristics.
            mContext = null;
            mBluetoothDevice = null;
            mTimeoutHandler = null;
            mConnectTimeoutRunnable = null;
            mRequestArray = null;
            mAnswerArray = null;
            mBgcWrite = null;
            mBgcRead = null;
          }
          else if (mDidSendBleManagerConnected)
          {
            endConnection();
            sendFailureMessage();
          }
        }
      }
      else if (!mDisconnectWanted && mDidSendBleManagerConnected)
      {
        endConnection();
        sendFailureMessage();
      }
    }
 
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
      if (status != BluetoothGatt.GATT_SUCCESS)
      {
        // Clears the cached service list before the discovery retry below.
        refreshDeviceCache(gatt);
      }

      if (!mDisconnectWanted)
      {
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
          // Each characteristic is checked against the four READ UUIDs and the four WRITE UUIDs,
          // and the last match of each kind wins. Requests are later written to the READ match,
          // and notifications are enabled on the WRITE match.
          for (BluetoothGattService bgs : gatt.getServices())
          {
            for (BluetoothGattCharacteristic bgc : bgs.getCharacteristics())
            {
              UUID uuid = bgc.getUuid(); 
              if (
                  (uuid.compareTo(mBleUUID.getUUID_BL_NR_READ()) == 0)
                  || (uuid.compareTo(mBleUUID.getUUID_BL_IP_READ()) == 0)
                  || (uuid.compareTo(mBleUUID.getUUID_BL_IS_READ()) == 0)
                  || (uuid.compareTo(mBleUUID.getUUID_BL_OL_READ()) == 0)
                 )
              {
                mBgcRead = bgc;
              }
              else if (
                       (uuid.compareTo(mBleUUID.getUUID_BL_NR_WRITE()) == 0)
                       || (uuid.compareTo(mBleUUID.getUUID_BL_IP_WRITE()) == 0)
                       || (uuid.compareTo(mBleUUID.getUUID_BL_IS_WRITE()) == 0)
                       || (uuid.compareTo(mBleUUID.getUUID_BL_OL_WRITE()) == 0) 
                      )
              {
                mBgcWrite = bgc;
              }
            }
          }
          
          // The chain goes on only when both characteristics were found; otherwise nothing further
          // happens and no message is sent.
          if ((mBgcWrite != null) && (mBgcRead != null))
          {
            mRetries = 9;
            doWriteDescriptor();
          }
        }
        else if (checkRetries())
        {
          mBluetoothGatt.discoverServices();
        }
      }
    }
 
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
      if (!mDisconnectWanted)
      {
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
          // Matches when the descriptor just written is the CCC descriptor of the notifying
          // characteristic.
          if (descriptor.getUuid().compareTo(mBgcWrite.getDescriptor(UUID_CCC).getUuid()) == 0)
          {
            // Enables local delivery of notifications. If this returns false, the chain stops
            // without sending a message.
            boolean rc = mBluetoothGatt.setCharacteristicNotification(mBgcWrite, true);
            if (rc)
            {
              mRetries = 9;
              mBluetoothGatt.readRemoteRssi();
            }
          }
        }
        else if (checkRetries())
        {
          doWriteDescriptor();
        }
      }
    }
 
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
      if (!mDisconnectWanted)
      {
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
          // Counts how many thresholds the reading reaches. For example, -85 dBm passes -100 and
          // -90 but not -80, which gives level 2. A reading of -50 gives 4 and -105 gives 0.
          mRssi = 0;
          while ((mRssi < RSSILEVELS.length) && (rssi >= RSSILEVELS[mRssi]))
          {
            mRssi++;
          }

          // After the connected message, a successful RSSI read only restarts pending writes; the
          // first success instead reports the connection.
          if (mDidSendBleManagerConnected)
          {
            if (mRequestArray.size() > 0)
            {
              doWriteCharacteristic();
            }
          }
          else
          {
            // The connect timeout was posted only when mTimeout > 0, so it is cancelled only then.
            if (mTimeout > 0)
            {
              mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
            }

            Message bleMsg = Message.obtain(mOrgHandler);
            bleMsg.what = BLE_MANAGER_CONNECTED;

            Bundle resultBundle = new Bundle(1);
            resultBundle.putInt(BleManager.RSSI, mRssi);

            bleMsg.setData(resultBundle);
            bleMsg.sendToTarget();

            mDidSendBleManagerConnected = true;

            // The request timeout is posted here once per session; execRequests does not post it
            // again.
            if (mTimeout > 0)
            {
              mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, TIMEOUT_VALUE_REQUEST);
            }
          }
        }
        else if (checkRetries())
        {
          mBluetoothGatt.readRemoteRssi();
        }
      }
    }
 
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
      if (!mDisconnectWanted)
      {
        // Notifications come from the characteristic matched by the WRITE UUIDs, so only changes
        // on those count as answers.
        if (
              (characteristic.getUuid().compareTo(mBleUUID.getUUID_BL_NR_WRITE()) == 0)
              || (characteristic.getUuid().compareTo(mBleUUID.getUUID_BL_IP_WRITE()) == 0)
              || (characteristic.getUuid().compareTo(mBleUUID.getUUID_BL_IS_WRITE()) == 0)
              || (characteristic.getUuid().compareTo(mBleUUID.getUUID_BL_OL_WRITE()) == 0) 
           )
        {
          if (mRequestArray.size() == 0)
          {
            mBluetoothGatt.readCharacteristic(characteristic);
          }

          byte[] bytes = characteristic.getValue();
          // Each notification becomes one answer entry, kept in arrival order.
          mAnswerArray.add(bytes);

          Log.d("BLE", "BleManager in  : " + toHexa(bytes));

          // While frames remain, the next write goes out only after this answer has arrived, so at
          // most one request is in flight.
          if (mRequestArray.size() > 0)
          {
            doWriteCharacteristic();
          }
          else
          {
            if (mTimeout > 0)
            {
              mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
            }

            Message bleMsg = Message.obtain(mOrgHandler);
            bleMsg.what = BLE_MANAGER_SUCCESS;

            // One byte array per answer under a RESULT key. For example, three answers give the
            // keys blemanager_result_0, blemanager_result_1 and blemanager_result_2.
            Bundle resultBundle = new Bundle(mAnswerArray.size());
            for (int i = 0; i < mAnswerArray.size(); i++)
            {
              String key = String.format(RESULT, i);
              resultBundle.putByteArray(key, mAnswerArray.get(i));
            }

            bleMsg.setData(resultBundle);
            bleMsg.sendToTarget();
          }
        }
      }
    }
  };
 
  /**
   * Starts connecting at once and arms the connect timeout when timeout > 0. Results come back
   * only as messages on orgHandler. The timeout Handler is bound to the Looper of the thread that
   * calls this constructor.
   */
  public BleManager(Context ctx, Handler orgHandler, BluetoothDevice bleDevice, int timeout)
  {
    // Picks the UUID set from the code that Tools.getClientID returns for the package name.
    mBleUUID = new BleUUID(Tools.getClientID(ctx.getPackageName()));

    mContext = ctx;
    mOrgHandler = orgHandler;
    mBluetoothDevice = bleDevice;
    mTimeout = timeout;
    mTimeoutHandler = new Handler();
    mConnectTimeoutRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        connectTimeoutOccurred();
      }
    };

    mRequestTimeoutRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        requestTimeoutOccurred();
      }
    };

    mBluetoothGatt = null;
    mBgcWrite = null;
    mBgcRead = null;
    mRssi = 0;
    mDisconnectWanted = false;
    mDidSendBleManagerConnected = false;

    mRequestArray = new ArrayList<byte[]>();

    if (mTimeout > 0)
    {
      mTimeoutHandler.postDelayed(mConnectTimeoutRunnable, mTimeout);
    }

    // With autoConnect false this is a direct connection attempt, and its events go to
    // mGattCallback.
    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
    // Clears the cached services right after the connection attempt starts.
    refreshDeviceCache(mBluetoothGatt);
  }
 
  public int getTimeout()
  {
    return mTimeout;
  }

  /**
   * Returns true only when the first frame was accepted for writing. It returns false if there is
   * no GATT, if the list is empty or if the first write is refused. The list is shallow-copied, so
   * the caller's list is not emptied, and onCharacteristicChanged sends the later frames one per
   * answer.
   */
  public boolean execRequests(ArrayList<byte[]> requests)
  {
    boolean rc = false;

    if (mBluetoothGatt != null)
    {
      mRequestArray = (ArrayList<byte[]>) requests.clone();
      mRetries = 9;
      
      if (mRequestArray.size() > 0)
      {
        mAnswerArray = new ArrayList<byte[]>(mRequestArray.size());

        rc = doWriteCharacteristic();
      }
    }
 
    return rc;
  }

  /**
   * Cancels both timeouts and marks the disconnect as wanted so the callbacks stop acting. It then
   * disconnects and closes the GATT.
   */
  public void endConnection()
  {
    if (mTimeoutHandler != null)
    {
      mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
      mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
    }

    mDisconnectWanted = true;

    if (mBluetoothGatt != null)
    {
      mBluetoothGatt.disconnect();
      mBluetoothGatt.close();
    }
  }

  /**
   * Runs on mTimeoutHandler when mTimeout ms pass without a connected message; it ends the session
   * before reporting.
   */
  private void connectTimeoutOccurred()
  {
    endConnection();

    Message bleMsg = Message.obtain(mOrgHandler);
    bleMsg.what = BLE_MANAGER_CONNECT_TIMEOUT;
    bleMsg.sendToTarget();
  }

  /**
   * Runs 6000 ms after the connected message unless a success message cancelled it first; it ends
   * the session before reporting.
   */
  private void requestTimeoutOccurred()
  {
    endConnection();

    Message bleMsg = Message.obtain(mOrgHandler);
    bleMsg.what = BLE_MANAGER_REQUEST_TIMEOUT;
    bleMsg.sendToTarget();
  }

  private void sendFailureMessage()
  {
    Message bleMsg = Message.obtain(mOrgHandler);
    bleMsg.what = BLE_MANAGER_FAILURE;
    bleMsg.sendToTarget();
  }

  /**
   * Decrements first, so a budget of 9 allows 8 retries. Going from 9 to 8 returns true; going
   * from 1 to 0 sends the failure message and returns false. It does not end the connection.
   */
  private boolean checkRetries()
  {
    if (--mRetries > 0)
    {
      return true;
    }

    sendFailureMessage();
    return false;
  }
 
  /**
   * Writes ENABLE_NOTIFICATION_VALUE to the CCC descriptor of the notifying characteristic; the
   * result comes back in onDescriptorWrite.
   */
  private void doWriteDescriptor()
  {
    BluetoothGattDescriptor bgdWrite = mBgcWrite.getDescriptor(UUID_CCC);
    bgdWrite.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    mBluetoothGatt.writeDescriptor(bgdWrite);
  }

  /**
   * Sends the head frame through the READ-matched characteristic. The frame is removed only when
   * both setValue and writeCharacteristic succeed, so a refused write leaves it at the head and
   * returns false.
   */
  private boolean doWriteCharacteristic()
  {
    boolean rc = false;

    if (mBgcRead.setValue(mRequestArray.get(0)))
    {
      if (mBluetoothGatt.writeCharacteristic(mBgcRead))
      {
        Log.d("BLE", "BleManager out : " + toHexa(mRequestArray.get(0)));

        mRequestArray.remove(0);
        rc = true;
      }
    }

    return rc;
  }

  /**
   * Gives each byte as two upper-case hex digits and a space; for example {0x0A, (byte) 0xFF}
   * becomes "0A FF ". The buffer is sized at three characters per byte.
   */
  private String toHexa(byte[] bytes)
  {
    StringBuilder hexa = new StringBuilder(bytes.length * 3);

    for (int i = 0; i < bytes.length; i++)
    {
      hexa.append(String.format("%02X ", bytes[i]));
    }

    return hexa.toString();
  }

  // Calls the hidden BluetoothGatt.refresh() to clear the cached services
  private boolean refreshDeviceCache(BluetoothGatt gatt)
  {
    // Any reflection failure, including a missing method, is logged and yields false.
    boolean rc = false;

    try
    {
      Method m = gatt.getClass().getMethod("refresh");
      if (m != null)
      {
        rc = (Boolean) m.invoke(gatt);
      }
    }
    catch (Exception e)
    {
      Log.e("BLE", "An exception occured while refreshing device");
    }

    return rc;
  }
  
  // True if a GATT device whose address starts with the expected prefix is connected
  public static boolean hasDeviceConnected(Context context)
  {
    boolean ret = false;
 
    // Checks only devices connected over the GATT profile, and the first match ends the loop.
    BluetoothManager btm = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
    if (btm != null)
    {
      List<BluetoothDevice> list = btm.getConnectedDevices(BluetoothProfile.GATT);
      if (list != null)
      {
        for (BluetoothDevice device : list)
        {
          if (device.getAddress().substring(0, "C8:B9:61".length()).equalsIgnoreCase("C8:B9:61"))
          {
            ret = true;
            break;
          }
        }
      }
    }
 
    return ret;
  }
}
