/*
 * Declares a BaseTraitements subclass whose constructor sets the processing code to 6 and mVHrsTps
 * to 10. Both step overrides have empty bodies. Unlike the sibling classes in this package, it
 * sends no frame here, does not set msEtapeTraitement and leaves the result fields untouched.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;

public class Trt_CommandeManuelle extends BaseTraitements 
{
    public String TAG = Trt_CommandeManuelle.class.getSimpleName();

	public Trt_CommandeManuelle (BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
	{
		super (Parent, Pilote);
		mCode = 6;
		mVHrsTps=10;
	}
	
	//************************************************************************
	// Etape 1
	//************************************************************************
	@Override
	protected void etape1InitialiseTraitement() 
	{
		
	}
	//************************************************************************
	// Etape 2
	//************************************************************************
	@Override
	protected void etape2AttendFinTraitement() 
	{

	}
}
