/*
 * Reads the first block of irrigation program settings and decodes it into program 0 of mIDToUse.
 * The request has code 9 and block index 0 in its fourth byte. Trt_LectureIrrigationNR_IT1 sends
 * the same code with index 1 and fills the rest of program 0. The first step sends and sets step
 * 2. The second waits for reply code 10, decodes accepted frames and sets mResultatCode to 1, or
 * to 17 with the parameter byte if the first byte is -16, then sets step 3.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.WFBLUtils;

public class Trt_LectureIrrigationNR_IT0 extends BaseTraitements
{
    public String                   TAG                 = Trt_LectureIrrigationNR_IT0.class.getSimpleName();

    public Trt_LectureIrrigationNR_IT0(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
    {
        super(Parent,Pilote);

        mCode = 121;
        mVHrsTps = 10;
    }

    protected void etape1InitialiseTraitement() {
        try {
            byte Mess[] = new byte[20];

            super.etape1InitialiseTraitement();

            Mess[0] = 9;
            Mess[1] = 1;
            Mess[2] = 0;
            Mess[3] = 0;
            // The second argument, 15, is the last reply index DecodeDatas reads.
            mParent.emissionReseau(4,
                    15, mVHrsTps, Mess);
            msEtapeTraitement = 2;

        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement",ex,0);
        }
    }

    protected void etape2AttendFinTraitement() {
        try {
            byte[] data = new byte[20];

            if (mParent.messageRecu((byte) 10, data)) {
                if (data[0] != -16) {
                    // DecodeDatas catches its own exceptions, so a failed decode still ends with
                    // result 1 and step 3.
                    DecodeDatas(data);
                    mResultatCode = 1;
                } else {
                    mResultatParametre = data[1];
                    mResultatCode = 17;
                }
                msEtapeTraitement = 3;
            }

        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG,"etape2AttendFinTraitement",ex,0);
        }
    }

    /**
     * Bytes 1 to 7 each pass through WFBLUtils.ByteValue into one setter of program 0. The pairs
     * 8-9, 10-11, 12-13 and 14-15 go through WFBLUtils.Int2byte for the communication year and
     * start times 0 to 2. Nothing is stored when mIDToUse is null.
     */
    private void DecodeDatas(byte[] dataRec){
        try {
            if(mParent.mIDToUse != null) {
                mParent.mIDToUse.mPrograms[0].setWaterBudget(WFBLUtils.ByteValue(dataRec[1]));
                mParent.mIDToUse.mPrograms[0].setCycle(WFBLUtils.ByteValue(dataRec[2]));
                mParent.mIDToUse.mPrograms[0].setWeekDays(WFBLUtils.ByteValue(dataRec[3]));
                mParent.mIDToUse.mPrograms[0].setPeriodLength(WFBLUtils.ByteValue(dataRec[4]));
                mParent.mIDToUse.mPrograms[0].setSynchroDay(WFBLUtils.ByteValue(dataRec[5]));
                mParent.mIDToUse.mPrograms[0].setCommunicationJour(WFBLUtils.ByteValue(dataRec[6]));
                mParent.mIDToUse.mPrograms[0].setCommunicationMois(WFBLUtils.ByteValue(dataRec[7]));
                mParent.mIDToUse.mPrograms[0].setCommunicationAn(WFBLUtils.Int2byte(dataRec[8], dataRec[9]));
                mParent.mIDToUse.mPrograms[0].setStartTimeAtIndex(0, WFBLUtils.Int2byte(dataRec[10], dataRec[11]));
                mParent.mIDToUse.mPrograms[0].setStartTimeAtIndex(1, WFBLUtils.Int2byte(dataRec[12], dataRec[13]));
                mParent.mIDToUse.mPrograms[0].setStartTimeAtIndex(2, WFBLUtils.Int2byte(dataRec[14], dataRec[15]));
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "DecodeDatas", ex, 0);
        }
    }
}
