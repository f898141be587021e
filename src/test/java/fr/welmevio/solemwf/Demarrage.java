package fr.welmevio.solemwf;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import fr.welmevio.httplink.SimulateurModulesWF;
import fr.welmevio.stubs.ble.AntenneBleSimulee;
import fr.welmevio.stubs.ble.ProduitBleSimule;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFOL;
import fr.welmevio.xmllink.ServeurModulesXml;

/**
 * The start of the app, as a phone starts it: the stand-ins of stubs/ play the products of the
 * house (an XML/TCP WF-IS at 127.0.0.12, HTTP modules WF-IS at 127.0.0.11 and WF-OL at 127.0.0.14,
 * the site's web server at 127.0.0.1, a BL-IS on Bluetooth), the phone is on the Wi-Fi network
 * "MaisonWifi" with Bluetooth on, and HomeActivity, the launcher, opens with the saved products
 * (DataManager's files) of the folder named by -Dfr.welmevio.produits (none: a first run;
 * "exemple": one saved product of each link, the stand-ins' own). It prints what the screen shows.
 *
 *   mvn -q -B test -Dtest=Demarrage -Dsurefire.failIfNoSpecifiedTests=false [-Dfr.welmevio.produits=DIR|exemple]
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    static final String SSID = "MaisonWifi";

    /** The stand-ins and the home screen of one start. */
    static class Lancement {
        ServeurModulesXml mXml;
        SimulateurModulesWF mHttp;
        final List<AntenneBleSimulee> mAntennes = new ArrayList<>();
        ActivityController<HomeActivity> mControleur;
        HomeActivity mAccueil;

        void arrete() {
            for (AntenneBleSimulee a : mAntennes)
                a.arrete();
            if (mControleur != null)
                mControleur.pause().stop().destroy();
            if (mHttp != null)
                mHttp.arrete();
            if (mXml != null)
                mXml.arrete();
        }
    }

    @Test
    public void demarre() throws Exception {
        String produits = System.getProperty("fr.welmevio.produits");
        Lancement l = lance(produits == null || produits.isEmpty() ? null : produits);
        try {
            System.out.println(ecran(l.mAccueil));
        } finally {
            l.arrete();
        }
    }

    /**
     * Starts the stand-ins, gives the app the saved products (a folder of DataManager's files,
     * "exemple", or null for a first run), launches HomeActivity and lets the live states come.
     */
    static Lancement lance(String produits) throws Exception {
        System.setProperty("fr.welmevio.hote", SimulateurModulesWF.ADRESSE_SERVEUR);
        App app = (App) RuntimeEnvironment.getApplication();
        Lancement l = new Lancement();
        try {
            l.mXml = new ServeurModulesXml();
            l.mXml.ajouteModule("127.0.0.12", "12120000000012").nom = "Potager";
            l.mXml.demarre();
            l.mHttp = new SimulateurModulesWF();
            l.mHttp.ajouteModule("127.0.0.11", "12120000000011", "0000000011", "58:B9:61:00:00:11", "Jardin");
            l.mHttp.ajouteModule("127.0.0.14", "43040000000014", "0000000014", "58:B9:61:00:00:14", "Terrasse");
            l.mHttp.annonce();
            AntenneBleSimulee antenne = new AntenneBleSimulee(new ProduitBleSimule(ProduitBleSimule.BLIS, "C8:B9:61:00:00:15", "Haie", 6));
            l.mAntennes.add(antenne);
            antenne.demarre(app);

            // the phone: on Wi-Fi, Bluetooth on (set by the antenna)
            enWifi(app);

            if (produits != null) {
                if (produits.equals("exemple"))
                    enregistreExemple();
                else
                    for (File f : new File(produits).listFiles())
                        if (f.isFile())
                            Files.copy(f.toPath(), new File(app.getFilesDir(), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                // the user allowed them when adding the products; a first run has not yet
                app.setWifiAllowedPreference(true);
                app.setBleAllowedPreference(true);
            }

            l.mControleur = Robolectric.buildActivity(HomeActivity.class).setup();
            l.mAccueil = l.mControleur.get();
            attendEtats(l.mAccueil, app);
        } catch (Exception e) {
            l.arrete();
            throw e;
        }
        return l;
    }

    /** One saved product of each link, as DataManager keeps them: the stand-ins' own. */
    static void enregistreExemple() {
        WFIS xml = new WFIS();
        xml.mMD.setSN("12120000000012");
        xml.mMD.setVSoft("1.3");
        xml.mMD.setAddress("58B961000012");
        xml.mCD.setAddress("127.0.0.12");
        xml.mGD.setName("Potager");
        DataManager.saveProduct(xml, true);

        WFIS is = new WFIS();
        is.mMD.setSN("12120000000011");
        is.mMD.setVSoft("4.2.4");
        is.mMD.setAddress("58:B9:61:00:00:11");
        is.mMD.setIDWeb("0000000011");
        is.mCD.setAddress("127.0.0.11");
        is.mGD.setName("Jardin");
        DataManager.saveProduct(is, true);

        WFOL ol = new WFOL();
        ol.mMD.setSN("43040000000014");
        ol.mMD.setVSoft("4.2.4");
        ol.mMD.setAddress("58:B9:61:00:00:14");
        ol.mMD.setIDWeb("0000000014");
        ol.mCD.setAddress("127.0.0.14");
        ol.mGD.setName("Terrasse");
        DataManager.saveProduct(ol, true);

        BLIS bl = new BLIS();
        bl.mMD.setSN("22060000000015");
        bl.mMD.setVSoft("1.20");
        bl.mMD.setAddress("C8:B9:61:00:00:15");
        bl.mGD.setName("Haie");
        DataManager.saveProduct(bl, true);
    }

    /** Runs the main looper (with short real sleeps, the links use threads) until the live states are in or the screen asks a question, 20 s at most. */
    static void attendEtats(HomeActivity accueil, App app) throws InterruptedException {
        long fin = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (app.mProductArray.isEmpty() || question(accueil) != null)
                break;
            // the Wi-Fi products' pass is over, and each Bluetooth product has been seen by the scan
            boolean tous = accueil.mIndexProductArray == app.mProductArray.size();
            for (Product p : app.mProductArray)
                tous &= !WFBLUtils.isBluetooth(p.mMD.getType()) || p.mCD.getBluetoothDevice() != null;
            if (tous)
                break;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows: the home list with the question it asks, or the Welcome screen that a first run opens. */
    static String ecran(HomeActivity accueil) {
        StringBuilder sb = new StringBuilder();
        Intent suivante = shadowOf(accueil).peekNextStartedActivity();
        if (suivante != null && suivante.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
            sb.append("WelcomeActivity started (no saved product):\n");
            WelcomeActivity bienvenue = Robolectric.buildActivity(WelcomeActivity.class, suivante).setup().get();
            textes(bienvenue.getWindow().getDecorView(), sb);
            return sb.toString();
        }
        sb.append("HomeActivity: ").append(accueil.mEnteteTextView.getText()).append('\n');
        ListView liste = accueil.mHomeListView;
        for (int i = 0; i < liste.getAdapter().getCount(); i++)
            sb.append("  ").append(ligne(liste, i)).append('\n');
        AlertDialog question = question(accueil);
        if (question != null)
            sb.append("Dialog: ").append(shadowOf(question).getMessage())
                    .append(" [").append(question.getButton(AlertDialog.BUTTON_NEGATIVE).getText())
                    .append("] [").append(question.getButton(AlertDialog.BUTTON_POSITIVE).getText()).append("]\n");
        return sb.toString();
    }

    /** The question the home screen asks (search the local network for modules not seen), while it waits for the answer. */
    static AlertDialog question(HomeActivity accueil) {
        AlertDialog d = accueil.mContinueCancelAlertDialog;
        return d != null && d.isShowing() ? d : null;
    }

    /** The phone on the Wi-Fi network SSID at 127.0.0.1, where JmDNS binds and the XML scan looks. */
    static void enWifi(App app) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setActiveNetworkInfo(wifiInfo);
        WifiInfo connexion = ShadowWifiInfo.newInstance();
        shadowOf(connexion).setSSID("\"" + SSID + "\"");
        shadowOf(connexion).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(connexion);
    }

    /** One row as the list draws it: name, status text, and grey when the product is not reached. */
    static String ligne(ListView liste, int i) {
        View v = liste.getAdapter().getView(i, null, liste);
        TextView titre = v.findViewById(R.id.titleTextView);
        TextView etat = v.findViewById(R.id.statusTextView);
        boolean gris = titre.getCurrentTextColor() != Color.BLACK;
        return String.format("%-10s status \"%s\", %s", titre.getText(), etat.getText(), gris ? "grey" : "black");
    }

    private static void textes(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append("  ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                textes(((ViewGroup) v).getChildAt(i), sb);
    }
}
