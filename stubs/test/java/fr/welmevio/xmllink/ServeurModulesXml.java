/*
 * Stand-in (test source root): plays first generation Wi-Fi modules (WF-IS irrigation, WF-OL
 * lighting, WF-MB base station with its WF-IP children, any of them in install mode) for the XML
 * link over TCP of fr.welmevio.xmllink. One TCP server per module on a loopback address 127.0.0.x,
 * port CtesXMLWF.PORT_XML: it reads one request document (up to </wfbe>), answers one document from
 * the module's state, and closes. The state changes as a module's would: a configuration written
 * is read back, a manual start shows in the status, a detection finds a product that association
 * then lists, an install request takes the module out of install mode.
 *
 * Start: java -cp target/classes:target/test-classes fr.welmevio.xmllink.ServeurModulesXml
 *        [ip=SN[:installation][+childSN...] ...]   (without argument: the default modules below)
 * In a test: new ServeurModulesXml(), ajouteModule(ip, sn), demarre(), arrete().
 */
package fr.welmevio.xmllink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServeurModulesXml {

    static final List<String> CYCLES = Arrays.asList("perso", "pairs", "impairs", "impairs 31", "periodique");
    static final List<String> JOURS = Arrays.asList("Lu", "Ma", "Me", "Je", "Ve", "Sa", "Di");
    static final int TAILLE_NOM = 32;
    // a detection that finds nothing ends after this time
    static final long DUREE_DETECTION = 60000;

    /** One module and its state. */
    public static class Module {
        public final String numeroSerie;
        public final String prefixe;
        public final int nbSorties;
        public String nom;
        public String adresseMac;
        public String logiciel = "1.3";
        public String materiel = "A";
        public String ssid = "";
        public boolean enInstallation;
        // ssid, securite (SANS, WEP, WPA2), rssi (dBm), canal: the networks seen in install mode
        public final List<String[]> hotspots = new ArrayList<String[]>();

        // irrigation (WF-IS, WF-IP)
        final String[] voieNom = new String[12];
        final char[] voiePgm = new char[12];
        final int[] voieDuree = new int[12];
        final Programme[] programmes = new Programme[3];
        public long arretJusqua;     // OFF: until (ms), Long.MAX_VALUE without delay, 0 = ON
        final List<int[]> sequence = new ArrayList<int[]>(); // {voie 1-based, minutes}
        long debutSequence;
        char pgmEnCours;             // 0 when the sequence is not a programme
        final TreeSet<Integer> defauts = new TreeSet<Integer>();
        public int batterie = 5;

        // lighting (WF-OL)
        final Ligne[] lignes = new Ligne[4];

        // base station (WF-MB)
        public final List<Module> enfants = new ArrayList<Module>();
        public final List<Module> voisins = new ArrayList<Module>();
        boolean detectionEnCours;
        long debutDetection;
        Module detecte;

        public Module(String sn) {
            numeroSerie = sn;
            prefixe = sn.substring(0, 2);
            nbSorties = Math.min(12, Integer.parseInt(sn.substring(2, 4)));
            adresseMac = "58B961" + sn.substring(sn.length() - 6);
            nom = libelleType() + " " + sn.substring(sn.length() - 4);
            for (int i = 0; i < 12; i++) {
                voieNom[i] = "Voie " + (i + 1);
                voiePgm[i] = 'A';
                voieDuree[i] = 10;
            }
            for (int p = 0; p < 3; p++)
                programmes[p] = new Programme();
            for (int l = 0; l < 4; l++)
                lignes[l] = new Ligne(l + 1);
            // Every module reports these same three networks, whatever is actually in range,
            // whereas a real Wi-Fi module in install mode lists the networks its own scan finds.
            hotspots.add(new String[] {"MaisonWifi", "WPA2", "-62", "6"});
            hotspots.add(new String[] {"Voisins", "WEP", "-83", "11"});
            hotspots.add(new String[] {"Ouvert", "SANS", "-75", "1"});
        }
        boolean estIrrigation() { return prefixe.equals("12") || estWFIP(); }
        boolean estWFIP() { return prefixe.equals("F2") || prefixe.equals("FA"); }
        boolean estEclairage() { return prefixe.equals("43"); }
        boolean estBorne() { return prefixe.equals("01") || prefixe.equals("09"); }
        String libelleType() {
            return estBorne() ? "WF-MB" : estEclairage() ? "WF-OL" : estWFIP() ? "WF-IP" : "WF-IS";
        }
        /** A WF-IP within radio range of this base station, not associated yet. */
        public Module ajouteVoisin(String sn) {
            Module voisin = new Module(sn);
            voisins.add(voisin);
            return voisin;
        }
        Module enfant(String sn) {
            for (Module e : enfants)
                if (e.numeroSerie.equalsIgnoreCase(sn))
                    return e;
            return null;
        }
    }

    static class Programme {
        int waterBudget = 100;
        String cycle = "perso";
        final List<String> jours = new ArrayList<String>();
        int periodeDuree = 2, periodeSynchro = 0;
        final List<String> departs = new ArrayList<String>();
    }

    static class Ligne {
        final int num;
        String nom;
        boolean aleatoire;
        final String[][] plages = new String[8][];  // {debut, fin, jours} or null
        String mode = "auto";       // auto, arret, marche
        String origine = "auto";
        long finMarche;             // end of marche (ms), 0 = no end
        Ligne(int n) { num = n; nom = "ligne " + n; }
    }

    /** A request that the module refuses: its text goes back in an erreur element. */
    static class Refus extends Exception {
        Refus(String libelle) { super(libelle); }
    }

    private final Map<String, Module> mModules = new LinkedHashMap<String, Module>();
    private final List<ServerSocket> mServeurs = new ArrayList<ServerSocket>();
    private volatile boolean mArrete;

    public Module ajouteModule(String ip, String sn) {
        Module m = new Module(sn);
        mModules.put(ip, m);
        return m;
    }

    public void demarre() throws IOException {
        for (Map.Entry<String, Module> e : mModules.entrySet()) {
            final ServerSocket serveur = new ServerSocket();
            serveur.setReuseAddress(true);
            serveur.bind(new InetSocketAddress(InetAddress.getByName(e.getKey()), CtesXMLWF.PORT_XML));
            mServeurs.add(serveur);
            final Module module = e.getValue();
            Thread t = new Thread(new Runnable() {
                public void run() { ecoute(serveur, module); }
            }, "module " + module.numeroSerie);
            t.setDaemon(true);
            t.start();
        }
    }

    public void arrete() {
        mArrete = true;
        for (ServerSocket s : mServeurs) {
            try { s.close(); } catch (IOException e) { }
        }
        mServeurs.clear();
    }

    private void ecoute(ServerSocket serveur, Module module) {
        while (!mArrete) {
            try {
                Socket client = serveur.accept();
                try {
                    client.setSoTimeout(10000);
                    String requete = litDocument(client.getInputStream());
                    String reponse;
                    synchronized (module) {
                        reponse = traite(module, requete);
                    }
                    client.getOutputStream().write(reponse.getBytes("UTF-8"));
                    client.getOutputStream().flush();
                } finally {
                    client.close();
                }
            } catch (IOException e) {
                // connection lost, or server closed
            }
        }
    }

    static String litDocument(InputStream in) throws IOException {
        ByteArrayOutputStream recu = new ByteArrayOutputStream();
        byte[] tampon = new byte[1024];
        int n;
        while ((n = in.read(tampon)) > 0) {
            recu.write(tampon, 0, n);
            if (recu.toString("UTF-8").contains(CtesXMLWF.FIN_DOCUMENT))
                break;
        }
        return recu.toString("UTF-8");
    }

    // ------------------------------------------------------------------ requests

    String traite(Module m, String requete) {
        Element racine;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(requete.getBytes("UTF-8")));
            racine = doc.getDocumentElement();
        } catch (Exception e) {
            return erreur(m, "document invalide");
        }
        String commande = racine.getAttribute("commande");
        String sn = racine.getAttribute("numeroserie");
        Module cible = m;
        if (!sn.isEmpty() && !sn.equalsIgnoreCase(m.numeroSerie)) {
            cible = m.enfant(sn);
            if (cible == null)
                return erreur(m, "numéro de série inconnu");
        }
        boolean commandeInstallation = commande.equals("pointacces") || commande.equals("client")
                || commande.equals("annulinstallation");
        if (m.enInstallation && !commandeInstallation && !commande.equals("identification"))
            return erreur(m, "module en installation");
        if (!m.enInstallation && commandeInstallation)
            return erreur(m, "module hors installation");
        try {
            switch (commande) {
                case "identification":
                    return reponse(m, informations(m) + (m.enInstallation ? hotspots(m) : ""));
                case "lecture":
                    if (cible.estIrrigation())
                        return reponse(cible, informations(cible) + irrigation(cible));
                    if (cible.estEclairage())
                        return reponse(cible, informations(cible) + lignes(cible));
                    return reponse(cible, informations(cible));
                case "statut":
                    return reponse(cible, informations(cible) + statut(cible));
                case "configuration":
                    configure(cible, racine);
                    return reponse(cible, informations(cible));
                case "manuel":
                    if (!cible.estIrrigation())
                        throw new Refus("commande inconnue");
                    manuel(cible, premier(racine, "action"));
                    return reponse(cible, informations(cible) + statut(cible));
                case "inventaire":
                case "detection":
                case "annuldetection":
                case "etatdetection":
                case "association":
                case "dissociation":
                    if (!cible.estBorne())
                        throw new Refus("commande inconnue");
                    return reponse(cible, borne(cible, commande, racine));
                case "pointacces":
                case "client":
                case "annulinstallation":
                    installe(m, commande, racine);
                    return reponse(m, informations(m));
                default:
                    throw new Refus("commande inconnue");
            }
        } catch (Refus r) {
            return erreur(m, r.getMessage());
        } catch (RuntimeException e) {
            return erreur(m, "paramètre invalide");
        }
    }

    // ------------------------------------------------------------------ answers

    static String reponse(Module m, String contenu) {
        return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe numeroserie=\"%s\">%s</wfbe>",
                m.numeroSerie, contenu);
    }

    static String erreur(Module m, String libelle) {
        return reponse(m, String.format("<erreurs><erreur libelle=\"%s\"/></erreurs>", xml(libelle)));
    }

    static String informations(Module m) {
        return String.format("<informations nom=\"%s\" adressemac=\"%s\" software=\"%s\" hardware=\"%s\" ssid=\"%s\"/>",
                xml(m.nom), m.adresseMac, m.logiciel, m.materiel, xml(m.ssid));
    }

    static String hotspots(Module m) {
        StringBuilder r = new StringBuilder("<hotspots>");
        for (String[] h : m.hotspots)
            r.append(String.format("<hotspot ssid=\"%s\" securite=\"%s\" rssi=\"%s\" canal=\"%s\"/>", xml(h[0]), h[1], h[2], h[3]));
        return r.append("</hotspots>").toString();
    }

    static String irrigation(Module m) {
        StringBuilder r = new StringBuilder("<irrigation><voies>");
        for (int i = 0; i < m.nbSorties; i++)
            r.append(String.format("<voie num=\"%d\" nom=\"%s\" programme=\"%c\" duree=\"%s\"/>",
                    i + 1, xml(m.voieNom[i]), m.voiePgm[i], hhmm(m.voieDuree[i])));
        r.append("</voies><programmes>");
        for (int p = 0; p < 3; p++) {
            Programme pg = m.programmes[p];
            r.append(String.format("<programme type=\"%c\" waterbudget=\"%d\"><cycle type=\"%s\">", 'A' + p, pg.waterBudget, pg.cycle));
            if (pg.cycle.equals("perso")) {
                r.append("<jours>");
                for (String j : pg.jours)
                    r.append(String.format("<jour val=\"%s\"/>", j));
                r.append("</jours>");
            }
            if (pg.cycle.equals("periodique"))
                r.append(String.format("<periode duree=\"%d\" synchro=\"%d\"/>", pg.periodeDuree, pg.periodeSynchro));
            r.append("</cycle><departs>");
            for (String d : pg.departs)
                r.append(String.format("<depart heure=\"%s\"/>", d));
            r.append("</departs></programme>");
        }
        return r.append("</programmes></irrigation>").toString();
    }

    static String lignes(Module m) {
        StringBuilder r = new StringBuilder("<lignes>");
        for (Ligne l : m.lignes) {
            r.append(String.format("<ligne num=\"%d\" nom=\"%s\" aleatoire=\"%d\">", l.num, xml(l.nom), l.aleatoire ? 1 : 0));
            for (int s = 0; s < 8; s++)
                if (l.plages[s] != null)
                    r.append(String.format("<plage num=\"%d\" debut=\"%s\" fin=\"%s\" jours=\"%s\"/>", s + 1,
                            l.plages[s][0], l.plages[s][1], l.plages[s][2]));
            r.append("</ligne>");
        }
        return r.append("</lignes>").toString();
    }

    static String statut(Module m) {
        long maintenant = System.currentTimeMillis();
        StringBuilder r = new StringBuilder();
        if (m.estEclairage()) {
            r.append("<statut>");
            for (Ligne l : m.lignes) {
                if (l.mode.equals("marche") && l.finMarche != 0 && l.finMarche <= maintenant) {
                    l.mode = "auto";
                    l.origine = "auto";
                }
                r.append(String.format("<etatligne num=\"%d\" etat=\"%s\" origine=\"%s\"", l.num, l.mode, l.origine));
                if (l.mode.equals("marche"))
                    r.append(String.format(" dureerestante=\"%s\"", hhmm(l.finMarche == 0 ? 0 : minutesRestantes(l.finMarche - maintenant))));
                r.append("/>");
            }
            return r.append("</statut>").toString();
        }
        // A base station's status here is always ON with a fixed signal level of 4; nothing is
        // measured.
        if (!m.estIrrigation())
            return "<statut><etat>ON</etat><rssi>4</rssi></statut>";

        if (m.arretJusqua != 0 && m.arretJusqua <= maintenant)
            m.arretJusqua = 0;
        r.append(m.estWFIP() && m.batterie <= 1 ? "<statut alarme=\"pile\">" : "<statut>");
        if (m.arretJusqua == 0)
            r.append("<etat>ON</etat>");
        else if (m.arretJusqua == Long.MAX_VALUE)
            r.append("<etat>OFF</etat>");
        else
            r.append(String.format("<etat>OFF</etat><delai>%d</delai>", (m.arretJusqua - maintenant + 86399999L) / 86400000L));
        int[] enCours = voieEnCours(m, maintenant);
        if (enCours != null) {
            r.append("<origine>manuel</origine>");
            if (m.pgmEnCours != 0)
                r.append(String.format("<encourspgm>%c</encourspgm>", m.pgmEnCours));
            r.append(String.format("<encoursvoie>%d</encoursvoie><dureerestante>%s</dureerestante>", enCours[0], hhmm(enCours[1])));
        }
        // The sensor always reads fermee here, whatever the module's input would report.
        r.append("<sonde>fermee</sonde><defautsvoies>");
        StringBuilder defauts = new StringBuilder();
        for (int d : m.defauts)
            defauts.append(defauts.length() > 0 ? "," : "").append(d);
        r.append(defauts).append("</defautsvoies>");
        if (m.estWFIP())
            r.append(String.format("<batterie>%d</batterie>", m.batterie));
        // The signal level is the fixed value 3 for every irrigation module, whereas a real module
        // reports the strength it measures.
        return r.append("<rssi>3</rssi></statut>").toString();
    }

    /** {station 1-based, minutes left} of the running sequence, null when none runs. */
    static int[] voieEnCours(Module m, long maintenant) {
        long ecoule = maintenant - m.debutSequence;
        long fin = 0;
        for (int[] etape : m.sequence) {
            fin += etape[1] * 60000L;
            if (ecoule < fin)
                return new int[] {etape[0], minutesRestantes(fin - ecoule)};
        }
        m.sequence.clear();
        m.pgmEnCours = 0;
        return null;
    }

    static int minutesRestantes(long ms) {
        return (int) ((ms + 59999) / 60000);
    }

    // ------------------------------------------------------------------ changes

    void configure(Module m, Element racine) throws Refus {
        Element nomProduit = premier(racine, "nomproduit");
        String nouveauNom = (nomProduit != null) ? nomProduit.getTextContent() : null;
        if (nouveauNom != null && (nouveauNom.isEmpty() || nouveauNom.length() > TAILLE_NOM))
            throw new Refus("nom invalide");

        if (m.estIrrigation() && premier(racine, "irrigation") != null)
            configureIrrigation(m, premier(racine, "irrigation"));
        if (m.estEclairage())
            configureEclairage(m, racine);
        if (nouveauNom != null)
            m.nom = nouveauNom;
    }

    // checked in whole before anything changes, as a module refuses a bad configuration
    void configureIrrigation(Module m, Element irrigation) throws Refus {
        List<Element> voies = tous(irrigation, "voie");
        for (Element v : voies) {
            int num = Integer.parseInt(v.getAttribute("num"));
            if (num < 1 || num > 12 || !v.getAttribute("programme").matches("[ABC]") || !estHeure(v.getAttribute("duree"), 99))
                throw new Refus("voie invalide");
        }
        List<Element> programmes = tous(irrigation, "programme");
        for (Element p : programmes) {
            Element cycle = premier(p, "cycle");
            if (!p.getAttribute("type").matches("[ABC]") || cycle == null || !CYCLES.contains(cycle.getAttribute("type"))
                    || tous(p, "depart").size() > 8)
                throw new Refus("programme invalide");
            for (Element d : tous(p, "depart"))
                if (!estHeure(d.getAttribute("heure"), 23))
                    throw new Refus("heure de départ invalide");
            for (Element j : tous(p, "jour"))
                if (!JOURS.contains(j.getAttribute("val")))
                    throw new Refus("jour invalide");
            Integer.parseInt(p.getAttribute("waterbudget"));
        }
        for (Element v : voies) {
            int i = Integer.parseInt(v.getAttribute("num")) - 1;
            // a module has no station beyond its outputs
            if (i < m.nbSorties) {
                m.voieNom[i] = v.getAttribute("nom");
                m.voiePgm[i] = v.getAttribute("programme").charAt(0);
                m.voieDuree[i] = minutes(v.getAttribute("duree"));
            }
        }
        for (Element p : programmes) {
            Programme pg = m.programmes[p.getAttribute("type").charAt(0) - 'A'];
            Element cycle = premier(p, "cycle");
            pg.waterBudget = Integer.parseInt(p.getAttribute("waterbudget"));
            pg.cycle = cycle.getAttribute("type");
            pg.jours.clear();
            for (Element j : tous(p, "jour"))
                pg.jours.add(j.getAttribute("val"));
            Element periode = premier(cycle, "periode");
            if (periode != null) {
                pg.periodeDuree = Integer.parseInt(periode.getAttribute("duree"));
                pg.periodeSynchro = Integer.parseInt(periode.getAttribute("synchro"));
            }
            pg.departs.clear();
            for (Element d : tous(p, "depart"))
                pg.departs.add(d.getAttribute("heure"));
            Collections.sort(pg.departs);
        }
    }

    void configureEclairage(Module m, Element racine) throws Refus {
        List<Element> lignes = tous(racine, "ligne");
        for (Element l : lignes) {
            int num = Integer.parseInt(l.getAttribute("num"));
            if (num < 1 || num > 4 || l.getAttribute("nom").length() > TAILLE_NOM)
                throw new Refus("ligne invalide");
            for (Element p : tous(l, "plage")) {
                int s = Integer.parseInt(p.getAttribute("num"));
                int jours = Integer.parseInt(p.getAttribute("jours"));
                if (s < 1 || s > 8 || jours < 0 || jours > 127 || !estHeure(p.getAttribute("debut"), 24) || !estHeure(p.getAttribute("fin"), 24))
                    throw new Refus("plage invalide");
            }
        }
        List<Element> etats = tous(racine, "etatligne");
        for (Element e : etats) {
            int num = Integer.parseInt(e.getAttribute("num"));
            String etat = e.getAttribute("etat");
            if (num < 1 || num > 4 || !(etat.equals("marche") || etat.equals("arret") || etat.equals("auto"))
                    || (etat.equals("marche") && !estHeure(e.getAttribute("duree"), 24)))
                throw new Refus("état de ligne invalide");
        }
        for (Element l : lignes) {
            Ligne ligne = m.lignes[Integer.parseInt(l.getAttribute("num")) - 1];
            ligne.nom = l.getAttribute("nom");
            ligne.aleatoire = l.getAttribute("aleatoire").equals("1");
            Arrays.fill(ligne.plages, null);
            for (Element p : tous(l, "plage"))
                ligne.plages[Integer.parseInt(p.getAttribute("num")) - 1] =
                        new String[] {p.getAttribute("debut"), p.getAttribute("fin"), p.getAttribute("jours")};
        }
        long maintenant = System.currentTimeMillis();
        for (Element e : etats) {
            Ligne ligne = m.lignes[Integer.parseInt(e.getAttribute("num")) - 1];
            String etat = e.getAttribute("etat");
            if (etat.equals(ligne.mode) && !etat.equals("marche"))
                continue;
            ligne.mode = etat;
            ligne.origine = etat.equals("auto") ? "auto" : "manuel";
            int duree = etat.equals("marche") ? minutes(e.getAttribute("duree")) : 0;
            ligne.finMarche = duree > 0 ? maintenant + duree * 60000L : 0;
        }
    }

    void manuel(Module m, Element action) throws Refus {
        if (action == null)
            throw new Refus("action manquante");
        long maintenant = System.currentTimeMillis();
        switch (action.getAttribute("type")) {
            case "ON":
                m.arretJusqua = 0;
                break;
            case "OFF":
                Element delai = premier(action, "delai");
                m.arretJusqua = (delai != null) ? maintenant + Integer.parseInt(delai.getTextContent()) * 86400000L : Long.MAX_VALUE;
                m.sequence.clear();
                break;
            case "ARRET":
                m.sequence.clear();
                m.pgmEnCours = 0;
                break;
            case "TESTVOIES": {
                int duree = minutes(premier(action, "duree").getTextContent());
                lance(m, maintenant, (char) 0);
                for (int i = 1; i <= m.nbSorties; i++)
                    m.sequence.add(new int[] {i, duree});
                break;
            }
            case "LANCERVOIE": {
                int voie = Integer.parseInt(premier(action, "voie").getTextContent());
                if (voie < 1 || voie > m.nbSorties)
                    throw new Refus("voie inconnue");
                lance(m, maintenant, (char) 0);
                m.sequence.add(new int[] {voie, minutes(premier(action, "duree").getTextContent())});
                break;
            }
            case "LANCERPROGRAMME": {
                char pgm = premier(action, "programme").getTextContent().charAt(0);
                if (pgm < 'A' || pgm > 'C')
                    throw new Refus("programme inconnu");
                lance(m, maintenant, pgm);
                int budget = m.programmes[pgm - 'A'].waterBudget;
                for (int i = 0; i < m.nbSorties; i++)
                    if (m.voiePgm[i] == pgm && m.voieDuree[i] * budget / 100 > 0)
                        m.sequence.add(new int[] {i + 1, m.voieDuree[i] * budget / 100});
                break;
            }
            case "VALIDERVOIE":
                m.defauts.remove(Integer.parseInt(premier(action, "voie").getTextContent()));
                break;
            default:
                throw new Refus("action inconnue");
        }
    }

    // a new manual start replaces the running one
    private static void lance(Module m, long maintenant, char pgm) {
        m.sequence.clear();
        m.debutSequence = maintenant;
        m.pgmEnCours = pgm;
    }

    String borne(Module m, String commande, Element racine) throws Refus {
        long maintenant = System.currentTimeMillis();
        StringBuilder r = new StringBuilder();
        switch (commande) {
            case "inventaire":
                r.append("<modules>");
                for (Module e : m.enfants)
                    r.append(produit("module", e));
                return r.append("</modules>").toString();
            case "detection":
                if (m.enfants.size() >= 8)
                    throw new Refus("table d'association pleine");
                m.detectionEnCours = true;
                m.debutDetection = maintenant;
                m.detecte = null;
                return "<acquit commande=\"detection\"/>";
            case "annuldetection":
                m.detectionEnCours = false;
                return "<acquit commande=\"annuldetection\"/>";
            case "etatdetection":
                if (m.detectionEnCours) {
                    if (!m.voisins.isEmpty()) {
                        m.detecte = m.voisins.get(0);
                        m.detectionEnCours = false;
                    } else if (maintenant - m.debutDetection >= DUREE_DETECTION) {
                        m.detectionEnCours = false;
                    } else {
                        // still searching: no product list yet
                        return "";
                    }
                }
                r.append("<produits>");
                if (m.detecte != null)
                    r.append(produit("produit", m.detecte));
                return r.append("</produits>").toString();
            case "association":
                r.append("<associes>");
                for (Element p : tous(racine, "produit")) {
                    String sn = p.getAttribute("numeroserie");
                    for (Module v : new ArrayList<Module>(m.voisins)) {
                        if (v.numeroSerie.equalsIgnoreCase(sn) && m.enfants.size() < 8) {
                            m.voisins.remove(v);
                            m.enfants.add(v);
                            if (v == m.detecte)
                                m.detecte = null;
                            r.append(produit("associe", v));
                        }
                    }
                }
                return r.append("</associes>").toString();
            default: // dissociation: the product stays within radio range
                r.append("<dissocies>");
                for (Element p : tous(racine, "produit")) {
                    Module e = m.enfant(p.getAttribute("numeroserie"));
                    if (e != null) {
                        m.enfants.remove(e);
                        m.voisins.add(e);
                        r.append(String.format("<dissocie numeroserie=\"%s\"/>", e.numeroSerie));
                    }
                }
                return r.append("</dissocies>").toString();
        }
    }

    static String produit(String element, Module e) {
        return String.format("<%s numeroserie=\"%s\" type=\"%s\" nom=\"%s\"/>", element, e.numeroSerie, e.libelleType(), xml(e.nom));
    }

    void installe(Module m, String commande, Element racine) throws Refus {
        if (commande.equals("annulinstallation")) {
            m.enInstallation = false;
            return;
        }
        Element nomProduit = premier(racine, "nomproduit");
        Element reseau = premier(racine, "reseau");
        String nouveauNom = (nomProduit != null) ? nomProduit.getTextContent() : "";
        if (nouveauNom.isEmpty() || nouveauNom.length() > TAILLE_NOM)
            throw new Refus("nom invalide");
        if (reseau == null || reseau.getAttribute("ssid").isEmpty() || reseau.getAttribute("ssid").length() > TAILLE_NOM)
            throw new Refus("ssid manquant");
        String ssid = reseau.getAttribute("ssid");
        String motDePasse = reseau.getAttribute("motdepasse");
        if (commande.equals("pointacces")) {
            int canal = Integer.parseInt(reseau.getAttribute("canal"));
            String securite = reseau.getAttribute("securite");
            if (canal < 1 || canal > 13)
                throw new Refus("canal invalide");
            if (!securite.isEmpty() && !securite.equals("WPA2"))
                throw new Refus("sécurité inconnue");
            if (securite.equals("WPA2") && (motDePasse.length() < 8 || motDePasse.length() > 63))
                throw new Refus("mot de passe invalide");
        } else {
            String[] vu = null;
            for (String[] h : m.hotspots)
                if (h[0].equals(ssid))
                    vu = h;
            if (vu == null)
                throw new Refus("réseau introuvable");
            boolean ouvert = vu[1].equalsIgnoreCase("SANS") || vu[1].equalsIgnoreCase("NONE");
            if (!ouvert && motDePasse.isEmpty())
                throw new Refus("mot de passe manquant");
            if (vu[1].equals("WEP") && !motDePasse.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}"))
                throw new Refus("clé WEP invalide");
        }
        // The password is only checked and then dropped; no network is joined, so a successful
        // install here only renames the module, records the ssid and leaves install mode.
        m.nom = nouveauNom;
        m.ssid = ssid;
        m.enInstallation = false;
    }

    // ------------------------------------------------------------------ tools

    static Element premier(Element parent, String nom) {
        NodeList l = parent.getElementsByTagName(nom);
        return l.getLength() > 0 ? (Element) l.item(0) : null;
    }

    static List<Element> tous(Element parent, String nom) {
        NodeList l = parent.getElementsByTagName(nom);
        List<Element> r = new ArrayList<Element>();
        for (int i = 0; i < l.getLength(); i++)
            r.add((Element) l.item(i));
        return r;
    }

    static boolean estHeure(String hhmm, int heureMax) {
        if (!hhmm.matches("\\d\\d:\\d\\d"))
            return false;
        int hh = Integer.parseInt(hhmm.substring(0, 2));
        int mm = Integer.parseInt(hhmm.substring(3, 5));
        return hh <= heureMax && mm < 60 && (hh < 24 || heureMax != 24 || mm == 0);
    }

    static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    static String hhmm(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    static String xml(String texte) {
        return texte.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ start

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            args = new String[] {
                "127.0.0.1=12120000000101:installation",
                "127.0.0.2=12120000000102",
                "127.0.0.3=43040000000103",
                "127.0.0.4=01000000000104+F2060000000105",
            };
        }
        ServeurModulesXml serveur = new ServeurModulesXml();
        for (String arg : args) {
            String ip = arg.substring(0, arg.indexOf('='));
            String[] parts = arg.substring(arg.indexOf('=') + 1).split("\\+");
            String[] sn = parts[0].split(":");
            Module m = serveur.ajouteModule(ip, sn[0]);
            m.enInstallation = sn.length > 1 && sn[1].equals("installation");
            for (int i = 1; i < parts.length; i++)
                m.ajouteVoisin(parts[i]);
            System.out.printf("%s %s%s on %s:%d%n", m.libelleType(), m.numeroSerie,
                    m.enInstallation ? " (install mode)" : "", ip, CtesXMLWF.PORT_XML);
        }
        serveur.demarre();
        Thread.currentThread().join();
    }
}
