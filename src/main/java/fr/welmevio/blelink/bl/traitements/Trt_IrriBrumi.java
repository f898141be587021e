/*
 * Sends one command frame whose fourth byte carries the flag set by InitialiseMode, then waits for
 * the matching reply and turns it into a result code. The two steps run in order: the first sends
 * the frame and moves msEtapeTraitement to 2. The second does nothing until a reply with code 40
 * arrives, then records the outcome and moves the step to 3.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_IrriBrumi extends BaseTraitements
{
    public String                   TAG                 = Trt_IrriBrumi.class.getSimpleName();

    private Boolean mEnBrumi;

    public Trt_IrriBrumi(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
    {
        super(Parent,Pilote);

        mCode = 129;
        mVHrsTps = 10;

    }

    /**
     * Call this before the first step. mEnBrumi starts null, and unboxing null in
     * etape1InitialiseTraitement throws NullPointerException; the catch reports it, so no frame is
     * sent and the step stays where it was.
     */
    public void InitialiseMode(Boolean EnBrumi)
    {
        mEnBrumi = EnBrumi;
    }

    protected void etape1InitialiseTraitement() {
        try {
            byte Mess[] = new byte[20];

            super.etape1InitialiseTraitement();
            Mess[0] = 39;
            Mess[1] = 1;
            Mess[2] = 0;
            // true gives 1 and false gives 0.
            if (mEnBrumi) Mess[3] = 1;
            else Mess[3] = 0;
            // The first argument, 4, equals the number of leading bytes filled in Mess.
            mParent.emissionReseau(4, 6, mVHrsTps, Mess);
            // Passe à l'étape suivante
            msEtapeTraitement = 2;

        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement",ex,0);
        }
    }

    protected void etape2AttendFinTraitement() {
        try {
            byte[] data = new byte[20];

            // Reply code 40 is one above request code 39. While messageRecu returns false, nothing
            // changes and the step stays at 2.
            if (mParent.messageRecu((byte) 40, data)) {
                // Analyse de la réponse et arrêt du traitement
                if (data[0] != -16) { // trame acceptée ?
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
