/*
 * Sends one irrigation frame and converts the reply into a result. Step 1 writes the header 0x11,
 * 0x0F, 0x07, passes the 20-byte buffer to ChargeDatasIrrigation_TrameType3 with index 1,
 * transmits it and sets the step counter to 2. Step 2 waits for messageRecu to report a 0x12
 * message. It then sets mResultatCode to 1, 13 or 17 and sets the counter to 3. Exceptions in
 * either step are handed to SuiviErreurs and not rethrown.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

//==========================================================================================================
public class Trt_EcritureIrrigation_IT7 extends BaseTraitements{
	/**
	 * Per-instance tag given to SuiviErreurs.
	 */
	private String TAG = Trt_EcritureIrrigation_IT7.class.getSimpleName();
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
	public Trt_EcritureIrrigation_IT7(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote){
		super(Parent, Pilote);
		// Result code 57; the TrameType3 classes use 56 through 61 in index order.
		mCode = 57;
		// Third argument of emissionReseau.
		mVHrsTps = 10;
	}
	
	//***************************************************************************************************
	//***************************************************************************************************
	@Override
	protected void etape1InitialiseTraitement(){
		try{
			super.etape1InitialiseTraitement();
		
			// Bytes 0 to 2 are rewritten on each run of this step. The rest of the field array
			// keeps its earlier contents unless the loader sets them.
			messToSend[0] = (byte)0x11;
			messToSend[1] = 0x0F;
			messToSend[2] = (byte)0x07;

			// Index 1 pairs with header byte 0x07, one more than the index-0 class's 0x06.
			ChargeDatasIrrigation_TrameType3(messToSend,1);
			
			// The second argument, 0x0F, matches messToSend[1].
			mParent.emissionReseau(0x12, 0x0F, mVHrsTps, messToSend);
			// After the send, so a thrown exception keeps the previous step.
			msEtapeTraitement = 2;
		}catch(Exception ex){
			SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0);
		}
	}
	//-----------------------------------------------------------------------------------------------	
	@Override
	protected void etape2AttendFinTraitement(){
		try{
			// Zero-filled anew each call; used only if messageRecu returns true.
			byte[] data = new byte[20];
			// A false return changes nothing and the step stays at 2. Any received 0x12 message
			// moves the step to 3.
			if(mParent.messageRecu((byte)0x12, data) ){
				// 0xF0 : reponse d'erreur, data[1] porte le parametre d'erreur
				if(data[0] != (byte)0xF0){
					// The test above relies on the (byte) cast: data[0] is signed and 0xF0 becomes
					// -16. CompareDatas returns true, giving code 1.
					if(CompareDatas(data)){
						mResultatCode = 1;
					}else{
						mResultatCode = 13;
					}
				}else{
					// Example: reply 0xF0, 0x08 sets mResultatParametre 8 and mResultatCode 17.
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
		// dataRec is left unread.
		boolean sret = true;
		return sret;
	}
	
}
//==========================================================================================================
