/*
 * Runs BLDFU.DFU_Standard against a ProduitBleSimule and checks every step notification together
 * with the product's final firmware, modes and key. Under Robolectric, startService only records
 * the intent. For that reason lanceServicesDemandes runs inside each iteration of the wait: it
 * builds DfuBaseService from the recorded intent and starts it.
 */
package fr.welmevio.blelink.bl.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fr.welmevio.blelink.bl.BancBle;
import fr.welmevio.stubs.ble.ProduitBleSimule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLDFUTest
{
	private static final String ADRESSE = "C8:B9:61:00:00:82";
	private static final String RESULTAT = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT";
	private static final String PARAMETRE = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE";
	private BancBle mBanc;

	@After
	public void coupe()
	{
		if (mBanc != null)
			mBanc.arrete();
	}

	/** Lance le service que l'application a demande (startService ne fait que le noter sous Robolectric). */
	private void lanceServicesDemandes()
	{
		// getNextStartedService consumes the recorded intent, so each request is launched at most
		// once; an intent for another service is consumed and dropped.
		Intent demande = shadowOf(mBanc.app).getNextStartedService();
		if ((demande != null) && DfuBaseService.class.getName().equals(demande.getComponent().getClassName()))
			Robolectric.buildService(DfuBaseService.class, demande).create().startCommand(0, 1);
	}

	@Test
	public void miseAJourBlnrEnModeNormalJusquAuBout() throws Exception
	{
		ProduitBleSimule produit = new ProduitBleSimule(ProduitBleSimule.BLNR, ADRESSE, "ROBINET", 1);
		// The product and DFU_Standard get the same key, and the last check expects the key
		// unchanged after the update.
		produit.setCle(0x00ABCD);
		mBanc = new BancBle(produit);

		new BLDFU(mBanc.app, mBanc.handler).DFU_Standard(82, ADRESSE, 0x00ABCD);
		// Each iteration first launches any pending service, then stops once the step-11 message
		// has been recorded, or after 120000 ms.
		assertTrue(mBanc.attend(() -> {
			lanceServicesDemandes();
			return mBanc.recu(11, null, 0) != null;
		}, 120000));

		// bootloader (2), mode DFU vu (3), chargement demarre (5), termine (8), installation vue (10), fin (11)
		for (int etape : new int[] { 2, 3, 5, 8, 10, 11 })
			assertEquals("etape " + etape, 1, mBanc.recu(etape, null, 0).getInt(RESULTAT));
		// Step 9 must have reported a parameter of 100 at least once.
		assertNotNull(mBanc.recu(9, PARAMETRE, 100));
		// The product must end up holding exactly the image that DfuBaseService.lisImage returns
		// for 82.
		assertArrayEquals(DfuBaseService.lisImage(82), produit.getMicrologiciel());
		assertFalse(produit.isModeDfu());
		// After the update the product is back in normal mode, neither DFU nor install.
		assertFalse(produit.isModeInstallation());
		assertEquals(0x00ABCD, produit.getCle());
	}
}
