package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

/**
 * Reads irrigation data for index 2 in two steps. It sends request 0x13, then waits for reply 0x14
 * and decodes it with TrameType1 for slot 1.
 */
public class Trt_LectureIrrigation_IT2 extends BaseTraitements {
    public String TAG = Trt_LectureIrrigation_IT2.class.getSimpleName();

    //Lancement le traitement
    //-----------------------
    public Trt_LectureIrrigation_IT2(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {
        super(Parent, Pilote);

        //---> Identifiant du traitement
        mCode = 12;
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
            // Only Mess[0..3] are set here; bytes 4 to 19 keep their default value of 0.
            Mess[3] = 2;//numéro d'index
            mParent.emissionReseau(4, 15, mVHrsTps, Mess);//Zone de data qui va contenir la demande de sonde 1  des largeurs d'irrigations
            // The step is set only after the send returns. If anything above throws, the catch
            // just logs, and this method leaves the step unchanged.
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
                // The (byte) cast is required. 0xf0 alone is the int 240, while a byte holding
                // 0xf0 reads as -16, so without the cast the test would never match. When it
                // matches, byte 1 is kept and the code becomes 0x11.
                if (DatasRecues[0] != (byte) 0xf0) {
                    DecodeDatasIrrigation_TrameType1(DatasRecues, 1);
                    mResultatCode = 1;
                } else {
                    mResultatParametre = DatasRecues[1];
                    mResultatCode = 0x11;
                }
                // Reached for both reply kinds. While messageRecu returns false nothing changes,
                // and the step stays at 2.
                msEtapeTraitement = 3;
            }
            //<--- Les datas sont arrivées
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }


}
