package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_LectureParamProd extends BaseTraitements {
    /**
     * Stays 0 until InitialiseID is called. With 0, the request carries index 0 and the switch
     * below matches no case.
     */
    private int ID;
    public String TAG = Trt_LectureParamProd.class.getSimpleName();

    //Lancement le traitement
    //-----------------------
    public Trt_LectureParamProd(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {
        super(Parent, Pilote);

        //---> Identifiant du traitement
        mCode = 5 << 4 | 0;//0x50
        //<--- Identifiant du traitement
        //---> Valeur par défaut de la temporisation
        mVHrsTps = 10;
        //<--- Valeur par défaut de la temporisation
    }

    /**
     * Must be called before the first step runs, since that step copies ID into the request.
     */
    public void InitialiseID(int Id) {
        ID = Id;
    }

    //initialisation traitement
    //-------------------------
    @Override
    protected void etape1InitialiseTraitement() {
        try {
            byte Mess[] = new byte[20];
            super.etape1InitialiseTraitement();
            //---> Envoie du message de demande LectureProductionParamètres
            Mess[0] = (byte) 0x57;//ID messa trame ( LectureProductionParamètres)
            Mess[1] = 0x01;//numéro d'index des données (partie basse)
            Mess[2] = 0x00;//numéro d'index des données (partie haute)
            // The cast keeps only the low 8 bits, so an ID of 257 would be sent as 1.
            Mess[3] = (byte) ID;//numéro d'index
            int Lng = 0;
            // IDs outside 1..7 leave Lng at 0, so the send passes 1. Literals such as 06 are octal
            // in Java, which is harmless below 8, but 08 or 09 would not compile.
            switch (ID) {
                case 1:
                    Lng = 01;
                    break;
                case 2:
                    Lng = 06;
                    break;
                case 3:
                    Lng = 01;
                    break;
                case 4:
                    Lng = 01;
                    break;
                case 5:
                    Lng = 02;
                    break;
                case 6:
                    Lng = 06;
                    break;
                case 7:
                    Lng = 03;
                    break;
            }
            // Example: ID 2 gives Lng 6, so 7 is passed; ID 7 gives Lng 3, so 4 is passed.
            mParent.emissionReseau(4, Lng + 1, mVHrsTps, Mess);//Zone de data qui va contenir la demande des paramètres de production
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
            if (mParent.messageRecu((byte) 0x58, DatasRecues) == true) {
                // The (byte) cast is required; the int 240 never equals a byte holding -16.
                if (DatasRecues[0] != (byte) 0xf0) {
                    // Receives the whole buffer, including byte 0.
                    decodeTrameProd(DatasRecues);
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
