/*
 * Waits for a message of type 98 without sending anything first, since etape1InitialiseTraitement
 * is empty. When the message arrives, a reply starting with -16 gives code 17 with the reason
 * byte. Any other reply gives 1, because CompareDatas returns true for every input.
 * msEtapeTraitement then goes to 3.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_TestVoieBLNR extends BaseTraitements {

    public  String   TAG = Trt_TestVoieBLNR.class.getSimpleName();


    //##################################
    //#                                #
    //#           CONSTRUCTEUR         #
    //#                                #
    //##################################
    public Trt_TestVoieBLNR(BLE_BaseMaitreActions Parent,
                            PiloteLiaison Pilote)
    {
        super(Parent, Pilote);
        mCode = 72;
        mVHrsTps = 10;
    }


    @Override
    protected void etape1InitialiseTraitement()
    {
    }

    @Override
    protected void etape2AttendFinTraitement()
    {
        byte []Data;

        try
        {

            // Five bytes are enough because only Data[0] and Data[1] are read.
            Data = new byte[5];

            // Without a type-98 message, the step is left unchanged.
            if ( mParent.messageRecu((byte) 98 , Data) )
            {
               // -16 : equipement pas disponible, Data[1] donne la raison
               if ( Data[0] != (byte) -16 )
               {
                  if ( CompareDatas(Data) )
                     mResultatCode = 1;
                  else
                     mResultatCode = 13;
               }
               else
               {
                  mResultatParametre = Data[1];
                  mResultatCode      = 17;
               }

               msEtapeTraitement = 3;
            }
            
        }
        catch(Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }

    }

    private boolean CompareDatas(byte[] dataRec)
    {
        boolean bRlt = true;

        return bRlt;
    }
}
