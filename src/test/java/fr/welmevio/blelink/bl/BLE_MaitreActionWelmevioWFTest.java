/*
 * Runs BLE_MaitreActionWelmevioWF against a ProduitBleSimule through a BancBle, then checks both
 * the messages the master posts to the bench handler and the frames the product received. Each
 * test builds its master with maitre, which also creates the bench that coupe stops afterwards.
 * Nothing advances while a test only waits: progress happens inside BancBle.attend, which pumps
 * the main looper. The three tests cover an end of installation followed by time setting, a
 * refused frame that stops the sequence, and a lost reply that is resent before a final timeout.
 */
package fr.welmevio.blelink.bl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;
import android.text.format.Time;

import fr.welmevio.stubs.ble.ProduitBleSimule;
import fr.welmevio.wfblbases.ManufacturerData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BLE_MaitreActionWelmevioWFTest
{
	/**
	 * Used both as the product's address and as the address set in the master's ManufacturerData,
	 * so the master targets this product.
	 */
	private static final String ADRESSE = "C8:B9:61:00:00:82";
	private static final String ACTION = "fr.welmevio.wfblbases.cteswfbl.urlaction";
	private static final String RESULTAT = "fr.welmevio.wfblbases.cteswfbl.resultat";
	/**
	 * Set by maitre, so it stays null if a test fails before calling it.
	 */
	private BancBle mBanc;

	@After
	public void coupe()
	{
		// @After also runs after a test that failed early, so the bench may not exist yet.
		if (mBanc != null)
			mBanc.arrete();
	}

	/**
	 * Each call builds a new bench and replaces mBanc, so a test must call this exactly once to
	 * have its antennas stopped by coupe.
	 */
	private BLE_MaitreActionWelmevioWF maitre(ProduitBleSimule produit)
	{
		mBanc = new BancBle(produit);
		BLE_MaitreActionWelmevioWF ma = new BLE_MaitreActionWelmevioWF(mBanc.app);
		ma.mMDToUse = new ManufacturerData();
		ma.mMDToUse.setAddress(ADRESSE);
		return ma;
	}

	/** Fin de traitement (what 53, "Trt" = code) : {resultat, parametre}, ou null. */
	private int[] finTraitement(int code)
	{
		// The bench handler adds to this list under the same lock, so iterating without it could
		// race with a message being recorded.
		synchronized (mBanc.recus) {
			for (Message m : mBanc.recus)
				if ((m.what == 53) && String.valueOf(code).equals(m.getData().getString("Trt")))
					return new int[] { Integer.parseInt(m.getData().getString("Rlt")), Integer.parseInt(m.getData().getString("Pmt")) };
		}
		// Returns only the first matching message; a null result means no processing with that
		// code has finished yet, which the waits use as their condition.
		return null;
	}

	@Test
	public void finInstallationPuisMiseAHeureNotifiees() throws Exception
	{
		ProduitBleSimule produit = new ProduitBleSimule(ProduitBleSimule.BLNR, ADRESSE, "ROBINET", 1);
		// Install mode lets the product accept the end-of-install frames; the next test leaves it
		// off to get the refusal.
		produit.setModeInstallation(true);
		// The key 0x12AB34 passed here is the value the product must store, which getCle checks
		// below.
		maitre(produit).FinInstallation(mBanc.handler, ADRESSE, 0x12AB34, false, "", false, false);

		// attend returns false once its 60000 ms limit passes, so a missing action-56 message
		// fails here rather than hanging.
		assertTrue(mBanc.attend(() -> mBanc.recu(53, ACTION, 56) != null, 60000));
		Bundle fin = mBanc.recu(53, ACTION, 56);
		assertEquals(1, fin.getInt(RESULTAT));
		assertEquals(ADRESSE, fin.getString("fr.welmevio.wfblbases.cteswfbl.msn"));
		assertNotNull(mBanc.recu(51, RESULTAT, 0));
		// Both processings, 20 and then 5, are expected to end with result 1 and parameter 0.
		assertArrayEquals(new int[] { 1, 0 }, finTraitement(20));
		assertArrayEquals(new int[] { 1, 0 }, finTraitement(5));

		// le produit a pris la clef et quitte l'installation ; la trame 03 porte l'heure du telephone
		assertEquals(0x12AB34, produit.getCle());
		assertFalse(produit.isModeInstallation());
		ArrayList<byte[]> trames = produit.getTramesRecues();
		// The time-setting frame is sent after the install frames, so it is the last one in the
		// product's list.
		byte[] mah = trames.get(trames.size() - 1);
		assertEquals(3, mah[0]);
		Time maintenant = new Time();
		maintenant.setToNow();
		// Byte 3 holds the year minus 1900; the 0xFF mask reads it unsigned, so a value above 127
		// is not taken as negative.
		assertEquals(maintenant.year - 1900, mah[3] & 0xFF);
		// checksum ajoute par le service : somme des octets, poids faible puis fort
		int somme = 0;
		// Bytes 0 to 8 are the data; with an 11-byte frame the last two carry the checksum.
		for (int i = 0; i < 9; i++)
			somme += mah[i] & 0xFF;
		assertEquals(11, mah.length);
		// Low byte, then high byte of the sum: a sum of 0x1A3 gives 0xA3 in byte 9 and 0x01 in
		// byte 10.
		assertEquals((byte) somme, mah[9]);
		assertEquals((byte) (somme >> 8), mah[10]);
	}

	@Test
	public void trameRefuseeFinitLeTraitementAvecSonCode() throws Exception
	{
		// hors mode installation, le produit refuse F9 (IT 0xF0, erreur 4)
		ProduitBleSimule produit = new ProduitBleSimule(ProduitBleSimule.BLNR, ADRESSE, "ROBINET", 1);
		// The product is left outside install mode, so it refuses the first frame.
		maitre(produit).FinInstallation(mBanc.handler, ADRESSE, 0x12AB34, false, "", false, false);

		assertTrue(mBanc.attend(() -> finTraitement(20) != null, 60000));
		// The refusal ends processing 20 with result 17 and the product's ERR_INCONNUE code as
		// parameter.
		assertArrayEquals(new int[] { 17, ProduitBleSimule.ERR_INCONNUE }, finTraitement(20));
		// The condition is never true, so this pumps the looper for about two seconds of clock and
		// ignores the result; any later step would have had time to run.
		mBanc.attend(() -> false, 2000);
		// la liste s'arrete : la mise a l'heure n'est pas lancee
		assertNull(finTraitement(5));
		// The key is still 0 and only the refused frame reached the product, so nothing after it
		// was sent.
		assertEquals(0, produit.getCle());
		assertEquals(1, produit.getTramesRecues().size());
	}

	@Test
	public void reponsePerdueReemiseEtSilenceFinitEnHorsTemps() throws Exception
	{
		ProduitBleSimule produit = new ProduitBleSimule(ProduitBleSimule.BLNR, ADRESSE, "ROBINET", 1);
		// The same master is reused for both runs, so the second run goes over the link the first
		// one kept.
		BLE_MaitreActionWelmevioWF ma = maitre(produit);

		// une reponse perdue : la trame repart a l'echeance et la seconde reponse suffit
		produit.perdReponses(1);
		ma.miseAHeure(mBanc.app, mBanc.handler, ADRESSE, 0);
		assertTrue(mBanc.attend(() -> mBanc.recu(53, ACTION, 3) != null, 60000));
		assertEquals(1, mBanc.recu(53, ACTION, 3).getInt(RESULTAT));
		assertEquals(2, produit.getTramesRecues().size());

		// sur la liaison gardee, les deux emissions restent sans reponse : traitement et sous-action finis en 10
		synchronized (mBanc.recus) {
			// recu returns the first match, so the first run's messages are cleared to avoid
			// reading its action-3 result again.
			mBanc.recus.clear();
		}
		// Two dropped replies leave both the first send and the resend unanswered.
		produit.perdReponses(2);
		ma.miseAHeure(mBanc.app, mBanc.handler, ADRESSE, 0);
		assertTrue(mBanc.attend(() -> mBanc.recu(53, ACTION, 3) != null, 60000));
		assertEquals(10, mBanc.recu(53, ACTION, 3).getInt(RESULTAT));
		assertArrayEquals(new int[] { 10, 0 }, finTraitement(5));
		// Four frames in all: two from each run.
		assertEquals(4, produit.getTramesRecues().size());
		assertNotNull(mBanc.recu(51, RESULTAT, 1));
	}
}
