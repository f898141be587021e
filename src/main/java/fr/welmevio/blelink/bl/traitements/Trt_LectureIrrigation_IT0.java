/*
 * Requests irrigation data block 0, with code 19 in the first byte and the block index in the
 * fourth, then waits for reply code 20. An accepted reply is passed to the inherited
 * DecodeDatasIrrigation_TrameType1 with index 0. A reply whose first byte is -16 gives result 17
 * and keeps the parameter byte. The first step moves msEtapeTraitement to 2 after sending, and the
 * second moves it to 3 once a reply is handled.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_LectureIrrigation_IT0 extends BaseTraitements
{
    public String                   TAG                 = Trt_LectureIrrigation_IT0.class.getSimpleName();

    public Trt_LectureIrrigation_IT0(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
    {
        super(Parent,Pilote);

        mCode = 10;
        mVHrsTps = 10;

    }

    protected void etape1InitialiseTraitement() {
        try {
            byte[] Mess = new byte[20];

            super.etape1InitialiseTraitement();
            Mess[0] = 19;
            Mess[1] = 1;
            Mess[2] = 0;
            Mess[3] = 0;
            // The first argument, 4, equals the number of leading bytes set in Mess.
            mParent.emissionReseau(4,
                                    15, mVHrsTps, Mess);
            // Passe à l'étape suivante
            msEtapeTraitement = 2;

        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0);
        }
    }

    protected void etape2AttendFinTraitement() {
        try {
            byte[] data = new byte[20];

            // Until messageRecu reports reply 20, nothing changes and the step stays at 2.
            if (mParent.messageRecu((byte) 20, data)) {
                // Analyse de la réponse et arrêt du traitement
                if (data[0] != -16) { // trame acceptée ?
                    DecodeDatasIrrigation_TrameType1(data, 0);
                    // Stoppe la recherche des données en cours
                    mResultatCode = 1;
                } else {
                    mResultatParametre = data[1];
                    mResultatCode = 17;
                }

                // Termine la scrutation en repassant à l'étape suivante
                msEtapeTraitement = 3;
            }

        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }
}
