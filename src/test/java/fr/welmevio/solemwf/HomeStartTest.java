/*
 * Runs HomeActivity through Demarrage.lance under Robolectric and checks two starts. With nothing
 * saved, the home list stays empty and the welcome screen is the next activity started. With the
 * example products plus one extra saved module, each row shows a status text and colour that match
 * whether its product was reached. A click on each reached row then starts the screen for that
 * product's type and link. Each test ends in a finally block that calls Lancement.arrete, so a
 * failing assertion still stops the simulated modules, the antenna and the activity before the
 * next test.
 */
package fr.welmevio.solemwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.welmevio.wfblshared.blwfproducts.WFIS;

/**
 * The start (job 1): HomeActivity under Robolectric with the stand-ins, as Demarrage runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    @Test
    public void firstRunOpensWelcome() throws Exception {
        // Passing null skips any saved files and leaves the Wi-Fi and Bluetooth permission
        // preferences unset, which lance treats as a first run.
        Demarrage.Lancement l = Demarrage.lance(null);
        try {
            // getNextStartedActivity consumes the intent, unlike the peek used by Demarrage.ecran.
            // Asserting not-null first turns a missing start into an assertion failure rather than
            // an exception on getComponent.
            Intent suivante = shadowOf(l.mAccueil).getNextStartedActivity();
            assertNotNull(suivante);
            assertEquals(WelcomeActivity.class.getName(), suivante.getComponent().getClassName());
            assertEquals(0, l.mAccueil.mHomeListView.getAdapter().getCount());
        } finally {
            l.arrete();
        }
    }

    @Test
    public void savedProductsShowTheirLiveStateAndOpenTheirScreens() throws Exception {
        // a saved module that no stand-in plays: the pass leaves it unreached
        WFIS absent = new WFIS();
        absent.mMD.setSN("12120000000009");
        absent.mMD.setVSoft("4.2.4");
        absent.mMD.setAddress("58:B9:61:00:00:09");
        absent.mMD.setIDWeb("0000000009");
        absent.mGD.setName("Verger");
        // The module is saved before lance writes the four example products, so five products are
        // loaded at start. Unlike the example modules, it is given no connection address.
        DataManager.saveProduct(absent, true);

        Demarrage.Lancement l = Demarrage.lance("exemple");
        try {
            App app = (App) RuntimeEnvironment.getApplication();
            assertEquals(5, app.mProductArray.size());
            Map<String, String> lignes = new LinkedHashMap<>();
            ListView liste = l.mAccueil.mHomeListView;
            // Each row is keyed by the name of the product at the same index in app.mProductArray,
            // so this relies on the adapter listing products in that array's order.
            for (int i = 0; i < liste.getAdapter().getCount(); i++)
                lignes.put(app.mProductArray.get(i).mGD.getName(), Demarrage.ligne(liste, i));
            // XML/TCP, HTTP, Bluetooth: reached; the module nobody plays: disconnected
            assertEquals("Potager    status \"\", black", lignes.get("Potager"));
            // Demarrage.ligne pads the title to ten characters with %-10s, so "Jardin" is followed
            // by four spaces. "black" means the title colour equals Color.BLACK.
            assertEquals("Jardin     status \"\", black", lignes.get("Jardin"));
            assertEquals("Terrasse   status \"\", black", lignes.get("Terrasse"));
            assertEquals("Haie       status \"\", black", lignes.get("Haie"));
            assertEquals("Verger     status \"Déconnecté\", grey", lignes.get("Verger"));

            // a tap on a row opens the screen of its type and link
            Map<String, Class<? extends android.app.Activity>> ecrans = new LinkedHashMap<>();
            ecrans.put("Potager", ModuleTcpActivity.class);
            ecrans.put("Jardin", ModuleHttpActivity.class);
            ecrans.put("Terrasse", LightHTTPActivity.class);
            ecrans.put("Haie", ModuleBleActivity.class);
            for (Map.Entry<String, Class<? extends android.app.Activity>> e : ecrans.entrySet()) {
                int position = -1;
                // position ends as the last index whose name matches the key, and stays -1 when no
                // product matches.
                for (int i = 0; i < app.mProductArray.size(); i++)
                    if (app.mProductArray.get(i).mGD.getName().equals(e.getKey()))
                        position = i;
                // The shadow's performItemClick returns true only when an item click listener
                // handled the click, so this also proves the list has one.
                assertTrue(shadowOf(liste).performItemClick(position));
                Intent ecran = shadowOf(l.mAccueil).getNextStartedActivity();
                assertEquals(e.getKey(), e.getValue().getName(), ecran.getComponent().getClassName());
                // The tap also makes App hold the tapped product as getOrgProduct, which is
                // checked by name.
                assertEquals(e.getKey(), app.getOrgProduct().mGD.getName());
                // the screen opens, then the user comes back home
                Robolectric.buildActivity(e.getValue(), ecran).setup().pause().stop().destroy();
                // Pausing and resuming the home controller replays onResume, as a return to the
                // home screen does, before the next row is tapped.
                l.mControleur.pause().resume();
            }
        } finally {
            l.arrete();
        }
    }
}
