/*
 * Walks the install path over HTTP with one SimulateurModulesWF module held in install mode,
 * starting from an empty home list. The path goes through the welcome screen, the Wi-Fi help list
 * and the install screen, then to an access-point, client or skipped set-up, or to one of two
 * firmware-update paths. The @Before method builds the module with three scanned hotspots and puts
 * the phone on Wi-Fi. The @After method stops the simulator and clears the host property so later
 * tests do not inherit it. suivant follows each screen change and keeps the starting intent in
 * sDemande, so a screen can be reopened with the same request. attend waits for the HTTP work done
 * on other threads.
 */
package fr.welmevio.solemwf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.welmevio.httplink.SimulateurModulesWF;
import fr.welmevio.wfblshared.Product;

/**
 * Jobs 3 and 4 over HTTP from the start: the empty home opens the welcome screen, Wi-Fi chosen,
 * the module in install mode (SimulateurModulesWF, WF-IS on 127.0.0.5, announced by DNS-SD) picked
 * in the LAN list, then set up, or its firmware updated; the install address is 127.0.0.1 by
 * fr.welmevio.hote.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpInstallJobsTest {
    static final String SN = "12060000000004";

    private SimulateurModulesWF mSim;
    private SimulateurModulesWF.Module mInst;
    private App mApp;

    @Before
    public void demarre() throws Exception {
        // Set before any screen is built; arrete clears it after each test.
        System.setProperty("fr.welmevio.hote", SimulateurModulesWF.ADRESSE_SERVEUR);
        mSim = new SimulateurModulesWF();
        // The empty name is the one that job 3 replaces with "Serre" through the name dialog.
        mInst = mSim.ajouteModule("127.0.0.5", SN, "0000000004", "58:B9:61:00:00:04", "");
        // mbInstallation true makes the module answer as in install mode. A completed set-up
        // leaves it false, as job 3 asserts, and reinstallation sets it true again.
        mInst.mbInstallation = true;
        mInst.mSSID = "Ancien";
        // The tests tap rows 0, 1 and 2 of the client list expecting Maison, Voisin and Atelier,
        // so that list must keep the order added here.
        mInst.mHotspots.add(new JSONObject().put("ssid", "Maison").put("securite", "WPA2").put("rssi", -62).put("canal", 6));
        mInst.mHotspots.add(new JSONObject().put("ssid", "Voisin").put("securite", "SANS").put("rssi", -83).put("canal", 11));
        mInst.mHotspots.add(new JSONObject().put("ssid", "Atelier").put("securite", "WPA2").put("rssi", -70).put("canal", 1));

        mApp = (App) RuntimeEnvironment.getApplication();
        // Wi-Fi permission is granted up front, since no earlier run has set it.
        mApp.setWifiAllowedPreference(true);
        Demarrage.enWifi(mApp);
    }

    @After
    public void arrete() {
        mSim.arrete();
        System.clearProperty("fr.welmevio.hote");
    }

    /**
     * Polls for up to 15 s of real time. Each turn gives the main looper 50 ms of virtual time and
     * worker threads 20 ms of real time. The condition is checked once more in the assertion, so
     * it still passes if it becomes true right at the deadline.
     */
    static void attend(Callable<Boolean> condition) throws Exception {
        long fin = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < fin) {
            laisse(50);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Advances the paused main looper by ms of virtual time, running tasks that are due within it.
     * laisse(0) runs only what is already due.
     */
    static void laisse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // the screen that the activity started, built with the started intent (kept in sDemande)
    static <T extends Activity> T suivant(Activity de, Class<T> cls) {
        // Consumes the intent, so the next call on the same activity sees the following start.
        // Unlike HttpJobsTest.suivant, an intent of another class fails the test at once instead
        // of being skipped.
        Intent intent = shadowOf(de).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Kept before the build, so callers can reopen the same screen or hand the request to
        // receiveResult.
        sDemande = intent;
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
    static Intent sDemande;

    // first run: welcome, Wi-Fi, the module found by DNS-SD picked, its install screen identified
    private InstallActivity installation() throws Exception {
        // The announcement goes out before HomeActivity is built, so the module can be found by
        // DNS-SD during this start.
        mSim.annonce();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WelcomeActivity welcome = suivant(home, WelcomeActivity.class);
        welcome.onClickWiFi(null);
        // Runs the work that onClickWiFi posted, so the help screen's start intent is recorded.
        laisse(0);
        HelpWFActivity aide = suivant(welcome, HelpWFActivity.class);
        final ListView liste = aide.findViewById(R.id.helpListView);
        // Row 5 must exist before the tap, and the click at that position has to start
        // InstallActivity, which suivant asserts.
        attend(() -> liste.getAdapter().getCount() > 5);
        liste.performItemClick(null, 5, 5);
        return identifie(suivant(aide, InstallActivity.class));
    }

    private static InstallActivity identifie(final InstallActivity install) throws Exception {
        // The access-mode button being enabled is what every install test waits on as the sign
        // that the screen has identified the module.
        attend(() -> install.findViewById(R.id.accessmodebutton).isEnabled());
        return install;
    }

    // the module back in install mode, its install screen opened again
    private InstallActivity reinstallation(Intent demande) throws Exception {
        // Earlier set-ups leave mbInstallation false, so it is set again before InstallActivity is
        // reopened with the first request intent.
        mInst.mbInstallation = true;
        return identifie(Robolectric.buildActivity(InstallActivity.class, demande).setup().get());
    }

    // the module back in install mode, set up as a client: "Maison" chosen, its password validated
    private ClientActivity clientDeMaison(Intent demande) throws Exception {
        InstallActivity install = reinstallation(demande);
        install.findViewById(R.id.clientmodebutton).performClick();
        ClientActivity client = suivant(install, ClientActivity.class);
        ((ListView) client.findViewById(R.id.hotspotsList)).performItemClick(null, 0, 0);
        ((EditText) dialogue().findViewById(R.id.pwdEditText)).setText("motdepasse");
        // dialogue() returns the latest AlertDialog shown. Both the password field and the OK
        // button therefore belong to the dialog opened by tapping row 0, Maison.
        dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        laisse(0);
        return client;
    }

    private static AlertDialog dialogue() {
        // Robolectric keeps the last AlertDialog created even after it is dismissed, so callers
        // that need a visible one check isShowing, as message does.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // the message of the dialog shown last, "" when none
    private static String message() {
        AlertDialog dlg = dialogue();
        // No dialog, a hidden dialog and a null message all give "", so attend can compare against
        // a fixed string while nothing is up.
        return dlg != null && dlg.isShowing() && shadowOf(dlg).getMessage() != null ? shadowOf(dlg).getMessage().toString() : "";
    }

    @Test
    public void job3NamedThenAccessPointThenClientThenSkipped() throws Exception {
        InstallActivity install = installation();
        Intent demande = sDemande;
        assertEquals("WF6IS", ((TextView) install.findViewById(R.id.productTypeView)).getText().toString());
        // named, then set up as an access point
        install.findViewById(R.id.nameTextView).performClick();
        ((EditText) shadowOf(dialogue()).getView()).setText("Serre");
        // The name dialog's whole view is the EditText, reached through the shadow's getView.
        dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        laisse(0);
        install.findViewById(R.id.accessmodebutton).performClick();
        final AccessActivity access = suivant(install, AccessActivity.class);
        ((EditText) access.findViewById(R.id.ssidEditText)).setText("Arrosage");
        access.onClickWifi(null);
        attend(() -> shadowOf(access).peekNextStartedActivity() != null);
        suivant(access, LastActivity.class);
        // The access-point set-up leaves the module with the new SSID and the new name, and out of
        // install mode.
        assertEquals("Arrosage|Serre|false", mInst.mSSID + "|" + mInst.mNom + "|" + mInst.mbInstallation);
        // Index 0 is the product this install saved, the only one stored in this test.
        Product enregistre = DataManager.getAllProductsInOrder().get(0);
        assertEquals(SN + "|Serre|Arrosage", enregistre.mMD.getSN() + "|" + enregistre.mGD.getName() + "|" + enregistre.mGD.getSsidInstall());

        // "Maison" chosen with its password, then the open "Voisin": no password goes with it
        final ClientActivity ouvert = clientDeMaison(demande);
        ((ListView) ouvert.findViewById(R.id.hotspotsList)).performItemClick(null, 1, 1);
        laisse(0);
        // Tapping Voisin after Maison replaces the choice. The module then ends with an empty
        // password, so Maison's password did not carry over to the open network.
        ouvert.onClickWifi(null);
        attend(() -> shadowOf(ouvert).peekNextStartedActivity() != null);
        suivant(ouvert, LastActivity.class);
        assertEquals("Voisin|", mInst.mSSID + "|" + mInst.mMotDePasse);

        // client of the module's network "Maison", with its password; "Atelier" tapped then cancelled
        final ClientActivity client = clientDeMaison(demande);
        ((ListView) client.findViewById(R.id.hotspotsList)).performItemClick(null, 2, 2);
        // Cancelling the Atelier dialog keeps Maison, with the password validated in
        // clientDeMaison, as the choice.
        dialogue().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        laisse(0);
        client.onClickWifi(null);
        attend(() -> shadowOf(client).peekNextStartedActivity() != null);
        suivant(client, LastActivity.class);
        assertEquals("Maison|motdepasse|Serre|false", mInst.mSSID + "|" + mInst.mMotDePasse + "|" + mInst.mNom + "|" + mInst.mbInstallation);
        assertEquals("Maison", DataManager.getAllProductsInOrder().get(0).mGD.getSsidInstall());

        // skipped: the module keeps its network; the end screen leads home
        final InstallActivity saut = reinstallation(demande);
        saut.findViewById(R.id.skipinstallbutton).performClick();
        attend(() -> shadowOf(saut).peekNextStartedActivity() != null);
        ActivityController<LastActivity> fin = Robolectric.buildActivity(LastActivity.class, shadowOf(saut).getNextStartedActivity()).setup();
        // The end screen's middle text names the network the module keeps after the skip.
        assertEquals("Maison", ((TextView) fin.get().findViewById(R.id.middleTextView)).getText().toString());
        assertTrue(!mInst.mbInstallation);
        // Pausing and resuming LastActivity is what makes it start HomeActivity.
        fin.pause().resume();
        assertEquals(HomeActivity.class.getName(), shadowOf(fin.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads a firmware image from res/raw on the test classpath, to compare byte for byte with
     * what the module received.
     */
    private static byte[] brut(String nom) throws Exception {
        try (InputStream is = HttpInstallJobsTest.class.getResourceAsStream("/res/raw/" + nom + ".bin")) {
            return is.readAllBytes();
        }
    }

    @Test
    public void job4BundledImagesSentAfterInstall() throws Exception {
        // An older software version on the module makes the install screen offer the update, and
        // the next positive button accepts it.
        mInst.mVSoft = "4.1.0";
        final InstallActivity install = installation();
        // the update offered, accepted: after the GET otafu, the bundled images are sent whole
        dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets 3.1 s of virtual time pass at once, so tasks the update posted with a delay can run
        // before polling starts.
        laisse(3100);
        attend(() -> message().equals(install.getString(R.string.majterminee)));
        // The module stores images by the part names app1, app2 and wlan.
        assertArrayEquals(brut("wf_is_4_2_4_app1"), mInst.mImagesRecues.get("app1"));
        assertArrayEquals(brut("wf_is_4_2_4_app2"), mInst.mImagesRecues.get("app2"));
        assertArrayEquals(brut("wfw_rel_2_5_9"), mInst.mImagesRecues.get("wlan"));
        dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        laisse(0);
        suivant(install, LastActivity.class);
    }

    // a file picked in the folder "fw" of the external storage
    private static void choisit(OtafuActivity otafu, int bouton, String fichier) throws Exception {
        otafu.findViewById(bouton).performClick();
        OtafuListActivity liste = suivant(otafu, OtafuListActivity.class);
        Intent demande = sDemande;
        ListView vue = liste.getListView();
        // The picker first lists folders. Tapping "fw/" refills the list, so the ListView and its
        // adapter are fetched again before the file is tapped.
        vue.performItemClick(null, ((OtafuListAdapter) vue.getAdapter()).getPosition("fw/"), 0);
        vue = liste.getListView();
        vue.performItemClick(null, ((OtafuListAdapter) vue.getAdapter()).getPosition(fichier), 0);
        // Picking a file finishes the list screen. Its result is then handed to OtafuActivity with
        // the request intent, because separately built activities do not exchange results by
        // themselves.
        assertTrue(liste.isFinishing());
        shadowOf(otafu).receiveResult(demande, shadowOf(liste).getResultCode(), shadowOf(liste).getResultIntent());
    }

    @Test
    public void job4PickedFilesSentAndARefusedUploadShown() throws Exception {
        File dossier = new File(Environment.getExternalStorageDirectory(), "fw");
        dossier.mkdirs();
        // Four short, distinct images, so the bytes received show which file went to which part.
        byte[][] images = { { 1, 2, 3 }, { 4, 5 }, { 6 }, { 7 } };
        String[] noms = { "wf_app1.bin", "wf_app2.bin", "wfw_2_6.bin", "seul_app1.bin" };
        for (int i = 0; i < 4; i++)
            Files.write(new File(dossier, noms[i]).toPath(), images[i]);
        InstallActivity install = installation();
        install.onClickOTAFU(null);
        final OtafuActivity otafu = suivant(install, OtafuActivity.class);

        // the Wi-Fi image alone: the module refuses it, the user is told
        otafu.findViewById(R.id.checkBoxWLan).performClick();
        otafu.findViewById(R.id.cbIrrigation).performClick();
        choisit(otafu, R.id.buttonSelectWLan, noms[2]);
        otafu.findViewById(R.id.buttonUpLoad).performClick();
        attend(() -> message().startsWith("There was a problem"));
        // The refused upload stores nothing on the module.
        assertTrue(mInst.mImagesRecues.isEmpty());

        // the application images picked too: one with no app2 beside it gives no app2, then all three received whole
        otafu.findViewById(R.id.cbIrrigation).performClick();
        choisit(otafu, R.id.buttonSelct, noms[3]);
        assertEquals("", ((EditText) otafu.findViewById(R.id.editTextPathApp2)).getText().toString());
        choisit(otafu, R.id.buttonSelct, noms[0]);
        // Picking wf_app1.bin fills the app2 field with the path of wf_app2.bin from the same
        // folder. After seul_app1.bin, the field stayed empty.
        assertEquals(new File(dossier, noms[1]).getPath(), ((EditText) otafu.findViewById(R.id.editTextPathApp2)).getText().toString());
        otafu.findViewById(R.id.buttonUpLoad).performClick();
        // The module's reply message lists the three parts it received.
        attend(() -> message().equals("Mise a jour recue : [app1, app2, wlan]"));
        for (int i = 0; i < 3; i++)
            assertArrayEquals(images[i], mInst.mImagesRecues.get(new String[] { "app1", "app2", "wlan" }[i]));
    }
}
