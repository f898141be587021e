/*
 * Sends one test byte and checks that the device echoes it back. InitialiseData stores the byte,
 * etape1InitialiseTraitement transmits a frame and sets msEtapeTraitement to 2, and
 * etape2AttendFinTraitement waits for a message of type 102. It then compares reply byte 1 with
 * the stored value and sets msEtapeTraitement to 3. The codes are 1 on a match, 13 on a mismatch,
 * and 17 with the reason byte when the reply starts with -16.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_TestVoieBLIS extends BaseTraitements {
    private byte data1;
    public  String   TAG = Trt_TestVoieBLIS.class.getSimpleName();


    //##################################
    //#                                #
    //#           CONSTRUCTEUR         #
    //#                                #
    //##################################
    public Trt_TestVoieBLIS(BLE_BaseMaitreActions Parent,
                            PiloteLiaison Pilote)
    {
        super(Parent, Pilote);
        mCode = 75;
        mVHrsTps = 10;
    }


    public void InitialiseData(int d1)
    {
        // Only the low 8 bits are kept, so InitialiseData(300) stores 44.
        data1 = (byte) d1;
    }

    @Override
    protected void etape1InitialiseTraitement()
    {
        try
        {
            byte[] Mess;

            Mess = new byte[20];
            super.etape1InitialiseTraitement();
            // The frame holds type 101, a count of 1, a zero byte, then the data byte. The 4
            // passed to emissionReseau equals the number of filled bytes.
            Mess[0] = (byte) 101;
            Mess[1] = (byte) 1;
            Mess[2] = (byte) 0;
            Mess[3] = (byte) data1;
            mParent.emissionReseau( 4,
                                    1,
                                    mVHrsTps,
                                    Mess);

            msEtapeTraitement = 2;
        }
        catch(Exception ex)
        {
            SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0);
        }

    }

    @Override
    protected void etape2AttendFinTraitement()
    {
        byte []Data;

        try
        {

            Data = new byte[20];

            // If no type-102 message is available, nothing changes and the step stays at 2.
            if ( mParent.messageRecu((byte) 102 , Data) )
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
        byte    value1;

        value1 = (byte) data1;
        
        // Only byte 1 of the reply is compared, and any bytes after it are ignored.
        if ( dataRec[1] != value1 )
            bRlt = false;

        return bRlt;
    }
}
