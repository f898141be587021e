/*
 * STAND-IN (stubs/main): the firmware-update service that BLDFU starts. The app took it from the
 * Nordic DFU library, which can't be used here (its 2.x line reports on androidx's
 * LocalBroadcastManager, which BLDFU doesn't hear; its 1.x line needs support libraries that aren't
 * served), so this is a small service of its own, written from BLDFU's calls.
 *
 * It reads the firmware image of the product type (BLDFU.donneInputStream, Intel HEX), connects to
 * the product in DFU mode at EXTRA_DEVICE_ADDRESS, and hands it the image over the product's
 * characteristics (...0002 write, ...0003 notify, BleUUID) in the products' frame format
 * [code][len][IT][data][ckLo][ckHi] (checksum = sum of the bytes before it), each frame answered by
 * code + 1 (IT 0xF0 = refused, data = error code):
 *   0xD1 start   data = image size, 4 bytes high first      -> 0xD2 echo
 *   0xD3 packet  IT = packet number (low byte), <= 15 bytes  -> 0xD4 with the same IT, no data
 *   0xD5 end     data = 16-bit sum of the image bytes        -> 0xD6 echo; the product then restarts
 *                                                               in install mode
 * Progress and errors go out through android.support.v4 LocalBroadcastManager as BLDFU expects:
 * BROADCAST_PROGRESS with EXTRA_DATA -1 connecting, -2 starting, 0..100 percent, -4 validating,
 * -5 disconnecting, -6 completed; BROADCAST_ERROR with EXTRA_DATA an error code (ERROR_*).
 */
package fr.welmevio.blelink.bl.dfu;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import fr.welmevio.blelink.bl.BleUUID;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Nordic library's DfuBaseService is an abstract IntentService that an app must extend, giving
 * it a notification target. This stub is a concrete Service that is started directly. Its work
 * runs in GATT callbacks and on a main-looper Handler rather than in onHandleIntent on a worker
 * thread.
 */
public class DfuBaseService extends Service {

	public String TAG = DfuBaseService.class.getSimpleName();

	public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
	public static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
	public static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_DEVICE_MTYPE = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_MTYPE";

	public static final int PROGRESS_CONNECTING = -1;
	public static final int PROGRESS_STARTING = -2;
	public static final int PROGRESS_VALIDATING = -4;
	public static final int PROGRESS_DISCONNECTING = -5;
	public static final int PROGRESS_COMPLETED = -6;

	/**
	 * These error codes run from 1 to 5. The library's ERROR_* values sent in EXTRA_DATA of
	 * BROADCAST_ERROR are built on ERROR_MASK 0x1000, so a lost link is 0x1000 and a missing file
	 * 0x1001. A receiver written against the library's constants would not recognise the codes
	 * sent here.
	 */
	public static final int ERROR_FILE = 1;			// pas d'image pour ce type, ou image illisible
	public static final int ERROR_CONNECTION = 2;	// connexion impossible ou perdue
	public static final int ERROR_SERVICE = 3;		// caractéristiques absentes
	public static final int ERROR_REFUSED = 4;		// trame refusée par le produit
	public static final int ERROR_TIMEOUT = 5;		// pas de réponse

	public static final byte YDEBUT = (byte) 0xD1;
	public static final byte YPAQUET = (byte) 0xD3;
	public static final byte YFIN = (byte) 0xD5;

	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int TAILLE_PAQUET = 15;
	private static final long HORS_TEMPS = 10000L;

	private Handler mHandler;
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mCarEmission;
	private BluetoothGattCharacteristic mCarReception;
	private byte[] mImage;
	private int mEnvoyes;				// octets acquittés par le produit
	private int mPaquet;
	private int mDernierPourcent;
	private byte[] mTrameEnCours;
	private boolean mbEnCours;

