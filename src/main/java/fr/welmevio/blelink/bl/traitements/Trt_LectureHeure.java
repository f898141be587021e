/*
 * Asks the peer for its current date and time and, once the reply with code 92 arrives, formats
 * bytes 1 to 6 as text and hands it to mGDToUse. The first step sends request code 91 and sets
 * step 2. The second polls for the reply. It sets mResultatCode to 1 on an accepted frame, or to
 * 17 with the parameter byte when the first byte is -16, and then sets step 3.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_LectureHeure extends BaseTraitements
{
    public String                   TAG                 = Trt_LectureHeure.class.getSimpleName();


    public Trt_LectureHeure(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
    {
        super(Parent,Pilote);

        mCode = 78;
        mVHrsTps = 10;
    }

    protected void etape1InitialiseTraitement() {
        try {
            byte Mess[] = new byte[20];

            super.etape1InitialiseTraitement();

            Mess[0] = 91;
            Mess[1] = 0;
            Mess[2] = 0;
            // The second argument, 6, is the last reply index read in etape2AttendFinTraitement.
            mParent.emissionReseau(3, 6, mVHrsTps, Mess);
            // Passe à l'étape suivante
            msEtapeTraitement = 2;

        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement",ex,0);
        }
    }

    protected void etape2AttendFinTraitement() {
        try {
            byte[] data = new byte[20];

            if (mParent.messageRecu((byte) 92, data)) {
                // Analyse de la réponse et arrêt du traitement
                if (data[0] != -16) { // trame acceptée ?
                    // Fields are laid out as data[3]/data[2]/, then "20" followed by data[1], then
                    // data[4]:data[5]:data[6]. Byte.toString prints each one as a signed decimal
                    // with no zero padding.
                    String DateHeure = Byte.toString(data[3]) + "/" + Byte.toString(data[2]) + "/20" + Byte.toString(data[1]) + " " + Byte.toString(data[4]) + ":" + Byte.toString(data[5]) + ":" + Byte.toString(data[6]);
                    // With no mGDToUse the text is dropped, but the result is still 1.
                    if(mParent.mGDToUse != null) {
                        mParent.mGDToUse.setDateHeureCourante(DateHeure);
                    }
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
            SuiviErreurs.traiteErreurClassique(TAG,"etape2AttendFinTraitement",ex,0);
        }
    }
}
