package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

/**
 * Sends request 0x17 with index 2 and waits for reply 0x18. Only the first byte of the reply is
 * tested, and nothing is decoded.
 */
public class Trt_LectureProgOL_IT2 extends BaseTraitements {
    public String TAG = Trt_LectureProgOL_IT2.class.getSimpleName();

    //Lancement le traitement
    //-----------------------
    public Trt_LectureProgOL_IT2(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {
        // The identifier set below is 6 << 4 | 8 = 104, that is 0x68.
        super(Parent, Pilote);

        //---> Identifiant du traitement
        mCode = 6 << 4 | 8;//0x68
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
            //---> Envoie du message de demande de lecture du plan (index 2)
            Mess[0] = (byte) 0x17;//ID messa trame ( LirePlanIrrigation)
            Mess[1] = 0x01;//numéro d'index des données (partie basse)
            Mess[2] = 0x00;//numéro d'index des données (partie haute)
            // Index 2. Only Mess[0..3] are set, and the rest of the buffer stays 0.
            Mess[3] = 2;//numéro d'index donnéees
            // If this throws, the catch only logs and the step is not moved to 2.
            // Passes 11, as IT10 does for the third frame of a line.
            mParent.emissionReseau(4, 11, mVHrsTps, Mess);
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
                // The (byte) cast matters: 0xf0 as an int is 240, but the byte holds -16. On 0xf0,
                // byte 1 becomes the parameter and the code becomes 0x11.
                if (DatasRecues[0] != (byte) 0xf0) {
                    // The received bytes stay in the local buffer and are dropped.
                    mResultatCode = 1;
                } else {
                    mResultatParametre = DatasRecues[1];
                    mResultatCode = 0x11;
                }
                msEtapeTraitement = 3;
            }
            //<--- Les datas sont arrivées
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }

}
