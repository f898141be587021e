package fr.welmevio.blelink.bl.bases;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import fr.welmevio.blelink.bl.BleUUID;
import fr.welmevio.blelink.bl.CtesBLEWFV4;
import fr.welmevio.wfblbases.SuiviErreurs;

import java.util.UUID;

/**
 * Service lié (LocalBinder) qui porte la liaison GATT avec le produit pour BLE_BaseMaitreActions.
 * Les trames [code][lg][IT][données] sont écrites, avec leur checksum (somme des octets, poids faible
 * puis poids fort), sur la caractéristique ...0002 du produit ; les réponses arrivent en notification
 * sur ...0003 (BleUUID, comme BleManager). noyau() émet la trame en attente et la réémet tant que la
 * réponse n'est pas arrivée, au plus msNbReemissions fois, chacune attendant valHTps secondes.
 * Les événements de la liaison sont diffusés par LocalBroadcastManager (fr.welmevio.nrfUART.*).
 */
public class Nordic_UartService extends Service {

	public String TAG = Nordic_UartService.class.getSimpleName();

	public final static String ACTION_GATT_CONNECTED			= "fr.welmevio.nrfUART.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED			= "fr.welmevio.nrfUART.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED	= "fr.welmevio.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE			= "fr.welmevio.nrfUART.ACTION_DATA_AVAILABLE";
	public final static String DEVICE_DOES_NOT_SUPPORT_WFNR		= "fr.welmevio.nrfUART.DEVICE_DOES_NOT_SUPPORT_WFNR";
	public final static String EXTRA_DATA						= "fr.welmevio.nrfUART.EXTRA_DATA";

	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// valeurs retournées par noyau() (BaseTraitements : 1 -> 12, 2 -> 11, SFINTRAITEMENT -> 10)
	//
	public static final short SLIAISONPERDUE	= 1;
	public static final short SEMISSIONIMPOSSIBLE	= 2;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private boolean mbConnecte = false;
	private BluetoothGattCharacteristic mCarEmission;		// ...0002 : trames vers le produit
	private BluetoothGattCharacteristic mCarReception;		// ...0003 : réponses notifiées

	// spooler d'émission
	//
	private byte mYEtatSpooler = CtesBLEWFV4.YSPOOLERVIDE;
	private byte[] mTrameEmise;
	private int miLongueurAttendue;
	private long mlDureeAttente;
	private long mlInstantEmission;
	private short msNbEmissions;
	private short msNbReemissions = CtesBLEWFV4.SNBREEMISSIONS;
	private byte[] mTrameRecue;

	public class LocalBinder extends Binder {
		public Nordic_UartService getService() {
			return Nordic_UartService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server");
				mbConnecte = true;
				diffuse(ACTION_GATT_CONNECTED, null);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server");
				mbConnecte = false;
				diffuse(ACTION_GATT_DISCONNECTED, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && chercheCaracteristiques(gatt)) {
				diffuse(ACTION_GATT_SERVICES_DISCOVERED, null);
			} else {
				Log.w(TAG, "onServicesDiscovered : " + status);
				diffuse(DEVICE_DOES_NOT_SUPPORT_WFNR, null);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (mCarReception != null && characteristic.getUuid().equals(mCarReception.getUuid())) {
				byte[] valeur = characteristic.getValue();
				if (valeur != null) {
					recoitTrame(valeur.clone());
					diffuse(ACTION_DATA_AVAILABLE, valeur);
				}
			}
		}
	};

