/*
 * Exercises the XML-over-TCP link against ServeurModulesXml, which serves several modules on
 * loopback addresses while the system property fr.welmevio.hote redirects the install address to
 * one of them. Each exchange encodes a request with an Xml* class, runs a TcpManager on its own
 * thread, waits on the main looper for the result message and parses the answer string back into a
 * Bundle. Tests cover irrigation read, write and manual runs, lighting, base-station detection and
 * association, install access-point setup, errors reported by a module, a refused connection and
 * LAN discovery through XML_BaseLink. Before and after each test the property is saved and
 * restored and the server is started and stopped, while received messages pile up in mRecus in
 * arrival order.
 */
package fr.welmevio.xmllink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblshared.blwfproducts.WFIS;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The XML link against the module stand-in ServeurModulesXml, on loopback addresses; the install
 * address 192.168.240.1 is mapped to one of them by fr.welmevio.hote.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlLinkTest {
    /**
     * One loopback address per module; IP_INSTALL is also what the hote property maps the install
     * address to.
     */
    static final String IP_IS = "127.0.0.21", IP_OL = "127.0.0.22", IP_MB = "127.0.0.23", IP_INSTALL = "127.0.0.24";
    /**
     * One serial number per module, plus SN_IP for the product that only appears later as a
     * neighbour of the base station.
     */
    static final String SN_IS = "12120000000121", SN_OL = "43040000000122", SN_MB = "01000000000123",
            SN_INSTALL = "12060000000124", SN_IP = "F2060000000125";
    /**
     * Timeout table used for every exchange except association, which passes a single 19000 value.
     */
    static final int[] SECTEUR = CtesXMLWF.HRSTEMPS_XML_SECTEUR;

    private ServeurModulesXml mServeur;
    private ServeurModulesXml.Module mBorne;
    private String mHoteAvant;
    /**
     * Filled by mHandler when attend idles the main looper, so it is read and written on the test
     * thread even though TcpManager posts from its own thread.
     */
    private final List<Message> mRecus = new ArrayList<Message>();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied because the looper recycles msg after dispatch.
            mRecus.add(Message.obtain(msg));
        }
    };

    @Before
    public void demarre() throws Exception {
        // Saved so arrete can put the property back, or clear it if it was unset.
        mHoteAvant = System.getProperty("fr.welmevio.hote");
        System.setProperty("fr.welmevio.hote", IP_INSTALL);
        mServeur = new ServeurModulesXml();
        mServeur.ajouteModule(IP_IS, SN_IS);
        mServeur.ajouteModule(IP_OL, SN_OL);
        mBorne = mServeur.ajouteModule(IP_MB, SN_MB);
        // The install module is marked as in installation, which the last install test sees end
        // once the access point is set.
        mServeur.ajouteModule(IP_INSTALL, SN_INSTALL).enInstallation = true;
        mServeur.demarre();
    }

    @After
    public void arrete() {
        mServeur.arrete();
        if (mHoteAvant == null)
            System.clearProperty("fr.welmevio.hote");
        else
            System.setProperty("fr.welmevio.hote", mHoteAvant);
    }

    private Message attend() throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, about ten seconds, idling the looper each
        // pass so posted messages are dispatched; fails with "no message" otherwise and returns
        // the oldest message.
        for (int i = 0; i < 1000 && mRecus.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("no message", mRecus.isEmpty());
        return mRecus.remove(0);
    }

    // the answer of one exchange, as a screen gets it
    private String echange(String ip, String xml, int[] timeouts) throws InterruptedException {
        // Run on a new thread since the socket exchange blocks; its outcome comes back as a
        // message to mHandler.
        TcpManager tcpMgr = new TcpManager(mHandler, ip);
        tcpMgr.setCommand(xml, timeouts);
        new Thread(tcpMgr).start();
        Message msg = attend();
        // Result code of an answered exchange; the refused-connection test expects a different
        // code with no answer.
        assertEquals(0x544D01, msg.what);
        return msg.getData().getString("answer");
    }

    @Test
    public void moduleIrrigationLectureConfigurationStatut() throws Exception {
        XML_BaseLink link = new XML_BaseLink(RuntimeEnvironment.getApplication());
        WFIS wfis = new WFIS(link);
        wfis.mMD.setSN(SN_IS);
        wfis.mGD.setName("Jardin");
        wfis.mCD.setAddress(IP_IS);
        // mIDToUse is the same object as wfis.mID, so the station and program edits made through
        // the link below are what configurationRequest sends from wfis.mID.
        assertTrue(wfis.LitConfiguration(mHandler, false, "", ""));
        assertSame(wfis.mID, link.mIDToUse);

        XmlModule xml = new XmlModule();
        Bundle lu = xml.parseXml(echange(wfis.mCD.getAddress(), xml.readRequest(link.mMDToUse.getSN()), SECTEUR));
        assertEquals(SN_IS, xml.getSernoString());
        assertEquals("58B961000121", lu.getBundle("informations").getString("adressemac"));
        ArrayList<IrrigationStation> voies = lu.getParcelableArrayList("voies");
        // The twelve stations read from the module are copied in first, so the write carries the
        // module's current stations with only station index 2 changed.
        for (int i = 0; i < 12; i++)
            voies.get(i).copyFieldsToValve(link.mIDToUse.mStations[i]);

        // The ampersand checks that the name survives XML encoding and decoding unchanged.
        link.mIDToUse.mStations[2].setName("Potager & co");
        link.mIDToUse.mStations[2].setPgm(1);
        link.mIDToUse.mStations[2].setDuration(25);
        IrrigationProgram b = link.mIDToUse.mPrograms[1];
        // Days are cleared, then the "Me" title alone is set, which reads back as mask 4.
        b.setWeekDays(0);
        b.setWeekdayViaTitle("Me");
        b.setStartTimeAtIndex(0, 390);
        b.setWaterBudget(80);
        Bundle ecrit = xml.parseXml(echange(IP_IS, xml.configurationRequest(wfis.mMD, wfis.mGD, wfis.mID), SECTEUR));
        assertNotNull(ecrit.getBundle("informations"));

        lu = xml.parseXml(echange(IP_IS, xml.readRequest(SN_IS), SECTEUR));
        IrrigationStation relue = (IrrigationStation) lu.getParcelableArrayList("voies").get(2);
        assertEquals("Potager & co", relue.getName());
        assertEquals(1, relue.getPgm());
        assertEquals(25, relue.getDuration());
        IrrigationProgram relu = (IrrigationProgram) lu.getParcelableArrayList("programmes").get(1);
        assertEquals(4, relu.getWeekDays());
        assertEquals(390, relu.getStartTimeAtIndex(0));
        assertEquals(80, relu.getWaterBudget());

        // programme B runs its only station, 25 min at 80 %
        Bundle manuel = xml.parseXml(echange(IP_IS, xml.manualRunProgramRequest(SN_IS, 1), SECTEUR));
        // Station index 2 is reported as "3".
        assertEquals("3", manuel.getBundle("statut").getString("encoursvoie"));
        Bundle statut = xml.parseXml(echange(IP_IS, xml.statusRequest(SN_IS), SECTEUR)).getBundle("statut");
        assertEquals("ON", statut.getString("etat"));
        assertEquals("B", statut.getString("encourspgm"));
        // 25 minutes at an 80 % water budget gives 20 minutes, shown as "00:20".
        assertEquals("00:20", statut.getString("dureerestante"));
        assertEquals("manuel", statut.getString("origine"));

        // The value 3 passed to the manual off comes back as delai in the next status.
        xml.parseXml(echange(IP_IS, xml.manualOffRequest(SN_IS, 3), SECTEUR));
        statut = xml.parseXml(echange(IP_IS, xml.statusRequest(SN_IS), SECTEUR)).getBundle("statut");
        assertEquals("OFF", statut.getString("etat"));
        assertEquals("3", statut.getString("delai"));
        assertNull(statut.getString("encoursvoie"));
    }

    @Test
    public void eclairageLectureEtConfiguration() throws Exception {
        XmlAutomat xml = new XmlAutomat();
        Bundle lu = xml.parseXml(echange(IP_OL, xml.readRequest(SN_OL), SECTEUR));
        ArrayList<RelayLine> lignes = lu.getParcelableArrayList("lignes");
        assertEquals(4, lignes.size());
        // Two copies of the lines read: toXmlLighting receives the edited data together with the
        // original data and original name.
        RelayData orgRD = new RelayData(), cpyRD = new RelayData();
        for (int i = 0; i < 4; i++) {
            lignes.get(i).copyFieldsTo(orgRD.mLines[i]);
            lignes.get(i).copyFieldsTo(cpyRD.mLines[i]);
        }
        GeneralData orgGD = new GeneralData(), cpyGD = new GeneralData();
        orgGD.setName(lu.getBundle("informations").getString("nom"));
        cpyGD.setName("Terrasse");
        cpyRD.mLines[1].setName("Allée");
        cpyRD.mLines[1].setRandom(true);
        cpyRD.mLines[1].mSlots[0].setTime(18 * 60, 23 * 60 + 30);
        cpyRD.mLines[1].mSlots[0].setDays(0x1F);
        RelayStatusData cpyRSD = new RelayStatusData();
        cpyRSD.setState(0, 1, 0, 0);
        cpyRSD.setONTime(0, 30);
        cpyRSD.setState(2, 0, 0, 0);
        cpyRSD.setState(1, 2, 0, 0);
        cpyRSD.setState(3, 2, 0, 0);
        ManufacturerData md = new ManufacturerData();
        md.setSN(SN_OL);
        Bundle ecrit = xml.parseXml(echange(IP_OL, xml.toXmlLighting(md, cpyGD, cpyRD, cpyRSD, orgGD, orgRD), SECTEUR));
        assertEquals("Terrasse", ecrit.getBundle("informations").getString("nom"));

        lu = xml.parseXml(echange(IP_OL, xml.readRequest(SN_OL), SECTEUR));
        RelayLine relue = (RelayLine) lu.getParcelableArrayList("lignes").get(1);
        // The whole edited line, slots and random flag included, round trips.
        assertFalse(relue.isDifferent(cpyRD.mLines[1]));
        assertEquals("Allée", relue.getName());

        ArrayList<Bundle> statut = xml.parseXml(echange(IP_OL, xml.statusRequest(SN_OL), SECTEUR)).getParcelableArrayList("statut");
        assertEquals(4, statut.size());
        assertEquals("marche", statut.get(0).getString("etat"));
        assertEquals("manuel", statut.get(0).getString("origine"));
        assertEquals("00:30", statut.get(0).getString("dureerestante"));
        assertEquals("auto", statut.get(1).getString("etat"));
        assertEquals("arret", statut.get(2).getString("etat"));
    }

    @Test
    public void borneDetectionPuisAssociation() throws Exception {
        XmlBorne xml = new XmlBorne();
        assertEquals("detection", xml.parseXml(echange(IP_MB, xml.detectRequest(SN_MB), SECTEUR)).getString("acquit"));
        // nothing within range yet: no list, the screen asks again
        Bundle etat = xml.parseXml(echange(IP_MB, xml.detectionStateRequest(SN_MB), SECTEUR));
        // With no neighbour yet, the detection state has no product list at all rather than an
        // empty one.
        assertNull(etat.getParcelableArrayList("produits"));

        synchronized (mBorne) {
            // From here the next detection state lists exactly this serial number.
            mBorne.ajouteVoisin(SN_IP);
        }
        etat = xml.parseXml(echange(IP_MB, xml.detectionStateRequest(SN_MB), SECTEUR));
        ArrayList<Bundle> produits = etat.getParcelableArrayList("produits");
        assertEquals(1, produits.size());
        assertEquals(SN_IP, produits.get(0).getString("numeroserie"));
        assertEquals(SN_MB, xml.getSernoString());

        ArrayList<String> choisis = new ArrayList<String>(Arrays.asList(SN_IP));
        // Association gets a single 19000 timeout instead of the usual table.
        ArrayList<Bundle> associes = xml.parseXml(echange(IP_MB, xml.associateRequest(choisis, SN_MB), new int[] {19000}))
                .getParcelableArrayList("associes");
        assertEquals(1, associes.size());
        assertEquals(SN_IP, associes.get(0).getString("numeroserie"));

        // Inventory and product reads go through the base station's address and are parsed with
        // the module parser.
        XmlModule module = new XmlModule();
        ArrayList<Bundle> inventaire = module.parseXml(echange(IP_MB, xml.inventoryRequest(), SECTEUR)).getParcelableArrayList("devices");
        assertEquals(SN_IP, inventaire.get(0).getString("numeroserie"));
        // the associated WF-IP answers through its base station's address
        module.parseXml(echange(IP_MB, module.readRequest(SN_IP), SECTEUR));
        assertEquals(SN_IP, module.getSernoString());

        ArrayList<Bundle> dissocies = xml.parseXml(echange(IP_MB, xml.dissociateRequest(choisis, SN_MB), SECTEUR))
                .getParcelableArrayList("dissocies");
        assertEquals(SN_IP, dissocies.get(0).getString("numeroserie"));
        // After dissociation the inventory has no device list.
        assertNull(module.parseXml(echange(IP_MB, xml.inventoryRequest(), SECTEUR)).getParcelableArrayList("devices"));
    }

    @Test
    public void installationIdentificationPuisPointAcces() throws Exception {
        XmlInstall xml = new XmlInstall();
        // Sent to the install address, which reaches the install module only through the hote
        // property set in demarre.
        Bundle ident = xml.parseXml(echange("192.168.240.1", xml.identificationRequest(), SECTEUR));
        Bundle infos = ident.getBundle("informations");
        assertEquals(SN_INSTALL, infos.getString("numeroserie"));
        // The MAC address comes as twelve characters with no separators.
        assertEquals(12, infos.getString("adressemac").length());
        ArrayList<Bundle> hotspots = ident.getParcelableArrayList("hotspots");
        assertEquals("WPA2", hotspots.get(0).getString("securite"));
        assertEquals(6, Integer.parseInt(hotspots.get(0).getString("canal")));

        Bundle ap = new Bundle();
        ap.putString("numeroserie", SN_INSTALL);
        ap.putString("nom", "Serre");
        ap.putString("ssid", "ModuleSerre");
        ap.putString("canal", "11");
        ap.putString("securite", "WPA2");
        // A short password is refused; the error text arrives as the first entry and no
        // informations bundle is produced.
        ap.putString("motdepasse", "court");
        // refused by the module: the screen shows the first error
        Bundle refus = xml.parseXml(echange("192.168.240.1", xml.apRequest(ap), SECTEUR));
        assertEquals("mot de passe invalide", refus.getStringArrayList("erreurs").get(0));
        assertNull(refus.getBundle("informations"));

        ap.putString("motdepasse", "assez long");
        Bundle ok = xml.parseXml(echange("192.168.240.1", xml.apRequest(ap), SECTEUR));
        assertNull(ok.getStringArrayList("erreurs"));
        assertEquals("ModuleSerre", ok.getBundle("informations").getString("ssid"));
        // out of install mode: no more hotspots
        assertNull(xml.parseXml(echange("192.168.240.1", xml.identificationRequest(), SECTEUR)).getParcelableArrayList("hotspots"));
    }

    @Test
    public void erreurDuModuleArriveCommeErreurs() throws Exception {
        XmlModule xml = new XmlModule();
        // a serial number that the module does not have
        Bundle r = xml.parseXml(echange(IP_IS, xml.readRequest("12120000009999"), SECTEUR));
        assertEquals(Arrays.asList("numéro de série inconnu"), r.getStringArrayList("erreurs"));
        assertNull(r.getBundle("informations"));
        // the same parser, reused, no longer reports it
        r = xml.parseXml(echange(IP_IS, xml.statusRequest(SN_IS), SECTEUR));
        assertNull(r.getStringArrayList("erreurs"));
        assertNotNull(r.getBundle("statut"));
        // a cut-off answer is an error, not partial data
        String lu = echange(IP_IS, xml.readRequest(SN_IS), SECTEUR);
        // Half of a valid answer parses to an error list.
        assertNotNull(new XmlModule().parseXml(lu.substring(0, lu.length() / 2)).getStringArrayList("erreurs"));
    }

    @Test
    public void connexionRefuseeArriveCommeEchec() throws Exception {
        // No module listens on this loopback address, so the connection is refused and the message
        // carries no answer.
        TcpManager tcpMgr = new TcpManager(mHandler, "127.0.0.29");
        tcpMgr.setCommand(new XmlModule().statusRequest(SN_IS), SECTEUR);
        new Thread(tcpMgr).start();
        Message msg = attend();
        assertEquals(0x544D12, msg.what);
        assertNull(msg.getData().getString("answer"));
    }

    @Test
    public void decouverteLAN() throws Exception {
        XML_BaseLink link = new XML_BaseLink(RuntimeEnvironment.getApplication());
        // no Wi-Fi address: the scan cannot run
        link.decouvreLAN(mHandler, false);
        // Without a Wi-Fi address the scan reports code 11 with iserror set.
        Message msg = attend();
        assertEquals(11, msg.what);
        assertTrue(msg.getData().getBoolean("iserror"));

        // install pass: the module on the (mapped) install address
        link.decouvreLAN(mHandler, true);
        // The install pass reports through obj TRUE and isinstall, with the identification of the
        // install module.
        msg = attend();
        assertEquals(Boolean.TRUE, msg.obj);
        assertTrue(msg.getData().getBoolean("isinstall"));
        assertEquals(SN_INSTALL, msg.getData().getBundle("informations").getString("numeroserie"));

        // Gives the Wi-Fi manager a loopback address so the scan has a local address to start
        // from.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(wifi);
        link.decouvreLAN(mHandler, false);
        msg = attend();
        assertFalse(msg.getData().getBoolean("iserror"));
        assertFalse(msg.getData().getBoolean("isinstall"));
        UnWFForAdd trouve = null;
        // The install address must not appear in the ordinary scan list, since the install pass
        // handles it.
        for (UnWFForAdd wf : link.getListeWFToAdd()) {
            if (wf.mAdIP.equals(IP_OL))
                trouve = wf;
            // the install address is left to the install pass
            assertFalse(wf.mAdIP.equals(IP_INSTALL));
        }
        // The MAC address is listed with colons here, unlike the twelve-character form in the
        // answer bundles.
        assertEquals("58:B9:61:00:01:22", trouve.mMacAddr);
        assertEquals(SN_OL, trouve.mMSN);
        assertEquals(67, trouve.mMType);
        assertEquals(4, trouve.mNbVoies);
        // clearAllLists leaves the list of products to add empty.
        link.clearAllLists();
        assertTrue(link.getListeWFToAdd().isEmpty());
    }
}
