package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

/**
 * Sends request 0x17 with index 1 and waits for reply 0x18. The reply content is not decoded; only
 * byte 0, and byte 1 on refusal, are read.
 */
public class Trt_LectureProgOL_IT1 extends BaseTraitements {
    public String TAG = Trt_LectureProgOL_IT1.class.getSimpleName();

    //Lancement le traitement
    //-----------------------
    public Trt_LectureProgOL_IT1(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {
        // The identifier set below is 6 << 4 | 7 = 103, that is 0x67.
        super(Parent, Pilote);

        //---> Identifiant du traitement
        mCode = 6 << 4 | 7;//0x67
        //<--- Identifiant du traitement
        //---> Valeur par défaut de la temporisation
        mVHrsTps = 10;
        //<--- Valeur par défaut de la temporisation
    }

    //initialisation traitement
    //-------------------------
    @Override
    protected void etape1InitialiseTraitement() {
        try {
            byte Mess[] = new byte[20];
            super.etape1InitialiseTraitement();
            //---> Envoie du message de demande Lecture fermeture globale irrigation
            Mess[0] = (byte) 0x17;//ID messa trame ( LirePlanIrrigation)
            Mess[1] = 0x01;//numéro d'index des données (partie basse)
            Mess[2] = 0x00;//numéro d'index des données (partie haute)
            // Index 1; bytes 4 to 19 stay 0.
            Mess[3] = 1;//numéro d'index donnéees
            mParent.emissionReseau(4, 0x0F, mVHrsTps, Mess);
            // Skipped if the send throws, because the catch only logs.
            msEtapeTraitement = 2;
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0);
        }
    }

    //Attend Fin Traitement
    //---------------------
    @Override
    protected void etape2AttendFinTraitement() {
        try {
            byte DatasRecues[] = new byte[20];
            //---> Les datas sont arrivées
            if (mParent.messageRecu((byte) 0x18, DatasRecues) == true) {
                // Without the (byte) cast, the int 240 never equals the byte -16, and the 0x11
                // branch would never run.
                if (DatasRecues[0] != (byte) 0xf0) {
                    // The reply data is dropped with the local buffer.
                    mResultatCode = 1;
                } else {
                    mResultatParametre = DatasRecues[1];
                    mResultatCode = 0x11;
                }
                // While messageRecu returns false, the step stays at 2.
                msEtapeTraitement = 3;
            }
            //<--- Les datas sont arrivées
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }
}
