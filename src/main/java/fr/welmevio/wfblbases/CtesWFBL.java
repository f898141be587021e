/*
 * Shared constants for the library: action codes, result and failure codes, bundle key strings,
 * notification and URL request codes, name-length limits, device type codes, and irrigation and
 * relay parameters. Nothing is computed; the class only names values, so sets that hold the same
 * numbers can be told apart only by the context that reads them. Some limits are enforced
 * elsewhere: GeneralData bounds its battery and RSSI setters with the two MAX_ constants and sizes
 * its RSSI threshold table from one of them.
 */
package fr.welmevio.wfblbases;

public class CtesWFBL {
    public static final int ACTION_IND = 0;
    public static final int ACTION_TB = 1;
    public static final int ACTION_IDENTIFIE = 2;
    public static final int ACTION_MAH = 3;

    /**
     * BLE action codes start at 50, clear of the 0–3 codes above, so one int can carry either
     * kind.
     */
    public static final int ACTION_BLE_SCANNER= 50;
    public static final int ACTION_BLE_DFUSCAN= 51;
    public static final int ACTION_BLE_LITCLESECURITE= 52;
    public static final int ACTION_BLE_PASSAGEBOOTLOADER= 53;
    public static final int ACTION_BLE_FIN_MODE_INSTALL= 54;
    public static final int ACTION_BLE_DEBUT_INSTALLATION = 55;
    public static final int ACTION_BLE_FIN_INSTALLATION= 56;

    /**
     * Result codes run 0–5; the failure codes below start at 10, so results and failures do not
     * overlap.
     */
    public static final int IRLT_INDEFINI= 0;
    public static final int IRLT_SUCCES = 1;
    public static final int IRLT_INTERROMPU = 2;
    public static final int IRLT_SUCCES_IN_DFU = 3;
    public static final int IRLT_SUCCES_IN_I = 4;
    public static final int IRLT_SUCCES_IN_N = 5;

    /**
     * IECHEC_STARTCODE and IECHEC_INDEFINI both equal 10, so a received 10 cannot tell them apart;
     * the remaining failure codes run 11–19 with no gaps.
     */
    public static final int IECHEC_STARTCODE = 10;
    public static final int IECHEC_INDEFINI = 10;
    public static final int IECHEC_HRSTPS = 11;
    public static final int IECHEC_CHECKSUM = 12;
    public static final int IECHEC_PBACTION = 13;
    public static final int IECHEC_PBPRODUIT = 14;
    public static final int IECHEC_PBLIAISON = 15;
    public static final int IECHEC_INITSERVICE = 16;
    public static final int IECHEC_PBNACK = 17;
    public static final int IECHEC_CODAGE_XML = 18;
    public static final int IECHEC_CODAGE_HTTP = 19;

    /**
     * Every key is one shared prefix followed by a short suffix.
     */
    public static final String INBUNDLE_IN_INST = "fr.welmevio.wfblbases.cteswfbl.ininstall";
    public static final String INBUNDLE_MSN = "fr.welmevio.wfblbases.cteswfbl.msn";
    public static final String INBUNDLE_MADRESSE = "fr.welmevio.wfblbases.cteswfbl.madresse";
    public static final String INBUNDLE_SSID = "fr.welmevio.wfblbases.cteswfbl.ssid";
    public static final String INBUNDLE_VSOFT = "fr.welmevio.wfblbases.cteswfbl.vsoft";
    public static final String INBUNDLE_IHARD = "fr.welmevio.wfblbases.cteswfbl.ihard";
    public static final String INBUNDLE_TYPE = "fr.welmevio.wfblbases.cteswfbl.type";
    public static final String INBUNDLE_MID = "fr.welmevio.wfblbases.cteswfbl.mid";
    public static final String INBUNDLE_RSSI = "fr.welmevio.wfblbases.cteswfbl.rssi";
    public static final String INBUNDLE_ADRESSEIP = "fr.welmevio.wfblbases.cteswfbl.adresseip";
    public static final String INBUNDLE_NBOUT = "fr.welmevio.wfblbases.cteswfbl.nbout";
    public static final String INBUNDLE_NAME = "fr.welmevio.wfblbases.cteswfbl.name";

