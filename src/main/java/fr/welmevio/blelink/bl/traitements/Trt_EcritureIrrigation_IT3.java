/*
 * Sends one irrigation frame with header 0x11, 0x0A, 0x03 and records the outcome. Step 1 passes
 * the buffer to chargeDatasIrrigation_TrameType2 with index 1 and sends it with 0x0D and 0x0A as
 * the first two arguments. It then sets the step counter to 2. Step 2 waits for messageRecu to
 * report a 0x12 message. It then sets code 1, 13 or 17, logs "3 ok" or "3 nok" under the tag
 * "ecriture", and sets the counter to 3. Exceptions are reported to SuiviErreurs and not rethrown.
 */
package fr.welmevio.blelink.bl.traitements;

import android.util.Log;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

//==========================================================================================================
public class Trt_EcritureIrrigation_IT3 extends BaseTraitements{
	/**
	 * Tag for SuiviErreurs reports only; the Log calls below use the literal "ecriture".
	 */
	private String TAG = Trt_EcritureIrrigation_IT3.class.getSimpleName();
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
	public Trt_EcritureIrrigation_IT3(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote){
		super(Parent, Pilote);
		// Result code 53; the TrameType2 and TrameType1 classes use 53 to 55, with 9 for the first
		// TrameType1 class.
		mCode = 53;
		// Third argument of emissionReseau.
		mVHrsTps = 10;
	}
	
	//***************************************************************************************************
	@Override
	protected void etape1InitialiseTraitement(){
		try{
			super.etape1InitialiseTraitement();
		
			// Byte 1 is 0x0A here, not 0x0F as in the TrameType1 and TrameType3 classes. The same
			// value reappears as the second argument of emissionReseau.
			messToSend[0] = (byte)0x11;
			messToSend[1] = 0x0A;
			messToSend[2] = (byte)0x03;

			// Header byte 0x03 pairs with TrameType2 index 1; 0x05 pairs with index 2.
			chargeDatasIrrigation_TrameType2(messToSend,1);
			
			// First argument 0x0D, unlike the 0x12 used by the TrameType1 and TrameType3 classes.
			mParent.emissionReseau(0x0D, 0x0A, mVHrsTps, messToSend);
			// Not reached if the send throws, so the step is left unchanged in that case.
			msEtapeTraitement = 2;
		}catch(Exception ex){
			SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0);
		}
	}
	//-----------------------------------------------------------------------------------------------	
	@Override
	protected void etape2AttendFinTraitement(){
		try{
			// New zero-filled buffer per call, read only after a successful messageRecu.
			byte[] data = new byte[20];
			// The awaited message is 0x12. Until it arrives nothing is changed; once it does, the
			// step always becomes 3.
			if(mParent.messageRecu((byte)0x12, data) ){
				// 0xF0 : reponse d'erreur, data[1] porte le parametre d'erreur
				if(data[0] != (byte)0xF0){
					// The test above casts 0xF0 to byte (-16) to match the signed data[0].
					// CompareDatas returns true for any input.
					if(CompareDatas(data)){
						mResultatCode = 1;
						Log.w("ecriture", "3 ok");
					}else{
						mResultatCode = 13;
					}
				}else{
					Log.w("ecriture", "3 nok");
					// Example: 0xF0, 0x04 gives parameter 4 and code 17.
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
		// dataRec is not read.
		boolean sret = true;
		return sret;
	}
	
}
//==========================================================================================================