	private void diffuse(String action, byte[] data) {
		final Intent intent = new Intent(action);
		if (data != null) {
			intent.putExtra(EXTRA_DATA, data);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	// Les caractéristiques ...0002 et ...0003 de l'un des produits, quel que soit le client
	//
	private boolean chercheCaracteristiques(BluetoothGatt gatt) {
		mCarEmission = null;
		mCarReception = null;
		for (BluetoothGattService service : gatt.getServices()) {
			for (BluetoothGattCharacteristic car : service.getCharacteristics()) {
				for (int codeClient = 1; codeClient <= 3; codeClient++) {
					BleUUID uuids = new BleUUID(codeClient);
					UUID uuid = car.getUuid();
					if (uuid.equals(uuids.getUUID_BL_NR_READ()) || uuid.equals(uuids.getUUID_BL_IP_READ())
							|| uuid.equals(uuids.getUUID_BL_IS_READ()) || uuid.equals(uuids.getUUID_BL_OL_READ())) {
						mCarEmission = car;
					} else if (uuid.equals(uuids.getUUID_BL_NR_WRITE()) || uuid.equals(uuids.getUUID_BL_IP_WRITE())
							|| uuid.equals(uuids.getUUID_BL_IS_WRITE()) || uuid.equals(uuids.getUUID_BL_OL_WRITE())) {
						mCarReception = car;
					}
				}
			}
		}
		return (mCarEmission != null) && (mCarReception != null);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		try {
			if (mBluetoothManager == null) {
				mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			}
			if (mBluetoothManager != null) {
				mBluetoothAdapter = mBluetoothManager.getAdapter();
			}
		} catch (Exception ex) {
			SuiviErreurs.traiteErreurClassique(TAG, "initialize", ex, 0);
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the GATT server of the product. The result comes later through the callbacks and
	 * the broadcasts.
	 */
	public synchronized boolean connect(final String address) {
		boolean bRlt = false;
		try {
			if (mBluetoothAdapter != null && address != null) {
				if (mBluetoothGatt != null && address.equals(mBluetoothDeviceAddress)) {
					bRlt = mBluetoothGatt.connect();
				} else {
					if (mBluetoothGatt != null) {
						mBluetoothGatt.close();
					}
					final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
					mBluetoothDeviceAddress = address;
					mbConnecte = false;
					mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
					bRlt = mBluetoothGatt != null;
				}
			}
		} catch (Exception ex) {
			SuiviErreurs.traiteErreurClassique(TAG, "connect", ex, 0);
		}
		return bRlt;
	}

	/**
	 * Active les notifications de ...0003 (descripteur CCC) : les réponses du produit arrivent alors.
	 */
	public synchronized boolean enable_BL_TXRX_Notification_ModeNormal() {
		boolean bRlt = false;
		try {
			if (mBluetoothGatt != null && mCarReception != null) {
				BluetoothGattDescriptor descripteur = mCarReception.getDescriptor(CCCD);
				if (descripteur != null && mBluetoothGatt.setCharacteristicNotification(mCarReception, true)) {
					descripteur.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					bRlt = mBluetoothGatt.writeDescriptor(descripteur);
				}
			}
		} catch (Exception ex) {
			SuiviErreurs.traiteErreurClassique(TAG, "enable_BL_TXRX_Notification_ModeNormal", ex, 0);
		}
		return bRlt;
	}

	/**
	 * Libère la liaison GATT ; le service peut ensuite être réinitialisé et reconnecté.
	 */
	public synchronized void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mbConnecte = false;
		mCarEmission = null;
		mCarReception = null;
		razToutesDatas();
	}

	public synchronized boolean estLiaisonValide() {
		return (mBluetoothGatt != null) && mbConnecte && (mCarEmission != null) && (mCarReception != null);
	}

	/**
	 * Machine d'émission, appelée à chaque passe du traitement en cours : émet la trame en attente,
	 * attend la réponse, réémet à l'échéance. Retourne 0 tant que l'échange suit son cours,
	 * SLIAISONPERDUE si la liaison n'est plus valide, SEMISSIONIMPOSSIBLE si l'écriture est refusée et
	 * SFINTRAITEMENT quand toutes les émissions sont restées sans réponse.
	 */
	public synchronized short noyau() {
		short sRlt = 0;
		try {
			if (!estLiaisonValide()) {
				mYEtatSpooler = CtesBLEWFV4.YSPOOLERVIDE;
				return SLIAISONPERDUE;
			}
			switch (mYEtatSpooler) {
				case CtesBLEWFV4.YSPOOLERATTENTE:
					if (msNbEmissions >= msNbReemissions) {
						mYEtatSpooler = CtesBLEWFV4.YSPOOLERVIDE;
						sRlt = CtesBLEWFV4.SFINTRAITEMENT;
					} else if (mCarEmission.setValue(mTrameEmise) && mBluetoothGatt.writeCharacteristic(mCarEmission)) {
						msNbEmissions++;
						mlInstantEmission = SystemClock.uptimeMillis();
						mYEtatSpooler = CtesBLEWFV4.YSPOOLERWACQUIT;
					} else {
						mYEtatSpooler = CtesBLEWFV4.YSPOOLERVIDE;
						sRlt = SEMISSIONIMPOSSIBLE;
					}
					break;
				case CtesBLEWFV4.YSPOOLERWACQUIT:
					// la réponse arrivée reste à lire par messageRecu
					if (mTrameRecue == null && SystemClock.uptimeMillis() - mlInstantEmission >= mlDureeAttente) {
						Log.w(TAG, "noyau : pas de reponse, emission " + msNbEmissions);
						mYEtatSpooler = CtesBLEWFV4.YSPOOLERATTENTE;
					}
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			SuiviErreurs.traiteErreurClassique(TAG, "noyau", ex, 0);
		}
		return sRlt;
	}

	public synchronized void razToutesDatas() {
		mYEtatSpooler = CtesBLEWFV4.YSPOOLERVIDE;
		mTrameEmise = null;
		mTrameRecue = null;
		msNbEmissions = 0;
	}

	public synchronized void changeReferenceReemissions(short sNb) {
		msNbReemissions = sNb;
	}

	/**
	 * Met en attente d'émission les longueur premiers octets de message, suivis du checksum. La réponse
	 * attendue porte longueurAttendue octets de données ; chaque émission l'attend valHTps secondes.
	 */
	public synchronized boolean emissionReseau(int longueur, int longueurAttendue, int valHTps, byte[] message) {
		boolean bRlt = false;
		try {
			if (estLiaisonValide() && longueur + 2 <= CtesBLEWFV4.ITLLTRAME) {
				int checksum = 0;
				mTrameEmise = new byte[longueur + 2];
				for (int i = 0; i < longueur; i++) {
					mTrameEmise[i] = message[i];
					checksum += message[i] & 0xFF;
				}
				mTrameEmise[longueur] = (byte) (checksum % 256);
				mTrameEmise[longueur + 1] = (byte) (checksum / 256);
				miLongueurAttendue = longueurAttendue;
				mlDureeAttente = valHTps * 1000L;
				msNbEmissions = 0;
				mTrameRecue = null;
				mYEtatSpooler = CtesBLEWFV4.YSPOOLERATTENTE;
				bRlt = true;
			}
		} catch (Exception ex) {
			SuiviErreurs.traiteErreurClassique(TAG, "emissionReseau", ex, 0);
		}
		return bRlt;
	}

	// Une notification = une trame ; elle est gardée si son checksum et sa longueur sont bons et, quand
	// une trame a été émise, si elle y répond (code + 1)
	//
	private synchronized void recoitTrame(byte[] trame) {
		if (trame.length >= 5 && (trame[1] & 0xFF) == trame.length - 5
				&& (mTrameEmise == null || trame[0] == (byte) (mTrameEmise[0] + 1))) {
			int checksum = 0;
			for (int i = 0; i < trame.length - 2; i++) {
				checksum += trame[i] & 0xFF;
			}
			if (trame[trame.length - 2] == (byte) (checksum % 256) && trame[trame.length - 1] == (byte) (checksum / 256)) {
				mTrameRecue = trame;
				return;
			}
		}
		Log.w(TAG, "trame recue invalide");
	}

	/**
	 * Vrai quand une trame reçue attend d'être lue.
	 */
	public synchronized boolean reception() {
		return mTrameRecue != null;
	}

	/**
	 * Vrai quand la trame reçue porte le code yCodeRet : dataRec reçoit alors l'IT (0xF0 pour un refus)
	 * puis les données, et l'échange est terminé.
	 */
	public synchronized boolean messageRecu(byte yCodeRet, byte[] dataRec) {
		boolean bRlt = false;
		if (mTrameRecue != null && mTrameRecue[0] == yCodeRet) {
			int longueur = Math.min(dataRec.length, mTrameRecue.length - 4);
			System.arraycopy(mTrameRecue, 2, dataRec, 0, longueur);
			if (mTrameRecue[2] != CtesBLEWFV4.YNACK && (mTrameRecue[1] & 0xFF) != miLongueurAttendue) {
				Log.w(TAG, "messageRecu : longueur " + (mTrameRecue[1] & 0xFF) + " pour " + miLongueurAttendue);
			}
			mTrameRecue = null;
			mYEtatSpooler = CtesBLEWFV4.YSPOOLERVIDE;
			bRlt = true;
		}
		return bRlt;
	}
}
