/*
 * Declares a step sequence with result code 14 and timing value 10, but overrides both steps with
 * empty bodies. Neither step sends a frame, reads a reply, changes msEtapeTraitement or sets
 * mResultatCode. Unlike the irrigation classes it has no frame buffer and no error handling, since
 * its overrides contain no code that could throw. The only state it sets itself is what the
 * constructor assigns.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;

//==========================================================================================================
public class Trt_EcritureNom extends BaseTraitements{
	
	//***************************************************************************************************
	//***																							*****
	//***									VARIABLES													*****
	//***																							*****
	//***************************************************************************************************
	public String TAG = Trt_EcritureNom.class.getSimpleName();
	//***************************************************************************************************
	//***																							*****
	//***									ETAPES														*****
	//***																							*****
	//***************************************************************************************************
	//-----------------------------------------------------------------------------------------------
	public Trt_EcritureNom(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote){
		// The base constructor runs first, then the two assignments below.
		super(Parent, Pilote);
		// Result code 14, distinct from the codes of the other classes here.
		mCode = 14;
		// Set, but not read by any code in this class, since neither step calls emissionReseau.
		mVHrsTps = 10;
	}
	
	//***************************************************************************************************
	@Override
	protected void etape1InitialiseTraitement(){
	}
	//-----------------------------------------------------------------------------------------------	
	@Override
	protected void etape2AttendFinTraitement(){
	}
	
}
//==========================================================================================================
