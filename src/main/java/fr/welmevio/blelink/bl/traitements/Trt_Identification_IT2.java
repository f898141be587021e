/*
 * Requests identification block 2 with a 0x01 message and decodes the 0x02 reply according to the
 * type already stored in mParent.mMDToUse. That type must be set before step 1; if mMDToUse is
 * null, step 1 sends nothing, sets code 13 and jumps straight to step 3. Step 2 sets 1 on a
 * successful decode, 14 on a failed one, and 17 when the reply starts with 0xF0.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_Identification_IT2 extends BaseTraitements {
 
    public String TAG = Trt_Identification_IT2.class.getSimpleName();
    
    public Trt_Identification_IT2(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {  
        super(Parent, Pilote);   
        mCode=4;//TRT_IDENT
        mVHrsTps=10;
    }  
        
    @Override protected void etape1InitialiseTraitement() {
        try {
            if (mParent.mMDToUse!=null) {
                byte[] Mess = new byte[20];
                int iTypeReq;
                super.etape1InitialiseTraitement();
                Mess[0] = (byte)(0x1);
                Mess[1] = 4; 
                Mess[2] = 0; 
                Mess[3] = 2; 
                // Type 66 is sent with 15 as the second argument; every other type is sent with
                // 12.
                if(mParent.mMDToUse.getType()==66){
                    iTypeReq=15;         
                }else{
                    iTypeReq=12;         
                } 
                mParent.emissionReseau(4, iTypeReq, mVHrsTps, Mess);
                msEtapeTraitement=2;
            } else {
                mResultatCode=13;
                // Skipping step 2 here means no reply is awaited when there is no target to decode
                // into.
                msEtapeTraitement=3;  
            }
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
                   if (decodeTrameID_IT2(data) ==true) {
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
     * Dispatches on the same type test as step 1, so the decoder matches the request that was
     * sent. If mMDToUse is null at this point, the exception is caught and false is returned,
     * giving result code 14.
     */
    private boolean decodeTrameID_IT2(byte[] data) {
        boolean Retour=false;
        try {
            if(mParent.mMDToUse.getType()==66){
                Retour=decodeTrameID_IT2_BLOL(data);
            }else{
                Retour=decodeTrameID_IT2_AutresBL(data);
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "decodeTrameID_IT2", ex, 0); 
        }
        return Retour;
    } 
    
    private boolean decodeTrameID_IT2_BLOL(byte[] data) {
        return false;
    }
    
}
