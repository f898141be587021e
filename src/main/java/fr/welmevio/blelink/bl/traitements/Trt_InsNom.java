/*
 * Sets code 15 and a time value of 10, but overrides both steps with empty bodies. As a result it
 * sends no message, reads no reply, and sets no result code or step of its own.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;

public class Trt_InsNom extends BaseTraitements {
 
    public String TAG = Trt_InsNom.class.getSimpleName();

    public Trt_InsNom(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {  
        super(Parent, Pilote);   
        mCode=15;//TRT_INSNOM
        mVHrsTps=10;
    }  

    @Override protected void etape1InitialiseTraitement() {
    }
    
    @Override protected void etape2AttendFinTraitement() {
    }
    
}
