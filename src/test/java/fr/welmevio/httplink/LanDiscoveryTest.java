/*
 * Checks that HTTP_BaseLink.decouvreLAN finds the modules that SimulateurModulesWF announces over
 * DNS-SD and reports each one as a UnWFForAdd through a Handler. The simulator announces two
 * modules, and the shadow Wi-Fi info points the link at 127.0.0.1. The main looper is then idled
 * until a message with what 10 arrives. Messages with what 9 carry the modules found, and each is
 * checked field by field against what the simulator was given.
 */
package fr.welmevio.httplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.welmevio.wfblbases.UnWFForAdd;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * DNS-SD discovery of the modules that SimulateurModulesWF announces. Multicast must stay on this
 * machine: run it in a private network namespace with loopback multicast (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LanDiscoveryTest {

    @Test
    public void discoveryFindsTheAnnouncedModules() throws Exception {
        SimulateurModulesWF sim = new SimulateurModulesWF();
        try {
            sim.ajouteModule("127.0.0.2", "12120000000001", "0000000001", "58:B9:61:00:00:01", "Jardin");
            // The second module has an empty name and its installation flag set before annonce, so
            // both values of mbInstallation and an empty name are covered.
            SimulateurModulesWF.Module inst = sim.ajouteModule("127.0.0.5", "43040000000004", "0000000004", "58:B9:61:00:00:04", "");
            inst.mbInstallation = true;
            sim.annonce();

            // the phone's Wi-Fi address, where the link binds JmDNS
            WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(wifi).setConnectionInfo(info);

            ArrayList<Message> recus = new ArrayList<>();
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Message.obtain copies the message because the looper recycles the original
                    // once handleMessage returns; keeping msg itself would leave its fields reset.
                    recus.add(Message.obtain(msg));
                }
            };
            HTTP_BaseLink link = new HTTP_BaseLink(RuntimeEnvironment.getApplication());
            assertTrue(link.decouvreLAN(handler));

            long fin = System.currentTimeMillis() + 20000;
            // Loops until the latest message has what 10 or 20 s of real time pass. idle() runs
            // the posted messages and the sleep gives the discovery threads time; on timeout the
            // asserts below fail.
            while ((recus.isEmpty() || recus.get(recus.size() - 1).what != 10) && System.currentTimeMillis() < fin) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertFalse(recus.isEmpty());
            assertEquals(10, recus.get(recus.size() - 1).what);

            // Keyed by MAC, so a module reported twice counts once; a size of 2 then means exactly
            // the two announced modules.
            Map<String, UnWFForAdd> parMac = new HashMap<>();
            for (Message msg : recus)
                if (msg.what == 9)
                    parMac.put(((UnWFForAdd) msg.obj).mMacAddr, (UnWFForAdd) msg.obj);
            assertEquals(2, parMac.size());
            assertEquals(2, link.getListeWFToAdd().size());

            UnWFForAdd is = parMac.get("58:B9:61:00:00:01");
            assertEquals("127.0.0.2", is.mAdIP);
            assertEquals("0000000001", is.mMID);
            // The expected 18 here and 67 below equal 0x12 and 0x43, the first two digits of the
            // serials passed to ajouteModule.
            assertEquals(18, is.mMType);
            assertEquals(12, is.mNbVoies);
            assertEquals("4.2.4", is.mVSoft);
            assertEquals("Jardin", is.mNom);
            assertFalse(is.mbInstallation);

            UnWFForAdd ol = parMac.get("58:B9:61:00:00:04");
            assertEquals(67, ol.mMType);
            assertEquals("", ol.mNom);
            assertTrue(ol.mbInstallation);
        } finally {
            // Runs even when an assert fails, so the simulator's announcements do not outlive the
            // test.
            sim.arrete();
        }
    }
}
