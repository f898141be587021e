/*
 * Holds only compile-time constants used across the BLE link code: UART profile and request codes,
 * scan durations, notification name strings, frame command bytes with their acknowledgement bytes,
 * integer step identifiers, DFU notification codes and small enumerations. There are no methods
 * and no state. Every value is public static final and set from a constant expression, so callers
 * compile the literal into their own code, and a changed value takes effect only after those
 * callers are rebuilt.
 */
package fr.welmevio.blelink.bl;

/**
 * Has only the implicit public constructor; every member is static, so the class serves purely as
 * a namespace.
 */
public class CtesBLEWFV4
{

    /**
     * Several groups reuse the same number: 10 is also STATE_OFF, HORSTEMPS_GENERAL,
     * ITRT_RD_IRRI_IT0 and DFUNOTIFICATION_ADVERTISE_EN_I, so a bare int cannot be traced back to
     * its meaning by value alone; compare each value only against constants of its own group.
     */
    public static final int   UART_PROFILE_READY         = 10;
    public static final String TAG = "nRFUART";
    public static final int REQUEST_SELECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;
    /**
     * Ready is 10, connected 20 and disconnected 21; keep these three distinct from one another if
     * any is changed.
     */
    public static final int UART_PROFILE_CONNECTED = 20;
    public static final int UART_PROFILE_DISCONNECTED = 21;
    public static final int STATE_OFF = 10;
    public static final int HORSTEMPS_GENERAL = 10;
    public static final int HRSTPS_CNX = 2;

    /**
     * DUREE_SCAN_DS_BLDFU is written as a sum and evaluates to 25000, two and a half times
     * DUREE_SCAN_BLE; all three are plain ints and no unit is fixed here.
     */
    public static final int DUREE_SCAN_BLE	= 10000;
    public static final int DUREE_SCAN_ENUMDFU	= 5000;
    public static final int DUREE_SCAN_DS_BLDFU	= 20000+5000;


    /**
     * The three names share one prefix and differ only in their last segment, so a new name must
     * keep a unique suffix to avoid matching an existing one.
     */
    public static final String NOTIFICATION_ETAPE_RESULTAT  = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT";
    public static final String NOTIFICATION_ETAPE_PARAMETRE = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE";
    public static final String NOTIFICATION_ETAPE_SN        = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN";


    public static final int ITLLTRAME 	= 20;


    public static final short  SNBREEMISSIONS       = 2;              //Nombre d'emissions
    public static final short  SFINTRAITEMENT       = 3;                //echec d'un échange dû à la non reception des données
    /**
     * Spooler states are the bytes 0, 1 and 2; a new state should take 3 to stay distinct.
     */
    public static final byte YSPOOLERVIDE  =   0;
    public static final byte YSPOOLERATTENTE  =   1;
    public static final byte YSPOOLERWACQUIT  =   2;

    /**
     * Every request byte in the tables below is odd and its acknowledgement is the request plus
     * one, for example YIDWF 0x01 pairs with YACKIDWF 0x02 and YRDHEURE 0x5B with YACKRDHEURE
     * 0x5C; keep this pairing when adding commands.
     */
    public static final byte YIDWF =	0x01;
    public static final byte YMAH = 	0x03;
    public static final byte YCMDMAN = 	0x05;
    /**
     * 0xF0 is 240, above the byte maximum of 127, so the cast is required and the stored value is
     * -16.
     */
    public static final byte YNACK = (byte) 0xF0;

    public static final byte YACKIDWF =	0x02;
    public static final byte YACKMAH = 	0x04;
    public static final byte YACKCMDMAN = 	0x06;


    public static final byte YIDWFPROD = 	0x51;
    public static final byte YRDIRRI = 		0x09;
    public static final byte YWRIRRI = 		0x07;
    public static final byte YRDSTATUT = 	0x0D;
    public static final byte YWRNOM = 		0x0B;
    public static final byte YRDOL = 		0x17;
    public static final byte YWROL = 		0x15;
    public static final byte YRESETVALVE = 	0x19;
    public static final byte YRDIRRIIP = 	0x13;
    public static final byte YWRIRRIIP = 	0x11;
    public static final byte YRDHEURE = 	0x5B;
    public static final byte YWRPARAM= 		0x53;

    public static final byte YACKIDWFPROD = 	0x52;
    public static final byte YACKRDIRRI = 		0x0A;
    public static final byte YACKWRIRRI = 		0x08;
    public static final byte YACKRDSTATUT = 	0x0E;
    public static final byte YACKWRNOM = 		0x0C;
    public static final byte YACKRDOL = 		0x18;
    public static final byte YACKWROL = 		0x16;
    public static final byte YACKRESETVALVE = 	0x1A;
    public static final byte YACKRDIRRIIP = 	0x14;
    public static final byte YACKWRIRRIIP = 	0x12;
    public static final byte YACKRDHEURE = 	0x5C;
    public static final byte YACKWRPARAM= 		0x54;


