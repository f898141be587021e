/*
 * Converts between the irrigation device's XML protocol and the app's data objects, in both
 * directions. For parsing, parseXml runs the inherited pullXml loop, which hands each registered
 * element's code and attributes to handleElement. handleElement fills the inherited inventory,
 * info, status and error stores, plus the valve and program lists kept here. parseXml then packs
 * either the errors or the gathered data into a Bundle. handleElement relies on element order:
 * wfbe before informations, irrigation before any voie or programme, and a programme before its
 * cycle, jour, periode and depart children. For output, configurationRequest and the
 * manual...Request methods build command documents by string concatenation under a wfbe root that
 * carries the serial number.
 */
package fr.welmevio.xmllink;

import android.os.Bundle;

import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.ManufacturerData;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

//------------------------------------------------------------------------------------------------------
public class XmlModule extends XmlDevice {
//------------------------------------------------------------------------------------------------------
    ArrayList<IrrigationProgram> mProgramsArray;
    /**
     * Twelve stations, together with the three programs in mProgramsArray, are created afresh
     * whenever an irrigation element is seen; voie elements then fill a station at index num-1.
     */
    ArrayList<IrrigationStation> mValvesArray;
    /**
     * The program that cycle, jour, periode and depart elements write into; it is chosen by the
     * latest programme element and is null until one has been seen.
     */
    IrrigationProgram mCurrentPgm;
    /**
     * The next start-time slot of mCurrentPgm; it is reset to 0 by each programme element and
     * advanced by each depart.
     */
    int mStartIndex;

