/*
 * Runs the everyday jobs over HTTP against three SimulateurModulesWF modules: irrigation,
 * lighting, and a base station holding one radio product with another in range. Each test goes
 * from the home list to a product screen and asserts both what the screens show and what the
 * simulated module ends up holding. A test saves the products it needs with enregistre, builds the
 * home screen with accueil (announcing the modules on the LAN or not), opens a row with ouvre, and
 * follows started screens with suivant. suivant keeps the intent in sDemande for retour. Waiting
 * goes through attend, which alternates main-looper time with real sleeps because the HTTP
 * exchanges run on other threads. @After stops the simulator and clears the host property.
 */
package fr.welmevio.solemwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.time.Duration;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.json.JSONObject;

import fr.welmevio.httplink.SimulateurModulesWF;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

/**
 * The jobs over HTTP (Wi-Fi modules of software 4 and up, the site's web server) from the start:
 * HomeActivity opens on the saved products, found on the LAN by DNS-SD (or listed by the site's
 * web server), a row click opens the product's screen. The modules are played by
 * SimulateurModulesWF (WF-IS 127.0.0.2, WF-OL .3, WF-MB .4 with a WF-IP associated and one in
 * range; the site on 127.0.0.1 by fr.welmevio.hote). DNS-SD needs the private network namespace
 * with loopback multicast of the README.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {
    /**
     * ouvre finds rows by these serial numbers, so they must match the simulated modules. GID is
     * set both as the app's site preference and on modules passed to site().
     */
    static final String SN_IS = "12120000000001", SN_OL = "43040000000002", SN_MB = "01000000000003",
            SN_IP = "F2060000000005", SN_IP2 = "F2060000000006", GID = "g-maison";

    private SimulateurModulesWF mSim;
    private SimulateurModulesWF.Module mIs, mOl, mMb;
    private App mApp;

    @Before
    public void demarre() throws Exception {
        System.setProperty("fr.welmevio.hote", SimulateurModulesWF.ADRESSE_SERVEUR);
        mSim = new SimulateurModulesWF();
        mIs = mSim.ajouteModule("127.0.0.2", SN_IS, "0000000001", "58:B9:61:00:00:01", "Jardin");
        mOl = mSim.ajouteModule("127.0.0.3", SN_OL, "0000000002", "58:B9:61:00:00:02", "Eclairage");
        mMb = mSim.ajouteModule("127.0.0.4", SN_MB, "0000000003", "58:B9:61:00:00:03", "Maitre radio");
        // mTable slot 0 holds the radio product already associated with the base station. The one
        // in mVoisins is the product in range that detection finds. Both are added with a null
        // first argument, unlike the three LAN modules.
        mMb.mTable[0] = mSim.ajouteModule(null, SN_IP, "", "", "Potager");
        mMb.mVoisins.add(mSim.ajouteModule(null, SN_IP2, "", "", "Verger"));

        mApp = (App) RuntimeEnvironment.getApplication();
        mApp.setWifiAllowedPreference(true);
        // Matches the GID that site() gives modules, so the server listing in job 14 returns them
        // for this app.
        mApp.SetPreferenceGID(GID);
        Demarrage.enWifi(mApp);
    }

    @After
    public void arrete() {
        mSim.arrete();
        System.clearProperty("fr.welmevio.hote");
    }

    // a module of the site "Maison", whose web server reaches it
    private static void site(SimulateurModulesWF.Module m) {
        // Job 13 expects the app itself to write the same mWebSrv value 1 and site name when
        // internet access is turned on.
        m.mWebSrv = 1;
        m.mWebURL = "apiwf.welmevio.fr";
        m.mWebGID = GID;
        m.mWebSite = "Maison";
    }

    // a module of software 4 saved as the install does (its address comes from the discovery)
    private static Product enregistre(Product p, SimulateurModulesWF.Module m) {
        // Only identity fields are saved, with the name "?", so any other name shown later comes
        // from the module. No connection address is saved.
        p.mMD.setSN(m.mMSN);
        p.mMD.setVSoft(m.mVSoft);
        p.mMD.setAddress(m.mMac);
        p.mMD.setIDWeb(m.mMID);
        p.mGD.setName("?");
        DataManager.saveProduct(p, true);
        return p;
    }

    // the home list once every product is identified; the modules announced on the LAN or not
    private HomeActivity accueil(boolean lan) throws Exception {
        // Without the announcement, the modules can be listed only by the site's web server.
        if (lan)
            mSim.annonce();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for a non-empty product array, for the home index to have passed every product,
        // and for the list to be enabled again. An empty array never satisfies this.
        attend(() -> mApp.mProductArray.size() > 0 && home.mIndexProductArray == mApp.mProductArray.size()
                && home.mHomeListView.isEnabled());
        return home;
    }

    static void attend(Callable<Boolean> condition) throws Exception {
        // Same polling as HttpInstallJobsTest.attend, but with a 20 s limit.
        long fin = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    static void laisse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // the screen that the activity started (earlier ones skipped), built with the started intent
    static <T extends Activity> T suivant(Activity de, Class<T> cls) {
        Intent intent = shadowOf(de).getNextStartedActivity();
        // Intents of other classes are consumed and skipped until one of the wanted class turns
        // up, unlike HttpInstallJobsTest.suivant.
        while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(de).getNextStartedActivity();
        assertNotNull("no " + cls.getSimpleName() + " started", intent);
        sDemande = intent;
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
    static Intent sDemande;

    // the result of a screen started for a result, given back to the screen that started it
    static void retour(Activity parent, Activity enfant) {
        // Relies on sDemande still being the intent that started the child. Job 10 restores it
        // before the second retour, because starting SlotActivity overwrote it.
        shadowOf(parent).receiveResult(sDemande, shadowOf(enfant).getResultCode(), shadowOf(enfant).getResultIntent());
    }

    // the row of the product of that serial number clicked: its screen
    private <T extends Activity> T ouvre(HomeActivity home, String sn, Class<T> cls) {
        while (shadowOf(home).getNextStartedActivity() != null);
        // The started intents are drained first, so suivant sees only what this click starts. The
        // position is the first product whose serial number matches.
        int position = 0;
        while (!mApp.mProductArray.get(position).mMD.getSN().equals(sn))
            position++;
        home.mHomeListView.performItemClick(null, position, position);
        return suivant(home, cls);
    }

    /**
     * Title and status text of a row, joined by "|", taken from an adapter view built outside any
     * layout.
     */
    private static String ligne(HomeActivity home, int position) {
        ListView list = home.mHomeListView;
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.titleTextView)).getText() + "|"
                + ((TextView) row.findViewById(R.id.statusTextView)).getText();
    }

    static View rangee(ListView liste, int position) {
        // Measures and lays the list out at 1080 by 4000 pixels so its rows exist as children.
        // getChildAt counts laid-out children, which matches the adapter position here while the
        // list is unscrolled.
        liste.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        liste.layout(0, 0, 1080, 4000);
        return liste.getChildAt(position);
    }

    // the text of the last message that InfoManager showed
    private static String message() {
        // Takes the latest dialog of any kind and reads its messageView. A dialog without that
        // view gives "", the same as no dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView tv = d == null ? null : d.findViewById(R.id.messageView);
        return tv == null ? "" : tv.getText().toString();
    }

    @Test
    public void job1HomeListShowsTheModulesFoundOnTheLan() throws Exception {
        enregistre(new WFIS(), mIs);
        enregistre(new WFOL(), mOl);
        enregistre(new WFMB_EU(), mMb);
        HomeActivity home = accueil(true);
        // The three saved modules plus the radio product held by the base station make four
        // products, Potager among them.
        assertEquals(4, mApp.mProductArray.size());
        StringBuilder lignes = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            Product p = mApp.mProductArray.get(i);
            lignes.append(ligne(home, i)).append(';');
            // Every product was reached over the LAN, none through the web server.
            assertTrue(p.mCD.isOnline() && p.mCD.isByNet() && !p.mCD.isByWebSrv());
            if (p.mMD.getSN().equals(SN_IS))
                assertEquals("127.0.0.2", p.mCD.getAddress());
        }
        // Rows come in the order lighting, base station, its radio product, irrigation, which is
        // not the save order. Every reached product has an empty status.
        assertEquals("Eclairage|;Maitre radio|;Potager|;Jardin|;", lignes.toString());
    }

    @Test
    public void job14SiteProductsListedByItsServerAddedAndDrivenThroughIt() throws Exception {
        // Nothing is saved and nothing is announced, so accueil(false) can get these two only from
        // the server listing for the app's GID.
        site(mIs);
        site(mOl);
        // no product saved: the site's server lists them (nothing on the LAN)
        HomeActivity home = accueil(false);
        assertEquals(2, mApp.mProductArray.size());
        for (Product p : mApp.mProductArray)
            assertTrue(p.mCD.isOnline() && p.mCD.isByWebSrv() && !p.mCD.isByNet());
        ModuleHttpActivity module = ouvre(home, SN_IS, ModuleHttpActivity.class);
        // mPhase 2 with a non-zero query date is taken as the screen having finished reading the
        // module.
        attend(() -> module.mPhase == 2 && module.mOrgProduct.mCD.getQueryDate() > 0);
        assertEquals("Jardin", module.mEnteteTextView.getText().toString());
        module.findViewById(R.id.onOffButton).performClick();
        final OnOffHttpActivity off = suivant(module, OnOffHttpActivity.class);
        off.findViewById(R.id.offRadioButton).performClick();
        ((ListView) off.findViewById(R.id.offDaysListView)).performItemClick(null, 0, 0);
        // Off with row 0 of the days list leaves mFinArret at 0. In job 7, row 3 sets an end more
        // than two days ahead.
        off.findViewById(R.id.sendButton).performClick();
        attend(off::isFinishing);
        assertTrue(!mIs.mbON && mIs.mFinArret == 0);
    }

    @Test
    public void job5ModuleReadRenamedConfigurationWrittenAndFaultAcknowledged() throws Exception {
        enregistre(new WFIS(), mIs);
        // Fault 3 pending on the module makes its screen offer an acknowledgement. Accepting it
        // empties mDefauts on the module.
        mIs.mDefauts.add(3);
        HomeActivity home = accueil(true);
        final ModuleHttpActivity module = ouvre(home, SN_IS, ModuleHttpActivity.class);
        attend(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Jardin", module.mEnteteTextView.getText().toString());
        // the station fault offered for acknowledgement
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        attend(() -> mIs.mDefauts.isEmpty());

        module.findViewById(R.id.nameButton).performClick();
        AlertDialog nom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nom.findViewById(R.id.nameEditText)).setText("Potager");
        nom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename reaches the simulated module.
        attend(() -> "Potager".equals(mIs.mNom));

        module.findViewById(R.id.programButton).performClick();
        ProgramActivity pgm = suivant(module, ProgramActivity.class);
        // programme A starts at 6:00, programme B gets 110 %
        ((ListView) pgm.findViewById(R.id.timesListView)).performItemClick(null, 0, 0);
        AlertDialog heure = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) heure.findViewById(R.id.timePicker)).setHour(6);
        // Hour 6 is stored as 360 minutes from midnight, the value asserted on the first program's
        // first start time.
        heure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        laisse(0);
        pgm.findViewById(R.id.bRadioButton).performClick();
        // One press on the more button for programme B gives the 110 asserted below.
        pgm.findViewById(R.id.moreButton).performClick();
        pgm.findViewById(R.id.doneButton).performClick();
        module.findViewById(R.id.transmitButton).performClick();
        // programs index 1 is programme B. Index 0, asserted next, is programme A.
        attend(() -> mIs.mConfig.getJSONArray("programs").getJSONObject(1).getInt("WaterBudget") == 110);
        assertEquals(360, mIs.mConfig.getJSONArray("programs").getJSONObject(0).getJSONArray("StartTimes").getInt(0));
        attend(() -> module.mOrgProduct.mID.mPrograms[1].getWaterBudget() == 110);
        // closed and opened again: nothing left to resume, read back from the module
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(module);
        final ModuleHttpActivity relu = ouvre(home, SN_IS, ModuleHttpActivity.class);
        // String.valueOf turns a null message into "null", so the check also holds when the latest
        // dialog has no message.
        assertNotEquals(relu.getString(R.string.reprendre), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        attend(() -> relu.mOrgProduct.mID.mPrograms[1].getWaterBudget() == 110);
        assertEquals("Potager", relu.mEnteteTextView.getText().toString());
    }

    // the irrigation module's screen, read
    private ModuleHttpActivity moduleLu() throws Exception {
        enregistre(new WFIS(), mIs);
        final ModuleHttpActivity module = ouvre(accueil(true), SN_IS, ModuleHttpActivity.class);
        attend(() -> module.mPhase == 2 && module.mOrgProduct.mCD.getQueryDate() > 0);
        return module;
    }

    @Test
    public void job6ManualStationProgrammeStopAndTest() throws Exception {
        ModuleHttpActivity module = moduleLu();
        // mSequence as expected after each step, written as joined Arrays.toString entries: manual
        // valve, programme A, stop, test of twelve entries.
        String[] attendu = { "[[2, 11]]", "[[1, 10], [2, 10], [3, 10]]", "[]", "[[1, 2], [2, 2], [3, 2], [4, 2], [5, 2], [6, 2], [7, 2], [8, 2], [9, 2], [10, 2], [11, 2], [12, 2]]" };
        for (int etape = 0; etape < 4; etape++) {
            module.findViewById(R.id.manualButton).performClick();
            final ManualHttpActivity manuel = suivant(module, ManualHttpActivity.class);
            if (etape == 0) {
                ((android.widget.Spinner) manuel.findViewById(R.id.valveSpinner)).setSelection(2);
                // Spinner position 2 then one plus press give the entry [2, 11] expected for step
                // 0.
                laisse(0);
                manuel.findViewById(R.id.plusButton).performClick();
            } else if (etape == 1) {
                manuel.findViewById(R.id.aRadioButton).performClick();
            } else if (etape == 2) {
                ((ViewGroup) manuel.findViewById(R.id.stopRadioGroup)).getChildAt(0).performClick();
            } else {
                ((ViewGroup) manuel.findViewById(R.id.testRadioGroup)).getChildAt(0).performClick();
            }
            // Before programme A is sent, valves at indexes 3 to 11 are set to Pgm 1 in the
            // module's config. The expected sequence then holds three entries.
            if (etape == 1)
                for (int v = 3; v < 12; v++)
                    mIs.mConfig.getJSONArray("valves").getJSONObject(v).put("Pgm", 1);
            manuel.findViewById(R.id.sendButton).performClick();
            // isFinishing marks the send as done, and only then is the module's sequence read.
            attend(manuel::isFinishing);
            StringBuilder sb = new StringBuilder();
            for (int[] pas : mIs.mSequence)
                sb.append(sb.length() == 0 ? "" : ", ").append(java.util.Arrays.toString(pas));
            assertEquals(attendu[etape], "[" + sb + "]");
        }
    }

    @Test
    public void job7OffForSomeDaysThenOn() throws Exception {
        ModuleHttpActivity module = moduleLu();
        module.findViewById(R.id.onOffButton).performClick();
        final OnOffHttpActivity off = suivant(module, OnOffHttpActivity.class);
        off.findViewById(R.id.offRadioButton).performClick();
        ((ListView) off.findViewById(R.id.offDaysListView)).performItemClick(null, 3, 3);
        off.findViewById(R.id.sendButton).performClick();
        attend(off::isFinishing);
        // Row 3 is three days off. The end must lie more than 2 × 86 400 000 = 172 800 000 ms
        // after now.
        assertTrue(!mIs.mbON && mIs.mFinArret > System.currentTimeMillis() + 2 * 86400000L);
        // back on the module's screen: the off label beside the On/Off button
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(module);
        assertEquals("Arrêt 3 jours", ((TextView) module.findViewById(R.id.offStateTextView)).getText().toString());

        module.findViewById(R.id.onOffButton).performClick();
        final OnOffHttpActivity on = suivant(module, OnOffHttpActivity.class);
        on.findViewById(R.id.onRadioButton).performClick();
        on.findViewById(R.id.sendButton).performClick();
        attend(on::isFinishing);
        assertTrue(mIs.mbON);
    }

    @Test
    public void job10LightingLinesOffRenamedSlotAndRandomWrittenAndReadBack() throws Exception {
        enregistre(new WFOL(), mOl);
        HomeActivity home = accueil(true);
        final LightHTTPActivity light = ouvre(home, SN_OL, LightHTTPActivity.class);
        final ListView lignes = light.findViewById(R.id.wireListView);
        attend(() -> light.mPhase == 2 && light.mOrgProduct.mCD.getQueryDate() > 0);
        // lines 1-3 off, line 1 renamed (the dialog's button answers through the looper)
        for (int n = 0; n < 3; n++) {
            ((RadioGroup) rangee(lignes, n).findViewById(R.id.offOnAutoRadioGroup)).check(R.id.offRadioButton);
            // Running the looper after each check lets any posted update settle before the next
            // row.
            laisse(0);
        }
        // rangee lays the list out again on every call, so the row used here reflects the changes
        // just made.
        rangee(lignes, 0).findViewById(R.id.nomLigneEditText).performClick();
        AlertDialog nom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nom).getView()).setText("Allee");
        nom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        laisse(0);
        // line 4 (automatic): random, and a slot 19:00-23:00 on Mondays
        rangee(lignes, 3).findViewById(R.id.programButton).performClick();
        WireActivity wire = suivant(light, WireActivity.class);
        // Kept because suivant for SlotActivity overwrites sDemande, and retour to the lighting
        // screen needs this request.
        Intent demandeWire = sDemande;
        wire.findViewById(R.id.aleatoireToggleButton).performClick();
        ((ListView) wire.findViewById(R.id.slotListView)).performItemClick(null, 0, 0);
        SlotActivity slot = suivant(wire, SlotActivity.class);
        ((TimePicker) slot.findViewById(R.id.debutTimePicker)).setHour(19);
        ((TimePicker) slot.findViewById(R.id.finTimePicker)).setHour(23);
        // Hours 19 and 23 come back as 1140 and 1380 minutes, and the Monday box as days value 1,
        // as the read-back below asserts.
        slot.findViewById(R.id.luCheckBox).performClick();
        slot.findViewById(R.id.doneButton).performClick();
        retour(wire, slot);
        wire.findViewById(R.id.doneButton).performClick();
        sDemande = demandeWire;
        retour(light, wire);

        assertTrue(light.findViewById(R.id.transmitButton).isShown());
        light.findViewById(R.id.transmitButton).performClick();
        attend(() -> mOl.mEtatLigne[2] == 0);
        assertEquals("[0, 0, 0, 2]", java.util.Arrays.toString(mOl.mEtatLigne));
        JSONObject l1 = mOl.mConfigRelais.getJSONArray("lines").getJSONObject(0), l4 = mOl.mConfigRelais.getJSONArray("lines").getJSONObject(3);
        assertEquals("Allee", l1.getString("Name"));
        assertEquals(19 * 60, l4.getJSONArray("Slots").getJSONObject(0).getInt("FromTime"));

        // opened again: the lines read back from the module
        final LightHTTPActivity relu = ouvre(home, SN_OL, LightHTTPActivity.class);
        attend(() -> relu.mPhase == 2 && relu.mOrgProduct.mCD.getQueryDate() > 0);
        assertEquals("Allee", relu.mOrgProduct.mRD.mLines[0].getName());
        assertTrue(relu.mOrgProduct.mRD.mLines[3].isRandom());
        // getTime fills these one-element arrays as output parameters.
        int[] de = new int[1], a = new int[1];
        relu.mOrgProduct.mRD.mLines[3].mSlots[0].getTime(de, a);
        assertEquals(19 * 60, de[0]);
        assertEquals(23 * 60, a[0]);
        assertEquals(1, relu.mOrgProduct.mRD.mLines[3].mSlots[0].getDays());
    }

    @Test
    public void job11BaseStationInventoryDetectionAssociationDissociationRename() throws Exception {
        enregistre(new WFMB_EU(), mMb);
        HomeActivity home = accueil(true);
        final BorneHTTPActivity borne = ouvre(home, SN_MB, BorneHTTPActivity.class);
        // inventory: the WF-IP associated
        attend(() -> borne.mKnownArray.size() == 1);
        assertEquals("Potager", borne.mKnownArray.get(0).getString("nom"));
        // detection finds the WF-IP in range, then it is associated
        borne.mAddRadioButton.performClick();
        borne.mDetectButton.performClick();
        // Detection is over when one product is found, mIsDetecting is false and the add radio is
        // enabled again.
        attend(() -> borne.mProductsArray.size() == 1 && !borne.mIsDetecting && borne.mAddRadioButton.isEnabled());
        assertTrue(!mMb.mbDetection && SN_IP2.equals(borne.mProductsArray.get(0).getString("numeroserie")));
        // With add selected, tapping the found product and then the detect button associates it
        // into mTable slot 1, under the name Verger.
        borne.mDeviceListView.performItemClick(null, 0, 0);
        borne.mDetectButton.performClick();
        attend(() -> borne.mKnownArray.size() == 2);
        assertEquals("Verger", mMb.mTable[1].mNom);
        // the first one dissociated
        borne.mDropRadioButton.performClick();
        // With drop selected, the same taps on row 0 dissociate Potager: mTable slot 0 empties and
        // it returns to the modules in range.
        borne.mDeviceListView.performItemClick(null, 0, 0);
        borne.mDetectButton.performClick();
        attend(() -> borne.mKnownArray.size() == 1);
        assertTrue(mMb.mTable[0] == null && mMb.mVoisins.get(0).mMSN.equals(SN_IP));
        // renamed
        borne.findViewById(R.id.nameButton).performClick();
        AlertDialog nom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nom.findViewById(R.id.nameEditText)).setText("Radio");
        nom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        attend(() -> "Radio".equals(mMb.mNom));
        assertEquals("Radio", borne.mEnteteTextView.getText().toString());
    }

    @Test
    public void job13SettingsVersionsSiteAndInternetAccessWritten() throws Exception {
        enregistre(new WFIS(), mIs);
        HomeActivity home = accueil(true);
        // settings: Wi-Fi refused then allowed again, help overlay off, the versions
        home.onClickSettings(null);
        AlertDialog reglages = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("V 1.0", ((TextView) reglages.findViewById(R.id.versionTextView)).getText().toString());
        // Unchecking clears the Wi-Fi preference at once and shows a warning. Checking it again
        // restores the preference.
        reglages.findViewById(R.id.allowWifiCheckBox).performClick();
        assertTrue(!mApp.getWifiAllowedPreference() && ((TextView) reglages.findViewById(R.id.warningTextView)).getText().length() > 0);
        reglages.findViewById(R.id.allowWifiCheckBox).performClick();
        // The help checkbox click turns the overlay preference off.
        reglages.findViewById(R.id.showHelpCheckBox).performClick();
        assertTrue(mApp.getWifiAllowedPreference() && !mApp.getOverlayPreferenceTransmit());
        // Tapping the version text opens a second dialog, whose Wi-Fi firmware line must mention
        // 4.2.4.
        reglages.findViewById(R.id.versionTextView).performClick();
        AlertDialog versions = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) versions.findViewById(R.id.fwwfVersionTextView)).getText().toString().contains("4.2.4"));

        // the module's internet access: a new site "Maison", written to the module
        ModuleHttpActivity module = ouvre(home, SN_IS, ModuleHttpActivity.class);
        attend(() -> module.mPhase == 2 && module.mOrgProduct.mCD.getQueryDate() > 0);
        module.findViewById(R.id.internetButton).performClick();
        AlertDialog internet = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) internet.findViewById(R.id.internetCheckBox)).setChecked(true);
        ((TextView) internet.findViewById(R.id.siteAutoTextView)).setText("Maison");
        // Enabling internet access with the new site Maison makes the app write web server 1, the
        // site name and a 32-character GID to the module.
        internet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        attend(() -> "Maison".equals(mIs.mWebSite));
        assertEquals(1, mIs.mWebSrv);
        assertEquals(32, mIs.mWebGID.length());
        // the site chosen in the home menu
        home.onClickSites(null);
        AlertDialog sites = ShadowAlertDialog.getLatestAlertDialog();
        // The site just written is the first item in the home sites list. Choosing it sets the
        // app's GID preference to the module's GID.
        assertEquals("Maison", sites.getListView().getAdapter().getItem(0));
        sites.getListView().performItemClick(null, 0, 0);
        sites.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        laisse(0);
        assertEquals(mIs.mWebGID, mApp.GetPreferenceGID());
    }

    @Test
    public void anErrorReplyAndAModuleThatDoesNotAnswerAreShown() throws Exception {
        enregistre(new WFIS(), mIs);
        enregistre(new WFMB_EU(), mMb);
        HomeActivity home = accueil(true);
        String perdue = mApp.getString(R.string.connectperdue);
        // the WF-IP left its base station meanwhile: {"error":1}
        mMb.mTable[0] = null;
        ModuleHttpActivity ip = ouvre(home, SN_IP, ModuleHttpActivity.class);
        attend(() -> perdue.equals(message()));
        // An error reply leaves the product not marked as reached over the network, and the
        // connection-lost message is shown.
        assertTrue(!ip.mOrgProduct.mCD.isByNet());
        // the modules gone: nothing answers
        mSim.arrete();
        // With the simulator stopped, no module answers. Resetting the dialogs ensures message()
        // cannot still match the first failure's dialog.
        ShadowDialog.reset();
        ModuleHttpActivity is = ouvre(home, SN_IS, ModuleHttpActivity.class);
        attend(() -> perdue.equals(message()));
        assertTrue(!is.mOrgProduct.mCD.isByNet());
    }
}
