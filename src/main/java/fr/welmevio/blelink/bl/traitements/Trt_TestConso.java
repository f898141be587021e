/*
 * Checks a device reply against two expected byte values without sending any request itself. Init
 * stores the expected values, and the empty first step leaves all the work to
 * etape2AttendFinTraitement, which polls mParent for a message of type 110 and turns it into a
 * result code. The codes are 1 when both bytes match, 13 when either differs, and 17 with the
 * reason byte when the reply starts with -16.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_TestConso extends BaseTraitements {

    private byte etat;
    private byte duree;
    public  String   TAG = Trt_TestConso.class.getSimpleName();


    //##################################
    //#                                #
    //#           CONSTRUCTEUR         #
    //#                                #
    //##################################
    public Trt_TestConso(BLE_BaseMaitreActions Parent,
                         PiloteLiaison Pilote)
    {
        super(Parent, Pilote);
        mCode = 83;
        mVHrsTps = 10;
    }




    public void Init(int Etat, int Duree)
    {
        // Only the low 8 bits are kept, so Init(200, 5) stores etat as -56, which still equals a
        // received byte 0xC8 because both sides compare as signed bytes. Init must run before the
        // reply is read, otherwise both fields compare against 0.
        etat  = (byte) Etat;
        duree = (byte) Duree;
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

            Data = new byte[20];

            // While no type-110 message has arrived, msEtapeTraitement is left unchanged.
            if ( mParent.messageRecu((byte) 110 , Data) )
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

        // Both checks run, and a mismatch on either byte 1 or byte 2 makes the result false.
        if ( dataRec[1] != etat )
            bRlt = false;

        if ( dataRec[2] != duree )
            bRlt = false;

        return bRlt;
    }
}
