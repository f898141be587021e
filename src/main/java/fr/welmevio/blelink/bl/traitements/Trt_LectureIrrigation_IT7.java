package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

/**
 * Reads irrigation data for index 7. It sends request 0x13, waits for reply 0x14 and decodes it
 * with TrameType3 for slot 1.
 */
public class Trt_LectureIrrigation_IT7 extends BaseTraitements {
    public String TAG = Trt_LectureIrrigation_IT7.class.getSimpleName();

    //Lancement le traitement
    //-----------------------
    public Trt_LectureIrrigation_IT7(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {
        // The identifier set below is 4 << 4 | 3 = 67, that is 0x43.
        super(Parent, Pilote);

        //---> Identifiant du traitement
        mCode = 4 << 4 | 3;//0x43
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
            // The index matches the class suffix; bytes 4 to 19 stay 0.
            Mess[3] = 7;//numéro d'index
            mParent.emissionReseau(4, 0x0F, mVHrsTps, Mess);//Zone de data qui va contenir la demande de sonde 1  des largeurs d'irrigations
            // Only reached when the send returns; an exception leaves the step unchanged.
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
                // The (byte) cast makes 0xf0 compare as -16, the value the byte really holds. On
                // 0xf0, byte 1 becomes the parameter and the code becomes 0x11.
                if (DatasRecues[0] != (byte) 0xf0) {
                    DecodeDatasIrrigation_TrameType3(DatasRecues, 1);
                    mResultatCode = 1;
                } else {
                    mResultatParametre = DatasRecues[1];
                    mResultatCode = 0x11;
                }
                // Both outcomes move on to 3. With no reply yet, the step stays at 2.
                msEtapeTraitement = 3;
            }
            //<--- Les datas sont arrivées
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }
}
