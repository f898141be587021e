/*
 * Sends an irrigation frame with header 0x11, 0x0A, 0x05 and records the reply. Step 1 passes the
 * 20-byte buffer to chargeDatasIrrigation_TrameType2 with index 2 and sends it with 0x0D and 0x0A
 * as the first two arguments. It then sets the step counter to 2. Step 2 stays idle until
 * messageRecu reports a 0x12 message. It then sets code 1, 13 or 17, logs "5 ok" or "5 nok" under
 * "ecriture", and sets the counter to 3. Exceptions go to SuiviErreurs and are not rethrown.
 */
package fr.welmevio.blelink.bl.traitements;

import android.util.Log;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

//==========================================================================================================
public class Trt_EcritureIrrigation_IT5 extends BaseTraitements{
	/**
	 * Public and per-instance, unlike the private tags of most classes here; it appears only in
	 * SuiviErreurs reports.
	 */
	public String TAG = Trt_EcritureIrrigation_IT5.class.getSimpleName();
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
	public Trt_EcritureIrrigation_IT5(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote){
		super(Parent, Pilote);
		// Result code 55, following 53 for the other TrameType2 class.
		mCode = 55;
		// Third argument of emissionReseau.
		mVHrsTps = 10;
	}
	
	//***************************************************************************************************
	@Override
	protected void etape1InitialiseTraitement(){
		try{
			super.etape1InitialiseTraitement();
		
			// Only bytes 0 to 2 are written here. The buffer persists for the instance's life, so
			// other positions keep prior contents unless the loader changes them.
			messToSend[0] = (byte)0x11;
			messToSend[1] = 0x0A;
			messToSend[2] = (byte)0x05;

			// Header byte 0x05 pairs with TrameType2 index 2; 0x03 pairs with index 1.
			chargeDatasIrrigation_TrameType2(messToSend,2);
			
			// 0x0D and 0x0A, with the second matching messToSend[1].
			mParent.emissionReseau(0x0D, 0x0A, mVHrsTps, messToSend);
			// Skipped if the send throws, leaving the step unchanged.
			msEtapeTraitement = 2;
		}catch(Exception ex){
			SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0);
		}
	}
	//-----------------------------------------------------------------------------------------------	
	@Override
	protected void etape2AttendFinTraitement(){
		try{
			// Zero-filled on each call; read only after messageRecu succeeds.
			byte[] data = new byte[20];
			// The listener waits for 0x12. A false return keeps step 2 and all results unchanged;
			// a true return always leads to step 3.
			if(mParent.messageRecu((byte)0x12, data) ){
				// 0xF0 : reponse d'erreur, data[1] porte le parametre d'erreur
				if(data[0] != (byte)0xF0){
					// The test above compares with (byte)0xF0 (-16) because data[0] is signed.
					// CompareDatas returns true for any bytes.
					if(CompareDatas(data)){
						mResultatCode = 1;
						Log.w("ecriture", "5 ok");
					}else{
						mResultatCode = 13;
					}
				}else{
					Log.w("ecriture", "5 nok");
					// Example: 0xF0, 0x01 sets the parameter to 1 and the code to 17.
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
		// dataRec is not inspected.
		boolean sret = true;		
		return sret;
	}
	
}
//==========================================================================================================
