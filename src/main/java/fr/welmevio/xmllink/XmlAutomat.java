/*
 * Reads and writes the XML documents of a relay-line controller. parseXml clears this class's
 * results, then the inherited pullXml walks the answer and calls handleElement once per start tag
 * with its int code, and handleElement builds the line and line-status lists. parseXml then
 * returns either the errors alone or the parts that were found. toXmlLighting goes the other way:
 * it compares the edited data with the original, writes each changed line through toXmlLine, and
 * always writes the manual state of every line.
 */
package fr.welmevio.xmllink;

import android.os.Bundle;

import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.RelaySlot;
import fr.welmevio.wfblbases.RelayStatusData;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

//------------------------------------------------------------------------------------------------------
/**
 * Documents of a lighting controller (WF-OL, four relay lines): read gives "informations" and
 * "lignes" (RelayLine list), status gives "statut" (one bundle per line: num, etat
 * arret|marche|auto, origine manuel|auto, dureerestante HH:MM), and toXmlLighting writes the
 * configuration.
 */
public class XmlAutomat extends XmlDevice {
//------------------------------------------------------------------------------------------------------
    ArrayList<RelayLine> mLinesArray;
    ArrayList<Bundle> mLineStatusArray;
    RelayLine mCurrentLine;

    /**
     * handleElement switches on these codes, so each must be unique in this class and must not be
     * 0 or 1: pullXml hands 0 for a name missing from the element bundle, and 1 is the wfbe root.
     */
    static final int EXMLINFORMATIONS = 17;
    static final int EXMLSTATUT = 18;
    static final int EXMLETATLIGNE = 289;
    static final int EXMLLIGNES = 19;
    static final int EXMLLIGNE = 305;
    static final int EXMLPLAGE = 4881;
    static final int EXMLERREURS = 20;
    static final int EXMLERREUR = 321;
    //------------------------------------------------------------------------------------------------------
    public XmlAutomat() {
        super();
        getElementBundle().putInt("wfbe", 1);
        getElementBundle().putInt("informations", EXMLINFORMATIONS); //17
        getElementBundle().putInt("statut", EXMLSTATUT); //18
        getElementBundle().putInt("etatligne", EXMLETATLIGNE); //289
        getElementBundle().putInt("lignes", EXMLLIGNES); //19
        getElementBundle().putInt("ligne", EXMLLIGNE); //305
        getElementBundle().putInt("plage", EXMLPLAGE); //4881
        getElementBundle().putInt("erreurs", EXMLERREURS); //20
        getElementBundle().putInt("erreur", EXMLERREUR); //321
    }
    //------------------------------------------------------------------------------------------------------
    public Bundle parseXml(String xmlData) {
        Bundle resultBundle = new Bundle(4);

        // pullXml only resets the base-class results, so the lists of the previous answer are
        // dropped here; a part missing from the new answer then stays null and is left out of the
        // result.
        mLinesArray = null;
        mLineStatusArray = null;
        mCurrentLine = null;
        try {
            pullXml(xmlData);
        } catch (XmlPullParserException | IOException e) {
            // a parse failure is reported as an error entry instead of partial data
            getErrorsArray().add(e.toString());
        }

        // Any error, whether a parse failure or an erreur element sent by the module, replaces the
        // whole result: the caller gets only "erreurs" and none of the parsed parts.
        if(getErrorsArray().size()>0) {
            resultBundle.putStringArrayList("erreurs",getErrorsArray());
        }
        else {
            if (getInfoBundle() != null) {
                resultBundle.putBundle("informations", getInfoBundle());
            }
            if (mLinesArray != null) {
                resultBundle.putParcelableArrayList("lignes", mLinesArray);
            }
            if (mLineStatusArray != null) {
                resultBundle.putParcelableArrayList("statut", mLineStatusArray);
            }
        }
        return resultBundle;
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    protected void handleElement(int elemType, Bundle attributeBundle) {
        switch (elemType) {
            case 1: // wfbe
                setSernoString(attributeBundle.getString("numeroserie"));
                break;
            case XmlAutomat.EXMLINFORMATIONS:
                setInfoBundle( new Bundle(8));
                getInfoBundle().putAll(attributeBundle);
                // The wfbe root is the first start tag, so its serial is already set when
                // informations is reached and can be copied into the info bundle.
                getInfoBundle().putString("numeroserie", getSernoString() );
                break;
            case XmlAutomat.EXMLSTATUT:
                // The alarm is copied only when informations came before statut. No status bundle
                // is created here, so pullXml stores no child text; each etatligne child is kept
                // whole through its attributes instead.
                String valS = attributeBundle.getString("alarme");
                if( (getInfoBundle()!=null) && (valS!=null) ) {
                    getInfoBundle().putString("alarme", valS );
                }
                mLineStatusArray = new ArrayList<Bundle>(4);
                break;
            case XmlAutomat.EXMLETATLIGNE:
                // An etatligne must come after statut, which creates the list.
                mLineStatusArray.add(attributeBundle);
                break;
            case XmlAutomat.EXMLLIGNES:
                mLinesArray = new ArrayList<RelayLine>(4);
                break;
            case XmlAutomat.EXMLLIGNE:
                // <ligne num="1" nom="..." aleatoire="0|1">: the lines are listed in order 1 to 4
                mCurrentLine = new RelayLine(Integer.parseInt(attributeBundle.getString("num")));
                mCurrentLine.setName(attributeBundle.getString("nom"));
                // Only the exact string "1" turns random on; "0", a missing attribute or any other
                // value gives false.
                mCurrentLine.setRandom("1".equals(attributeBundle.getString("aleatoire")));
                mLinesArray.add(mCurrentLine);
                break;
            case XmlAutomat.EXMLPLAGE:
                // <plage num="1..8" debut="HH:MM" fin="HH:MM" jours="mask"/>: slots not listed stay unset
                int slotNo = Integer.parseInt(attributeBundle.getString("num")) - 1;
                // plage num counts from 1 and the slot array from 0, so num="3" selects mSlots[2];
                // a plage applies to the most recent ligne, so it must be nested in one.
                RelaySlot slot = mCurrentLine.mSlots[slotNo];
                slot.setTime(minutes(attributeBundle.getString("debut")), minutes(attributeBundle.getString("fin")));
                slot.setDays(Integer.parseInt(attributeBundle.getString("jours")));
                break;
            case XmlAutomat.EXMLERREUR:
                getErrorsArray().add(attributeBundle.getString("libelle"));
                break;
            default:
                break;
        }
    }
    //------------------------------------------------------------------------------------------------------
    private static int minutes(String hhmm) {
        // Parses a fixed HH:MM layout by position, characters 0-1 and 3-4: "07:30" gives 7*60+30 =
        // 450 minutes.
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }
    //------------------------------------------------------------------------------------------------------
    private String toXmlLine(RelayLine line) {
        int[] from = new int[1], upto = new int[1];
        String xmlLine = String.format("<ligne num=\"%d\" nom=\"%s\" aleatoire=\"%d\">",
                line.getNumber(), echappeXml(line.getName()), line.isRandom() ? 1 : 0);
        for (int s = 0; s < line.mSlots.length; s++) {
            // Unset slots are skipped, so slot numbers in the output can have gaps; a slot from
            // 450 to 1080 minutes is written debut="07:30" fin="18:00".
            if (!line.mSlots[s].isReset()) {
                line.mSlots[s].getTime(from, upto);
                xmlLine += String.format("<plage num=\"%d\" debut=\"%02d:%02d\" fin=\"%02d:%02d\" jours=\"%d\"/>",
                        s+1, from[0]/60, from[0]%60, upto[0]/60, upto[0]%60, line.mSlots[s].getDays());
            }
        }
        xmlLine += "</ligne>";
        return xmlLine;
    }
    //------------------------------------------------------------------------------------------------------
    /**
     * Configuration: the name and the lines only when they differ from the original, then the
     * manual state of the four lines (marche with its ON time, arret, or auto) always.
     */
    public String toXmlLighting(ManufacturerData MD, GeneralData cpyGD, RelayData cpyRD, RelayStatusData cpyRSD,
                                GeneralData orgGD, RelayData orgRD) {
        String xmlText = requestHdr("configuration", MD.getSN());
        if (!cpyGD.getName().equals(orgGD.getName())) {
            xmlText += String.format("<nomproduit>%s</nomproduit>", echappeXml(cpyGD.getName()) );
        }
        xmlText += "<lignes>";
        // Lines are matched by index between copy and original, so both arrays must be in the same
        // order and orgRD.mLines at least as long; only changed lines are sent, and the lignes
        // element is written even when it ends up empty.
        for (int i = 0; i < cpyRD.mLines.length; i++) {
            if (cpyRD.mLines[i].isDifferent(orgRD.mLines[i])) {
                xmlText += toXmlLine(cpyRD.mLines[i]);
            }
        }
        xmlText += "</lignes>";
        xmlText += "<manuel>";
        for (int i = 0; i < cpyRD.mLines.length; i++) {
            // State 1 writes marche with the ON time in minutes turned into HH:MM, 90 giving
            // duree="01:30"; 0 writes arret; any other value falls through to auto.
            if (cpyRSD.getState(i) == 1) {
                xmlText += String.format("<etatligne num=\"%d\" etat=\"marche\" duree=\"%02d:%02d\"/>",
                        i+1, cpyRSD.getONTime(i)/60, cpyRSD.getONTime(i)%60);
            } else if (cpyRSD.getState(i) == 0) {
                xmlText += String.format("<etatligne num=\"%d\" etat=\"arret\"/>", i+1);
            } else {
                xmlText += String.format("<etatligne num=\"%d\" etat=\"auto\"/>", i+1);
            }
        }
        xmlText += "</manuel>";
        xmlText += "</wfbe>";
        return xmlText;
    }
}
