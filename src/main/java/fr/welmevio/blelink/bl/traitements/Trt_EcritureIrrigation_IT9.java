/*
 * Sends one irrigation frame and turns the reply into a result. Step 1 sets the header 0x11, 0x0F,
 * 0x09, passes the 20-byte buffer to ChargeDatasIrrigation_TrameType3 with index 3, sends it and
 * sets the step counter to 2. Step 2 waits until messageRecu reports a 0x12 message. It then
 * stores code 1, 13 or 17 and sets the counter to 3. Any exception is reported to SuiviErreurs and
 * swallowed.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

//==========================================================================================================
public class Trt_EcritureIrrigation_IT9 extends BaseTraitements{
	/**
	 * Tag passed to every SuiviErreurs report from this instance.
	 */
	private String TAG = Trt_EcritureIrrigation_IT9.class.getSimpleName();
	//***************************************************************************************************
	//***																							*****
	//***									VARIABLES													*****
	//***																							*****
	//***************************************************************************************************
	private byte[] messToSend = new byte[20];
	//***************************************************************************************************
	//***																							*****
	//***									ETAPES														*****
	//***																							*****
	//***************************************************************************************************
	//-----------------------------------------------------------------------------------------------
	public Trt_EcritureIrrigation_IT9(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote){
		super(Parent, Pilote);
		// Result code 59, distinct from every other code here.
		mCode = 59;
		// Third argument of emissionReseau.
		mVHrsTps = 10;
	}
	
	//***************************************************************************************************
	//***************************************************************************************************
	@Override
	protected void etape1InitialiseTraitement(){
		try{
			super.etape1InitialiseTraitement();
		
			// Bytes 0 to 2 are reset on each run. Because the array is a field, the remaining
			// bytes carry over from the previous run unless the loader rewrites them.
			messToSend[0] = (byte)0x11;
			messToSend[1] = 0x0F;
			messToSend[2] = (byte)0x09;

			// Index 3 pairs with header byte 0x09, again the index plus 6.
			ChargeDatasIrrigation_TrameType3(messToSend,3);
			
			// The second argument, 0x0F, equals messToSend[1].
			mParent.emissionReseau(0x12, 0x0F, mVHrsTps, messToSend);
			// Set only once the send has returned without an exception.
			msEtapeTraitement = 2;
		}catch(Exception ex){
			SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0);
		}
	}
	//-----------------------------------------------------------------------------------------------	
	@Override
	protected void etape2AttendFinTraitement(){
		try{
			// New zero-filled buffer, read only when messageRecu returns true.
			byte[] data = new byte[20];
			// If no 0x12 message is pending, all fields stay as they were, including step 2. A
			// received message always leads to step 3.
			if(mParent.messageRecu((byte)0x12, data) ){
				// 0xF0 : reponse d'erreur, data[1] porte le parametre d'erreur
				if(data[0] != (byte)0xF0){
					// data[0] is signed, so the test above uses (byte)0xF0, which is -16.
					// CompareDatas returns true for any bytes, so code 1 is set.
					if(CompareDatas(data)){
						mResultatCode = 1;
					}else{
						mResultatCode = 13;
					}
				}else{
					// Example: reply 0xF0, 0x0A gives mResultatParametre 10 and mResultatCode 17.
					mResultatParametre = data[1];
					mResultatCode = 17;
				}
				//-----------------
				msEtapeTraitement= 3;
			}
		}catch(Exception ex){
			SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
		}
	}
	//***************************************************************************************************
	//***																							*****
	//***									METHODES PRIVEES DE LA CLASS								*****
	//***																							*****
	//***************************************************************************************************	
	private boolean CompareDatas(byte[] dataRec){
		// dataRec plays no part in the result.
		boolean sret = true;
		return sret;
	}
	
}
//==========================================================================================================
