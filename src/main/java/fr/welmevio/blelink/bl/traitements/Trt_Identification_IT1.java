/*
 * Requests identification block 1 with a 0x01 message and reads a device name from the 0x02 reply
 * into mParent.mGDToUse. Any reply not starting with 0xF0 gives result code 1. A reply starting
 * with 0xF0 gives code 17, with its second byte in mResultatParametre.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_Identification_IT1 extends BaseTraitements {
 
    public String TAG = Trt_Identification_IT1.class.getSimpleName();

    public Trt_Identification_IT1(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {  
        super(Parent, Pilote);   
        mCode=3;//TRT_IDENT
        mVHrsTps=10;
    }  
        
    @Override protected void etape1InitialiseTraitement() {
        try {
            byte[] Mess = new byte[20];
            super.etape1InitialiseTraitement();
            Mess[0] = (byte)(0x1);
            Mess[1] = 4; 
            Mess[2] = 0; 
            // Mess[3] = 1 selects block 1, and the second argument to emissionReseau is 15.
            Mess[3] = 1; 
            mParent.emissionReseau(4, 15, mVHrsTps, Mess);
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
                   // The result is 1 even when mGDToUse is null and no name is stored.
                   decodeTrameID_IT1(data);
                   mResultatCode=1;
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
     * Reads up to 15 name bytes from index 1, stopping at the first zero byte. When data[1] is 0,
     * the name set is the empty string.
     */
    private void decodeTrameID_IT1(byte[] data) {
        String nomStr="";
        try {
            if (mParent.mGDToUse != null) {
                for (int i = 1; i < 16; i++) {
                    if (data[i] != 0) {//Si chaine utilisable 
                        // Masking with 0xFF maps each byte to a char from 0 to 255; for example,
                        // the byte -23 becomes char 233.
                        nomStr=nomStr+ String.format("%c",(char)(data[i] & 0xFF));
                    }else{
                        break;
                    }
                }
                mParent.mGDToUse.setName(nomStr);
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "decodeTrameID_IT1", ex, 0); 
        }
    } 
    
}