    public static final byte YMANOL = 		0x1D;
    public static final byte YWRCONFIGBRUM =0x23;
    public static final byte YRDCONFIGBRUM= 0x25;
    public static final byte YIRRIBRUMI = 0x27;

    public static final byte YACKMANOL = 		0x1E;
    public static final byte YACKWRCONFIGBRUM =0x24;
    public static final byte YACKRDCONFIGBRUM= 0x26;
    public static final byte YACKIRRIBRUMI = 0x28;


    public static final int ITRT_RD_CONFIG_BRUMI = 128;
    public static final int ITRT_IRRI_BRUMI = 129;
    public static final int ITRT_WR_CONFIG_BRUMI = 127;


    public static final int ITRT_CMD_MAN_BRUMI = 126;
    public static final int ITRT_CMD_MAN_OL = 125;
    public static final int ITRT_RD_IRRI_NR_IT0 = 121;
    public static final int ITRT_RD_IRRI_NR_IT1 = 122;
    public static final int ITRT_RD_IRRI_NR_IT2 = 123;
    public static final int ITRT_RD_STATUT_OL = 124;


    public static final byte  YRDTEMP = 		0x6B;
    public static final byte  YBLETX = 			0x69;

    public static final byte  YACKRDTEMP = 		0x6C;
    public static final byte  YACKBLETX = 			0x6A;



    public static final byte YWRPARAMPROD = 	0x55;
    public static final byte YRDPARAMPROD = 	0x57;
    public static final byte YRAZ = 			0x59;

    public static final byte YACKWRPARAMPROD = 	0x56;
    public static final byte YACKRDPARAMPROD = 	0x58;
    public static final byte YACKRAZ = 			0x5A;



    public static final byte YVOIEIP = 			0x63;
    public static final byte YCAPA = 			0x61;
    public static final byte YPWM = 			0x67;
    public static final byte YVOIEIS = 			0x65;
    public static final byte YCONSOM = 			0x6D;
    public static final byte YFINPROD = 		0x71;
    /**
     * Values above 0x7F are written as negative decimals instead of casts: -5 is the byte 0xFB and
     * its acknowledgement -4 is 0xFC, so the plus-one pairing still holds in signed form.
     */
    public static final byte YDEMPROD =			-5;
    public static final byte YFININST = 		-7;
    public static final byte YDEMINST = 		-11;
    public static final byte YRD_CODE = 		-9;

    /**
     * -15 is the byte 0xF1, one above YNACK's 0xF0, and its acknowledgement -14 is 0xF2; comparing
     * these against an int read as unsigned (241) fails unless both sides are masked with 0xFF or
     * kept as signed bytes.
     */
    public static final byte YBOOTLOADER = 		-15;
    public static final byte YINST_NOM = 		-13;

    public static final byte YACKVOIEIP = 			0x64;
    public static final byte YACKCAPA = 			0x62;
    public static final byte YACKPWM = 			0x68;
    public static final byte YACKVOIEIS = 			0x66;
    public static final byte YACKCONSOM = 			0x6E;
    public static final byte YACKFINPROD = 		0x72;
    public static final byte YACKDEMPROD =			-4;
    public static final byte YACKFININST = 		-6;
    public static final byte YACKDEMINST = 		-10;
    public static final byte YACKRD_CODE = 		-8;

    public static final byte YACKBOOTLOADER = 		-14;
    public static final byte YACKINST_NOM = 		-12;


    /**
     * Every ITRT_ value in this class differs from every other, so an int step maps back to
     * exactly one name; they are not contiguous, though, since no ITRT_ constant takes 25 to 29 or
     * 62.
     */
    public static final int ITRT_IDENTIFICATION_IT0 	= 2;
    public static final int ITRT_IDENTIFICATION_IT1 	= 3;
    public static final int ITRT_IDENTIFICATION_IT2 	= 4;
    public static final int ITRT_ATTENTEIDENTIFICATION 	= 1;

    public static final int ITRT_IDENTIFICATION_PROD_IT0 	= 22;
    public static final int ITRT_IDENTIFICATION_PROD_IT1 	= 23;

    /**
     * Stage values run 0 to 2; both waits below are 20, which also equals UART_PROFILE_CONNECTED
     * and ITRT_FIN_INSTALLATION.
     */
    public static final int ETAPE_ATTENTE_CONNEXION =  0;
    public static final int ETAPE_SOUS_ACTION       =  1;
    public static final int ETAPE_ATTENTE_NEW_SSACTION =  2;
    public static final int TEMPORISATION_ATTENTE_CNX = 20;
    public static final int TEMPORISATION_ATTENTE_SSACTION = 20;


