/*
 * Each test registers modules in a SimulateurModulesWF, drives a product or HTTP_BaseLink against
 * them, and reads the replies from a queue that a main-looper handler fills. demarre sets the host
 * property before it builds the simulator and the link. arrete stops the simulator and clears the
 * property, so each test starts from fresh modules. attend pumps the looper until something is
 * queued; attendOK then expects the reply's action and a result of 1. Refusals are read with
 * attend instead, as result 13 with the module's error as parameter.
 */
package fr.welmevio.httplink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.welmevio.httplink.gainspancommonlib.nw.MultipartPostTask;
import fr.welmevio.httplink.gainspancommonlib.nw.RestResult;
import fr.welmevio.httplink.gainspancommonlib.nw.RestTaskCallback;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The HTTP link's jobs through the products and HTTP_BaseLink, against SimulateurModulesWF on
 * 127.0.0.x (the code's fixed addresses mapped there by fr.welmevio.hote).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpLinkTest {

    /**
     * Keys read from every reply bundle: the action code, the result and the parameter.
     */
    private static final String ACTION = "fr.welmevio.wfblbases.cteswfbl.urlaction";
    private static final String RESULTAT = "fr.welmevio.wfblbases.cteswfbl.resultat";
    private static final String PARAMETRE = "fr.welmevio.wfblbases.cteswfbl.parametre";

    private SimulateurModulesWF sim;
    private HTTP_BaseLink link;
    /**
     * Typed as Object because the handler queues Bundles while the otafu callback queues an
     * Integer, a Throwable or a RestResult; the blocking queue is visible from any thread.
     */
    private final LinkedBlockingQueue<Object> recus = new LinkedBlockingQueue<>();
    private Handler handler;

    @Before
    public void demarre() throws Exception {
        System.setProperty("fr.welmevio.hote", "127.0.0.1");
        sim = new SimulateurModulesWF();
        link = new HTTP_BaseLink(RuntimeEnvironment.getApplication());
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only the data bundle is queued; the Message itself is not kept.
                recus.add(msg.getData());
            }
        };
    }

    @After
    public void arrete() {
        // Stopping the simulator and clearing the property keeps the next test from inheriting
        // modules or the host redirection.
        sim.arrete();
        System.clearProperty("fr.welmevio.hote");
    }

    // Runs the main looper until the reply of the request (or the task) arrives
    private Object attend() throws InterruptedException {
        // Wall-clock limit of 15 s, unlike BancBle, which uses the looper clock.
        long fin = System.currentTimeMillis() + 15000;
        while (recus.isEmpty() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // poll takes only the oldest item, so each call consumes one reply; an unread reply would
        // be returned to the next attend instead.
        Object recu = recus.poll();
        if (recu == null)
            throw new AssertionError("no reply");
        return recu;
    }

    private void attendOK(int action) throws InterruptedException {
        Bundle b = (Bundle) attend();
        assertEquals(action, b.getInt(ACTION));
        // The message carries the parameter, so a failed request shows the module's code in the
        // assertion text.
        assertEquals("parametre " + b.getInt(PARAMETRE), 1, b.getInt(RESULTAT));
    }

    /**
     * Returns the same product it was given, after pointing it at the module through its address
     * and web id.
     */
    private <P extends Product> P produit(P p, SimulateurModulesWF.Module m) {
        p.mCD.setAddress(m.mAdresse);
        p.mMD.setIDWeb(m.mMID);
        return p;
    }

    @Test
    public void identifiesAWfIsAndRenamesIt() throws Exception {
        SimulateurModulesWF.Module m = sim.ajouteModule("127.0.0.2", "12120000000001", "0000000001", "58:B9:61:00:00:01", "Jardin");
        WFIS wfis = produit(new WFIS(link), m);

        // Identifie returns true once the request is started; the reply arrives later through the
        // handler.
        assertTrue(wfis.Identifie(handler, false, "", ""));
        attendOK(2);
        assertEquals("12120000000001", wfis.mMD.getSN());
        // The simulator answers for the serial given to ajouteModule; the test expects 12 outputs,
        // software 4.2.4 and hardware 'A' from it.
        assertEquals(12, wfis.mMD.getNbOut());
        assertEquals("4.2.4", wfis.mMD.getVSoftString());
        assertEquals('A', wfis.mMD.getIHard());
        assertEquals("58:B9:61:00:00:01", wfis.mMD.getAddress());
        assertEquals("Jardin", wfis.mGD.getName());

        wfis.mGD.setName("Potager");
        // After the write succeeds, the name is checked on the module itself, not on the product.
        assertTrue(wfis.EcritNom(handler, false, "", "", "nom"));
        attendOK(2);
        assertEquals("Potager", m.mNom);
    }

    @Test
    public void configurationWrittenIsReadBackAndABadOneIsRefused() throws Exception {
        SimulateurModulesWF.Module m = sim.ajouteModule("127.0.0.2", "12060000000001", "0000000001", "58:B9:61:00:00:01", "Jardin");
        WFIS wfis = produit(new WFIS(link), m);

        assertTrue(wfis.LitConfiguration(handler, false, "", ""));
        // Reading and writing configuration both reply with action 12.
        attendOK(12);
        assertEquals("Station 3", wfis.mID.mStations[2].getName());

        WFIS copie = produit(new WFIS(link), m);
        // copie takes wfis's fields so that only the edits below differ; wfis then sends
        // copie.mID.
        wfis.copyFieldsTo(copie);
        copie.mID.mStations[2].setName("Haie");
        copie.mID.mStations[2].setPgm(1);
        copie.mID.mStations[2].setDuration(25);
        // Start time 390 at index 0 of the program at index 1, read back unchanged below.
        copie.mID.mPrograms[1].setStartTimeAtIndex(0, 390);
        assertTrue(wfis.EcritConfiguration(handler, false, "", "", copie.mID));
        attendOK(12);

        // A fresh product rereads the configuration, so the checks see the module's stored values,
        // not the edited copy.
        WFIS relu = produit(new WFIS(link), m);
        relu.LitConfiguration(handler, false, "", "");
        attendOK(12);
        assertEquals("Haie", relu.mID.mStations[2].getName());
        assertEquals(1, relu.mID.mStations[2].getPgm());
        assertEquals(25, relu.mID.mStations[2].getDuration());
        assertEquals(390, relu.mID.mPrograms[1].getStartTimeAtIndex(0));

        // the module refuses a station name over 12 characters: {"error":2} reaches the caller
        copie.mID.mStations[0].setName("Une bien trop longue");
        // Station names over 12 characters are refused by the module.
        wfis.EcritConfiguration(handler, false, "", "", copie.mID);
        Bundle refus = (Bundle) attend();
        // A refusal comes back as result 13 with the module's error 2 as parameter.
        assertEquals(13, refus.getInt(RESULTAT));
        assertEquals(2, refus.getInt(PARAMETRE));
        // The module's stored first valve name is unchanged, so the refused write stored nothing.
        assertEquals("Station 1", m.mConfig.getJSONArray("valves").getJSONObject(0).getString("Name"));
    }

    @Test
    public void stateAfterOnOffManualRunAndFaultAcknowledge() throws Exception {
        SimulateurModulesWF.Module m = sim.ajouteModule("127.0.0.2", "12060000000001", "0000000001", "58:B9:61:00:00:01", "Jardin");
        // A fault added as 3 on the module is expected back as an anomaly on station index 2.
        m.mDefauts.add(3);
        WFIS wfis = produit(new WFIS(link), m);

        ChangeEtatIrrigation arret = new ChangeEtatIrrigation();
        arret.mbON = false;
        // The rain delay of 3 is expected back as the off state.
        arret.mRainDelay = 3;
        assertTrue(wfis.ChangeEtat(handler, false, "", "", arret));
        attendOK(10);
        assertEquals(3, wfis.mISD.getOffState());
        assertTrue(wfis.mISD.getStationAnomaly(2));

        // A default ChangeEtatIrrigation brings the off state back to 0.
        wfis.ChangeEtat(handler, false, "", "", new ChangeEtatIrrigation());
        attendOK(10);
        assertEquals(0, wfis.mISD.getOffState());

        CommandeManuelleIrrigation station = new CommandeManuelleIrrigation();
        // Station 4 is asked for 75; the later read expects running station 5 with 75 left, no
        // program (-1) and a manual origin.
        station.manuelStationDemande(4, 75);
        assertTrue(wfis.EffectueCommandeManuelle(handler, false, "", "", station));
        attendOK(11);
        CommandeManuelleIrrigation acquit = new CommandeManuelleIrrigation();
        // Acknowledging index 2 clears the anomaly set up by the fault above.
        acquit.acquitDefautVoie(2);
        wfis.EffectueCommandeManuelle(handler, false, "", "", acquit);
        attendOK(11);

        assertTrue(wfis.LitEtat(handler, false, "", ""));
        attendOK(10);
        assertEquals(5, wfis.mISD.getEncoursStation());
        assertEquals(75, wfis.mISD.getDureeRestante());
        assertEquals(-1, wfis.mISD.getEncoursPgm());
        assertTrue(wfis.mISD.getOrgManuel());
        assertFalse(wfis.mISD.getStationAnomaly(2));
    }

    @Test
    public void wfMbInventoryDetectionAssociationAndItsWfIp() throws Exception {
        SimulateurModulesWF.Module m = sim.ajouteModule("127.0.0.4", "01000000000003", "0000000003", "58:B9:61:00:00:03", "Maitre");
        // Modules added with a null address are reachable only through the master: one in table
        // slot 0, one as a neighbour for detection.
        m.mTable[0] = sim.ajouteModule(null, "F2060000000005", "", "", "Potager");
        m.mTable[0].mBatterie = 2;
        m.mVoisins.add(sim.ajouteModule(null, "F2060000000006", "", "", "Verger"));
        WFMB_EU mb = produit(new WFMB_EU(link), m);

        assertTrue(mb.FaitInventaire(handler, false, "", ""));
        // Inventory replies with action 30, and detection with 31.
        attendOK(30);
        assertEquals("F2060000000005", mb.mMBTA.getSN(0));
        assertEquals("Potager", mb.mMBTA.getNom(0));
        // Slot 1 is empty before association and holds the detected serial, with 6 outputs,
        // afterwards.
        assertEquals("", mb.mMBTA.getSN(1));

        CommandeDetection detection = new CommandeDetection();
        detection.mbActiveDetection = true;
        assertTrue(mb.PiloteDetection(handler, false, "", "", detection));
        attendOK(31);
        assertTrue(mb.mMBSD.getDetectionEnCours());
        assertTrue(mb.EtatDetection(handler, false, "", ""));
        attendOK(31);
        // The detected serial is the neighbour's.
        assertTrue(mb.mMBSD.estProduitDetecte());
        assertEquals("F2060000000006", mb.mMBSD.getDetectedMSN());

        CommandeAssociation association = new CommandeAssociation();
        association.mTblAssocieDissocie[0] = mb.mMBSD.getDetectedMSN();
        assertTrue(mb.Associe(handler, false, "", "", association));
        attendOK(30);
        assertEquals("F2060000000006", mb.mMBTA.getSN(1));
        assertEquals(6, mb.mMBTA.getNbOut(1));

        // a WF-IP goes through its master with its serial
        WFIP_EU ip = produit(new WFIP_EU(link), m);
        ip.mMD.setSN("F2060000000005");
        assertTrue(ip.LitEtat(handler, false, "", ""));
        attendOK(10);
        assertEquals(2, ip.mGD.getBatterie());
    }

    @Test
    public void wfOlLinesReadAndSwitchedOn() throws Exception {
        SimulateurModulesWF.Module m = sim.ajouteModule("127.0.0.3", "43040000000002", "0000000002", "58:B9:61:00:00:02", "Eclairage");
        WFOL ol = produit(new WFOL(link), m);

        assertTrue(ol.LitConfiguration(handler, false, "", ""));
        attendOK(20);
        assertEquals("ligne 2", ol.mRD.mLines[1].getName());

        ol.mRSD.setState(0, 1, 0, 0);
        ol.mRSD.setONTime(0, 30);
        assertTrue(ol.EffectueCommandeManuelle(handler, false, "", "", ol.mRSD));
        // The manual command replies with action 22, the state read with 21 and the configuration
        // read with 20.
        attendOK(22);
        assertTrue(ol.LitEtat(handler, false, "", ""));
        attendOK(21);
        assertEquals(1, ol.mRSD.getState(0));
        assertEquals(30, ol.mRSD.getTimeLeft(0));
        assertEquals(0, ol.mRSD.getOrigin(0));
    }

    @Test
    public void installationReadThenWrittenAsAccessPoint() throws Exception {
        SimulateurModulesWF.Module m = sim.ajouteModule("127.0.0.5", "12060000000004", "0000000004", "58:B9:61:00:00:04", "");
        // The module must be in install mode to answer the reading, and lists one hotspot to be
        // parsed back.
        m.mbInstallation = true;
        m.mHotspots.add(new JSONObject().put("ssid", "Maison").put("securite", "WPA2").put("rssi", -62).put("canal", 6));
        WFEnInstallation inst = new WFEnInstallation();
        inst.mMID = m.mMID;

        // at the install address 192.168.240.1, mapped to the stand-in
        assertTrue(link.LitInstallation(handler, inst));
        // Installation reads and writes reply with action 3.
        attendOK(3);
        // Type 18 and 6 outputs are expected from the module with this serial.
        assertEquals(18, inst.mMType);
        assertEquals(6, inst.mNbOut);
        assertEquals("12060000000004", inst.mMSN);
        assertEquals("58:B9:61:00:00:04", inst.mAdresseMac);
        assertEquals(1, inst.listeHotSpots.size());
        assertEquals(-62, inst.listeHotSpots.get(0).mRSSI);
        assertEquals("WPA2", inst.listeHotSpots.get(0).mSecurite);

        InstalleWFEnAP ap = new InstalleWFEnAP();
        ap.mMID = inst.mMID;
        ap.mNom = "Serre";
        ap.mSSID = "WF-Serre";
        ap.mSecurite = "WPA2";
        ap.mPWD = "cle-de-la-serre";
        ap.mCanal = 6;
        // Writing an access-point setup renames the module, sets its SSID and takes it out of
        // install mode.
        assertTrue(link.EcritInstallationAP(handler, ap));
        attendOK(3);
        assertEquals("Serre", m.mNom);
        assertEquals("WF-Serre", m.mSSID);
        assertFalse(m.mbInstallation);

        // out of installation, the module refuses the reading
        link.LitInstallation(handler, inst);
        Bundle refus = (Bundle) attend();
        assertEquals(13, refus.getInt(RESULTAT));
        // The refusal carries the module's error 4 as parameter.
        assertEquals(4, refus.getInt(PARAMETRE));
    }

    @Test
    public void otafuUploadOfTheBundledImagesIsAccepted() throws Exception {
        SimulateurModulesWF.Module m = sim.ajouteModule("127.0.0.5", "12060000000004", "0000000004", "58:B9:61:00:00:04", "");
        MultipartEntity envoi = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        ArrayList<byte[]> images = new ArrayList<>();
        String[] parties = { "app1", "app2", "wlan" };
        String[] noms = { "wf_is_4_2_4_app1", "wf_is_4_2_4_app2", "wfw_rel_2_5_9" };
        // Each image is read from the classpath and written to a temporary file, since FileBody
        // takes a File.
        for (int i = 0; i < 3; i++) {
            // as Otafu reads them
            try (InputStream is = HTTP_BaseLink.class.getResourceAsStream("/res/raw/" + noms[i] + ".bin")) {
                images.add(is.readAllBytes());
            }
            File fichier = File.createTempFile(noms[i], ".bin");
            // Temporary files are removed when the JVM exits, not at the end of the test.
            fichier.deleteOnExit();
            Files.write(fichier.toPath(), images.get(i));
            envoi.addPart(parties[i], new FileBody(fichier));
        }

        // Every outcome of the task goes to the same queue, so attend returns whichever way the
        // upload ended.
        new MultipartPostTask("http://192.168.240.1/v1/module/" + m.mMID + "/otafu", new RestTaskCallback() {
            public void onPreRestCall() {
            }

            public void onTaskFailure(int responseCode) {
                recus.add(responseCode);
            }

            public void onTaskFailure(Throwable throwable) {
                recus.add(throwable);
            }

            public void onTaskComplete(RestResult result) {
                recus.add(result);
            }
        }, envoi).execute();

        Object recu = attend();
        // The message shows what arrived instead when the outcome is not a RestResult.
        assertTrue(String.valueOf(recu), recu instanceof RestResult);
        assertEquals(200, ((RestResult) recu).getResponseCode());
        assertTrue(((RestResult) recu).getResponseBody().contains("<div id=\"fwupmsg\">"));
        // The module must have received the three parts in the order app1, app2, wlan, each with
        // the same bytes as sent.
        assertEquals(Arrays.asList(parties), new ArrayList<>(m.mImagesRecues.keySet()));
        for (int i = 0; i < 3; i++)
            assertArrayEquals(images.get(i), m.mImagesRecues.get(parties[i]));
    }

    @Test
    public void siteIdListAndAModuleIdentifiedThroughTheSiteServer() throws Exception {
        SimulateurModulesWF.Module ol = sim.ajouteModule("127.0.0.3", "43040000000002", "0000000002", "58:B9:61:00:00:02", "Eclairage");
        sim.ajouteModule("127.0.0.2", "12120000000001", "0000000001", "58:B9:61:00:00:01", "Jardin");
        // Only the lighting module is registered with the site server and gid, so the list holds
        // its id alone.
        ol.mWebSrv = 1;
        ol.mWebGID = "5f0c-site";

        // The gid argument matches ol.mWebGID, so the server lists this module.
        assertTrue(link.decouvreListeServeur(handler, "api.cloud-service.example", "5f0c-site"));
        attendOK(1);
        assertEquals(Arrays.asList("0000000002"), link.getListeIDsServeur());

        // an unknown id is identified at the server, as HomeActivity does
        Product inconnu = new Product();
        inconnu.mMD.setIDWeb("0000000002");
        // A plain Product with only a web id is identified through the server; the type 67 and
        // name come from the module's reply.
        inconnu.SetHTTPLink(link);
        assertTrue(inconnu.Identifie(handler, true, "api.cloud-service.example", "5f0c-site"));
        attendOK(2);
        assertEquals(67, inconnu.mMD.getType());
        assertEquals("Eclairage", inconnu.mGD.getName());

        // another site's gid: {"error":3} reaches the caller as a failure
        inconnu.Identifie(handler, true, "api.cloud-service.example", "autre-site");
        // A gid for another site is refused with result 13 and the module's error 3, still under
        // action 2.
        Bundle refus = (Bundle) attend();
        assertEquals(2, refus.getInt(ACTION));
        assertEquals(13, refus.getInt(RESULTAT));
        assertEquals(3, refus.getInt(PARAMETRE));
    }
}
