package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

/**
 * Sends request 0x17 with index 14 and waits for reply 0x18. Only the first byte of the reply is
 * checked, and nothing is decoded.
 */
public class Trt_LectureProgOL_IT14 extends BaseTraitements
{
    public String TAG = Trt_LectureProgOL_IT14.class.getSimpleName();

    //Lancement le traitement
    //-----------------------
    public Trt_LectureProgOL_IT14(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
    {
        // The identifier set below is 7 << 4 | 4 = 116, that is 0x74.
        super(Parent, Pilote);

        //---> Identifiant du traitement
        mCode = 7 << 4 | 4;//0x74
        //<--- Identifiant du traitement
        //---> Valeur par défaut de la temporisation
        mVHrsTps = 10;
        //<--- Valeur par défaut de la temporisation
    }

    //initialisation traitement
    //-------------------------
    @Override
    protected void etape1InitialiseTraitement()
    {
        try {
            byte Mess[] = new byte[20];
            super.etape1InitialiseTraitement();
            //---> Envoie du message de demande de lecture du plan (index 14)
            Mess[0] = (byte) 0x17;//ID messa trame ( LirePlanIrrigation)
            Mess[1] = 0x01;//numéro d'index des données (partie basse)
            Mess[2] = 0x00;//numéro d'index des données (partie haute)
            // Index 14. Only Mess[0..3] are set, and the other bytes stay 0.
            Mess[3] = 14;//numéro d'index donnéees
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
    protected void etape2AttendFinTraitement()
    {
        try {
            byte DatasRecues[] = new byte[20];
            //---> Les datas sont arrivées
            if (mParent.messageRecu((byte) 0x18, DatasRecues) == true)
            {
                // The (byte) cast is required, since 0xf0 as an int is 240 and a byte holding it
                // reads -16. On 0xf0, byte 1 becomes the parameter and the code becomes 0x11.
                if (DatasRecues[0] != (byte) 0xf0)
                {
                    // The received bytes are discarded with the local buffer.
                    mResultatCode = 1;
                } else
                {
                    mResultatParametre = DatasRecues[1];
                    mResultatCode = 0x11;
                }
                // For both outcomes. With no reply yet, the step stays at 2.
                msEtapeTraitement = 3;
            }
            //<--- Les datas sont arrivées
        }
        catch (Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }


}
