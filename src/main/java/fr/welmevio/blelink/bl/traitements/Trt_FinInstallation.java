/*
 * Sends a 0xF9 message carrying a validation code, then checks that the 0xFA reply echoes the same
 * three code bytes. initCodeValidation must be called before step 1 runs; otherwise the code is 0.
 * Step 1 sends the message and moves to step 2. Step 2 sets result code 1 when the echo matches,
 * 13 when it differs, and 17 when the reply starts with 0xF0.
 */
package fr.welmevio.blelink.bl.traitements;

import android.text.format.Time;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_FinInstallation extends BaseTraitements {
 
    public String TAG = Trt_FinInstallation.class.getSimpleName();

    /**
     * Used both to build the outgoing bytes and to check the echoed ones, so it must not change
     * between step 1 and step 2.
     */
    private int miCodeValidation;
        
    public Trt_FinInstallation(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote) {  
        super(Parent, Pilote);   
        mCode=20;//TRT_FIN_INSTALL   
        mVHrsTps=10;
    }  
    
    public void initCodeValidation(int iCodeValidation) {
        miCodeValidation=iCodeValidation;
    }

    @Override protected void etape1InitialiseTraitement() {
        try {
            byte[] Mess = new byte[20];
            Time tNow;
            tNow = new Time();
            tNow.setToNow();
            super.etape1InitialiseTraitement();
            Mess[0] = (byte)(0xF9);
            Mess[1] = 3; 
            Mess[2] = 0; 
            // For a non-negative code, the three bytes are its high, middle and low bytes. For
            // 0x012345 (74565): 74565/65536 = 1; 74565/256 = 291, which casts to 0x23; and
            // 74565%256 = 0x45.
            Mess[3] = (byte)(miCodeValidation/65536);
            Mess[4] = (byte)(miCodeValidation/256);
            Mess[5] = (byte)(miCodeValidation%256);
            // The first argument, 6, equals the number of bytes filled in Mess.
            mParent.emissionReseau(6, 3, mVHrsTps, Mess);                        
            msEtapeTraitement=2;
        } catch(Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0); 
        }
    }

    @Override protected void etape2AttendFinTraitement() {
        try {
            boolean Retour;
            byte [] data=new byte[20];
            // The reply type 0xFA is one more than the request type 0xF9.
            Retour=mParent.messageRecu((byte)0xFA,data); 
            if (Retour==true) {
                if (data[0]!=(byte)0xF0) {
                   // The same expressions as in step 1 are used, so a device that echoes the bytes
                   // unchanged always matches, even when the cast truncates the value.
                   if (   data[1]==(byte)(miCodeValidation/65536) 
                       && data[2]==(byte)(miCodeValidation/256)
                       && data[3]==(byte)(miCodeValidation%256)) {
                        mResultatCode=1;
                   } else {
                        mResultatCode=13;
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
    
}
