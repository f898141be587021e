/*
 * Waits for the product's reply to processing 73 and turns it into a result.
 * etape2AttendFinTraitement asks the parent, through messageRecu, for a reply carrying code 0x68.
 * On a match it sets mResultatCode and moves msEtapeTraitement to 3. Step 1 prepares nothing, so
 * all of the class's work is in reading that reply.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

//==========================================================================================================
public class Trt_EcriturePWMCapa extends BaseTraitements{
	
	//***************************************************************************************************
	//***																							*****
	//***									VARIABLES													*****
	//***																							*****
	//***************************************************************************************************
	public String TAG = Trt_EcriturePWMCapa.class.getSimpleName();
	//***************************************************************************************************
	//***																							*****
	//***									ETAPES														*****
	//***																							*****
	//***************************************************************************************************
	//-----------------------------------------------------------------------------------------------
	public Trt_EcriturePWMCapa(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote){
		super(Parent, Pilote);
		// mCode and mVHrsTps are inherited from BaseTraitements, and the constructor only fills
		// them once super has run.
		mCode = 73;
		mVHrsTps = 10;
	}
	//***************************************************************************************************
	@Override
	protected void etape1InitialiseTraitement(){
	}
	//-----------------------------------------------------------------------------------------------	
	@Override
	protected void etape2AttendFinTraitement(){
		try{
			// The five bytes hold the IT byte at index 0, followed by the reply data that
			// messageRecu copies in.
			byte[] data = new byte[5];
			// False while no reply with code 0x68 is waiting, and then nothing here changes: the
			// step and the result keep their values.
			if(mParent.messageRecu((byte)0x68, data) ){
				// 0xF0 : reponse d'erreur, data[1] porte le parametre d'erreur
				if(data[0] != (byte)0xF0){
					// CompareDatas returns true whatever it is given, so any reply that is not a
					// refusal ends with code 1.
					if(CompareDatas(data)){
						mResultatCode = 1;
					}else{
						mResultatCode = 13;
					}
				}else{
					mResultatParametre = data[1];
					mResultatCode = 17;
				}
				//-----------------
				msEtapeTraitement= 3;
			}
		}catch(Exception ex){
			// An exception is only logged, and msEtapeTraitement keeps its value unless it had
			// already been set to 3.
			SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
		}
	}
	//***************************************************************************************************
	//***																							*****
	//***									METHODES PRIVEES DE LA CLASS								*****
	//***																							*****
	//***************************************************************************************************	
	private boolean CompareDatas(byte[] dataRec){
		boolean sret = true;
		return sret;
	}	
}
//==========================================================================================================
