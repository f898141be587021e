/*
 * Requests identification block 0 with a 0x01 message and decodes the 0x02 reply into
 * mParent.mMDToUse. The decoded fields are type, address, output count, hardware index, software
 * version and a serial string. Result code 1 means decoding succeeded, 14 means it was refused,
 * and 17 means the reply began with 0xF0. Step 1 sends and moves to step 2; step 2 moves to step 3
 * when a reply arrives.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.WFBLUtils;

public class Trt_Identification_IT0 extends BaseTraitements {
 
    public String TAG = Trt_Identification_IT0.class.getSimpleName();
    
    public Trt_Identification_IT0(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {  
        super(Parent, Pilote);   
        mCode=2;//TRT_IDENT
        mVHrsTps=10;
    }  
        
    @Override protected void etape1InitialiseTraitement() {
        try {
            byte[] Mess = new byte[20];
            super.etape1InitialiseTraitement();
            Mess[0] = (byte)(0x1);
            Mess[1] = 1; 
            Mess[2] = 0; 
            Mess[3] = 0; 
            // Sends the 4 bytes filled above; Mess[3] = 0 is the block index.
            mParent.emissionReseau(4, 13, mVHrsTps, Mess);
            msEtapeTraitement=2;
        } catch(Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0); 
        }
    }

    @Override protected void etape2AttendFinTraitement() {
        try {
            boolean Retour;
            byte [] data=new byte[20];
            Retour=mParent.messageRecu((byte)0x2,data); 
            if (Retour==true) {
                if (data[0]!=(byte)0xF0) {
                   // Code 14 covers three cases: mMDToUse is null, setType rejects the type byte,
                   // or decoding throws.
                   if (decodeTrameID_IT0(data)==true) {
                        mResultatCode=1;
                   } else {
                        mResultatCode=14;
                   }
                } else {
                    mResultatParametre=data[1];
                    mResultatCode=17;
                }
                msEtapeTraitement=3;
            }
        } catch(Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }    
    
    /**
     * Returns true only after every field has been set; otherwise it leaves the rest of mMDToUse
     * untouched past the point where it stopped.
     */
    private boolean decodeTrameID_IT0(byte[] data) {
        boolean Retour=false;
        String adrForNS;
        String sn;
        try {
            if (mParent.mMDToUse!=null) {
                // The type byte data[7] is checked first, so an unknown type stops decoding before
                // the address or any other field is written.
                if (mParent.mMDToUse.setType(WFBLUtils.ByteValue(data[7]))==true) {
                    // Formatting a Byte with %02X prints it as unsigned, so the byte -1 becomes
                    // "FF". Bytes 1 to 6 give a colon-separated address such as
                    // "00:11:22:1A:2B:3C".
                    String mAddr = String.format("%02X:%02X:%02X:%02X:%02X:%02X", (byte)data[1], (byte)data[2], (byte)data[3], (byte)data[4], (byte)data[5], (byte)data[6]);
                    mParent.mMDToUse.setAddress(mAddr);
                    // Only the last three address bytes are kept for the serial: 0x1A, 0x2B, 0x3C
                    // give "1A2B3C".
                    adrForNS = String.format("%02X%02X%02X", (byte)data[4],(byte)data[5], (byte)data[6]);
                    mParent.mMDToUse.setNbOut(WFBLUtils.ByteValue(data[8]));
                    mParent.mMDToUse.setIHard((char)data[9]);
                    // %s prints the bytes as signed decimals: data[10] = 2 and data[11] = 5 give
                    // "2.5".
                    mParent.mMDToUse.setVSoft(String.format("%s.%s", (byte)data[10],(byte)data[11]));
                    // The serial is built from type, output count, the three address bytes and
                    // data[12..13]. If getType() returns 66 and getNbOut() returns 2, with the
                    // address part "1A2B3C", data[12] = 0x01 and data[13] = 0x02, the serial is
                    // "42021A2B3C0102".
                    sn = String.format("%02X%02X%s%02X%02X", mParent.mMDToUse.getType(),mParent.mMDToUse.getNbOut(),adrForNS,(byte)data[12],(byte)data[13]);
                    mParent.mMDToUse.setSN(sn); 
                    Retour=true;
                }
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "decodeTrameID_IT0", ex, 0); 
        }
        return Retour;
    }
            
}