    public static final int  ITRT_INST_NOM = 15;
    public static final int ITRT_RD_IRRI_IT0 = 10;
    public static final int ITRT_RD_IRRI_IT1 = 11;
    public static final int ITRT_RD_IRRI_IT2 = 12;
    /**
     * The read sequence jumps from 12 to 63 here and runs on to 71, so the step after IT2 is not
     * IT2 + 1; the next step cannot be computed by adding one across this gap.
     */
    public static final int ITRT_RD_IRRI_IT3 = 63;
    public static final int ITRT_RD_IRRI_IT4 = 64;
    public static final int ITRT_RD_IRRI_IT5 = 65;
    public static final int ITRT_RD_IRRI_IT6 = 66;
    public static final int ITRT_RD_IRRI_IT7 = 67;
    public static final int ITRT_RD_IRRI_IT8 = 68;
    public static final int ITRT_RD_IRRI_IT9 = 69;
    public static final int ITRT_RD_IRRI_IT10 = 70;
    public static final int ITRT_RD_IRRI_IT11 = 71;

    public static final int ITRT_CMD_MAN 	= 6;
    public static final int ITRT_MAH 		= 5;
    public static final int ITRT_WR_NOM 	= 14;
    public static final int ITRT_WR_IRRI_IT0 = 7;
    public static final int ITRT_WR_IRRI_IT1 = 8;
    public static final int ITRT_WR_IRRI_IT2 = 9;
    /**
     * As with the reads, writes jump from 9 to 53 and then run to 61, and each write step is
     * exactly ten below its read counterpart from IT3 on (53 against 63).
     */
    public static final int ITRT_WR_IRRI_IT3 = 53;
    public static final int ITRT_WR_IRRI_IT4 = 54;
    public static final int ITRT_WR_IRRI_IT5 = 55;
    public static final int ITRT_WR_IRRI_IT6 = 56;
    public static final int ITRT_WR_IRRI_IT7 = 57;
    public static final int ITRT_WR_IRRI_IT8 = 58;
    public static final int ITRT_WR_IRRI_IT9 = 59;
    public static final int ITRT_WR_IRRI_IT10 = 60;
    public static final int ITRT_WR_IRRI_IT11 = 61;

    public static final int ITRT_VOIE_BLNR 	= 72;
    public static final int ITRT_PWM_BLNR 	= 73;
    public static final int ITRT_VOIE_BLIP 	= 74;
    public static final int ITRT_VOIE_BLIS 	= 75;
    public static final int ITRT_WR_PARAM_USINE_IT0 = 76;
    public static final int ITRT_WR_PARAM_USINE_IT1 = 77;
    public static final int ITRT_RAZ 		= 24;

    public static final int ITRT_RD_STATUT 	= 13;
    public static final int ITRT_WR_PARAM_PROD = 79;
    public static final int ITRT_RD_PARAM_PROD = 80;
    public static final int ITRT_RD_HEURE 	= 78;
    public static final int ITRT_DEMANDE_INSTALLATION 	= 16;
    public static final int ITRT_RD_CLESECURITE = 19;
    public static final int ITRT_PASSAGE_BOOTLOADER 	= 17;
    public static final int ITRT_TEMPORISATION 	= 18;
    public static final int ITRT_DEMANDE_PRODUCTION 	= 21;
    public static final int ITRT_RD_TEMP 		= 82;
    public static final int ITRT_BLE_TX 		= 81;
    public static final int ITRT_CONSOM 		= 83;
    public static final int ITRT_RESET_VALVE_IT0 		= 84;
    public static final int ITRT_RESET_VALVE_IT1 		= 85;


    /**
     * Write and read program steps form two runs of sixteen, 86 to 101 and 102 to 117, so within a
     * run ITn equals the run base plus n; for example ITRT_RD_PROG_OL_IT5 is 102 + 5 = 107.
     */
    public static final int ITRT_WR_PROG_OL_IT0 		= 86;
    public static final int ITRT_WR_PROG_OL_IT1 		= 87;
    public static final int ITRT_WR_PROG_OL_IT2 		= 88;
    public static final int ITRT_WR_PROG_OL_IT3 		= 89;
    public static final int ITRT_WR_PROG_OL_IT4 		= 90;
    public static final int ITRT_WR_PROG_OL_IT5 		= 91;
    public static final int ITRT_WR_PROG_OL_IT6 		= 92;
    public static final int ITRT_WR_PROG_OL_IT7 		= 93;
    public static final int ITRT_WR_PROG_OL_IT8 		= 94;
    public static final int ITRT_WR_PROG_OL_IT9 		= 95;
    public static final int ITRT_WR_PROG_OL_IT10 		= 96;
    public static final int ITRT_WR_PROG_OL_IT11 		= 97;
    public static final int ITRT_WR_PROG_OL_IT12 		= 98;
    public static final int ITRT_WR_PROG_OL_IT13 		= 99;
    public static final int ITRT_WR_PROG_OL_IT14 		= 100;
    public static final int ITRT_WR_PROG_OL_IT15 		= 101;

