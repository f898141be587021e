/*
 * Saves a WFIS, a WFOL and a BLNR through DataManager, then lists them and loads them back to
 * compare them field by field. A corrupted product file and a WFIP_EU whose parent is not stored
 * check which products getAllProductsInOrder keeps. The second test writes a sites file, saves a
 * product that names another site, and checks that updateSitesFromProducts adds that site only
 * once.
 */
package fr.welmevio.solemwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

/**
 * Products of the three families saved by DataManager in the app's files and loaded back as the
 * home list does; the sites file rebuilt from the saved products.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void productsOfEachFamilySavedAndLoadedBack() throws Exception {
        WFIS wfis = new WFIS();
        wfis.mMD.setSN("12120000000001");
        wfis.mGD.setName("Potager");
        wfis.mID.mStations[3].setName("Haie");
        wfis.mID.mStations[3].setDuration(25);
        wfis.mID.mStations[3].setPgm(1);
        wfis.mID.mPrograms[1].setStartTimeAtIndex(0, 6 * 60 + 30);

        WFOL wfol = new WFOL();
        wfol.mMD.setSN("43040000000002");
        wfol.mRD.mLines[2].setName("Terrasse");
        wfol.mRD.mLines[2].setRandom(true);
        wfol.mRD.mLines[2].mSlots[0].setTime(20 * 60, 60);
        wfol.mRD.mLines[2].mSlots[0].setDays(0x41);

        BLNR blnr = new BLNR();
        blnr.mMD.setSN("52010000000003");
        blnr.mMiD.setMistingState(3);
        blnr.mMiD.setSpan(12);
        blnr.mMiD.mStartEnds[0].setTime(11 * 60, 15 * 60);
        blnr.mID.mStations[0].setDuration(7);

        // Saved in the reverse of the listing order checked below, so that order comes from
        // getAllProductsInOrder and not from the saving.
        DataManager.saveProduct(blnr, true);
        DataManager.saveProduct(wfol, true);
        DataManager.saveProduct(wfis, true);

        // mains Wi-Fi products first, Bluetooth last
        ArrayList<Product> all = DataManager.getAllProductsInOrder();
        assertEquals(3, all.size());
        // The BLNR, saved first, must come last.
        assertSame(BLNR.class, all.get(2).getClass());

        // a product file that cannot be read is left out; a battery module whose base station is
        // not stored is still listed
        WFIS unreadable = new WFIS();
        unreadable.mMD.setSN("12120000000099");
        DataManager.saveProduct(unreadable, true);
        for (String name : App.context().fileList())
            if (name.contains("12120000000099"))
                try (FileOutputStream fos = App.context().openFileOutput(name, 0)) {
                    fos.write('{');
                }
        WFIP_EU orphan = new WFIP_EU();
        orphan.mMD.setSN("F2060000000004");
        orphan.mGD.setParentSN("01000000000077");
        DataManager.saveProduct(orphan, true);
        // Four: the three products above and the orphan, with the corrupted one left out.
        assertEquals(4, DataManager.getAllProductsInOrder().size());

        // The first argument equals the serial's first two digits read as hex: 0x12 for 1212…,
        // 0x43 and 0x52 below.
        Product is = DataManager.loadProduct(0x12, "12120000000001");
        assertSame(WFIS.class, is.getClass());
        assertEquals("Potager", is.mGD.getName());
        assertEquals("Haie", is.mID.mStations[3].getName());
        // The loaded programs must not differ from the saved ones, including the 06:30 start (390
        // minutes).
        assertFalse(wfis.mID.isProgramDifferent(is.mID));

        Product ol = DataManager.loadProduct(0x43, "43040000000002");
        assertSame(WFOL.class, ol.getClass());
        // Four outputs are read back although the test never sets them.
        assertEquals(4, ol.mMD.getNbOut());
        assertTrue(ol.mRD.mLines[2].isRandom());
        assertEquals(5 * 60, ol.mRD.mLines[2].mSlots[0].getDuration());
        assertFalse(wfol.mRD.isProgramDifferent(ol.mRD));

        Product nr = DataManager.loadProduct(0x52, "52010000000003");
        assertEquals(3, nr.mMiD.getMistingState());
        assertEquals(15 * 60, nr.mMiD.mStartEnds[0].getUptoTime());
        assertFalse(blnr.mMiD.isDifferent(nr.mMiD));
        assertEquals(7, nr.mID.mStations[0].getDuration());
    }

    @Test
    public void sitesFileKeepsSitesAndGainsThoseOfProducts() {
        SiteList sites = new SiteList();
        sites.mList.add(new Site("Maison", "0A1B"));
        DataManager.saveAllSites(sites);

        WFOL wfol = new WFOL();
        wfol.mMD.setSN("43040000000009");
        wfol.mGD.setWebSite("Chalet");
        wfol.mGD.setWebGID("9F8E");
        DataManager.saveProduct(wfol, true);

        // as the home list does at start: read the file, then add the sites of the products
        SiteList read = DataManager.getAllSites();
        // Read from the file before the products' sites are merged.
        assertEquals("0A1B", read.getSiteFromName("Maison").getGID());
        // Called twice on purpose: a size of 2 shows that the second call adds no duplicate of
        // Chalet.
        DataManager.updateSitesFromProducts(read);
        DataManager.updateSitesFromProducts(read);
        assertEquals(2, read.mList.size());
        assertEquals("Chalet", read.getSiteFromGID("9F8E").getName());
    }
}
