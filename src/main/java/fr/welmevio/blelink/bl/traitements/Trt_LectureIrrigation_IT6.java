package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

/**
 * Reads irrigation data for index 6. It sends request 0x13, waits for reply 0x14 and decodes it
 * with TrameType3 for slot 0.
 */
public class Trt_LectureIrrigation_IT6 extends BaseTraitements {
    public String TAG = Trt_LectureIrrigation_IT6.class.getSimpleName();

    //Lancement le traitement
    //-----------------------
    public Trt_LectureIrrigation_IT6(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {
        // The identifier set below is 4 << 4 | 2 = 66, that is 0x42.
        super(Parent, Pilote);

        //---> Identifiant du traitement
        mCode = 4 << 4 | 2;//0x42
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
            // The index matches the class suffix. Only Mess[0..3] are set, and the rest stays 0.
            Mess[3] = 6;//numéro d'index
            mParent.emissionReseau(4, 0x0F, mVHrsTps, Mess);//Zone de data qui va contenir la demande de sonde 1  des largeurs d'irrigations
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
            if (mParent.messageRecu((byte) 0x14, DatasRecues) == true) {
                // Without the (byte) cast, 0xf0 would be the int 240 and never equal the byte -16.
                // A first byte of 0xf0 gives code 0x11, with no decoding.
                if (DatasRecues[0] != (byte) 0xf0) {
                    DecodeDatasIrrigation_TrameType3(DatasRecues, 0);
                    mResultatCode = 1;
                } else {
                    mResultatParametre = DatasRecues[1];
                    mResultatCode = 0x11;
                }
                // While messageRecu returns false, nothing changes and the step stays at 2.
                msEtapeTraitement = 3;
            }
            //<--- Les datas sont arrivées
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }
}
