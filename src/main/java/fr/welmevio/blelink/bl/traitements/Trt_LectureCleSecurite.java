/*
 * Requests a three-byte value from the peer and, on an accepted reply, rebuilds it as an int and
 * stores it through setCleSecuriteLue. etape1InitialiseTraitement sends request code -9 and sets
 * step 2. etape2AttendFinTraitement waits for reply code -8, then sets mResultatCode to 1 on
 * success, or to 17 with the peer's parameter byte when the first byte is -16, and moves to step
 * 3. Both steps log through logi.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_LectureCleSecurite extends BaseTraitements
{
    public String                   TAG                 = Trt_LectureCleSecurite.class.getSimpleName();


    public Trt_LectureCleSecurite(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
    {
        super(Parent,Pilote);

        mCode = 19;
        mVHrsTps = 10;
    }

    protected void etape1InitialiseTraitement() {
        try {
            byte Mess[] = new byte[20];

            super.etape1InitialiseTraitement();

            Mess[0] = -9;
            Mess[1] = 0;
            Mess[2] = 0;
            // The first argument, 3, matches the three bytes set in Mess, and the second, 3, is
            // the last reply index read below.
            mParent.emissionReseau(3, 3, mVHrsTps, Mess);
            // Passe à l'étape suivante
            msEtapeTraitement = 2;

            mParent.logi("etape1InitialiseTraitement->Trt_LectureCleSecurite");
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement",ex,0);
        }
    }

    protected void etape2AttendFinTraitement() {
        try {
            byte[] data = new byte[20];

            // This logs on every poll, including calls where no reply has arrived yet.
            mParent.logi("etape2AttendFinTraitement->Trt_LectureCleSecurite");
            if (mParent.messageRecu((byte) -8, data)) {
                // Analyse de la réponse et arrêt du traitement
                if (data[0] != -16) { // Trame acceptée ?
                    // Clé sur 3 octets, poids fort en premier
                    int CleSec = data[1];
                    // Masking with 0xFF undoes the sign extension of the byte, so each part stays
                    // in 0..255; without it a byte such as -85 would become 0xFFFFFFAB and spoil
                    // the sum. Example: bytes 0x12, 0x34, 0xAB give 0x120000 + 0x3400 + 0xAB =
                    // 0x1234AB, and the result always lies in 0..0xFFFFFF.
                    CleSec = (CleSec & 0xFF);
                    CleSec = CleSec << 16;
                    int val = data[2];
                    val = (val & 0xFF) << 8;
                    CleSec = CleSec + val;
                    val = data[3];
                    val = (val & 0xFF);
                    CleSec = CleSec + val;

                    // This is stored only on an accepted frame; a -16 reply leaves the previous
                    // value in place.
                    mParent.setCleSecuriteLue(CleSec);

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
}