    public static final String INBUNDLE_ADVERTISED = "fr.welmevio.wfblbases.cteswfbl.advertised";
    public static final String INBUNDLE_BLEDEVICE = "fr.welmevio.wfblbases.cteswfbl.bledevice";
    public static final String INBUNDLE_IN_DFU = "fr.welmevio.wfblbases.cteswfbl.indfu";

    public static final String INBUNDLE_NOTIFICATION_CODE_RESULTAT = "fr.welmevio.wfblbases.cteswfbl.resultat";
    public static final String INBUNDLE_NOTIFICATION_FONCTION = "fr.welmevio.wfblbases.cteswfbl.fonction";
    public static final String INBUNDLE_NOTIFICATION_PARAMETRE = "fr.welmevio.wfblbases.cteswfbl.parametre";
    /**
     * Same string as INBUNDLE_MSN, so putting both into one bundle keeps only the last value
     * written.
     */
    public static final String INBUNDLE_NOTIFICATION_MSN = "fr.welmevio.wfblbases.cteswfbl.msn";
    public static final String INBUNDLE_NOTIFICATION_URL_ACTION = "fr.welmevio.wfblbases.cteswfbl.urlaction";

    public static final String URL_SERVEUR = "device-api.example";
    /**
     * A SimpleDateFormat-style pattern: kk gives hours 1–24, so midnight prints as 24 rather than
     * 00, and the quoted T is a literal separator between date and time.
     */
    public static final String SZ_FORMAT_DATEHEURE = "yyyy-MM-dd'T'kk:mm:ss";

    public static final String ADDRESSE_INSTALLATION = "192.168.240.1";
    public static final int MODE_AP = 0;
    /**
     * These notification codes run 9–12 and stay apart from the NOTIFIE_ codes below, which use 1
     * and 50–53.
     */
    public static final int NOTIFICATION_SERVICE_DNSSD = 9;
    public static final int NOTIFICATION_END_DNSSD = 10;
    public static final int NOTIFICATION_END_SCANXML = 11;
    public static final int NOTIFICATION_END_WORKURL = 12;

    /**
     * The WF name size is 32 while the BL one is 15; the relay line names below follow the same
     * split, 16 against 15.
     */
    public static final int TAILLE_SZNOMWF = 32;
    public static final int TAILLE_SZNOMBL = 15;
    public static final int TAILLE_SZNOMSTATION = 12;
    public static final int TAILLE_SZADCNXWEB = 64;
    public static final int TAILLE_SZNOWFIP = 15;

    /**
     * GeneralData accepts battery levels 0–5 and RSSI levels 0–4; MAX_RSSI_LEVEL also sizes its
     * threshold array, whose static initializer fills four fixed slots, so changing it means
     * changing that initializer too.
     */
    public static final int MAX_BATTERIE_LEVEL = 5;
    public static final int MAX_RSSI_LEVEL = 4;

    /**
     * Colon-separated hex prefixes that differ only in their first byte.
     */
    public static final String OUI_WELMEVIO_BLE = "C8:B9:61";
    public static final String OUI_WELMEVIO_WIFI = "58:B9:61";

    /**
     * The _EU and _US pairs are distinct values, so each variant must be matched on its own.
     */
    public static final int MTYPE_WFIP_EU = 242;
    public static final int MTYPE_WFIP_US = 250;
    public static final int MTYPE_BLIP = 226;
    public static final int MTYPE_WFIS = 18;
    public static final int MTYPE_BLIS = 34;

    public static final int MTYPE_WFOL = 67;
    public static final int MTYPE_BLOL = 66;

    public static final int MTYPE_BLNR = 82;

    public static final int MTYPE_WFMB_EU = 1;
    public static final int MTYPE_WFMB_US = 9;

    public static final int IRRI_CMD_STOP = 0;
    public static final int IRRI_CMD_TEST = 1;
    public static final int IRRI_CMD_MANUEL_STATION = 2;
    public static final int IRRI_CMD_MANUEL_PROGRAMME = 3;
    public static final int IRRI_CMD_ACQUITTE_STATION = 4;

    public static final int IRRI_OFF_PERMANENT = 0xFF;
    public static final int IRRI_ON = 0x00;

