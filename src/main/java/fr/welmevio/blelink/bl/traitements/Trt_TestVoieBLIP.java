/*
 * Sends a three-byte test payload and checks that the device echoes it back. InitialiseData stores
 * the bytes. etape1InitialiseTraitement builds and transmits a frame through mParent, then sets
 * msEtapeTraitement to 2. etape2AttendFinTraitement waits for a message of type 100, compares
 * reply bytes 1 to 3 with the stored values and sets msEtapeTraitement to 3. The result codes are
 * 1 on a full match, 13 on any difference, and 17 with the reason byte when the reply starts with
 * -16.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_TestVoieBLIP extends BaseTraitements {

    private byte data1;
    private byte data2;
    private byte data3;
    public  String   TAG = Trt_TestVoieBLIP.class.getSimpleName();


    //##################################
    //#                                #
    //#           CONSTRUCTEUR         #
    //#                                #
    //##################################
    public Trt_TestVoieBLIP(BLE_BaseMaitreActions Parent,
                            PiloteLiaison Pilote)
    {
        super(Parent, Pilote);
        mCode = 74;
        mVHrsTps = 10;
    }


    /**
     * Only the low 8 bits of each int are kept, so 256 is stored as 0 and 255 as -1. Call this
     * before the treatment starts, since the frame is built from these fields.
     */
    public void InitialiseData(int d1, int d2, int d3)
    {
        data1 = (byte) d1;
        data2 = (byte) d2;
        data3 = (byte) d3;
    }

    @Override
    protected void etape1InitialiseTraitement()
    {
        try
        {
            byte[] Mess;

            Mess = new byte[20];
            // The base initialisation runs before the frame is built and sent.
            super.etape1InitialiseTraitement();
            // The frame holds type 99, a count of 3, a zero byte, then the three data bytes, and
            // the remaining 14 bytes stay 0.
            Mess[0] = (byte) 99;
            Mess[1] = (byte) 3;
            Mess[2] = (byte) 0;
            Mess[3] = (byte) data1;
            Mess[4] = (byte) data2;
            Mess[5] = (byte) data3;
            // 6 equals the number of filled bytes in Mess, and 3 equals the data-byte count
            // written in Mess[1].
            mParent.emissionReseau( 6,
                                    3,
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

            // Until a type-100 message arrives, the step stays at 2. An exception is logged and
            // also leaves the step unchanged.
            if ( mParent.messageRecu((byte) 100 , Data) )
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
        byte    value1,value2,value3;

        value1 = (byte) data1;
        value2 = (byte) data2;
        value3 = (byte) data3;
        
        // Every byte is checked, and any single mismatch makes the result false.
        if ( dataRec[1] != value1 )
            bRlt = false;

        if ( dataRec[2] != value2 )
            bRlt = false;

        if ( dataRec[3] != value3 )
            bRlt = false;

        return bRlt;
    }
}
