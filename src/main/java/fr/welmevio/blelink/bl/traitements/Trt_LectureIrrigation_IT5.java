package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

/**
 * Reads irrigation data for index 5. It sends request 0x13, waits for reply 0x14 and decodes it
 * with TrameType2 for slot 2.
 */
public class Trt_LectureIrrigation_IT5 extends BaseTraitements {
    public String TAG = Trt_LectureIrrigation_IT5.class.getSimpleName();

    //Lancement le traitement
    //-----------------------
    public Trt_LectureIrrigation_IT5(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {
        // The identifier set below is 4 << 4 | 1 = 65, that is 0x41.
        super(Parent, Pilote);

        //---> Identifiant du traitement
        mCode = 4 << 4 | 1;//0x41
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
            Mess[3] = 5;//numéro d'index
            // Passes 0x0A, like IT3, the other TrameType2 reader. The type 1 and type 3 readers
            // pass 0x0F.
            mParent.emissionReseau(4, 0x0A, mVHrsTps, Mess);//Zone de data qui va contenir la demande de sonde 1  des largeurs d'irrigations
            // If the send throws, the catch only logs and this method does not move the step.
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
                // The (byte) cast is required, since the int 240 never equals a byte holding -16.
                // In the else branch, byte 1 becomes the result parameter.
                if (DatasRecues[0] != (byte) 0xf0) {
                    DecodeDatasIrrigation_TrameType2(DatasRecues, 2);
                    mResultatCode = 1;
                } else {
                    mResultatParametre = DatasRecues[1];
                    mResultatCode = 0x11;
                }
                // For both outcomes. With no reply yet, the step stays at 2.
                msEtapeTraitement = 3;
            }
            //<--- Les datas sont arrivées
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }
}
