/*
 * Builds one 20-byte frame, sends it through mParent, then turns the parent's reply into a result
 * code. etape1InitialiseTraitement writes the header bytes 0x11, 0x0F, 0x0A, passes the buffer to
 * ChargeDatasIrrigation_TrameType3 with index 4, sends it and sets the step counter to 2.
 * etape2AttendFinTraitement acts only once messageRecu reports a 0x12 message. It then sets
 * mResultatCode to 1, 13 or 17 and the step counter to 3. Both steps hand any exception to
 * SuiviErreurs and return without rethrowing it.
 */
package fr.welmevio.blelink.bl.traitements;

import android.util.Log;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

//==========================================================================================================
public class Trt_EcritureIrrigation_IT10 extends BaseTraitements{
	/**
	 * Instance field rather than static; used as the tag of each error report from this class.
	 */
	private String TAG = Trt_EcritureIrrigation_IT10.class.getSimpleName();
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
	public Trt_EcritureIrrigation_IT10(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote){
		super(Parent, Pilote);
		// Result code 60; every other class in this package sets a different value.
		mCode = 60;
		// Passed unchanged as the third argument of emissionReseau.
		mVHrsTps = 10;
	}
	
	//***************************************************************************************************
	@Override
	protected void etape1InitialiseTraitement(){
		try{
			super.etape1InitialiseTraitement();
		
			// Bytes 0 to 2 are rewritten on every run. The array is allocated once per instance,
			// so later positions keep the previous run's bytes unless the loader overwrites them.
			messToSend[0] = (byte)0x11;
			messToSend[1] = 0x0F;
			messToSend[2] = (byte)0x0A;

			// Header byte 0x0A goes with index 4; in the TrameType3 classes the header byte rises
			// by one for each step of the index.
			ChargeDatasIrrigation_TrameType3(messToSend,4);
			
			// The second argument, 0x0F, equals messToSend[1].
			mParent.emissionReseau(0x12, 0x0F, mVHrsTps, messToSend);
			// Set only after the send returns, so an exception thrown above leaves the counter
			// unchanged.
			msEtapeTraitement = 2;
		}catch(Exception ex){
			SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0);
		}
	}
	//-----------------------------------------------------------------------------------------------	
	@Override
	protected void etape2AttendFinTraitement(){
		try{
			byte[] data = new byte[20];
			// While messageRecu returns false nothing is changed and the step stays at 2. Once it
			// returns true, the step becomes 3 whichever branch runs.
			if(mParent.messageRecu((byte)0x12, data) ){
				// 0xF0 : reponse d'erreur, data[1] porte le parametre d'erreur
				if(data[0] != (byte)0xF0){
					// data[0] is a signed byte, so the test above compares it with (byte)0xF0,
					// which is -16. CompareDatas returns true for any input, so any reply not
					// starting with 0xF0 gives code 1.
					if(CompareDatas(data)){
						mResultatCode = 1;
					}else{
						mResultatCode = 13;
					}
				}else{
					Log.w("ecriture", "10 nok");
					// Example: the reply 0xF0, 0x05 gives mResultatParametre 5 and mResultatCode
					// 17.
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
		// Ignores dataRec.
		boolean sret = true;
		return sret;
	}
	
}
//==========================================================================================================