    /**
     * handleElement switches on these codes, so each must be distinct and equal to the code the
     * constructor registers for its tag name.
     */
    static final int EXMLAUTOMATES = 18;
    static final int EXMLAUTOMATE = 289;
    static final int EXMLMODULES = 17;
    static final int EXMLMODULE = 273;
    static final int EXMLINFORMATIONS = 19;
    static final int EXMLSTATUT = 20;
    static final int EXMLETAT = 320;
    static final int EXMLORIGINE = 321;
    static final int EXMLENCOURSPGM = 322;
    static final int EXMLENCOURSVOIE = 323;
    static final int EXMLDUREERESTANTE = 324;
    static final int EXMLDELAI = 325;
    static final int EXMLSONDE = 326;
    static final int EXMLDEFAUTSVOIES = 327;
    static final int EXMLBATTERIE = 328;
    static final int EXMLRSSI = 329;
    static final int EXMLIRRIGATION = 21;
    static final int EXMLPROGRAMMES = 337;
    static final int EXMLPROGRAMME = 5393;
    static final int EXMLCYCLE = 86289;
    static final int EXMLJOURS = 1380625;
    static final int EXMLJOUR = 22090001;
    static final int EXMLPERIODE = 1380626;
    static final int EXMLDEPARTS = 86290;
    static final int EXMLDEPART = 1380641;
    static final int EXMLVOIES = 338;
    static final int EXMLVOIE = 5409;
    static final int EXMLERREURS = 22;
    static final int EXMLERREUR = 353;
    //------------------------------------------------------------------------------------------------------
    public XmlModule() {
        super();
        // The root element is registered as 1 rather than as a named constant, and handleElement
        // matches it with a literal case 1.
        getElementBundle().putInt("wfbe", 1);
        getElementBundle().putInt("automates", EXMLAUTOMATES); //18
        getElementBundle().putInt("automate", EXMLAUTOMATE); //289
        getElementBundle().putInt("modules", EXMLMODULES); //17
        getElementBundle().putInt("module", EXMLMODULE); //273
        getElementBundle().putInt("informations", EXMLINFORMATIONS); //19
        getElementBundle().putInt("statut", EXMLSTATUT); //20
        getElementBundle().putInt("etat", EXMLETAT); //320
        getElementBundle().putInt("origine", EXMLORIGINE); //321
        getElementBundle().putInt("encourspgm", EXMLENCOURSPGM); //322
        getElementBundle().putInt("encoursvoie", EXMLENCOURSVOIE); //323
        getElementBundle().putInt("dureerestante", EXMLDUREERESTANTE); //324
        getElementBundle().putInt("delai", EXMLDELAI); //325
        getElementBundle().putInt("sonde", EXMLSONDE); // 326
        getElementBundle().putInt("defautsvoies", EXMLDEFAUTSVOIES); // 327
        getElementBundle().putInt("batterie", EXMLBATTERIE); //328
        getElementBundle().putInt("rssi", EXMLRSSI); //329 RSSI Level
        getElementBundle().putInt("irrigation", EXMLIRRIGATION); //21
        getElementBundle().putInt("programmes", EXMLPROGRAMMES); //337
        getElementBundle().putInt("programme", EXMLPROGRAMME); //5393
        getElementBundle().putInt("cycle", EXMLCYCLE); //86289
        getElementBundle().putInt("jours", EXMLJOURS); //1380625
        getElementBundle().putInt("jour", EXMLJOUR); //22090001
        getElementBundle().putInt("periode", EXMLPERIODE); //1380626
        getElementBundle().putInt("departs", EXMLDEPARTS); //86290
        getElementBundle().putInt("depart", EXMLDEPART); //1380641
        getElementBundle().putInt("voies", EXMLVOIES); //338
        getElementBundle().putInt("voie", EXMLVOIE); //5409
        getElementBundle().putInt("erreurs", EXMLERREURS); //22
        getElementBundle().putInt("erreur", EXMLERREUR); //353
    }
    //------------------------------------------------------------------------------------------------------
    public Bundle parseXml(String xmlData) {
        // The result starts empty; keys are added below only for parts that were actually found.
        Bundle resultBundle = new Bundle(4);

        try {
            // Only XmlPullParserException and IOException are caught; a NumberFormatException from
            // a malformed number inside handleElement propagates out of parseXml.
            pullXml(xmlData);
        } catch (XmlPullParserException | IOException e) {
            // parse failures are reported as an error so partial data is not returned as valid
            getErrorsArray().add(e.toString());
        }

        // Any error, whether from an exception or from erreur elements sent by the device,
        // replaces all data, so the result then holds only the "erreurs" list.
        if(getErrorsArray().size()>0) {
            resultBundle.putStringArrayList("erreurs",getErrorsArray());
        }
        else {
            // Each part is added only when it is non-null and non-empty, so callers must expect
            // any of these keys to be absent.
            if ((getInventoryArray() != null) && (getInventoryArray().size() > 0)) {
                resultBundle.putParcelableArrayList("devices", getInventoryArray());
            }
            if ((getInfoBundle() != null) && (getInfoBundle().size() > 0)) {
                resultBundle.putBundle("informations", getInfoBundle());
            }
            if ((getStatusBundle() != null) && (getStatusBundle().size() > 0)) {
                resultBundle.putBundle("statut", getStatusBundle());
            }
            if ((mValvesArray != null) && (mValvesArray.size() > 0)) {
                resultBundle.putParcelableArrayList("voies", mValvesArray);
            }
            if ((mProgramsArray != null) && (mProgramsArray.size() > 0)) {
                resultBundle.putParcelableArrayList("programmes", mProgramsArray);
            }
        }
        return resultBundle;
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    protected void handleElement(int elemType, Bundle attributeBundle) {
        String valS;

        switch (elemType) {
            case XmlModule.EXMLAUTOMATES: // 18
            case XmlModule.EXMLMODULES: // 17
                // A new list is created each time the container element appears, so entries come
                // only from the latest automates or modules block; the child case below assumes
                // this list already exists.
                setInventoryArray( new ArrayList<Bundle>(8));
                break;
            case XmlModule.EXMLAUTOMATE: // 289
            case XmlModule.EXMLMODULE: // 273
                getInventoryArray().add(attributeBundle);
                break;
            case 1: // wfbe
                // The serial number from the root is kept so that the informations element can
                // copy it in later.
                setSernoString(attributeBundle.getString("numeroserie"));
                break;
            case XmlModule.EXMLINFORMATIONS: //19
                setInfoBundle( new Bundle(8));
                getInfoBundle().putAll(attributeBundle);
                // This overwrites any numeroserie attribute of informations with the root's serial
                // number, or with null if no wfbe element came first.
                getInfoBundle().putString("numeroserie", getSernoString() );
                break;
            case XmlModule.EXMLSTATUT: //20
                // alarme is copied into the info bundle only when informations came earlier; the
                // status bundle itself is created empty here.
                valS = attributeBundle.getString("alarme");
                if( (getInfoBundle()!=null) && (valS!=null) ) {
                    getInfoBundle().putString("alarme", valS );
                }
                setStatusBundle(new Bundle(8));
                break;
            case XmlModule.EXMLIRRIGATION: // 21
                if( getInfoBundle()==null) {
                    setInfoBundle(new Bundle(8));
                }
                // Fixed sizes are used: 12 stations and 3 programs, A to C. Any lists from an
                // earlier irrigation element are discarded.
                mValvesArray = new ArrayList<IrrigationStation>();
                for(int i=0; i<12; i++)
                    mValvesArray.add(new IrrigationStation());
                mProgramsArray = new ArrayList<IrrigationProgram>();
                for(int i=0; i<3; i++)
                    mProgramsArray.add(new IrrigationProgram());
                break;
            case XmlModule.EXMLVOIE: // 5409
                // For example, num "3" gives index 2, while "0" or "13" falls outside 0..11 and is
                // clamped to the first valve. A non-numeric or missing num throws.
                int valveNo = Integer.parseInt(attributeBundle.getString("num"));
                valveNo--;
                if( (valveNo<0) || (11<valveNo) ) {
                    valveNo = 0;
                }
                IrrigationStation voie = mValvesArray.get(valveNo);
                String ps = attributeBundle.getString("programme");
                int pi;
                // Any non-empty substring of "ABC" maps by its first letter, e.g. "B" to 1; any
                // other value falls back to program A, and a missing attribute throws.
                if( !ps.isEmpty() && "ABC".contains(ps) )
                    pi = ps.charAt(0) - 'A';
                else
                    pi = 0;
                voie.setPgm(pi);
                String duration = attributeBundle.getString("duree");
                // duree is read as two digits, one separator character, then two digits; for
                // example "01:30" gives 1*60+30 = 90. A string shorter than five characters
                // throws.
                int t = (Integer.parseInt(duration.substring(0, 2)) * 60);
                t += Integer.parseInt(duration.substring(3, 5));
                voie.setDuration(t);
                voie.setName(attributeBundle.getString("nom"));
                break;
            case XmlModule.EXMLPROGRAMME: // 5393
                // The type letter uses the same mapping as the voie programme attribute, so type
                // "C" selects the third existing program object; no new program is created.
                ps = attributeBundle.getString("type");
                if( !ps.isEmpty() && "ABC".contains(ps) )
                    pi = ps.charAt(0) - 'A';
                else
                    pi = 0;
                mCurrentPgm = mProgramsArray.get(pi);
                int wb = Integer.parseInt(attributeBundle.getString("waterbudget"));
                mCurrentPgm.setWaterBudget(wb);
                // The slot index restarts so that the depart elements of this program fill slots
                // from 0.
                mStartIndex=0;
                break;
            case XmlModule.EXMLJOUR: // 22090001
                // This requires an earlier programme element; otherwise mCurrentPgm is null.
                mCurrentPgm.setWeekdayViaTitle(attributeBundle.getString("val"));
                break;
            case XmlModule.EXMLCYCLE: // 86289
                mCurrentPgm.setCycleViaType(attributeBundle.getString("type"));
                // Weekdays and the sync day are cleared here. In the layout written by
                // toXmlPrograms, jour and periode are nested inside cycle, so they set these
                // values again after the reset.
                mCurrentPgm.setWeekDays(0);
                mCurrentPgm.setSynchroDay(0);
                break;
            case XmlModule.EXMLPERIODE: // 1380626
                mCurrentPgm.setPeriodLength(Integer.parseInt(attributeBundle.getString("duree")));
                mCurrentPgm.setSynchroDay(Integer.parseInt(attributeBundle.getString("synchro")));
                break;
            case XmlModule.EXMLDEPART: // 1380641
                String startTime = attributeBundle.getString("heure");
                // The time is parsed like the voie duration, so "06:30" gives 390. It is stored at
                // the current slot, which then advances, so the third depart lands in slot 2.
                int time = (Integer.parseInt(startTime.substring(0, 2)) * 60);
                time += Integer.parseInt(startTime.substring(3, 5));
                mCurrentPgm.setStartTimeAtIndex(mStartIndex, time);
                mStartIndex+=1;
                break;
            case XmlModule.EXMLERREUR: // 353
                // Errors reported by the device share the list with parse exceptions, so a single
                // erreur makes parseXml return only errors.
                getErrorsArray().add(attributeBundle.getString("libelle"));
                break;
            default:
                break;
        }
    }
    //------------------------------------------------------------------------------------------------------
    // Escapes the XML special characters of a user-supplied text
    private static String escapeXml(String text) {
        // A null input passes through unchanged, and String.format then prints it as "null".
        if (text == null)
            return null;
        // The ampersand is replaced first so that the entities added afterwards are not escaped a
        // second time; for example, "a<b" becomes "a&lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    //------------------------------------------------------------------------------------------------------
    private String toXmlValves(IrrigationData ID) {
        String xmlValves = "<voies>";
        // This writes the inverse of the voie parsing: num is the index plus one, and the program
        // index becomes a letter. For example, pgm 1 with duration 90 gives programme="B"
        // duree="01:30".
        for(int i=0; i<ID.mStations.length; i++) {
            xmlValves += String.format("<voie num=\"%d\" nom=\"%s\" programme=\"%c\" duree=\"%02d:%02d\"/>",
                    i+1, escapeXml(ID.mStations[i].getName()), ID.mStations[i].getPgm()+'A',
                    ID.mStations[i].getDuration()/60, ID.mStations[i].getDuration()%60);
        }
        xmlValves += "</voies>";
        return xmlValves;
    }
    //------------------------------------------------------------------------------------------------------
    private String toXmlPrograms(IrrigationData ID) {
        String xmlPrograms = "<programmes>";
        for(int i=0; i<ID.mPrograms.length; i++) {
            // The type letter comes from the array position, so the order of mPrograms decides
            // which program is A, B or C.
            xmlPrograms += String.format("<programme type=\"%c\" waterbudget=\"%d\">", 'A'+i, ID.mPrograms[i].getWaterBudget());
            xmlPrograms += String.format("<cycle type=\"%s\">", ID.mPrograms[i].getCycleType());
            // For cycle 0, days come from the bitmask, where bit j selects getDayTitles().get(j).
            // For example, weekDays 5 has bits 0 and 2 set, so two jour elements are written.
            if(ID.mPrograms[i].getCycle()==0) {
                xmlPrograms += "<jours>";
                for(int j=0; j<7; j++) {
                    int w = 1<<j;
                    if((ID.mPrograms[i].getWeekDays()&w)!=0) {
                        xmlPrograms += String.format("<jour val=\"%s\" />", ID.mPrograms[i].getDayTitles().get(j));
                    }
                }
                xmlPrograms += "</jours>";
            }
            // Only cycle 4 writes a periode element, with its length and sync day as plain
            // integers.
            if(ID.mPrograms[i].getCycle()==4) {
                xmlPrograms += String.format("<periode duree=\"%d\" synchro=\"%d\" />", ID.mPrograms[i].getPeriodLength(), ID.mPrograms[i].getSynchroDay());
            }
            xmlPrograms += "</cycle>";
            xmlPrograms += "<departs>";
            // Eight slots are checked, and any negative value is skipped as an empty slot; for
            // example, 390 is written as "06:30".
            for(int j=0; j<8; j++) {
                int w = ID.mPrograms[i].getStartTimeAtIndex(j);
                if (w >= 0) {
                    xmlPrograms += String.format("<depart heure=\"%02d:%02d\" />", w / 60, w % 60);
                }
            }
            xmlPrograms += "</departs>";
            xmlPrograms += "</programme>";
        }
        xmlPrograms += "</programmes>";
        return xmlPrograms;
    }
    //------------------------------------------------------------------------------------------------------
    private String manualHdr(String serno) {
        // The wfbe opening tag is left unclosed, and each manual request appends its action and
        // the closing tag. Whatever dateEtHeure returns is inserted unchanged after the serial
        // attribute.
        String xmlHdr = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xmlHdr += String.format("<wfbe commande=\"manuel\" numeroserie=\"%s\" %s>", serno, dateEtHeure() );
        return xmlHdr;
    }
    //------------------------------------------------------------------------------------------------------
    public String configurationRequest(ManufacturerData MD, GeneralData GD, IrrigationData ID) {
        String xmlText = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        // The root here matches manualHdr except that commande is "configuration"; inside it, the
        // product name comes first, then valves and programs wrapped in irrigation.
        xmlText += String.format("<wfbe commande=\"configuration\" numeroserie=\"%s\" %s>", MD.getSN(), dateEtHeure() );
        xmlText += String.format("<nomproduit>%s</nomproduit>", escapeXml(GD.getName()) );
        xmlText += "<irrigation>";
        xmlText += toXmlValves(ID);
        xmlText += toXmlPrograms(ID);
        xmlText += "</irrigation>";
        xmlText += "</wfbe>";
        return xmlText;
    }
    //------------------------------------------------------------------------------------------------------
    public String manualOnRequest(String serno) {
        // The ON action carries no parameters.
        return String.format("%s<action type=\"ON\"></action></wfbe>",
                manualHdr(serno) );
    }
    //------------------------------------------------------------------------------------------------------
    public String manualOffRequest(String serno, int theDelay) {
        String xmlText;

        // A delay of 0 or 255 (permanent) leaves out the delai element entirely.
        if (theDelay == 0xFF) { theDelay = 0; }
        // A non-zero delay is written as plain digits; for example, 30 gives <delai>30</delai>.
        if(theDelay==0)
            xmlText = String.format("%s<action type=\"OFF\"></action></wfbe>",
                    manualHdr(serno) );
        else
            xmlText = String.format("%s<action type=\"OFF\"><delai>%d</delai></action></wfbe>",
                    manualHdr(serno), theDelay );
        return xmlText;
    }
    //------------------------------------------------------------------------------------------------------
    public String manualStopRequest(String serno) {
        // ARRET takes no parameters, like ON.
        return String.format("%s<action type=\"ARRET\"></action></wfbe>",
                manualHdr(serno) );
    }
    //------------------------------------------------------------------------------------------------------
    public String manualTestValvesRequest(String serno, int theduration) {
        // The duration is split the same way as valve durations, so 125 gives "02:05".
        return String.format("%s<action type=\"TESTVOIES\"><duree>%02d:%02d</duree></action></wfbe>",
                manualHdr(serno), theduration/60, theduration%60 );
    }
    //------------------------------------------------------------------------------------------------------
    public String manualRunValveRequest(String serno, int theValve, int theduration) {
        // theValve is zero-based and is written plus one, so 0 becomes <voie>1</voie>, matching
        // the num attribute used in configurations.
        return String.format("%s<action type=\"LANCERVOIE\"><voie>%d</voie><duree>%02d:%02d</duree></action></wfbe>",
                manualHdr(serno), theValve+1, theduration/60, theduration%60 );
    }
    //------------------------------------------------------------------------------------------------------
    public String manualRunProgramRequest(String serno, int thePgm) {
        // The program index is turned into a letter, so 0 gives A and 2 gives C, matching the
        // mapping handleElement reads back.
        return String.format("%s<action type=\"LANCERPROGRAMME\"><programme>%c</programme></action></wfbe>",
                manualHdr(serno), (char) ('A'+thePgm) );
    }
    //------------------------------------------------------------------------------------------------------
    public String manualResetValveRequest(String serno, int theValve) {
        // The valve number uses the same one-based numbering as manualRunValveRequest.
        return String.format("%s<action type=\"VALIDERVOIE\"><voie>%d</voie></action></wfbe>",
                manualHdr(serno), theValve+1 );
    }
    //------------------------------------------------------------------------------------------------------
}
