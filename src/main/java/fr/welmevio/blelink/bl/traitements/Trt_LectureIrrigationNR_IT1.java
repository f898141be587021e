/*
 * Reads the second block of irrigation program settings, with block index 1 in the request's
 * fourth byte. It stores start times 3 to 7 of program 0 and the duration of station 0 in
 * mIDToUse, picking up after start time 2, where Trt_LectureIrrigationNR_IT0 stops. Request code 9
 * and reply code 10 are the same as in that class, so only the block index tells the two requests
 * apart. The flow is the same: send and set step 2, then wait, decode, set the result code and set
 * step 3.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.WFBLUtils;

public class Trt_LectureIrrigationNR_IT1 extends BaseTraitements
{
    public String                   TAG                 = Trt_LectureIrrigationNR_IT1.class.getSimpleName();

    public Trt_LectureIrrigationNR_IT1(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
    {
        super(Parent,Pilote);

        mCode = 122;
        mVHrsTps = 10;
    }

    protected void etape1InitialiseTraitement() {
        try {
            byte Mess[] = new byte[20];

            super.etape1InitialiseTraitement();

            Mess[0] = 9;
            Mess[1] = 1;
            Mess[2] = 0;
            Mess[3] = 1;
            // The second argument, 12, is the last reply index DecodeDatas reads.
            mParent.emissionReseau(4,
                    12, mVHrsTps, Mess);
            // Passe à l'étape suivante
            msEtapeTraitement = 2;

        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement",ex,0);
        }
    }

    protected void etape2AttendFinTraitement() {
        try {
            byte[] data = new byte[20];

            // The same reply code 10 answers blocks 0 and 1, so this accepts whichever reply
            // messageRecu returns for that code.
            if (mParent.messageRecu((byte) 10, data)) {
                // Analyse de la réponse et arrêt du traitement
                if (data[0] != -16) { // Trame acceptée ?
                    DecodeDatas(data);
                    mResultatCode = 1;
                } else {
                    mResultatParametre = data[1];
                    mResultatCode = 17;
                }

                // Termine la scrutation en repassant à l'étape suivante
                msEtapeTraitement = 3;
            }

        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG,"etape2AttendFinTraitement",ex,0);
        }
    }

    /**
     * Reply bytes are read in pairs: 1-2 through 9-10 give start times 3 to 7, and 11-12 give the
     * duration, each pair combined by WFBLUtils.Int2byte. A null mIDToUse skips all of it without
     * changing the result code. An exception is reported here and does not reach
     * etape2AttendFinTraitement.
     */
    private void DecodeDatas(byte[] dataRec){
        try {
            if (mParent.mIDToUse != null) {
                mParent.mIDToUse.mPrograms[0].setStartTimeAtIndex(3, WFBLUtils.Int2byte(dataRec[1], dataRec[2]));
                mParent.mIDToUse.mPrograms[0].setStartTimeAtIndex(4, WFBLUtils.Int2byte(dataRec[3], dataRec[4]));
                mParent.mIDToUse.mPrograms[0].setStartTimeAtIndex(5, WFBLUtils.Int2byte(dataRec[5], dataRec[6]));
                mParent.mIDToUse.mPrograms[0].setStartTimeAtIndex(6, WFBLUtils.Int2byte(dataRec[7], dataRec[8]));
                mParent.mIDToUse.mPrograms[0].setStartTimeAtIndex(7, WFBLUtils.Int2byte(dataRec[9], dataRec[10]));
                mParent.mIDToUse.mStations[0].setDuration(WFBLUtils.Int2byte(dataRec[11], dataRec[12]));
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "DecodeDatas", ex, 0);
        }
    }
}
