/*
 * Sends a 0x71 message and waits for its 0x72 reply. Any reply whose first byte is not 0xF0 gives
 * result code 1 without its content being checked. A reply starting with 0xF0 gives code 17, with
 * its second byte kept in mResultatParametre. Step 1 sends the message and moves to step 2; step 2
 * moves to step 3 once a reply arrives.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_FinProduction extends BaseTraitements {
 
    public String TAG = Trt_FinProduction.class.getSimpleName();
        
    public Trt_FinProduction(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {  
        super(Parent, Pilote);   
        mCode=30;//TRT_FIN_PROD   
        mVHrsTps=10;
    }  

    @Override protected void etape1InitialiseTraitement() {
        try {
            byte[] Mess = new byte[20];
            super.etape1InitialiseTraitement();
            Mess[0] = (byte)(0x71);
            Mess[1] = 0; 
            Mess[2] = 0; 
            // The first argument, 3, equals the count of bytes set in Mess.
            mParent.emissionReseau(3, 0, mVHrsTps, Mess);                        
            msEtapeTraitement=2;
        } catch(Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0); 
        }
    }

    @Override protected void etape2AttendFinTraitement() {
        try {
            boolean Retour;
            byte [] data=new byte[20];
            // The reply type 0x72 is one more than the request type 0x71.
            Retour=mParent.messageRecu((byte)0x72,data); 
            if (Retour==true) {
                // Only the 0xF0 marker is tested here; the rest of the reply is not read on
                // success.
                if (data[0]!=(byte)0xF0) {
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
    
}