	private final Runnable mHorsTemps = new Runnable() {
		@Override
		public void run() {
			erreur(ERROR_TIMEOUT);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Only the address and EXTRA_DEVICE_MTYPE are read. The library's file extras
			// (EXTRA_FILE_PATH, EXTRA_FILE_URI, EXTRA_FILE_RES_ID) and its other options are
			// ignored here, and the image always comes from the product type.
			demarre(intent.getStringExtra(EXTRA_DEVICE_ADDRESS), intent.getIntExtra(EXTRA_DEVICE_MTYPE, 0));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		ferme();
		super.onDestroy();
	}

	private synchronized void demarre(String adresse, int type) {
		ferme();
		try {
			mImage = lisImage(type);
		} catch (IOException ex) {
			Log.e(TAG, "image du type " + type + " : " + ex.getMessage());
			mbEnCours = true;
			erreur(ERROR_FILE);
			return;
		}
		mbEnCours = true;
		mEnvoyes = 0;
		mPaquet = 0;
		mDernierPourcent = -1;
		progression(PROGRESS_CONNECTING);
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adaptateur = (manager != null) ? manager.getAdapter() : null;
		if (adaptateur == null || adresse == null) {
			erreur(ERROR_CONNECTION);
			return;
		}
		mHandler.postDelayed(mHorsTemps, HORS_TEMPS);
		mGatt = adaptateur.getRemoteDevice(adresse).connectGatt(this, false, mGattCallback);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				erreur(ERROR_CONNECTION);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && chercheCaracteristiques(gatt)) {
				BluetoothGattDescriptor descripteur = mCarReception.getDescriptor(CCCD);
				if (descripteur != null && gatt.setCharacteristicNotification(mCarReception, true)) {
					descripteur.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					if (gatt.writeDescriptor(descripteur)) {
						return;
					}
				}
			}
			erreur(ERROR_SERVICE);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				erreur(ERROR_SERVICE);
				return;
			}
			progression(PROGRESS_STARTING);
			int taille = mImage.length;
			envoie(YDEBUT, 0, new byte[] {(byte) (taille >> 24), (byte) (taille >> 16), (byte) (taille >> 8), (byte) taille});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (mCarReception != null && characteristic.getUuid().equals(mCarReception.getUuid()) && characteristic.getValue() != null) {
				traiteReponse(characteristic.getValue().clone());
			}
		}
	};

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

	private synchronized void envoie(byte code, int it, byte[] donnees) {
		if (!mbEnCours || mGatt == null) {
			return;
		}
		byte[] trame = new byte[donnees.length + 5];
		trame[0] = code;
		trame[1] = (byte) donnees.length;
		trame[2] = (byte) it;
		System.arraycopy(donnees, 0, trame, 3, donnees.length);
		int somme = 0;
		for (int i = 0; i < trame.length - 2; i++) {
			somme += trame[i] & 0xFF;
		}
		trame[trame.length - 2] = (byte) (somme % 256);
		trame[trame.length - 1] = (byte) (somme / 256);
		mTrameEnCours = trame;
		mHandler.removeCallbacks(mHorsTemps);
		mHandler.postDelayed(mHorsTemps, HORS_TEMPS);
		if (!mCarEmission.setValue(trame) || !mGatt.writeCharacteristic(mCarEmission)) {
			erreur(ERROR_CONNECTION);
		}
	}

	private void envoiePaquet() {
		int taille = Math.min(TAILLE_PAQUET, mImage.length - mEnvoyes);
		envoie(YPAQUET, mPaquet, Arrays.copyOfRange(mImage, mEnvoyes, mEnvoyes + taille));
	}

	private synchronized void traiteReponse(byte[] trame) {
		if (!mbEnCours || mTrameEnCours == null || trame.length < 5 || (trame[1] & 0xFF) != trame.length - 5
				|| trame[0] != (byte) (mTrameEnCours[0] + 1)) {
			return;
		}
		int somme = 0;
		for (int i = 0; i < trame.length - 2; i++) {
			somme += trame[i] & 0xFF;
		}
		if (trame[trame.length - 2] != (byte) (somme % 256) || trame[trame.length - 1] != (byte) (somme / 256)) {
			return;
		}
		if (trame[2] == (byte) 0xF0) {
			Log.e(TAG, String.format("trame %02X refusee : %d", mTrameEnCours[0], trame[3]));
			erreur(ERROR_REFUSED);
			return;
		}
		switch (mTrameEnCours[0]) {
			case YDEBUT:
				pourcent();
				envoiePaquet();
				break;
			case YPAQUET:
				if (trame[2] != mTrameEnCours[2]) {
					return;
				}
				mEnvoyes += mTrameEnCours[1];
				mPaquet++;
				pourcent();
				if (mEnvoyes < mImage.length) {
					envoiePaquet();
				} else {
					progression(PROGRESS_VALIDATING);
					int total = 0;
					for (byte b : mImage) {
						total += b & 0xFF;
					}
					envoie(YFIN, 0, new byte[] {(byte) (total >> 8), (byte) total});
				}
				break;
			case YFIN:
				progression(PROGRESS_DISCONNECTING);
				ferme();
				progression(PROGRESS_COMPLETED);
				stopSelf();
				break;
		}
	}

	private void pourcent() {
		int pourcent = (mImage.length == 0) ? 100 : (int) (mEnvoyes * 100L / mImage.length);
		if (pourcent != mDernierPourcent) {
			mDernierPourcent = pourcent;
			progression(pourcent);
		}
	}

	/**
	 * Only progress and error broadcasts go out. Unlike the library, this stub posts no
	 * notification and has no receiver for BROADCAST_ACTION pause, resume or abort requests. A
	 * started update therefore ends only by completing, failing, timing out or the service being
	 * destroyed.
	 */
	private void progression(int valeur) {
		Intent intent = new Intent(BROADCAST_PROGRESS);
		intent.putExtra(EXTRA_DATA, valeur);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private synchronized void erreur(int code) {
		if (mbEnCours) {
			Log.e(TAG, "erreur DFU " + code);
			ferme();
			Intent intent = new Intent(BROADCAST_ERROR);
			intent.putExtra(EXTRA_DATA, code);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			stopSelf();
		}
	}

	private synchronized void ferme() {
		mbEnCours = false;
		if (mHandler != null) {
			mHandler.removeCallbacks(mHorsTemps);
		}
		if (mGatt != null) {
			BluetoothGatt gatt = mGatt;
			mGatt = null;
			gatt.disconnect();
			gatt.close();
		}
		mTrameEnCours = null;
	}

	/**
	 * Image binaire du type : les enregistrements de données du fichier Intel HEX placés à leur adresse,
	 * de la plus basse à la plus haute, les trous remplis de 0xFF.
	 */
	static byte[] lisImage(int type) throws IOException {
		InputStream is = BLDFU.donneInputStream(type);
		if (is == null) {
			throw new FileNotFoundException("pas d'image");
		}
		ArrayList<Long> adresses = new ArrayList<>();
		ArrayList<byte[]> donnees = new ArrayList<>();
		long base = 0;
		long debut = Long.MAX_VALUE;
		long fin = 0;
		try (BufferedReader lecteur = new BufferedReader(new InputStreamReader(is, "US-ASCII"))) {
			String ligne;
			while ((ligne = lecteur.readLine()) != null) {
				ligne = ligne.trim();
				if (ligne.isEmpty()) {
					continue;
				}
				if (ligne.charAt(0) != ':' || ligne.length() % 2 != 1) {
					throw new IOException("ligne invalide : " + ligne);
				}
				byte[] rec = new byte[(ligne.length() - 1) / 2];
				int somme = 0;
				for (int i = 0; i < rec.length; i++) {
					rec[i] = (byte) Integer.parseInt(ligne.substring(1 + 2 * i, 3 + 2 * i), 16);
					somme += rec[i] & 0xFF;
				}
				int lg = (rec.length > 0) ? rec[0] & 0xFF : -1;
				if ((somme & 0xFF) != 0 || rec.length != lg + 5) {
					throw new IOException("enregistrement invalide : " + ligne);
				}
				int adresse = ((rec[1] & 0xFF) << 8) | (rec[2] & 0xFF);
				int typeRec = rec[3] & 0xFF;
				if (typeRec == 0) {
					adresses.add(base + adresse);
					donnees.add(Arrays.copyOfRange(rec, 4, 4 + lg));
					debut = Math.min(debut, base + adresse);
					fin = Math.max(fin, base + adresse + lg);
				} else if (typeRec == 1) {
					break;
				} else if (typeRec == 2) {
					base = (long) (((rec[4] & 0xFF) << 8) | (rec[5] & 0xFF)) << 4;
				} else if (typeRec == 4) {
					base = (long) (((rec[4] & 0xFF) << 8) | (rec[5] & 0xFF)) << 16;
				}
			}
		} catch (NumberFormatException ex) {
			throw new IOException("chiffre hexadecimal invalide", ex);
		}
		if (donnees.isEmpty()) {
			throw new IOException("image vide");
		}
		byte[] image = new byte[(int) (fin - debut)];
		Arrays.fill(image, (byte) 0xFF);
		for (int i = 0; i < donnees.size(); i++) {
			System.arraycopy(donnees.get(i), 0, image, (int) (adresses.get(i) - debut), donnees.get(i).length);
		}
		return image;
	}
}
