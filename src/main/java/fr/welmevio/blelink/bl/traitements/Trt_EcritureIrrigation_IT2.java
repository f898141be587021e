/*
 * Writes one irrigation frame and waits for the reply in two steps. Step 1 fills the header 0x11,
 * 0x0F, 0x02, passes the 20-byte buffer to chargeDatasIrrigation_TrameType1 with index 1 and sends
 * it through emissionReseau. It then sets the step counter to 2. Step 2 does nothing until
 * messageRecu returns true for a 0x12 message. It then stores result code 1, 13 or 17 and sets the
 * counter to 3. Exceptions in either step are passed to SuiviErreurs and swallowed.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

//==========================================================================================================
public class Trt_EcritureIrrigation_IT2 extends BaseTraitements{
	/**
	 * Instance-level tag for this class's error reports.
	 */
	private String TAG = Trt_EcritureIrrigation_IT2.class.getSimpleName();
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
	public Trt_EcritureIrrigation_IT2(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote){
		super(Parent, Pilote);
		// Result code 9, the lowest among the classes in this package.
		mCode = 9;
		// Sent as the third argument of emissionReseau.
		mVHrsTps = 10;
	}
	
	//***************************************************************************************************
	@Override
	protected void etape1InitialiseTraitement(){
		try{
			super.etape1InitialiseTraitement();
		
			// Only bytes 0 to 2 are set here. The field array lives as long as the instance, so a
			// second run starts from the bytes the first left behind.
			messToSend[0] = (byte)0x11;
			messToSend[1] = 0x0F;
			messToSend[2] = (byte)0x02;

			// Header byte 0x02 goes with TrameType1 index 1; the class sending 0x04 uses the same
			// loader with index 2.
			chargeDatasIrrigation_TrameType1(messToSend,1);
			
			// The second argument, 0x0F, matches messToSend[1].
			mParent.emissionReseau(0x12, 0x0F, mVHrsTps, messToSend);
			// Placed after the send so that a thrown exception leaves the step at its earlier
			// value.
			msEtapeTraitement = 2;
		}catch(Exception ex){
			SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0);
		}
	}
	//-----------------------------------------------------------------------------------------------	
	@Override
	protected void etape2AttendFinTraitement(){
		try{
			// A new zero-filled buffer each call; it is read only after messageRecu returns true.
			byte[] data = new byte[20];
			// With no 0x12 message yet, nothing changes and the step stays at 2. Otherwise both
			// branches end with step 3.
			if(mParent.messageRecu((byte)0x12, data) ){
				// 0xF0 : reponse d'erreur, data[1] porte le parametre d'erreur
				if(data[0] != (byte)0xF0){
					// The test above needs the (byte) cast since data[0] ranges from -128 to 127.
					// CompareDatas returns true unconditionally, giving code 1.
					if(CompareDatas(data)){
						mResultatCode = 1;
					}else{
						mResultatCode = 13;
					}
				}else{
					// Example: 0xF0, 0x02 sets mResultatParametre to 2 and mResultatCode to 17.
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
		// The argument is not used.
		boolean sret = true;
		return sret;
	}
	
}
//==========================================================================================================
