/*
 * STAND-IN (test source root). Plays, on this machine only, the Wi-Fi modules of software 4 that
 * the HTTP link drives (WF-IS irrigation, WF-OL lighting, WF-MB radio master with its WF-IP
 * children) and the web server of the user's site, with the JDK's com.sun.net.httpserver on port
 * 80:
 * - each module with an address answers at http://<its 127.0.0.x>/v1/module/<mid>/<resource>;
 * - 127.0.0.1 (the value given to fr.welmevio.hote) is the site's web server (header gid: only the
 *   modules of that site, listed by GET /v1/modules) and the install address 192.168.240.1
 *   (no gid header: the module named in the path);
 * - a WF-IP is reached through its WF-MB with ?sn=<its serial>.
 * Each module keeps its own state and answers from it (identity, installation and the networks it
 * sees, irrigation configuration and state with manual runs, relay lines, radio table, detection,
 * firmware received by OTAFU). Errors are {"error":N}: 1 unknown module, 2 bad request, 3 not a
 * module of that site, 4 not in installation. Each module with an address is announced by DNS-SD
 * (JmDNS bound to its address, type HTTP_BaseLink.SERVICE_DNSSD) once annonce() is called.
 * Start: see main(); tests build it in-process.
 */
package fr.welmevio.httplink;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimulateurModulesWF
{
    public static final String ADRESSE_SERVEUR = "127.0.0.1";
    public static final int    PORT            = 80;

    private final List<Module>            mModules   = new ArrayList<Module>();
    private final List<HttpServer>        mServeurs  = new ArrayList<HttpServer>();
    private final Map<Module, ServiceInfo> mServices = new HashMap<Module, ServiceInfo>();
    private final List<JmDNS>             mJmDNS     = new ArrayList<JmDNS>();

    /** One module: what it is, how it is set up, and its live state. */
    public class Module
    {
        public final String mAdresse, mMID, mMSN, mMac;
        public final int    mType, mNbOut;
        public String  mVSoft = "4.2.4", mIHard = "A", mNom, mSSID = "", mWebURL = "", mWebGID = "", mWebSite = "";
        public int     mWebSrv = 0;
        public boolean mbInstallation = false;
        public String  mMotDePasse = "";
        public final List<JSONObject> mHotspots = new ArrayList<JSONObject>();
        // Irrigation: configuration as sent by the app, on/off, manual run, faulty stations
        public JSONObject mConfig;
        public boolean mbON = true;
        public long    mFinArret = 0;                  // 0 = off for good
        public int     mProgramme = -1;
        public List<int[]> mSequence = new ArrayList<int[]>();   // {station 1.., minutes}
        public long    mDebut;
        public final TreeSet<Integer> mDefauts = new TreeSet<Integer>();
        public int     mBatterie = 4, mRssi = 3;
        // Relay lines: configuration, mode 0 off / 1 on / 2 auto, origin, end of a timed on
        public JSONObject mConfigRelais;
        public final int[]  mEtatLigne = { 2, 2, 2, 2 }, mOrigineLigne = { 1, 1, 1, 1 };
        public final long[] mFinLigne = new long[4];
        // Radio master: 8 slots, products in range not associated, detection
        public final Module[] mTable = new Module[8];
        public final List<Module> mVoisins = new ArrayList<Module>();
        public boolean mbDetection = false;
        public int     mCategorie = 0;
        // Firmware images received by the last OTAFU upload, by part name
        public final Map<String, byte[]> mImagesRecues = new LinkedHashMap<String, byte[]>();

        Module(String adresse, String msn, String mid, String mac, String nom)
        {
            mAdresse = adresse; mMSN = msn; mMID = mid; mMac = mac; mNom = nom;
            // Serial: 2 hex digits of type, 2 decimal digits of outputs, then the unit number
            mType  = Integer.parseInt(msn.substring(0, 2), 16);
            mNbOut = Integer.parseInt(msn.substring(2, 4));
            try
            {
                JSONArray valves = new JSONArray(), programmes = new JSONArray(), lignes = new JSONArray();
                for (int i = 0; i < mNbOut; i++)
                    valves.put(new JSONObject().put("Name", "Station " + (i + 1)).put("Pgm", 0).put("Duration", 10));
                for (int p = 0; p < 3; p++)
                    programmes.put(new JSONObject().put("Cycle", 0).put("WeekDays", 127).put("SynchroDay", 0)
                            .put("PeriodLength", 1).put("WaterBudget", 100).put("StartTimes", new JSONArray(new int[] { -1, -1, -1, -1, -1, -1, -1, -1 })));
                mConfig = new JSONObject().put("valves", valves).put("programs", programmes);
                for (int n = 1; n <= 4; n++)
                {
                    JSONArray plages = new JSONArray();
                    for (int s = 0; s < 8; s++)
                        plages.put(new JSONObject().put("FromTime", 1440).put("UptoTime", 1440).put("RunningDays", 0));
                    lignes.put(new JSONObject().put("Number", n).put("Random", 0).put("Name", "ligne " + n).put("Slots", plages));
                }
                mConfigRelais = new JSONObject().put("lines", lignes);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }

        public boolean estWFIP()
        {
            return mType == 242 || mType == 250;
        }
    }

    public SimulateurModulesWF() throws IOException
    {
        ouvre(ADRESSE_SERVEUR);
    }

    /** A module with its own address (127.0.0.x), or null for a WF-IP (then put it in a table or in range). */
    public synchronized Module ajouteModule(String adresse, String msn, String mid, String mac, String nom) throws IOException
    {
        Module module = new Module(adresse, msn, mid, mac, nom);

        if ( adresse != null )
        {
            mModules.add(module);
            if ( !adresse.equals(ADRESSE_SERVEUR) )
                ouvre(adresse);
        }
        return module;
    }

    private void ouvre(String adresse) throws IOException
    {
        HttpServer serveur = HttpServer.create(new InetSocketAddress(adresse, PORT), 0);
        serveur.createContext("/", this::traite);
        serveur.start();
        mServeurs.add(serveur);
    }

    /** Announces every module that has its own address by DNS-SD, JmDNS bound to that address. */
    public synchronized void annonce() throws IOException
    {
        for (Module module : mModules)
        {
            if ( module.mAdresse.equals(ADRESSE_SERVEUR) || mServices.containsKey(module) )
                continue;
            JmDNS jmdns = JmDNS.create(InetAddress.getByName(module.mAdresse), "wf-" + module.mMID);
            ServiceInfo service = ServiceInfo.create(HTTP_BaseLink.SERVICE_DNSSD, module.mMSN, PORT, 0, 0, texteAnnonce(module));
            jmdns.registerService(service);
            mJmDNS.add(jmdns);
            mServices.put(module, service);
        }
    }

    private Map<String, String> texteAnnonce(Module module)
    {
        Map<String, String> texte = new HashMap<String, String>();
        texte.put("msn", module.mMSN);
        texte.put("vsoft", module.mVSoft);
        texte.put("ihard", module.mIHard);
        texte.put("nom", module.mNom);
        texte.put("mid", module.mMID);
        texte.put("macaddr", module.mMac);
        texte.put("installation", module.mbInstallation ? "1" : "0");
        return texte;
    }

    // A module whose name or mode changed announces itself again
    private void reannonce(Module module)
    {
        ServiceInfo service = mServices.get(module);
        if ( service != null )
            service.setText(texteAnnonce(module));
    }

    public synchronized void arrete()
    {
        for (JmDNS jmdns : mJmDNS)
        {
            try
            {
                jmdns.close();
            }
            catch (IOException ignored)
            {
            }
        }
        for (HttpServer serveur : mServeurs)
            serveur.stop(0);
    }

    //##################################
    //#          REQUESTS              #
    //##################################

    private void traite(HttpExchange echange) throws IOException
    {
        int    statut = 200;
        String reponse;
        String type   = "application/json";

        try
        {
            byte[] corps  = litTout(echange.getRequestBody());
            String chemin = echange.getRequestURI().getPath();
            String local  = echange.getLocalAddress().getAddress().getHostAddress();
            String gid    = echange.getRequestHeaders().getFirst("gid");
            boolean bPOST = "POST".equals(echange.getRequestMethod());

            synchronized (this)
            {
                if ( chemin.equals("/v1/modules") )
                    reponse = listeDuSite(gid);
                else if ( chemin.equals("/gainspan/system/fwuploc") || chemin.endsWith("/otafu") && bPOST )
                {
                    Module module = chemin.endsWith("/otafu") ? trouve(local, chemin.split("/")[3], gid) : moduleEnInstallation();
                    type    = "text/html";
                    reponse = "<html><body><div id=\"fwupmsg\">%s</div></body></html>";
                    if ( module == null )
                    {
                        statut  = 404;
                        reponse = String.format(reponse, "Module inconnu");
                    }
                    else if ( !chemin.endsWith("/otafu") && !("Basic " + Base64.getEncoder().encodeToString("USERNAME:PASSWORD".getBytes())).equals(echange.getRequestHeaders().getFirst("Authorization")) )
                    {
                        statut  = 401;
                        echange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"fwuploc\"");
                        reponse = String.format(reponse, "Identification requise");
                    }
                    else
                    {
                        String erreur = recoitImages(module, echange.getRequestHeaders().getFirst("Content-Type"), corps);
                        statut  = erreur == null ? 200 : 400;
                        reponse = String.format(reponse, erreur == null ? "Mise a jour recue : " + module.mImagesRecues.keySet() : erreur);
                    }
                }
                else if ( chemin.startsWith("/v1/module/") && chemin.split("/").length == 5 )
                {
                    String[] parties = chemin.split("/");
                    Module module = trouve(local, parties[3], gid);
                    String sn = echange.getRequestURI().getQuery();

                    if ( module != null && sn != null && sn.startsWith("sn=") )
                        module = enfant(module, sn.substring(3));

                    if ( module == null )
                        reponse = erreur(gid != null && local.equals(ADRESSE_SERVEUR) && parMID(parties[3]) != null ? 3 : 1);
                    else
                        reponse = ressource(module, parties[4], bPOST ? new JSONObject(new String(corps, StandardCharsets.UTF_8)) : null);
                }
                else
                {
                    statut  = 404;
                    reponse = "";
                }
            }
        }
        catch (Exception e)
        {
            reponse = erreur(2);
        }

        byte[] octets = reponse.getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().add("Content-Type", type);
        echange.sendResponseHeaders(statut, octets.length == 0 ? -1 : octets.length);
        try (OutputStream os = echange.getResponseBody())
        {
            os.write(octets);
        }
    }

    private static byte[] litTout(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] tampon = new byte[8192];
        int n;
        while ((n = is.read(tampon)) > 0)
            bos.write(tampon, 0, n);
        return bos.toByteArray();
    }

    private static String erreur(int code)
    {
        return "{\"error\":" + code + "}";
    }

    private Module parMID(String mid)
    {
        for (Module module : mModules)
            if ( module.mMID.equals(mid) )
                return module;
        return null;
    }

    // At a module's address only that module answers; at the server, the module of the path, of
    // the site given by gid if any
    private Module trouve(String local, String mid, String gid)
    {
        Module module = parMID(mid);

        if ( module == null )
            return null;
        if ( !local.equals(ADRESSE_SERVEUR) )
            return module.mAdresse.equals(local) ? module : null;
        if ( gid != null && (module.mWebSrv == 0 || !module.mWebGID.equals(gid)) )
            return null;
        return module;
    }

    private Module moduleEnInstallation()
    {
        for (Module module : mModules)
            if ( module.mbInstallation )
                return module;
        return null;
    }

    private static Module enfant(Module maitre, String sn)
    {
        for (Module module : maitre.mTable)
            if ( module != null && module.mMSN.equals(sn) )
                return module;
        return null;
    }

    private String listeDuSite(String gid)
    {
        if ( gid == null || gid.isEmpty() )
            return erreur(3);
        JSONArray mids = new JSONArray();
        for (Module module : mModules)
            if ( module.mWebSrv != 0 && module.mWebGID.equals(gid) )
                mids.put(module.mMID);
        return "{\"modules\":" + mids + "}";
    }

    private String ressource(Module m, String ressource, JSONObject requete) throws Exception
    {
        boolean irrigation = m.mType == 18 || m.estWFIP(), relais = m.mType == 67, maitre = m.mType == 1 || m.mType == 9;

        switch (ressource)
        {
            case "information":
                if ( requete != null && requete.has("nom") )
                    m.mNom = requete.getString("nom");
                else if ( requete != null )
                {
                    m.mWebSrv  = requete.getInt("websrv");
                    m.mWebURL  = requete.getString("weburl");
                    m.mWebGID  = requete.getString("webgid");
                    m.mWebSite = requete.getString("website");
                }
                reannonce(m);
                return information(m).toString();

            case "installation":
                if ( !m.mbInstallation )
                    return erreur(4);
                if ( requete == null )
                {
                    JSONArray hotspots = new JSONArray();
                    for (JSONObject hotspot : m.mHotspots)
                        hotspots.put(hotspot);
                    return information(m).put("hotspots", hotspots).toString();
                }
                return installe(m, requete);

            case "abortinst":
                if ( !m.mbInstallation )
                    return erreur(4);
                m.mbInstallation = false;
                reannonce(m);
                return "{}";

            case "otafu":
                return "{\"parts\":[\"app1\",\"app2\",\"wlan\",\"webimage\"]}";

            case "irricfg":
                if ( !irrigation )
                    return erreur(2);
                if ( requete == null )
                    return m.mConfig.toString();
                if ( !configurationValide(m, requete) )
                    return erreur(2);
                // The app always sends its 12 (WF-IS) or 6 (WF-IP) stations; the module keeps its own
                JSONArray valves = new JSONArray();
                for (int i = 0; i < m.mNbOut; i++)
                    valves.put(requete.getJSONArray("valves").get(i));
                m.mConfig = requete.put("valves", valves);
                return "{}";

            case "irristate":
                if ( !irrigation )
                    return erreur(2);
                if ( requete != null )
                    changeEtat(m, requete.getInt("state"), requete.optInt("raindelay", 255));
                return etatIrrigation(m);

            case "irricontrol":
                return irrigation ? commande(m, requete) : erreur(2);

            case "relaycfg":
                if ( !relais )
                    return erreur(2);
                if ( requete == null )
                    return m.mConfigRelais.toString();
                if ( requete.getJSONArray("lines").length() != 4 )
                    return erreur(2);
                m.mConfigRelais = requete;
                return "{}";

            case "relaystate":
            case "relaycontrol":
                if ( !relais )
                    return erreur(2);
                if ( requete != null )
                    commandeLignes(m, requete.getJSONArray("lines"));
                return etatLignes(m);

            case "inventory":
                if ( !maitre )
                    return erreur(2);
                if ( requete != null && !associe(m, requete.getInt("association") == 1, requete.getJSONArray("msn")) )
                    return erreur(2);
                return inventaire(m);

            case "detection":
                if ( !maitre )
                    return erreur(2);
                if ( requete != null )
                {
                    m.mbDetection = requete.getInt("detection") == 1;
                    m.mCategorie  = requete.getInt("categorie");
                }
                return detection(m);

            default:
                return erreur(2);
        }
    }

    private static JSONObject information(Module m) throws Exception
    {
        return new JSONObject().put("mid", m.mMID).put("mtype", m.mType).put("nbout", m.mNbOut)
                .put("adressemac", m.mMac).put("msn", m.mMSN).put("vsoft", m.mVSoft).put("ihard", m.mIHard)
                .put("nom", m.mNom).put("ssid", m.mSSID).put("websrv", m.mWebSrv).put("weburl", m.mWebURL)
                .put("webgid", m.mWebGID).put("website", m.mWebSite);
    }

    // Access point (mode 0): its own network; client (mode 1): a network that it sees
    private String installe(Module m, JSONObject requete) throws Exception
    {
        String pwd = requete.getString("pwd");

        if ( requete.getInt("mode") == 0 )
        {
            int canal = requete.getInt("canal");
            String securite = requete.getString("securite");
            if ( canal < 1 || canal > 11 || requete.getString("ssid").isEmpty()
                 || !(securite.isEmpty() || securite.equals("WPA2") && pwd.length() >= 8) )
                return erreur(2);
            m.mNom  = requete.getString("nom");
            m.mSSID = requete.getString("ssid");
        }
        else
        {
            boolean vu = false;
            for (JSONObject hotspot : m.mHotspots)
                vu |= hotspot.getString("ssid").equals(requete.getString("ssidname"));
            if ( !vu || !requete.getString("msn").equals(m.mMSN) )
                return erreur(2);
            m.mNom  = requete.getString("name");
            m.mSSID = requete.getString("ssidname");
        }
        // The password is only stored, and nothing here joins or creates a Wi-Fi network. After
        // installation the module keeps answering at its loopback address, and leaving
        // installation mode changes only its state and the announced installation flag.
        m.mMotDePasse    = pwd;
        m.mbInstallation = false;
        reannonce(m);
        return "{}";
    }

    private static boolean configurationValide(Module m, JSONObject config) throws Exception
    {
        JSONArray valves = config.getJSONArray("valves"), programmes = config.getJSONArray("programs");

        if ( valves.length() < m.mNbOut || programmes.length() != 3 )
            return false;
        for (int i = 0; i < m.mNbOut; i++)
        {
            JSONObject valve = valves.getJSONObject(i);
            if ( valve.getString("Name").length() > 12 || valve.getInt("Pgm") < 0 || valve.getInt("Pgm") > 2
                 || valve.getInt("Duration") < 0 || valve.getInt("Duration") > 720 )
                return false;
        }
        for (int p = 0; p < 3; p++)
        {
            JSONObject programme = programmes.getJSONObject(p);
            JSONArray departs = programme.getJSONArray("StartTimes");
            if ( programme.getInt("Cycle") < 0 || programme.getInt("Cycle") > 4 || departs.length() != 8 )
                return false;
            for (int i = 0; i < 8; i++)
                if ( departs.getInt(i) < -1 || departs.getInt(i) >= 1440 )
                    return false;
        }
        return true;
    }

    private static void changeEtat(Module m, int etat, int raindelay)
    {
        m.mbON = etat == 1;
        m.mFinArret = (m.mbON || raindelay == 255) ? 0 : System.currentTimeMillis() + raindelay * 86400000L;
        // Switching off stops the run under way
        if ( !m.mbON )
            m.mSequence.clear();
    }

    // The station under way and its minutes left, or null
    private static int[] enCours(Module m)
    {
        long minutes = (System.currentTimeMillis() - m.mDebut) / 60000;
        for (int[] pas : m.mSequence)
        {
            if ( minutes < pas[1] )
                return new int[] { pas[0], (int) (pas[1] - minutes) };
            minutes -= pas[1];
        }
        m.mSequence.clear();
        return null;
    }

    private static String etatIrrigation(Module m) throws Exception
    {
        // An off for some days ends by itself
        if ( !m.mbON && m.mFinArret != 0 && System.currentTimeMillis() >= m.mFinArret )
            changeEtat(m, 1, 0);

        JSONObject etat = new JSONObject().put("state", m.mbON ? 1 : 0);
        int[] pas = enCours(m);

        if ( !m.mbON )
            etat.put("raindelay", m.mFinArret == 0 ? 255 : (int) ((m.mFinArret - System.currentTimeMillis() + 86399999L) / 86400000L));
        etat.put("origin", pas == null ? 1 : 0);
        etat.put("program", pas == null ? -1 : m.mProgramme);
        etat.put("station", pas == null ? 0 : pas[0]);
        etat.put("time", pas == null ? "00:00" : String.format("%02d:%02d", pas[1] / 60, pas[1] % 60));
        if ( m.estWFIP() )
            etat.put("battery", m.mBatterie).put("rssi", m.mRssi);
        if ( !m.mDefauts.isEmpty() )
            etat.put("default", new JSONArray(m.mDefauts));
        return etat.toString();
    }

    // 0 stop, 1 test of every station, 2 one station, 3 one program, 4 acknowledge a fault
    private static String commande(Module m, JSONObject requete) throws Exception
    {
        int commande = requete.getInt("command");
        JSONArray valves = m.mConfig.getJSONArray("valves");
        List<int[]> sequence = new ArrayList<int[]>();
        int programme = -1;

        if ( commande == 1 || commande == 2 )
        {
            String[] hhmm = requete.getString("time").split(":");
            int minutes = Integer.parseInt(hhmm[0]) * 60 + Integer.parseInt(hhmm[1]);
            if ( minutes <= 0 )
                return erreur(2);
            for (int s = 1; s <= m.mNbOut; s++)
                if ( commande == 1 || s == requete.getInt("station") )
                    sequence.add(new int[] { s, minutes });
        }
        else if ( commande == 3 )
        {
            programme = requete.getInt("program");
            for (int i = 0; i < valves.length(); i++)
                if ( valves.getJSONObject(i).getInt("Pgm") == programme && valves.getJSONObject(i).getInt("Duration") > 0 )
                    sequence.add(new int[] { i + 1, valves.getJSONObject(i).getInt("Duration") });
        }
        else if ( commande == 4 )
        {
            if ( requete.getInt("station") < 1 || requete.getInt("station") > m.mNbOut )
                return erreur(2);
            m.mDefauts.remove(requete.getInt("station"));
            return "{}";
        }
        else if ( commande != 0 )
            return erreur(2);

        if ( commande != 0 && sequence.isEmpty() )
            return erreur(2);
        m.mSequence  = sequence;
        m.mProgramme = programme;
        m.mDebut     = System.currentTimeMillis();
        return "{}";
    }

    private static void commandeLignes(Module m, JSONArray lignes) throws Exception
    {
        for (int i = 0; i < lignes.length(); i++)
        {
            JSONObject ligne = lignes.getJSONObject(i);
            int n = ligne.getInt("n") - 1, etat = ligne.getInt("state"), minutes = ligne.optInt("time", 0);
            if ( n < 0 || n > 3 || etat < 0 || etat > 2 )
                throw new IllegalArgumentException();
            m.mEtatLigne[n]    = etat;
            m.mOrigineLigne[n] = etat == 2 ? 1 : 0;
            m.mFinLigne[n]     = (etat == 1 && minutes > 0) ? System.currentTimeMillis() + minutes * 60000L : 0;
        }
    }

    private static String etatLignes(Module m) throws Exception
    {
        JSONArray lignes = new JSONArray();
        long maintenant = System.currentTimeMillis();

        for (int n = 0; n < 4; n++)
        {
            // A timed on ends and the line goes back to its configuration
            if ( m.mFinLigne[n] != 0 && maintenant >= m.mFinLigne[n] )
            {
                m.mEtatLigne[n] = 2;
                m.mOrigineLigne[n] = 1;
                m.mFinLigne[n] = 0;
            }
            int reste = m.mFinLigne[n] == 0 ? 0 : (int) ((m.mFinLigne[n] - maintenant + 59999) / 60000);
            lignes.put(new JSONObject().put("n", n + 1).put("state", m.mEtatLigne[n]).put("origin", m.mOrigineLigne[n]).put("time", reste));
        }
        return new JSONObject().put("lines", lignes).toString();
    }

    private static String inventaire(Module m) throws Exception
    {
        JSONArray cases = new JSONArray();
        for (Module ip : m.mTable)
            cases.put(new JSONObject().put("mtype", ip == null ? 242 : ip.mType).put("mnbout", ip == null ? 0 : ip.mNbOut)
                    .put("msn", ip == null ? "" : ip.mMSN).put("name", ip == null ? "" : ip.mNom));
        return new JSONObject().put("wfxpx", cases).toString();
    }

    // Association takes products in range into free slots; dissociation puts them back in range
    private static boolean associe(Module m, boolean association, JSONArray msns) throws Exception
    {
        for (int i = 0; i < msns.length(); i++)
        {
            String msn = msns.getString(i);
            if ( msn.isEmpty() )
                continue;
            Module ip = null;
            for (Module voisin : (association ? m.mVoisins : java.util.Arrays.asList(m.mTable)))
                if ( voisin != null && voisin.mMSN.equals(msn) )
                    ip = voisin;
            if ( ip == null )
                return false;
            int libre = 0;
            while (libre < 8 && m.mTable[libre] != (association ? null : ip))
                libre++;
            if ( libre == 8 )
                return false;
            m.mTable[libre] = association ? ip : null;
            if ( association )
                m.mVoisins.remove(ip);
            else
                m.mVoisins.add(ip);
        }
        return true;
    }

    // While detection runs, the first product in range of the category asked for is detected
    private static String detection(Module m) throws Exception
    {
        Module detecte = null;
        if ( m.mbDetection )
            for (Module voisin : m.mVoisins)
                if ( detecte == null && (m.mCategorie != 1 || voisin.estWFIP()) )
                    detecte = voisin;
        return new JSONObject().put("detection", m.mbDetection ? 1 : 0).put("categorie", m.mCategorie)
                .put("msn", detecte == null ? "" : detecte.mMSN).put("nom", detecte == null ? "" : detecte.mNom)
                .put("type", detecte == null ? "" : (detecte.mType == 242 ? "WF-IP EU" : "WF-IP US")).toString();
    }

    // multipart/form-data: parts app1, app2, wlan in that order, then an optional webimage; each
    // named with a file and not empty, the body ending with the closing boundary
    private static String recoitImages(Module m, String contentType, byte[] corps)
    {
        if ( contentType == null || !contentType.startsWith("multipart/form-data") || !contentType.contains("boundary=") )
            return "Pas un envoi multipart";
        byte[] limite = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parties = new LinkedHashMap<String, byte[]>();
        int pos = cherche(corps, limite, 0);

        while (pos >= 0)
        {
            int debut = pos + limite.length;
            if ( debut + 2 <= corps.length && corps[debut] == '-' && corps[debut + 1] == '-' )
                break;
            int finEntetes = cherche(corps, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), debut);
            int suivant = cherche(corps, limite, debut);
            if ( finEntetes < 0 || suivant < 0 )
                return "Envoi incomplet";
            String entetes = new String(corps, debut, finEntetes - debut, StandardCharsets.ISO_8859_1);
            int nom = entetes.indexOf("name=\"");
            if ( nom < 0 || !entetes.contains("filename=\"") )
                return "Partie sans nom de fichier";
            byte[] donnees = java.util.Arrays.copyOfRange(corps, finEntetes + 4, suivant - 2);
            parties.put(entetes.substring(nom + 6, entetes.indexOf('"', nom + 6)), donnees);
            pos = suivant;
        }
        if ( pos < 0 )
            return "Envoi incomplet";

        List<String> noms = new ArrayList<String>(parties.keySet());
        if ( !noms.equals(java.util.Arrays.asList("app1", "app2", "wlan")) && !noms.equals(java.util.Arrays.asList("app1", "app2", "wlan", "webimage")) )
            return "Parties attendues : app1, app2, wlan [, webimage]";
        for (Map.Entry<String, byte[]> partie : parties.entrySet())
            if ( partie.getValue().length == 0 )
                return "Image vide : " + partie.getKey();
        m.mImagesRecues.clear();
        m.mImagesRecues.putAll(parties);
        return null;
    }

    private static int cherche(byte[] corps, byte[] motif, int depuis)
    {
        for (int i = depuis; i <= corps.length - motif.length; i++)
        {
            int j = 0;
            while (j < motif.length && corps[i + j] == motif[j])
                j++;
            if ( j == motif.length )
                return i;
        }
        return -1;
    }

    /**
     * Start: java ... fr.welmevio.httplink.SimulateurModulesWF [gid]. Serves the site and the
     * install address on 127.0.0.1 (run the app with -Dfr.welmevio.hote=127.0.0.1), a WF-IS on
     * 127.0.0.2, a WF-OL on 127.0.0.3, a WF-MB EU with one WF-IP associated and one in range on
     * 127.0.0.4, and a WF-IS in installation on 127.0.0.5, announced by DNS-SD. With a gid, the
     * first three are modules of that site.
     */
    public static void main(String[] args) throws Exception
    {
        SimulateurModulesWF sim = new SimulateurModulesWF();
        Module is = sim.ajouteModule("127.0.0.2", "12120000000001", "0000000001", "58:B9:61:00:00:01", "Jardin");
        Module ol = sim.ajouteModule("127.0.0.3", "43040000000002", "0000000002", "58:B9:61:00:00:02", "Eclairage");
        Module mb = sim.ajouteModule("127.0.0.4", "01000000000003", "0000000003", "58:B9:61:00:00:03", "Maitre radio");
        Module inst = sim.ajouteModule("127.0.0.5", "12060000000004", "0000000004", "58:B9:61:00:00:04", "");

        mb.mTable[0] = sim.ajouteModule(null, "F2060000000005", "", "", "Potager");
        mb.mVoisins.add(sim.ajouteModule(null, "F2060000000006", "", "", "Verger"));
        is.mDefauts.add(3);
        inst.mbInstallation = true;
        inst.mHotspots.add(new JSONObject().put("ssid", "Maison").put("securite", "WPA2").put("rssi", -62).put("canal", 6));
        inst.mHotspots.add(new JSONObject().put("ssid", "Voisin").put("securite", "SANS").put("rssi", -83).put("canal", 11));
        if ( args.length > 0 )
        {
            for (Module module : new Module[] { is, ol, mb })
            {
                module.mWebSrv = 1;
                module.mWebURL = "apiwf.welmevio.fr";
                module.mWebGID = args[0];
                module.mWebSite = "Maison";
            }
        }
        sim.annonce();
        System.out.println("SimulateurModulesWF: site and install address on 127.0.0.1:80, modules on 127.0.0.2-5:80, DNS-SD "
                + HTTP_BaseLink.SERVICE_DNSSD);
        Thread.currentThread().join();
    }
}
