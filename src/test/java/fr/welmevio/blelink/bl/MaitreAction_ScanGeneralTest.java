/*
 * Runs MaitreAction_ScanGeneral over a bench of three ProduitBleSimule and checks which products
 * it reports as what 1 messages, and that each scan ends with a what 53 message for action 50. The
 * first scan has no filter. The second passes 82 after the robinet is switched to DFU mode. The
 * bench's message list is shared by both scans and is cleared between them.
 */
package fr.welmevio.blelink.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;

import fr.welmevio.stubs.ble.ProduitBleSimule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MaitreAction_ScanGeneralTest
{
	private static final String CLE = "fr.welmevio.wfblbases.cteswfbl.";
	/**
	 * Set inside the test; coupe skips it when the test failed before creating it.
	 */
	private BancBle mBanc;

	@After
	public void coupe()
	{
		if (mBanc != null)
			mBanc.arrete();
	}

	/** Produits notifies (what 1), dans l'ordre. */
	private ArrayList<Bundle> produitsVus()
	{
		// Returns the data bundles in arrival order; the list is copied under the same lock the
		// handler uses.
		ArrayList<Bundle> vus = new ArrayList<>();
		synchronized (mBanc.recus) {
			for (Message m : mBanc.recus)
				if (m.what == 1)
					vus.add(m.getData());
		}
		return vus;
	}

	@Test
	public void scanSignaleLesProduitsWelmevioSeulement() throws Exception
	{
		ProduitBleSimule jardin = new ProduitBleSimule(ProduitBleSimule.BLIS, "C8:B9:61:00:00:34", "JARDIN", 6);
		jardin.setModeInstallation(true);
		ProduitBleSimule robinet = new ProduitBleSimule(ProduitBleSimule.BLNR, "C8:B9:61:00:00:82", "ROBINET", 1);
		// meme nom et meme service, mais l'adresse d'un autre fabricant
		ProduitBleSimule autre = new ProduitBleSimule(ProduitBleSimule.BLNR, "00:1B:DC:00:00:82", "AUTRE", 1);
		mBanc = new BancBle(jardin, robinet, autre);

		// sans filtre : tout produit Welmevio nomme, une seule fois par scan
		MaitreAction_ScanGeneral scan = new MaitreAction_ScanGeneral(mBanc.app, mBanc.handler, 0, 3000, 1);
		// startBLEScanDevices reports only whether the scan started; the products arrive later
		// while attend pumps the looper.
		assertTrue(scan.startBLEScanDevices());
		assertTrue(mBanc.attend(() -> mBanc.recu(53, CLE + "urlaction", 50) != null, 5000));
		ArrayList<Bundle> vus = produitsVus();
		assertEquals(2, vus.size());
		// The order of the what 1 messages is not relied on, so the JARDIN bundle is picked by its
		// address.
		Bundle b = vus.get(0).getString(CLE + "madresse").equals("C8:B9:61:00:00:34") ? vus.get(0) : vus.get(1);
		assertEquals("JARDIN", b.getString(CLE + "name"));
		// JARDIN was put in install mode and not in DFU mode, which these two flags reflect.
		assertTrue(b.getBoolean(CLE + "ininstall"));
		assertFalse(b.getBoolean(CLE + "indfu"));
		assertNotNull(b.getParcelable(CLE + "bledevice"));
		// fin par hors-temps : (50, 1)
		assertEquals(1, mBanc.recu(53, CLE + "urlaction", 50).getInt(CLE + "resultat"));

		// filtre BL-NR : l'UUID annonce choisit le robinet ; en bootloader il est reconnu a son nom
		synchronized (mBanc.recus) {
			// Cleared so produitsVus and recu see only the second scan's messages.
			mBanc.recus.clear();
		}
		// In DFU mode the product is expected to report the name "DFU-BL" with indfu set.
		robinet.setModeDfu(true);
		scan = new MaitreAction_ScanGeneral(mBanc.app, mBanc.handler, 82, 3000, 1);
		assertTrue(scan.startBLEScanDevices());
		assertTrue(mBanc.attend(() -> mBanc.recu(53, CLE + "urlaction", 50) != null, 5000));
		vus = produitsVus();
		// With filter 82 only the robinet is reported: JARDIN is another kind and the third
		// product has the other address.
		assertEquals(1, vus.size());
		assertEquals("C8:B9:61:00:00:82", vus.get(0).getString(CLE + "madresse"));
		assertEquals("DFU-BL", vus.get(0).getString(CLE + "name"));
		assertTrue(vus.get(0).getBoolean(CLE + "indfu"));
	}
}
