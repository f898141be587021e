/*
 * Reads the program name block, with index 6 in the request's fourth byte, and stores it as the
 * name held by mGDToUse. It uses the same request code 9 and reply code 10 as the other NR block
 * readers, and the same two-step flow. The first step sends and moves to step 2. The second waits
 * for the reply and decodes it on acceptance, setting mResultatCode to 1, or to 17 with the
 * parameter byte when the first byte is -16. It then moves to step 3.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_LectureIrrigationNR_IT2 extends BaseTraitements
{
    public String                   TAG                 = Trt_LectureIrrigationNR_IT2.class.getSimpleName();

    public Trt_LectureIrrigationNR_IT2(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
    {
        super(Parent,Pilote);

        mCode = 123;
        mVHrsTps = 10;
    }

    protected void etape1InitialiseTraitement() {
        try {
            byte Mess[] = new byte[20];

            super.etape1InitialiseTraitement();
            Mess[0] = 9;
            Mess[1] = 1;
            Mess[2] = 0;
            Mess[3] = 6;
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

            if (mParent.messageRecu((byte) 10, data)) {
                // Analyse de la réponse et arrêt du traitement
                if (data[0] != -16) {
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

    private void DecodeDatas(byte[] dataRec){
        try {
            String NomProg = "";
            char val_c;
            // Seuls les 12 premiers caractères sont lus
            for(int i=0;i<14;i++){
                switch(i){
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // Each byte is cast straight to char with no charset step, and zero bytes
                        // are kept, so the name is always 12 characters long.
                        val_c = (char) dataRec[i+1];
                        NomProg = NomProg + val_c;
                        break;
                }
            }
            // With no mGDToUse the name is discarded, and the result code is still 1.
            if(mParent.mGDToUse != null) {
                mParent.mGDToUse.setName(NomProg);
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "DecodeDatas", ex, 0);
        }
    }
}