    public static final int ITRT_RD_PROG_OL_IT0 		= 102;
    public static final int ITRT_RD_PROG_OL_IT1 		= 103;
    public static final int ITRT_RD_PROG_OL_IT2 		= 104;
    public static final int ITRT_RD_PROG_OL_IT3 		= 105;
    public static final int ITRT_RD_PROG_OL_IT4 		= 106;
    public static final int ITRT_RD_PROG_OL_IT5 		= 107;
    public static final int ITRT_RD_PROG_OL_IT6 		= 108;
    public static final int ITRT_RD_PROG_OL_IT7 		= 109;
    public static final int ITRT_RD_PROG_OL_IT8 		= 110;
    public static final int ITRT_RD_PROG_OL_IT9 		= 111;
    public static final int ITRT_RD_PROG_OL_IT10 		= 112;
    public static final int ITRT_RD_PROG_OL_IT11 		= 113;
    public static final int ITRT_RD_PROG_OL_IT12 		= 114;
    public static final int ITRT_RD_PROG_OL_IT13 		= 115;
    public static final int ITRT_RD_PROG_OL_IT14 		= 116;
    public static final int ITRT_RD_PROG_OL_IT15 		= 117;

    public static final int ITRT_WR_IRRI_NR_IT0 = 118;
    public static final int ITRT_WR_IRRI_NR_IT1 = 119;
    public static final int ITRT_WR_IRRI_NR_IT2 = 120;


    public static final int ITRT_FIN_INSTALLATION  = 20;
    public static final int ITRT_FIN_PRODUCTION  = 30;


    /**
     * OK_CNX is 0 and OK_DCNX is 1, the same order as UART_PROFILE_CONNECTED 20 and
     * UART_PROFILE_DISCONNECTED 21, although they are declared in reverse.
     */
    public final static int	OK_DCNX	        = 0x1;
    public final static int OK_CNX          = 0x0;


    /**
     * Together with DFUNOTIFICATION_VERIFIE_ETAT (1) and DFUNOTIFICATION_FIN_INSTALLATION (11)
     * further down, these codes cover 1 to 11 with no gaps or repeats.
     */
    public static final int	DFUNOTIFICATION_PASSE_EN_DFU 		= 2;
    public static final int	DFUNOTIFICATION_ADVERTISE_EN_DFU 	= 3;
    public static final int	DFUNOTIFICATION_DFU_CONNEXION 		= 4;
    public static final int	DFUNOTIFICATION_DFU_START 			= 5;
    public static final int	DFUNOTIFICATION_DFU_VALIDATION 		= 6;
    public static final int	DFUNOTIFICATION_DFU_DECONNEXION 	= 7;
    public static final int	DFUNOTIFICATION_DFU_FIN 			= 8;
    public static final int	DFUNOTIFICATION_DFU_PROGRESSION 	= 9;
    public static final int	DFUNOTIFICATION_ADVERTISE_EN_I 		= 10;


    public static final byte YMANBRUM = 			0x21;
    public static final byte YACKMANBRUM = 			0x22;
    public static final byte YRDSTATOL = 			0x1B;	//OL
    public static final byte YACKRDSTATOL = 			0x1C;	//OL

    /**
     * ON is 1, OFF 2 and AUTO 3, so the numeric order differs from the declaration order.
     */
    public static final byte MANBRUM_OFF =		0x02;
    public static final byte MANBRUM_ON = 		0x01;
    public static final byte MANBRUM_AUTO = 	0x03;

    /**
     * These key strings share one prefix and must stay unique so that no two of them collide.
     */
    public static final String NAME = "blescanner_name";
    public static final String INSTALL = "blescanner_install";
    public static final String RSSI = "blescanner_rssi";
    public static final String DEVICE = "blescanner_device";


    public static final int DFUNOTIFICATION_VERIFIE_ETAT 		= 1;
    public static final int DFUNOTIFICATION_FIN_INSTALLATION 	= 11;


    /**
     * Client codes run from 1 to 3; none uses 0.
     */
    public static final int CLIENT_WELMEVIO = 1;


    public static final int CLIENT_JARDIBRIC = 2;
    public static final int CLIENT_KRAIN = 3;
}
