/*
 * Stand-in (stubs/test) : la radio d'un ProduitBleSimule sous Robolectric 4.18.1.
 * - Annonce : toutes les 200 ms (horloge du looper principal), chaque scan en cours du BluetoothLeScanner
 *   simule recoit un ScanResult (adresse C8:B9:61..., nom "<nom>N", "<nom>I" ou "DFU-BL...", UUID 128 bits
 *   du service) ; le scanner de Robolectric ne livre d'elles-memes que les annonces deja presentes au
 *   demarrage du scan, avant que l'application ne l'ait note en cours.
 * - GATT : a chaque connectGatt, offre le service xxxx0001 avec la caracteristique xxxx0002 (ecriture) et
 *   xxxx0003 (notification, descripteur 0x2902), puis poste la connexion. Le rappel de l'application est
 *   enveloppe : chaque trame ecrite sur xxxx0002 va au produit, et sa reponse est postee en notification
 *   sur xxxx0003 (si les notifications ont ete activees par le descripteur). Sert BleManager et
 *   Nordic_UartService.
 * Demarrage : new AntenneBleSimulee(produit).demarre(contexte) rend le BluetoothDevice ; arrete() coupe.
 */
package fr.welmevio.stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class AntenneBleSimulee
{
	public static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	private static final long PERIODE_ANNONCE = 200;

	private final ProduitBleSimule mProduit;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothDevice mDevice;
	private boolean mActive;
	private final ArrayList<BluetoothGatt> mConnexions = new ArrayList<>();

	private final Runnable mAnnonceur = new Runnable()
	{
		@Override
		public void run()
		{
			if (mActive) {
				annonce();
				mHandler.postDelayed(this, PERIODE_ANNONCE);
			}
		}
	};

	public AntenneBleSimulee(ProduitBleSimule produit)
	{
		mProduit = produit;
	}

	public ProduitBleSimule getProduit() { return mProduit; }
	public BluetoothDevice getDevice() { return mDevice; }

	/** Bluetooth LE present, active et permis pour l'application. */
	public static void prepareAdaptateur(Context contexte)
	{
		Application app = (Application) contexte.getApplicationContext();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	public BluetoothDevice demarre(Context contexte)
	{
		prepareAdaptateur(contexte);
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mProduit.getAdresse());
		shadowOf(mDevice).setName(mProduit.getNomAnnonce());
		shadowOf(mDevice).setGattConnectionInterceptor(this::nouvelleConnexion);
		mActive = true;
		mHandler.post(mAnnonceur);
		return mDevice;
	}

	public void arrete()
	{
		mActive = false;
		mHandler.removeCallbacks(mAnnonceur);
		ArrayList<BluetoothGatt> connexions;
		synchronized (mConnexions) {
			connexions = new ArrayList<>(mConnexions);
		}
		for (BluetoothGatt gatt : connexions)
			shadowOf(gatt).notifyDisconnection(mProduit.getAdresse());
		if (mDevice != null)
			shadowOf(mDevice).setGattConnectionInterceptor(null);
	}

	/** Une annonce vers chaque scan en cours. */
	public void annonce()
	{
		shadowOf(mDevice).setName(mProduit.getNomAnnonce());
		BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		if (scanner == null)
			return;
		ScanResult resultat = new ScanResult(mDevice, ScanRecord.parseFromBytes(mProduit.donneesAnnonce()),
				mProduit.getRssi(), SystemClock.elapsedRealtimeNanos());
		for (ScanCallback cb : new ArrayList<>(shadowOf(scanner).getScanCallbacks()))
			cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, resultat);
	}

	private void nouvelleConnexion(BluetoothGatt gatt)
	{
		ShadowBluetoothGatt ombre = shadowOf(gatt);
		BluetoothGattCharacteristic notification = null;
		// en bootloader, les memes caracteristiques ne servent plus qu'au chargement du micrologiciel
		// (trames D1/D3/D5 de DfuBaseService, voir ProduitBleSimule)
		BluetoothGattService service = new BluetoothGattService(mProduit.getUuidService(),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic ecriture = new BluetoothGattCharacteristic(mProduit.getUuidEcriture(),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		notification = new BluetoothGattCharacteristic(mProduit.getUuidNotification(),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notification.addDescriptor(new BluetoothGattDescriptor(UUID_CCC,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(ecriture);
		service.addCharacteristic(notification);
		ombre.addDiscoverableService(service);
		ombre.allowCharacteristicNotification(notification);
		ombre.setRssi(mProduit.getRssi());
		ombre.setGattCallback(new Enveloppe(ombre.getGattCallback(), notification));
		// connectGatt n'a pas encore rendu le BluetoothGatt a l'application : la connexion vient apres
		mHandler.post(() -> {
			if (mActive && !ombre.isClosed())
				ombre.notifyConnection(mProduit.getAdresse());
		});
	}

	/** Rappel de l'application, vu du produit : les ecritures lui arrivent, ses reponses repartent en notification. */
	private class Enveloppe extends BluetoothGattCallback
	{
		private final BluetoothGattCallback mApp;
		private final BluetoothGattCharacteristic mNotification;
		private volatile boolean mNotificationsActives;

		Enveloppe(BluetoothGattCallback app, BluetoothGattCharacteristic notification)
		{
			mApp = app;
			mNotification = notification;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			synchronized (mConnexions) {
				mConnexions.remove(gatt);
				if (newState == 2)
					mConnexions.add(gatt);
			}
			mApp.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			if ((mNotification != null) && (descriptor.getCharacteristic() == mNotification)
					&& UUID_CCC.equals(descriptor.getUuid()) && (descriptor.getValue() != null))
				mNotificationsActives = !Arrays.equals(descriptor.getValue(),
						BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mApp.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status)
		{
			byte[] trame = (c.getValue() == null) ? null : c.getValue().clone();
			mApp.onCharacteristicWrite(gatt, c, status);
			if ((mNotification == null) || !mProduit.getUuidEcriture().equals(c.getUuid()))
				return;
			final byte[] reponse = mProduit.traite(trame);
			if ((reponse == null) || !mNotificationsActives)
				return;
			// postee : l'application termine son ecriture avant de recevoir la reponse
			mHandler.post(() -> {
				ShadowBluetoothGatt ombre = shadowOf(gatt);
				if (ombre.isConnected() && !ombre.isClosed()) {
					mNotification.setValue(reponse);
					mApp.onCharacteristicChanged(gatt, mNotification, reponse.clone());
				}
			});
		}

		// le reste passe tel quel
		@Override public void onServicesDiscovered(BluetoothGatt g, int s) { mApp.onServicesDiscovered(g, s); }
		@Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { mApp.onCharacteristicRead(g, c, s); }
		@Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) { mApp.onCharacteristicRead(g, c, v, s); }
		@Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { mApp.onCharacteristicChanged(g, c); }
		@Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { mApp.onCharacteristicChanged(g, c, v); }
		@Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s) { mApp.onDescriptorRead(g, d, s); }
		@Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s, byte[] v) { mApp.onDescriptorRead(g, d, s, v); }
		@Override public void onReliableWriteCompleted(BluetoothGatt g, int s) { mApp.onReliableWriteCompleted(g, s); }
		@Override public void onReadRemoteRssi(BluetoothGatt g, int r, int s) { mApp.onReadRemoteRssi(g, r, s); }
		@Override public void onMtuChanged(BluetoothGatt g, int m, int s) { mApp.onMtuChanged(g, m, s); }
		@Override public void onPhyUpdate(BluetoothGatt g, int t, int r, int s) { mApp.onPhyUpdate(g, t, r, s); }
		@Override public void onPhyRead(BluetoothGatt g, int t, int r, int s) { mApp.onPhyRead(g, t, r, s); }
		@Override public void onServiceChanged(BluetoothGatt g) { mApp.onServiceChanged(g); }
	}
}
