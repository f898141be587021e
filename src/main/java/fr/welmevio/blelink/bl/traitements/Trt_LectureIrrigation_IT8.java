package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

/**
 * Reads irrigation data for index 8. It sends request 0x13, waits for reply 0x14 and decodes it
 * with TrameType3 for slot 2.
 */
public class Trt_LectureIrrigation_IT8 extends BaseTraitements {
    public String TAG = Trt_LectureIrrigation_IT8.class.getSimpleName();

    //Lancement le traitement
    //-----------------------
    public Trt_LectureIrrigation_IT8(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {
        // The identifier set below is 4 << 4 | 4 = 68, that is 0x44.
        super(Parent, Pilote);

        //---> Identifiant du traitement
        mCode = 4 << 4 | 4;//0x44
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
            //---> Envoie du message de demande LectureIrrigation
            Mess[0] = (byte) 0x13;//ID messa trame ( LectureIrrigation)
            Mess[1] = 0x01;//numéro d'index des données (partie basse)
            Mess[2] = 0x00;//numéro d'index des données (partie haute)
            // The index matches the class suffix. Only Mess[0..3] carry values, and the rest are
            // 0.
            Mess[3] = 8;//numéro d'index
            mParent.emissionReseau(4, 0x0F, mVHrsTps, Mess);//Zone de data qui va contenir la demande de sonde 1  des largeurs d'irrigations
            // Not set if the send throws; the catch only logs.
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
            if (mParent.messageRecu((byte) 0x14, DatasRecues) == true) {
                // The (byte) cast is needed: the int 240 would never equal the byte -16. On 0xf0
                // no decoding happens, and the code becomes 0x11.
                if (DatasRecues[0] != (byte) 0xf0) {
                    DecodeDatasIrrigation_TrameType3(DatasRecues, 2);
                    mResultatCode = 1;
                } else {
                    mResultatParametre = DatasRecues[1];
                    mResultatCode = 0x11;
                }
                // For both outcomes. While messageRecu returns false, the step stays at 2.
                msEtapeTraitement = 3;
            }
            //<--- Les datas sont arrivées
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }
}
