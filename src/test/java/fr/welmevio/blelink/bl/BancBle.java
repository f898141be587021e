package fr.welmevio.blelink.bl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import fr.welmevio.blelink.bl.bases.Nordic_UartService;
import fr.welmevio.stubs.ble.AntenneBleSimulee;
import fr.welmevio.stubs.ble.ProduitBleSimule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Banc des tests blelink : le produit simule et son antenne, le service UART lie a l'application, un
 * handler qui garde (what, donnees) de chaque notification, et la pompe du looper principal pour les
 * fils des traitements.
 */
public class BancBle
{
	public final Application app = RuntimeEnvironment.getApplication();
	public final ArrayList<AntenneBleSimulee> antennes = new ArrayList<>();
	public final ArrayList<Message> recus = new ArrayList<>();
	public final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			synchronized (recus) {
				recus.add(Message.obtain(msg));
			}
		}
	};

	public BancBle(ProduitBleSimule... produits)
	{
		for (ProduitBleSimule p : produits) {
			AntenneBleSimulee a = new AntenneBleSimulee(p);
			a.demarre(app);
			antennes.add(a);
		}
		Nordic_UartService service = Robolectric.buildService(Nordic_UartService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Nordic_UartService.class),
				service.onBind(null));
	}

	public void arrete()
	{
		for (AntenneBleSimulee a : antennes)
			a.arrete();
	}

	/** Premiere notification recue de ce what dont l'entier cle vaut valeur (cle null : la premiere de ce what). */
	public Bundle recu(int what, String cle, int valeur)
	{
		synchronized (recus) {
			for (Message m : recus)
				if ((m.what == what) && ((cle == null) || (m.getData().getInt(cle, Integer.MIN_VALUE) == valeur)))
					return m.getData();
		}
		return null;
	}

	/** Fait tourner le looper principal, l'horloge avancant par pas d'une seconde, jusqu'a la condition ou la limite. */
	public boolean attend(BooleanSupplier condition, long limiteMs) throws InterruptedException
	{
		long fin = SystemClock.uptimeMillis() + limiteMs;
		while (!condition.getAsBoolean()) {
			if (SystemClock.uptimeMillis() > fin)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
		return true;
	}
}
