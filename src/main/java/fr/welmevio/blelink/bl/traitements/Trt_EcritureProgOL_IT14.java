/*
 * Waits for the product's reply to processing 100 and turns it into a result. A reply with code 22
 * gives mResultatCode 1. If its IT byte data[0] is 0xF0, the result is 17, and data[1] is stored
 * in mResultatParametre. Once a reply has been read, msEtapeTraitement moves to 3.
 */
package fr.welmevio.blelink.bl.traitements;

import android.util.Log;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_EcritureProgOL_IT14 extends BaseTraitements {
 
    public String TAG = Trt_EcritureProgOL_IT14.class.getSimpleName();
    
    public Trt_EcritureProgOL_IT14(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {  
        super(Parent, Pilote);   
        mCode=100;//TRT_PROG_OL_IT14
        mVHrsTps=10;
    }  

    @Override protected void etape1InitialiseTraitement() {
    }
    
    @Override protected void etape2AttendFinTraitement() {
        try {
            boolean Retour;
            // Twenty bytes: index 0 gets the IT byte and the following bytes get the reply data
            // copied by messageRecu.
            byte [] data=new byte[20];
            Retour=mParent.messageRecu((byte)22,data); 
            if (Retour==true) {
                if (data[0]!=(byte)0xF0) {
                   if (CompareDatas(data)==true) {
                        mResultatCode=1;
                        Log.w("ecriture", "14 ok");
                   } else {
                        mResultatCode=13;
                   }
                } else {
                    // A refusal is logged as "14 nok" under the shared tag "ecriture", before
                    // data[1] is kept.
                    Log.w("ecriture", "14 nok");
                    mResultatParametre=data[1];
                    mResultatCode=17;
                }
                msEtapeTraitement=3;
            }
        } catch(Exception ex) {
            // The exception is only logged, and msEtapeTraitement and mResultatCode keep their
            // earlier values.
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }    
    
    private boolean CompareDatas(byte[] dataRec) {
        boolean Retour; 
        Retour=true;
        return(Retour);    
    }      
    
}
