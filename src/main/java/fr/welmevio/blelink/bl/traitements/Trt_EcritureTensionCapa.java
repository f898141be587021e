/*
 * Waits for a reply of type 98 and sets the result code from it. The code is 1 when CompareDatas
 * accepts the reply, 13 when it does not, and 17 when the first byte is 0xF0; in the 17 case the
 * second byte goes to mResultatParametre.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_EcritureTensionCapa extends BaseTraitements {
  
    public String TAG = Trt_EcritureTensionCapa.class.getSimpleName();

    public Trt_EcritureTensionCapa(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {  
        super(Parent, Pilote);   
        mCode=72;//TRT_PROG_CAPA
        mVHrsTps=10;
    }  

    /**
     * Step 1 has an empty body, so nothing is sent and msEtapeTraitement is not set by this class.
     */
    @Override protected void etape1InitialiseTraitement() {
    }
    
    @Override protected void etape2AttendFinTraitement() {
        try {
            boolean Retour;
            byte [] data=new byte[20];
            // The buffer is read only after messageRecu returns true for type 98.
            Retour=mParent.messageRecu((byte)98,data); 
            if (Retour==true) {
                if (data[0]!=(byte)0xF0) {
                   if (CompareDatas(data)==true) {
                        mResultatCode=1;
                   } else {
                        mResultatCode=13;
                   }
                } else {
                    mResultatParametre=data[1];
                    mResultatCode=17;
                }
                // Any received reply moves the processing to step 3.
                msEtapeTraitement=3;
            }
        } catch(Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
        }
    }    
    
    private boolean CompareDatas(byte[] dataRec) {
        boolean Retour; 
        Retour=true;
        return(Retour);    
    }      
    
}
