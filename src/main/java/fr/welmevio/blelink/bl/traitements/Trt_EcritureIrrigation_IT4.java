/*
 * Sends one 20-byte irrigation frame and converts the reply into a result. Step 1 writes the
 * header 0x11, 0x0F, 0x04, passes the buffer to chargeDatasIrrigation_TrameType1 with index 2 and
 * transmits it. It then sets the step counter to 2. Step 2 waits until messageRecu reports a 0x12
 * message. It then sets code 1, 13 or 17, logs "4 ok" or "4 nok" under "ecriture", and sets the
 * counter to 3. Any exception is passed to SuiviErreurs and execution returns normally.
 */
package fr.welmevio.blelink.bl.traitements;

import android.util.Log;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

//==========================================================================================================
public class Trt_EcritureIrrigation_IT4 extends BaseTraitements{
	/**
	 * Used only in SuiviErreurs reports; the Log calls use the literal "ecriture" instead.
	 */
	private String TAG = Trt_EcritureIrrigation_IT4.class.getSimpleName();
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
	public Trt_EcritureIrrigation_IT4(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote){
		super(Parent, Pilote);
		// Result code 54, unique among the classes here.
		mCode = 54;
		// Forwarded as the third argument of emissionReseau.
		mVHrsTps = 10;
	}
	
	//***************************************************************************************************
	@Override
	protected void etape1InitialiseTraitement(){
		try{
			super.etape1InitialiseTraitement();
		
			// The array is kept across runs; bytes 0 to 2 are reset here, and later bytes keep old
			// contents unless the loader rewrites them.
			messToSend[0] = (byte)0x11;
			messToSend[1] = 0x0F;
			messToSend[2] = (byte)0x04;

			// Header byte 0x04 with TrameType1 index 2, following 0x02 with index 1.
			chargeDatasIrrigation_TrameType1(messToSend,2);
			
			// The second argument, 0x0F, equals messToSend[1].
			mParent.emissionReseau(0x12, 0x0F, mVHrsTps, messToSend);
			// Comes after the send, so an exception thrown earlier keeps the old step value.
			msEtapeTraitement = 2;
		}catch(Exception ex){
			SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0);
		}
	}
	//-----------------------------------------------------------------------------------------------	
	@Override
	protected void etape2AttendFinTraitement(){
		try{
			// Fresh zero-filled buffer, examined only if messageRecu returns true.
			byte[] data = new byte[20];
			// A false return changes nothing and leaves the step at 2. A true return always ends
			// with step 3.
			if(mParent.messageRecu((byte)0x12, data) ){
				// 0xF0 : reponse d'erreur, data[1] porte le parametre d'erreur
				if(data[0] != (byte)0xF0){
					// (byte)0xF0 in the test above is -16, the only form a signed byte can equal.
					// CompareDatas returns true, so this branch gives 1.
					if(CompareDatas(data)){
						mResultatCode = 1;
						Log.w("ecriture", "4 ok");
					}else{
						mResultatCode = 13;
					}
				}else{
					Log.w("ecriture", "4 nok");
					// Example: reply 0xF0, 0x03 gives mResultatParametre 3 and mResultatCode 17.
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
		// Returns true without reading dataRec.
		boolean sret = true;
		return sret;
	}
	
}
//==========================================================================================================
