/*
 * Walks the app's screens from start to finish, one method per user job, against the modules
 * served by ServeurModulesXml. Each job saves products with enregistre, opens the home list
 * through accueil, then moves from screen to screen with suivant, which also keeps the started
 * intent in sDemande so that retour can hand a child screen's result back. The link threads answer
 * asynchronously, so every wait goes through attend, which idles the main looper until a condition
 * holds or 15 seconds pass. laisse advances the looper clock for delayed work. demarre and arrete
 * start and stop the server and set and clear the host property around each job.
 */
package fr.welmevio.solemwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFOL;
import fr.welmevio.xmllink.ServeurModulesXml;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs over XML/TCP (first generation Wi-Fi modules) from the start: HomeActivity opens on the
 * saved products, a row click opens the product's screen; the modules are played by
 * ServeurModulesXml on 127.0.0.90-93, the install address is mapped to 127.0.0.90 by fr.welmevio.hote.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpJobsTest {
    /**
     * The last four digits come back in the names that job1 expects, as in "WF-IS 0102".
     * Characters 8 onward make the MAC that enregistre builds. SN_IP has no address of its own: it
     * is served only as a child of SN_MB.
     */
    static final String SN_INST = "12060000000101", SN_IS = "12120000000102", SN_OL = "43040000000103",
            SN_MB = "01000000000104", SN_IP = "F2060000000105";

    private ServeurModulesXml mServeur;
    /**
     * mInst sits on the install address and starts in install mode. The other three are the
     * modules that products are saved against.
     */
    private ServeurModulesXml.Module mIs, mOl, mMb, mInst;
    private App mApp;

    @Before
    public void demarre() throws Exception {
        // Set before the server or the app opens any link, and cleared in arrete so that it does
        // not carry over to other classes.
        System.setProperty("fr.welmevio.hote", "127.0.0.90");
        mServeur = new ServeurModulesXml();
        mInst = mServeur.ajouteModule("127.0.0.90", SN_INST);
        // Needed for installation() and reinstallation() to find and identify the module. The
        // install jobs assert that it is false after an access point or client setup.
        mInst.enInstallation = true;
        mIs = mServeur.ajouteModule("127.0.0.91", SN_IS);
        mOl = mServeur.ajouteModule("127.0.0.92", SN_OL);
        mMb = mServeur.ajouteModule("127.0.0.93", SN_MB);
        // The child is known only through the base station's inventory, which is how job1 gets
        // four products from three saved ones.
        mMb.enfants.add(new ServeurModulesXml.Module(SN_IP));
        // Started only after every module is added, so that each module is served from the first
        // connection on.
        mServeur.demarre();

        mApp = (App) RuntimeEnvironment.getApplication();
        // Allowed before Demarrage.enWifi runs with the same application object, which every job
        // then shares through mApp.
        mApp.setWifiAllowedPreference(true);
        Demarrage.enWifi(mApp);
    }

    @After
    public void arrete() {
        mServeur.arrete();
        System.clearProperty("fr.welmevio.hote");
    }

    // a first generation module saved as the install would, on its loopback address
    private static Product enregistre(Product p, String sn, String ip) {
        p.mMD.setSN(sn);
        p.mMD.setVSoft("1.3.0");
        // Worked example: SN_IS "12120000000102" gives substrings "00", "01" and "02", so the
        // address is 58:B9:61:00:01:02.
        p.mMD.setAddress("58:B9:61:" + sn.substring(8, 10) + ":" + sn.substring(10, 12) + ":" + sn.substring(12));
        // A placeholder. job1 expects the home list to show the modules' own names instead, while
        // the offline job expects "?" to stay.
        p.mGD.setName("?");
        p.mCD.setAddress(ip);
        DataManager.saveProduct(p, true);
        return p;
    }

    // runs the main looper while the link threads answer, until the condition holds
    static void attend(Callable<Boolean> condition) throws Exception {
        // Deadline by wall clock, because the link threads run in real time and not on the
        // looper's clock.
        long fin = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < fin) {
            // Runs what the link threads posted to the main thread. The sleep then gives those
            // threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Evaluated once more after the loop, so the call fails with "timed out" only if the
        // condition still does not hold at the deadline.
        assertTrue("timed out", condition.call());
    }

    static void laisse(long ms) {
        // Moves the main looper's clock forward and runs tasks due within ms. laisse(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // the screen that the activity started, built with the started intent
    static <T extends Activity> T suivant(Activity de, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so each started screen can be taken only
        // once.
        Intent intent = shadowOf(de).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Kept for retour, which needs the intent that launched the child.
        sDemande = intent;
        // setup() runs the lifecycle up to resume, so the screen is built and shown as after a
        // real start.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
    /**
     * One shared slot. A nested screen overwrites it, which is why job10 saves and restores the
     * intent around SlotActivity.
     */
    static Intent sDemande;

    // the result of a screen started for a result, given back to the screen that started it
    static void retour(Activity parent, Activity enfant) {
        // receiveResult matches the intent against the activities that parent started for a
        // result. sDemande must therefore be the intent that launched enfant.
        shadowOf(parent).receiveResult(sDemande, shadowOf(enfant).getResultCode(), shadowOf(enfant).getResultIntent());
    }

    private HomeActivity accueil() throws Exception {
        // No intent is given, so HomeActivity starts as from the launcher.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the list is refreshed once the HTTP discovery is over and each module identified
        attend(() -> mApp.mProductArray.size() > 0 && home.mIndexProductArray == mApp.mProductArray.size()
                && home.mHomeListView.isEnabled());
        // The condition holds only when the product array is not empty, mIndexProductArray has
        // reached its size (every product processed), and the list is enabled again.
        return home;
    }

    // the product's row clicked: its screen
    private static <T extends Activity> T ouvre(HomeActivity home, int position, Class<T> cls) {
        // No row view is needed. The position doubles as the item id.
        home.mHomeListView.performItemClick(null, position, position);
        return suivant(home, cls);
    }

    private static String ligne(HomeActivity home, int position) {
        ListView list = home.mHomeListView;
        // The row is built straight from the adapter, so the list needs no layout. It returns
        // "title|status", for example "WF-IS 0102|" when the status text is empty.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.titleTextView)).getText() + "|"
                + ((TextView) row.findViewById(R.id.statusTextView)).getText();
    }

    // the first start time of the programme shown, set through its time dialog
    private static void depart(ProgramActivity pgm, int heure) {
        ((ListView) pgm.findViewById(R.id.timesListView)).performItemClick(null, 0, 0);
        // The latest dialog is the time dialog that the row click opened. setHour leaves the
        // minutes as they were, so 6 is read back as 6 * 60.
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TimePicker) dlg.findViewById(R.id.timePicker)).setHour(heure);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the OK button run before the next click.
        laisse(0);
    }

    // the WF-IS opened from the home list, once read
    private ModuleTcpActivity moduleIs() throws Exception {
        // The only saved product, so it is row 0 of the home list.
        enregistre(new WFIS(), SN_IS, "127.0.0.91");
        final ModuleTcpActivity module = ouvre(accueil(), 0, ModuleTcpActivity.class);
        // Phase 2 with the info button enabled means the module's data has been read and is shown.
        attend(() -> module.mPhase == 2 && module.mInfoButton.isEnabled());
        return module;
    }

    // a row of a list, laid out as on the screen
    static View rangee(ListView liste, int position) {
        // A ListView has no children until it is measured and laid out. 1080x1920 is tall enough
        // for the four rows that job10 uses.
        liste.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        liste.layout(0, 0, 1080, 1920);
        // getChildAt counts from the first visible row, which is row 0 after this layout.
        return liste.getChildAt(position);
    }

    // first run: the empty home opens the welcome screen, Wi-Fi chosen, the module in install mode
    // found on the install address and opened
    private InstallActivity installation() throws Exception {
        // Nothing is saved yet, so the home screen starts WelcomeActivity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WelcomeActivity welcome = suivant(home, WelcomeActivity.class);
        welcome.onClickWiFi(null);
        laisse(0);
        final HelpWFActivity aide = suivant(welcome, HelpWFActivity.class);
        final ListView liste = (ListView) aide.findViewById(R.id.helpListView);
        // Clicking position 5 needs at least six entries, and the list is filled asynchronously,
        // hence the wait on the count.
        attend(() -> liste.getAdapter().getCount() > 5);
        liste.performItemClick(null, 5, 5);
        final InstallActivity install = suivant(aide, InstallActivity.class);
        // The name field fills once the module in install mode has answered, which marks it as
        // identified.
        attend(() -> ((TextView) install.findViewById(R.id.nameTextView)).getText().length() > 0);
        return install;
    }

    // the text of the message dialog that InfoManager shows, "" when none
    static String message() {
        android.app.Dialog dlg = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts, so a dismissed earlier dialog, or one without a
        // messageView, gives "".
        View texte = (dlg != null && dlg.isShowing()) ? dlg.findViewById(R.id.messageView) : null;
        return texte != null ? ((TextView) texte).getText().toString() : "";
    }

    @Test
    public void job1HomeListShowsTheModulesAndTheBaseStationChild() throws Exception {
        enregistre(new WFIS(), SN_IS, "127.0.0.91");
        enregistre(new WFOL(), SN_OL, "127.0.0.92");
        enregistre(new WFMB_EU(), SN_MB, "127.0.0.93");
        HomeActivity home = accueil();
        // names from the modules, each online; the base station's child from its inventory
        assertEquals(4, mApp.mProductArray.size());
        // The child row comes right after its parent. An empty status part means the module
        // answered.
        assertEquals("WF-IS 0102|", ligne(home, 0));
        assertEquals("WF-MB 0104|", ligne(home, 1));
        assertEquals("WF-IP 0105|", ligne(home, 2));
        assertEquals("WF-OL 0103|", ligne(home, 3));
        Product ip = mApp.mProductArray.get(2);
        assertEquals(WFIP_EU.class, ip.getClass());
        // one slot of the association table per child
        assertEquals(SN_IP, mApp.mProductArray.get(1).mMBTA.getSN(0));
        assertEquals("", mApp.mProductArray.get(1).mMBTA.getSN(1));
        assertEquals(SN_MB, ip.mGD.getParentSN());
        // The child is saved too, and can be loaded back by its type and serial number.
        assertEquals(SN_IP, DataManager.loadProduct(ip.mMD.getType(), SN_IP).mMD.getSN());
    }

    @Test
    public void job5ModuleReadRenamedAndConfigurationWrittenThenReadBack() throws Exception {
        // Set on the served module before the read, to show that the header takes the module's own
        // name.
        mIs.nom = "Jardin";
        final ModuleTcpActivity module = moduleIs();
        assertEquals("Jardin", module.mEnteteTextView.getText().toString());
        assertEquals("Voie 3", module.mCpyProduct.mID.mStations[2].getName());

        // rename
        module.findViewById(R.id.nameButton).performClick();
        AlertDialog nom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nom.findViewById(R.id.nameEditText)).setText("Potager");
        nom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK button posted, so the new name is in place before the programme screen
        // opens.
        laisse(0);

        // programme A: a start time, week days Monday and Wednesday; programme B: water budget
        module.findViewById(R.id.programButton).performClick();
        ProgramActivity pgm = suivant(module, ProgramActivity.class);
        depart(pgm, 6);
        pgm.findViewById(R.id.cycleButton).performClick();
        // Cycle item 0 leads to WeekActivity once the delayed start has run.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        laisse(20);
        WeekActivity week = suivant(pgm, WeekActivity.class);
        ((ListView) week.findViewById(R.id.daysListView)).performItemClick(null, 0, 0);
        ((ListView) week.findViewById(R.id.daysListView)).performItemClick(null, 2, 2);
        week.findViewById(R.id.doneButton).performClick();
        retour(pgm, week);
        // Programme B with one press of the more button. The module reads it back as a water
        // budget of 110.
        pgm.findViewById(R.id.bRadioButton).performClick();
        pgm.findViewById(R.id.moreButton).performClick();
        // programme C: a period of 3 days
        pgm.findViewById(R.id.cRadioButton).performClick();
        depart(pgm, 21);
        pgm.findViewById(R.id.cycleButton).performClick();
        // Cycle item 4 is read back as cycle 4 and opens PeriodActivity. One press of more there
        // gives the period of 3 days.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        laisse(20);
        PeriodActivity period = suivant(pgm, PeriodActivity.class);
        period.findViewById(R.id.moreButton).performClick();
        period.findViewById(R.id.doneButton).performClick();
        retour(pgm, period);
        pgm.findViewById(R.id.doneButton).performClick();
        // station 2 into programme C
        module.mValveListView.performItemClick(null, 1, 1);
        ValvesActivity valves = suivant(module, ValvesActivity.class);
        valves.findViewById(R.id.cRadioButton).performClick();
        valves.findViewById(R.id.doneButton).performClick();

        // Transmit writes and then reads the module again, so the asserts below check what the
        // module holds.
        module.findViewById(R.id.transmitButton).performClick();
        attend(() -> module.mPhase == 2 && module.mInfoButton.isEnabled());
        // what the module read back shows
        assertEquals("Potager", mIs.nom);
        assertEquals("Potager", module.mEnteteTextView.getText().toString());
        assertEquals(110, module.mOrgProduct.mID.mPrograms[1].getWaterBudget());
        assertEquals(5, module.mOrgProduct.mID.mPrograms[0].getWeekDays());
        assertEquals(6 * 60, module.mOrgProduct.mID.mPrograms[0].getStartTimeAtIndex(0));
        assertEquals(4, module.mOrgProduct.mID.mPrograms[2].getCycle());
        assertEquals(3, module.mOrgProduct.mID.mPrograms[2].getPeriodLength());
        assertEquals(2, module.mOrgProduct.mID.mStations[1].getPgm());
        assertEquals(21 * 60, module.mOrgProduct.mID.mPrograms[2].getStartTimeAtIndex(0));
    }

    @Test
    public void job6ManualStationProgrammeStopAndTest() throws Exception {
        ModuleTcpActivity module = moduleIs();
        module.findViewById(R.id.manualButton).performClick();
        final ManualTcpActivity manual = suivant(module, ManualTcpActivity.class);
        // The status object that the manual screen refreshes from the module. Every wait below
        // reads it.
        final IrrigationStatusData etat = manual.mOrgProduct.mISD;
        // station 3 for 11 minutes
        ((Spinner) manual.findViewById(R.id.valveSpinner)).setSelection(3);
        laisse(0);
        manual.findViewById(R.id.plusButton).performClick();
        manual.findViewById(R.id.sendButton).performClick();
        attend(() -> etat.getEncoursStation() == 3);
        assertEquals(11, etat.getDureeRestante());
        // programme A: every station of the module is in it
        manual.findViewById(R.id.aRadioButton).performClick();
        manual.findViewById(R.id.sendButton).performClick();
        // Programme A is 0. Its run starts on station 1.
        attend(() -> etat.getEncoursPgm() == 0 && etat.getEncoursStation() == 1);
        // stop
        ((ViewGroup) manual.findViewById(R.id.stopRadioGroup)).getChildAt(0).performClick();
        manual.findViewById(R.id.sendButton).performClick();
        attend(() -> etat.getEncoursStation() == 0);
        // test of the stations, 2 minutes each
        ((ViewGroup) manual.findViewById(R.id.testRadioGroup)).getChildAt(0).performClick();
        manual.findViewById(R.id.sendButton).performClick();
        // A programme of -1 means that no programme is running during the station test.
        attend(() -> etat.getEncoursStation() == 1 && etat.getEncoursPgm() == -1);
        assertEquals(2, etat.getDureeRestante());
    }

    @Test
    public void job7OffForSomeDaysOffAndOn() throws Exception {
        ModuleTcpActivity module = moduleIs();
        module.findViewById(R.id.onOffButton).performClick();
        final OnOffTcpActivity onOff = suivant(module, OnOffTcpActivity.class);
        final IrrigationStatusData etat = onOff.mOrgProduct.mISD;
        ListView jours = (ListView) onOff.findViewById(R.id.offDaysListView);
        onOff.findViewById(R.id.offRadioButton).performClick();
        // Position 3 is read back as off state 3, which the served module turns into an end under
        // three days (86400000 ms a day) from now.
        jours.performItemClick(null, 3, 3);
        onOff.findViewById(R.id.sendButton).performClick();
        attend(() -> etat.getOffState() == 3);
        assertTrue(mIs.arretJusqua < System.currentTimeMillis() + 3 * 86400000L);
        onOff.findViewById(R.id.offRadioButton).performClick();
        // Position 0 gives off state 255, that is off with no end.
        jours.performItemClick(null, 0, 0);
        onOff.findViewById(R.id.sendButton).performClick();
        attend(() -> etat.getOffState() == 255);
        // off with no end: sent without <delai>, which the module reads as days
        assertEquals(Long.MAX_VALUE, mIs.arretJusqua);
        onOff.findViewById(R.id.onRadioButton).performClick();
        onOff.findViewById(R.id.sendButton).performClick();
        attend(() -> etat.getOffState() == 0);
    }

    @Test
    public void job10LightingLinesStateNameSlotsAndRandomWrittenAndReadBack() throws Exception {
        enregistre(new WFOL(), SN_OL, "127.0.0.92");
        HomeActivity home = accueil();
        final LightTcpActivity light = ouvre(home, 0, LightTcpActivity.class);
        attend(() -> light.mPhase == 2 && light.mInfoButton.isEnabled());
        assertEquals("ligne 3", light.mCpyProduct.mRD.mLines[2].getName());
        // The radio groups live inside the rows, so each one is reached through rangee, which lays
        // the list out first.
        ListView lignes = (ListView) light.findViewById(R.id.wireListView);
        // line 1 off, line 2 on (for the 24 h that the span dialog offers)
        ((RadioGroup) rangee(lignes, 0).findViewById(R.id.offOnAutoRadioGroup)).check(R.id.offRadioButton);
        laisse(0);
        ((RadioGroup) rangee(lignes, 1).findViewById(R.id.offOnAutoRadioGroup)).check(R.id.onRadioButton);
        laisse(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        laisse(0);
        // line 3 renamed, and off as it has no time slot
        ((RadioGroup) rangee(lignes, 2).findViewById(R.id.offOnAutoRadioGroup)).check(R.id.offRadioButton);
        laisse(0);
        rangee(lignes, 2).findViewById(R.id.nomLigneEditText).performClick();
        AlertDialog nom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(nom).getView()).setText("Terrasse");
        nom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // line 4: random, and a slot 19:00-23:00 on Mondays
        rangee(lignes, 3).findViewById(R.id.programButton).performClick();
        WireActivity wire = suivant(light, WireActivity.class);
        // Saved because SlotActivity overwrites sDemande, and restored before WireActivity's
        // result is handed back.
        Intent demandeWire = sDemande;
        wire.findViewById(R.id.aleatoireToggleButton).performClick();
        ((ListView) wire.findViewById(R.id.slotListView)).performItemClick(null, 0, 0);
        SlotActivity slot = suivant(wire, SlotActivity.class);
        ((TimePicker) slot.findViewById(R.id.debutTimePicker)).setHour(19);
        ((TimePicker) slot.findViewById(R.id.finTimePicker)).setHour(23);
        slot.findViewById(R.id.luCheckBox).performClick();
        slot.findViewById(R.id.doneButton).performClick();
        retour(wire, slot);
        wire.findViewById(R.id.doneButton).performClick();
        sDemande = demandeWire;
        retour(light, wire);

        light.findViewById(R.id.transmitButton).performClick();
        // The transmit button is hidden once the write has gone through and the module has been
        // read again.
        attend(() -> light.mPhase == 2 && light.mInfoButton.isEnabled() && !light.mTransmitButton.isShown());
        assertEquals(0, light.mOrgProduct.mRSD.getState(0));
        assertEquals(1, light.mOrgProduct.mRSD.getState(1));

        // the lines read back from the module
        final LightTcpActivity relu = ouvre(home, 0, LightTcpActivity.class);
        attend(() -> relu.mPhase == 2 && relu.mInfoButton.isEnabled());
        assertEquals("Terrasse", relu.mOrgProduct.mRD.mLines[2].getName());
        assertTrue(relu.mOrgProduct.mRD.mLines[3].isRandom());
        // getTime writes through one-element arrays used as out parameters, in minutes.
        int[] de = new int[1], a = new int[1];
        relu.mOrgProduct.mRD.mLines[3].mSlots[0].getTime(de, a);
        assertEquals(19 * 60, de[0]);
        assertEquals(23 * 60, a[0]);
        // Days 1 is the Monday bit set by luCheckBox.
        assertEquals(1, relu.mOrgProduct.mRD.mLines[3].mSlots[0].getDays());
    }

    @Test
    public void job11BaseStationDetectsAssociatesDissociatesAndIsRenamed() throws Exception {
        // A product that the base station reports when detecting, not yet its child.
        mMb.ajouteVoisin("F2060000000106");
        enregistre(new WFMB_EU(), SN_MB, "127.0.0.93");
        final BorneTcpActivity borne = ouvre(accueil(), 0, BorneTcpActivity.class);
        // One known product: the child SN_IP from the served inventory.
        attend(() -> borne.mKnownArray.size() == 1 && borne.mNameButton.isEnabled());
        // detection, then association of the product found
        borne.findViewById(R.id.addRadioButton).performClick();
        borne.findViewById(R.id.detectButton).performClick();
        attend(() -> borne.mIsDetecting);
        // Moves the clock past the detection period so that the detection can end.
        laisse(5000);
        attend(() -> !borne.mIsDetecting && borne.mProductsArray.size() == 1);
        assertEquals("F2060000000106", borne.mProductsArray.get(0).getString("numeroserie"));
        ((ListView) borne.findViewById(R.id.deviceListView)).performItemClick(null, 0, 0);
        // With the found product selected, detect again associates it, which brings the known
        // products to two.
        borne.findViewById(R.id.detectButton).performClick();
        attend(() -> borne.mKnownArray.size() == 2);
        // the first child dissociated
        borne.findViewById(R.id.dropRadioButton).performClick();
        ((ListView) borne.findViewById(R.id.deviceListView)).performItemClick(null, 0, 0);
        borne.findViewById(R.id.detectButton).performClick();
        attend(() -> borne.mKnownArray.size() == 1);
        assertEquals(1, mMb.enfants.size());
        assertEquals("F2060000000106", mMb.enfants.get(0).numeroSerie);
        // renamed
        borne.findViewById(R.id.nameButton).performClick();
        AlertDialog nom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nom.findViewById(R.id.nameEditText)).setText("Borne jardin");
        nom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the new name reaches the served base station.
        attend(() -> "Borne jardin".equals(mMb.nom));
    }

    @Test
    public void job3ModuleInInstallModeIdentifiedNamedSetUpAsAccessPointOrClientOrSkipped() throws Exception {
        InstallActivity install = installation();
        // Kept for the two reinstallation calls, as suivant overwrites sDemande.
        Intent demandeInstall = sDemande;
        assertEquals(mInst.nom, ((TextView) install.findViewById(R.id.nameTextView)).getText().toString());
        install.findViewById(R.id.accessmodebutton).performClick();
        final AccessActivity access = suivant(install, AccessActivity.class);
        ((EditText) access.findViewById(R.id.ssidEditText)).setText("Arrosage");
        access.onClickWifi(null);
        // The access point setup answers asynchronously. peek leaves the intent for suivant to
        // take.
        attend(() -> shadowOf(access).peekNextStartedActivity() != null);
        suivant(access, LastActivity.class);
        assertEquals("Arrosage", mInst.ssid);
        assertTrue(!mInst.enInstallation);
        // The installed module is saved as the first product.
        assertEquals(SN_INST, DataManager.getAllProductsInOrder().get(0).mMD.getSN());

        // back in install mode: named, then client of a network from the module's list (sorted by name)
        install = reinstallation(demandeInstall);
        install.findViewById(R.id.nameTextView).performClick();
        AlertDialog nom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(nom).getView()).setText("Serre");
        nom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        laisse(0);
        // The client button is enabled once the module has a name.
        assertTrue(install.findViewById(R.id.clientmodebutton).isEnabled());
        install.findViewById(R.id.clientmodebutton).performClick();
        final ClientActivity client = suivant(install, ClientActivity.class);
        ((ListView) client.findViewById(R.id.hotspotsList)).performItemClick(null, 0, 0);
        AlertDialog mdp = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) mdp.findViewById(R.id.pwdEditText)).setText("motdepasse");
        mdp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        laisse(0);
        client.onClickWifi(null);
        attend(() -> shadowOf(client).peekNextStartedActivity() != null);
        suivant(client, LastActivity.class);
        assertEquals("MaisonWifi|Serre|false", mInst.ssid + "|" + mInst.nom + "|" + mInst.enInstallation);
        assertEquals("Serre", DataManager.getAllProductsInOrder().get(0).mGD.getName());

        // back in install mode again: skipped, the module keeps its network, then home
        final InstallActivity saut = reinstallation(demandeInstall);
        assertTrue(saut.findViewById(R.id.skipinstallbutton).isEnabled());
        saut.findViewById(R.id.skipinstallbutton).performClick();
        attend(() -> shadowOf(saut).peekNextStartedActivity() != null);
        // Built here rather than through suivant so that the controller is kept for the pause and
        // resume below.
        ActivityController<LastActivity> fin = Robolectric.buildActivity(LastActivity.class,
                shadowOf(saut).getNextStartedActivity()).setup();
        assertEquals("MaisonWifi", ((TextView) fin.get().findViewById(R.id.middleTextView)).getText().toString());
        assertTrue(!mInst.enInstallation);
        // Pausing and resuming the last screen makes it start HomeActivity.
        fin.pause().resume();
        assertEquals(HomeActivity.class.getName(), shadowOf(fin.get()).getNextStartedActivity().getComponent().getClassName());
    }

    // the module put back in install mode, its install screen opened again and identified
    private InstallActivity reinstallation(Intent demande) throws Exception {
        // Set before the screen is built, so identification finds the module in install mode.
        mInst.enInstallation = true;
        final InstallActivity install = Robolectric.buildActivity(InstallActivity.class, demande).setup().get();
        attend(() -> ((TextView) install.findViewById(R.id.nameTextView)).getText().length() > 0);
        return install;
    }

    @Test
    public void moduleRefusalIsShownToTheUser() throws Exception {
        // a name that the module does not take
        mInst.nom = "Module de la serre du fond du jardin";
        InstallActivity install = installation();
        install.findViewById(R.id.accessmodebutton).performClick();
        final AccessActivity access = suivant(install, AccessActivity.class);
        ((EditText) access.findViewById(R.id.ssidEditText)).setText("Arrosage");
        access.onClickWifi(null);
        attend(() -> message().equals("nom invalide"));
        // After the refusal the module is still in install mode.
        assertTrue(mInst.enInstallation);
    }

    @Test
    public void moduleNotAnsweringIsShownOfflineThenFoundByTheLanScan() throws Exception {
        // saved on an address where nothing answers any more; the module is now at 127.0.0.91
        enregistre(new WFIS(), SN_IS, "127.0.0.94");
        final HomeActivity home = accueil();
        // The row ends with the disconnected string, and the home screen asks whether to search.
        assertTrue(ligne(home, 0).endsWith(home.getString(R.string.deconnecte)));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.modulesxmlpasvus), shadowOf(question).getMessage().toString());
        // Accepting starts the LAN scan. laisse(500) runs its delayed start before the wait.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        laisse(500);
        attend(() -> "127.0.0.91".equals(mApp.mProductArray.get(0).mCD.getAddress()) && home.mHomeListView.isEnabled());
        // The name is still the placeholder. The empty status shows that the module answers at its
        // new address.
        assertEquals("?|", ligne(home, 0));
    }
}