    public static final int IRRI_MAX_PGMES = 3;
    public static final int IRRI_MAX_START_TIME = 8;
    public static final int IRRI_MAX_STATIONS_IS = 12;
    public static final int IRRI_MAX_STATIONS_IP = 6;
    public static final int IRRI_MAX_MINSTARTTIME = 1440;
    /**
     * Cycle codes run 0x00–0x04 with no gaps.
     */
    public static final int IRRI_PGM_CYCLE_PERSONNALISE = 0x00;
    public static final int IRRI_PGM_CYCLE_JOURSPAIRS = 0x01;
    public static final int IRRI_PGM_CYCLE_JOURSIMPAIRS = 0x02;
    public static final int IRRI_PGM_CYCLE_JOURSIMPAIRS31 = 0x03;
    public static final int IRRI_PGM_CYCLE_PERIODIQUE = 0x04;
    public static final int IRRI_MAX_RAINDELAY = 15;
    /**
     * 0x7F sets bits 0–6, while IRRI_ALL_JRSPERSO_DANS_WFBL (0xFE) sets bits 1–7; shifting one
     * left by one gives the other, 0x7F << 1 = 0xFE.
     */
    public static final int IRRI_ALL_JRSPERSO_DANS_BASE = 0x7F;

    /**
     * Misting states use 1, 2, 3 for on, off, auto, while the relay line states below use 1, 0, 2,
     * so the two sets can't be mixed by value.
     */
    public static final int IRRI_MISTING_STATEON = 0x01;
    public static final int IRRI_MISTING_STATEOFF = 0x02;
    public static final int IRRI_MISTING_STATEAUTO = 0x03;
    public static final int IRRI_MISTING_MINSPAN = 5;
    public static final int IRRI_MISTING_MININTERVAL = 30;
    public static final int IRRI_MAX_MISTING_STARTEND = 8;

    public static final int IRRI_ALL_JRSPERSO_DANS_WFBL = 0xFE;

    public static final int NOTIFIE_NEW_DEVICE = 1;
    public static final int NOTIFIE_SERVICEINIT = 50;
    public static final int NOTIFIE_CONNEXION_DECONNEXION = 51;
    public static final int NOTIFIE_DEBUT_SSACTION = 52;
    public static final int NOTIFIE_FIN_SSACTION = 53;

    /**
     * URL request codes are grouped by tens: 1–5, 10–12 and 20–22, with 30 and 31 apart; in the
     * relay group the config code 20 sits below state 21 and control 22.
     */
    public static final int URL_DETECTION = 31;
    public static final int URL_INVENTORY = 30;
    public static final int URL_LISTE_ID = 1;

    public static final int URL_INFORMATION = 2;
    public static final int URL_INSTALLATION = 3;
    public static final int URL_ABORTINST = 4;
    public static final int URL_OTAFU = 5;

    public static final int URL_IRRISTATE = 10;
    public static final int URL_IRRICONTROL = 11;
    public static final int URL_IRRICFG = 12;

    public static final int URL_RELAYSTATE = 21;
    public static final int URL_RELAYCONTROL = 22;
    public static final int URL_RELAYCFG = 20;

    public static final int REL_MAX_LIGNES = 4;
    public static final int REL_MAX_SLOTS = 8;
    public static final int REL_TAILLE_SZNOMLIGNEWF = 16;
    public static final int REL_TAILLE_SZNOMLIGNEBL = 15;

    /**
     * Manual is 0 and configuration 1, the only two origins defined.
     */
    public static final int REL_LINE_ORIGINE_MANUAL = 0;
    public static final int REL_LINE_ORIGINE_CONFIGURATION = 1;

    public static final int REL_LINE_STATEON = 1;
    public static final int REL_LINE_STATEOFF = 0;
    public static final int REL_LINE_STATEAUTO = 2;

    /**
     * Both equal 1440, so a time at REL_TIME_MAXONEDAY reads the same as an unused one.
     */
    public static final int REL_TIME_UNUSED = 1440;
    public static final int REL_TIME_MAXONEDAY = 1440;

    public static final int MB_DETECTE_IRRIGATION = 1;
    public static final int MB_DETECTE_RELAIS = 2;
    public static final int MB_DETECTE_PISCINE = 3;

    public static final int MB_MAX_WFXIP = 8;
}
