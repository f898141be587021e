/*
 * Requests identification block 1 with a 0x51 message and waits for the 0x52 reply. A normal reply
 * is handed to the inherited decodeTrameIDProd with index 1 and gives result code 1. A reply
 * starting with 0xF0 gives code 17, with its second byte stored in mResultatParametre.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_IdentificationProd_IT1 extends BaseTraitements {
    
    public String TAG = Trt_IdentificationProd_IT1.class.getSimpleName();
    
    public Trt_IdentificationProd_IT1(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {  
        super(Parent, Pilote);   
        mCode=23;//TRT_IDENT_PROD
        mVHrsTps=10;
    }  
        
    @Override protected void etape1InitialiseTraitement() {
        try {
            byte[] Mess = new byte[20];
            super.etape1InitialiseTraitement();
            Mess[0] = (byte)(0x51);
            Mess[1] = 1; 
            Mess[2] = 0; 
            // Mess[3] selects block 1; the same 1 is passed to decodeTrameIDProd.
            Mess[3] = 1; 
            // Sends 4 bytes; the second argument here is 15, where the block-0 request uses 12.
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
            Retour=mParent.messageRecu((byte)0x52,data); 
            if (Retour==true) {
                if (data[0]!=(byte)0xF0) {
                   // The result is 1 whatever decodeTrameIDProd does with the reply.
                   decodeTrameIDProd(data, 1);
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
