/*
 * Runs BleManager end to end under Robolectric against a simulated BLE product served by
 * AntenneBleSimulee, building request frames with the Bin* encoders and decoding the answers with
 * their getResultBundle. An exchange opens a connection, sends the request list once the connected
 * message arrives, and keeps the first other message as its outcome before ending the connection;
 * reponses turns a success message into the answers in request order. Most tests write a
 * configuration and read it back to check the round trip, and the last checks the error codes for
 * a refused command, a bad checksum, a short answer, a lost answer and a dropped link. The produit
 * helper and the @After hook share mAntenne, so the latest simulated product is stopped after each
 * test.
 */
package fr.welmevio.solemwf.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.welmevio.stubs.ble.AntenneBleSimulee;
import fr.welmevio.stubs.ble.ProduitBleSimule;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest
{
	/**
	 * Set by produit and stopped by coupe; a test that starts a second product must stop the first
	 * one itself, since produit overwrites this field.
	 */
	private AntenneBleSimulee mAntenne;

	/**
	 * Starts an antenna for the given product on the application context and returns the device
	 * that BleManager connects to.
	 */
	private BluetoothDevice produit(ProduitBleSimule p)
	{
		mAntenne = new AntenneBleSimulee(p);
		return mAntenne.demarre(RuntimeEnvironment.getApplication());
	}

	@After
	public void coupe()
	{
		// Null when a test failed before calling produit.
		if (mAntenne != null)
			mAntenne.arrete();
	}

	/** Une connexion BleManager qui envoie les requetes ; rend le message qui la termine. */
	private static Message echange(BluetoothDevice dev, final ArrayList<byte[]> requetes)
	{
		// One-element arrays let the anonymous Handler store the outcome and reach the manager,
		// because locals it captures must be effectively final.
		final Message[] fin = new Message[1];
		final BleManager[] bm = new BleManager[1];
		Handler h = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message m)
			{
				// The connected message triggers the request list; success, failure or timeout
				// ends the exchange, and only the first of these is kept, so messages arriving
				// after endConnection are ignored.
				if (m.what == BleManager.BLE_MANAGER_CONNECTED)
					bm[0].execRequests(requetes);
				else if (fin[0] == null) {
					// Copied because the looper recycles m once handleMessage returns.
					fin[0] = Message.obtain(m);
					bm[0].endConnection();
				}
			}
		};
		// bm[0] is set before the looper runs, so the handler already has the manager when the
		// connected message is dispatched.
		bm[0] = new BleManager(RuntimeEnvironment.getApplication(), h, dev, BleManager.TIMEOUT_VALUE);
		// Runs everything already posted; if nothing has ended the exchange, the paused clock is
		// moved seven seconds so a pending timeout can fire, and null is returned if even that
		// ends nothing.
		shadowOf(Looper.getMainLooper()).idle();
		if (fin[0] == null)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		return fin[0];
	}

	/** Les reponses d'un echange reussi, dans l'ordre des requetes. */
	private static ArrayList<byte[]> reponses(BluetoothDevice dev, ArrayList<byte[]> requetes)
	{
		Message m = echange(dev, requetes);
		assertEquals(BleManager.BLE_MANAGER_SUCCESS, m.what);
		ArrayList<byte[]> r = new ArrayList<>();
		// Answers sit under RESULT formatted with 0, 1, 2 and so on; the loop stops at the first
		// missing index.
		for (int i = 0; m.getData().containsKey(String.format(BleManager.RESULT, i)); i++)
			r.add(m.getData().getByteArray(String.format(BleManager.RESULT, i)));
		return r;
	}

	private static Bundle resultat(BinDevice bin, BluetoothDevice dev, ArrayList<byte[]> requetes)
	{
		// Requests and answers are passed in the same order, so the decoder pairs each answer with
		// the request that produced it.
		return bin.getResultBundle(requetes, reponses(dev, requetes));
	}

	/**
	 * Full module read in one connection: install code, identification, configuration for nbVoies
	 * outputs, valve status, valve status reset, then clock setting.
	 */
	private static ArrayList<byte[]> lectureModule(BinModule bin, int nbVoies)
	{
		ArrayList<byte[]> r = bin.installCodeRequest();
		r.addAll(bin.identificationRequest());
		r.addAll(bin.readRequest(nbVoies));
		r.addAll(bin.readValveStatus());
		r.addAll(bin.resetValveStatus());
		r.addAll(bin.setTimeRequest());
		return r;
	}

	@Test
	public void blisLuPuisConfigurationRelue()
	{
		BluetoothDevice dev = produit(new ProduitBleSimule(ProduitBleSimule.BLIS, "C8:B9:61:00:00:34", "JARDIN", 6));
		BinModule bin = new BinModule();

		Bundle lu = resultat(bin, dev, lectureModule(bin, 6));
		assertNull(lu.getStringArrayList("erreurs"));
		Bundle info = lu.getBundle("informations");
		assertEquals("C8B961000034", info.getString("adressemac"));
		assertEquals("22060000340001", info.getString("numeroserie"));
		assertEquals("1.20", info.getString("software"));
		assertEquals("A", info.getString("hardware"));
		assertEquals("JARDIN", info.getString("nom"));
		assertEquals(0, info.getInt("bluetoothkey", -1));
		ArrayList<IrrigationProgram> pgms = lu.getParcelableArrayList("programmes");
		assertEquals(-1, pgms.get(1).getStartTimes()[0]);

		// cpy only carries the configuration to write; its output count matches the six outputs of
		// the product.
		BLIS cpy = new BLIS();
		cpy.mMD.setNbOut(6);
		IrrigationProgram pgm = cpy.mID.mPrograms[1];
		pgm.setWeekDays(0x15);
		for (int i = 0; i < 5; i++)
			pgm.setStartTimeAtIndex(i, 360 + 60 * i); // demarrages 1 a 5 : les deux trames du programme
		cpy.mID.mStations[2].setName("HAIE");
		cpy.mID.mStations[2].setPgm(1);
		cpy.mID.mStations[2].setDuration(15);
		// Name and configuration are written in the same connection.
		ArrayList<byte[]> ecriture = bin.writeNameRequest("POTAGER");
		ecriture.addAll(bin.configurationRequest(cpy));
		assertNull(resultat(bin, dev, ecriture).getStringArrayList("erreurs"));

		Bundle relu = resultat(bin, dev, lectureModule(bin, 6));
		assertEquals("POTAGER", relu.getBundle("informations").getString("nom"));
		IrrigationProgram p1 = relu.<IrrigationProgram>getParcelableArrayList("programmes").get(1);
		assertEquals(0x15, p1.getWeekDays());
		// Start times 360 + 60 * i give 360 at index 0 and 600 at index 4; index 5 was never set
		// and stays -1.
		assertEquals(360, p1.getStartTimes()[0]);
		assertEquals(600, p1.getStartTimes()[4]);
		assertEquals(-1, p1.getStartTimes()[5]);
		IrrigationStation v3 = relu.<IrrigationStation>getParcelableArrayList("voies").get(2);
		assertEquals("HAIE", v3.getName());
		assertEquals(1, v3.getPgm());
		assertEquals(15, v3.getDuration());

		// 12 voies : statut de 7 octets, la pile lue aussi sans voie en cours
		mAntenne.arrete();
		// The first antenna was stopped just above, since produit replaces mAntenne without
		// stopping it.
		ProduitBleSimule douze = new ProduitBleSimule(ProduitBleSimule.BLIS, "C8:B9:61:00:00:35", "VERGER", 12);
		douze.setBatterie(72);
		dev = produit(douze);
		Bundle statut = resultat(bin, dev, lectureModule(bin, 12)).getBundle("statut");
		// The expected text goes through BinWatering.batteryToLevel, so it follows that method's
		// mapping of the raw battery value 72.
		assertEquals(String.format("%d", BinWatering.batteryToLevel((byte) 72)), statut.getString("batterie"));
	}

	@Test
	public void commandesManuellesEtNouvelleClef()
	{
		ProduitBleSimule p = new ProduitBleSimule(ProduitBleSimule.BLIS, "C8:B9:61:00:00:35", "JARDIN", 6);
		BluetoothDevice dev = produit(p);
		BinModule bin = new BinModule();

		// Valve index 2 for 5 minutes is reported as station "3" with "00:05" remaining.
		ArrayList<byte[]> voie = bin.manualRunValveRequest(2, 5, 6);
		voie.addAll(bin.statusRequest(6));
		Bundle st = resultat(bin, dev, voie).getBundle("statut");
		assertEquals("3", st.getString("encoursvoie"));
		assertEquals("00:05", st.getString("dureerestante"));
		assertEquals("manuel", st.getString("origine"));
		assertEquals("ON", st.getString("etat"));

		// Moves the paused clock 6 minutes, past the 5-minute run, before sending the manual off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		ArrayList<byte[]> arret = bin.manualOffRequest(3, 6);
		arret.addAll(bin.statusRequest(6));
		st = resultat(bin, dev, arret).getBundle("statut");
		assertNull(st.getString("encoursvoie"));
		assertEquals("OFF", st.getString("etat"));
		// The first argument of manualOffRequest comes back as delai.
		assertEquals("3", st.getString("delai"));

		// Install mode and install end share one connection; the new key is then read back through
		// installCodeRequest.
		ArrayList<byte[]> clef = bin.modeInstallRequest();
		clef.addAll(bin.installEndRequest(1234567));
		assertNull(resultat(bin, dev, clef).getStringArrayList("erreurs"));
		assertEquals(1234567, resultat(bin, dev, bin.installCodeRequest()).getBundle("informations").getInt("bluetoothkey"));
		// hors installation, la fin d'installation est inconnue du produit
		assertEquals("4", resultat(bin, dev, bin.installEndRequest(1)).getStringArrayList("erreurs").get(0));
	}

	@Test
	public void brumisationRelue()
	{
		ProduitBleSimule p = new ProduitBleSimule(ProduitBleSimule.BLNR, "C8:B9:61:00:00:82", "ROBINET", 1);
		p.setBrumisation(true);
		BluetoothDevice dev = produit(p);
		BinTapNose bin = new BinTapNose();

		MistingData md = new MistingData();
		md.setSpan(20);
		// 2 * 86400 + 3600 = 176400 must come back unchanged.
		md.setInterval(2 * 86400 + 3600);
		md.setRunningDays(0x15);
		// Only ranges 0, 5 and 7 are set; range 1 reads back as -1.
		md.mStartEnds[0].setTime(360, 480);
		md.mStartEnds[5].setTime(1080, 1140);
		md.mStartEnds[7].setTime(1320, 1380);
		ArrayList<byte[]> ecriture = bin.configurationRequest(md);
		// Manual misting is sent after the configuration in the same exchange, so the status in
		// that result already shows it on.
		ecriture.addAll(bin.manualMistingRequest((byte) 1));
		Bundle e = resultat(bin, dev, ecriture);
		assertNull(e.getStringArrayList("erreurs"));
		assertEquals("on", e.getBundle("statut").getString("etat"));
		assertTrue(e.getBundle("statut").getBoolean("modebrumisation"));

		MistingData lu = resultat(bin, dev, bin.readRequestMisting()).getParcelable("brumisation");
		assertEquals(20, lu.getSpan());
		assertEquals(2 * 86400 + 3600, lu.getInterval());
		assertEquals(0x15, lu.getRunningDays());
		assertEquals(480, lu.mStartEnds[0].getUptoTime());
		assertEquals(-1, lu.mStartEnds[1].getFromTime());
		assertEquals(1080, lu.mStartEnds[5].getFromTime());
		assertEquals(1380, lu.mStartEnds[7].getUptoTime());
	}

	@Test
	public void lignesDeRelaisRelues()
	{
		BluetoothDevice dev = produit(new ProduitBleSimule(ProduitBleSimule.BLOL, "C8:B9:61:00:00:66", "LUMIERE", 4));
		BinAutomat bin = new BinAutomat();

		BLOL cpy = new BLOL();
		// Only line index 1 is edited, in its first and last slot.
		RelayLine l2 = cpy.mRD.mLines[1];
		l2.setName("ALLEE");
		l2.setRandom(true);
		l2.mSlots[0].setTime(1080, 1380);
		l2.mSlots[0].setDays(0x1F);
		l2.mSlots[7].setTime(360, 420);
		l2.mSlots[7].setDays(0x60);
		cpy.mRSD.setState(0, 1, 1, 0);
		cpy.mRSD.setONTime(0, 90);
		cpy.mRSD.setState(1, 2, 1, 0);
		// toBinLightingProduct builds the whole write sequence for the product.
		assertNull(resultat(bin, dev, bin.toBinLightingProduct(cpy)).getStringArrayList("erreurs"));

		ArrayList<byte[]> lecture = bin.readRequest();
		lecture.addAll(bin.statusRequest());
		Bundle r = resultat(bin, dev, lecture);
		RelayLine lue = r.<RelayLine>getParcelableArrayList("lignes").get(1);
		assertEquals("ALLEE", lue.getName());
		assertTrue(lue.isRandom());
		// One-element arrays receive the two times from getTime.
		int[] de = new int[1], a = new int[1];
		lue.mSlots[0].getTime(de, a);
		assertEquals(1080, de[0]);
		assertEquals(1380, a[0]);
		assertEquals(0x1F, lue.mSlots[0].getDays());
		lue.mSlots[7].getTime(de, a);
		assertEquals(420, a[0]);
		assertEquals(0x60, lue.mSlots[7].getDays());
		ArrayList<Bundle> statut = r.getParcelableArrayList("statut");
		assertEquals("marche", statut.get(0).getString("etat"));
		assertEquals("01:30", statut.get(0).getString("dureerestante"));
		assertEquals("auto", statut.get(1).getString("etat"));
		assertEquals("arret", statut.get(2).getString("etat"));
	}

	@Test
	public void refusChecksumFauxEtReponsePerdue()
	{
		ProduitBleSimule p = new ProduitBleSimule(ProduitBleSimule.BLIS, "C8:B9:61:00:00:36", "JARDIN", 6);
		BluetoothDevice dev = produit(p);
		BinModule bin = new BinModule();

		// commande de BL-OL : refusee (NACK, commande inconnue)
		ArrayList<byte[]> lignes = new BinAutomat().readRequest();
		// Lighting requests sent to an irrigation product: the product refuses them and the module
		// decoder reports error "4".
		assertEquals("4", bin.getResultBundle(lignes, reponses(dev, lignes)).getStringArrayList("erreurs").get(0));

		// The next answer gets a wrong checksum, decoded as error "244".
		p.fausseChecksum(1);
		assertEquals("244", resultat(bin, dev, bin.statusRequest(6)).getStringArrayList("erreurs").get(0));

		// une reponse plus courte que son enveloppe : erreur de longueur
		ArrayList<byte[]> courte = new ArrayList<>();
		courte.add(new byte[] { 0x0E, 0 });
		// Decoded without any connection: a two-byte answer is too short for its frame and gives
		// error "241".
		assertEquals("241", bin.getResultBundle(bin.statusRequest(6), courte).getStringArrayList("erreurs").get(0));

		p.perdReponses(1);
		// With one answer dropped the exchange ends only when the clock moved in echange reaches
		// the timeout.
		assertEquals(BleManager.BLE_MANAGER_REQUEST_TIMEOUT, echange(dev, bin.statusRequest(6)).what);

		// le lien perdu apres un echange reussi est signale au proprietaire
		final int[] dernier = new int[1];
		// This manager is never ended: the handler records the last message code and only sends
		// requests on connection.
		final BleManager[] bm = new BleManager[1];
		bm[0] = new BleManager(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message m)
			{
				dernier[0] = m.what;
				if (m.what == BleManager.BLE_MANAGER_CONNECTED)
					bm[0].execRequests(bin.statusRequest(6));
			}
		}, dev, BleManager.TIMEOUT_VALUE);
		// After the first idle the exchange has succeeded; stopping the antenna drops the link and
		// the next idle delivers the failure.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BleManager.BLE_MANAGER_SUCCESS, dernier[0]);
		mAntenne.arrete();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BleManager.BLE_MANAGER_FAILURE, dernier[0]);
	}
}
