package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

/**
 * Reads irrigation data for index 3. It sends request 0x13, waits for reply 0x14 and decodes it
 * with TrameType2 for slot 1.
 */
public class Trt_LectureIrrigation_IT3 extends BaseTraitements {
    public String TAG = Trt_LectureIrrigation_IT3.class.getSimpleName();

    //Lancement le traitement
    //-----------------------
    public Trt_LectureIrrigation_IT3(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {
        // The identifier set below is 3 << 4 | 15 = 48 + 15 = 63, that is 0x3F.
        super(Parent, Pilote);

        //---> Identifiant du traitement
        mCode = 3 << 4 | 15;//0x3F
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
            Mess[3] = 3;//numéro d'index
            // Passes 0x0A, like IT5, which also decodes with TrameType2. The TrameType1 and
            // TrameType3 readers pass 0x0F.
            mParent.emissionReseau(4, 0x0A, mVHrsTps, Mess);//Zone de data qui va contenir la demande de sonde 1  des largeurs d'irrigations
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
                if (DatasRecues[0] != (byte) 0xf0) {
                    // Without the (byte) cast on 0xf0 above, the int 240 could never equal a byte,
                    // which holds -16 for that value.
                    DecodeDatasIrrigation_TrameType2(DatasRecues, 1);
                    mResultatCode = 1;
                } else {
                    mResultatParametre = DatasRecues[1];
                    mResultatCode = 0x11;
                }
                // Set for both outcomes. With no reply yet, the step stays at 2.
                msEtapeTraitement = 3;
            }
            //<--- Les datas sont arrivées
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }


}
