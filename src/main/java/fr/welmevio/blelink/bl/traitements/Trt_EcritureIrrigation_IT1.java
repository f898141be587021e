/*
 * Sends part 1 of a type 17 irrigation frame, with 10 data bytes filled by the base-class helper
 * chargeDatasIrrigation_TrameType2, and waits for a type 18 reply. Step 1 moves to step 2 after
 * sending. Step 2 moves to step 3 once a reply arrives, recording code 1, 13 when CompareDatas
 * returns false, or 17 with the detail byte on a -16 error frame.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_EcritureIrrigation_IT1 extends BaseTraitements 
{
	private String TAG =  Trt_EcritureIrrigation_IT1.class.getSimpleName();
	/**
	 * Kept as a field, so any byte the helper does not write keeps its value from a previous run
	 * of this object.
	 */
	private byte messToSend[] = new byte[20];

	public Trt_EcritureIrrigation_IT1 (BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
	{
		super (Parent, Pilote);
		mCode = 8;
		mVHrsTps=10;
	}

	//************************************************************************
	// Etape 1
	//************************************************************************
	@Override
	protected void etape1InitialiseTraitement() 
	{
		try
		{		
		  super.etape1InitialiseTraitement();

      messToSend[0] = 17;
		  messToSend[1] = 10;
		  messToSend[2] = 1;
		  // Runs after bytes 0 to 2 are set and before the send, so the frame goes out with the
		  // helper's data in place.
		  chargeDatasIrrigation_TrameType2(messToSend, 0);
	    // The 13 passed first, cast to byte, is the 10 written to byte 1 plus the three bytes 0 to
	    // 2.
	    mParent.emissionReseau( (byte) 13,
	    		                    10, 
	    		                    mVHrsTps, 
	    		                    messToSend);
	  	msEtapeTraitement = 2;		
	 } catch (Exception ex) {	    
		 SuiviErreurs.traiteErreurClassique (TAG, "etape_1_InitialiseTraitement", ex, 0);
	 }
	}

	//************************************************************************
	// Etape 2
	//************************************************************************
	@Override
	protected void etape2AttendFinTraitement() 
	{
	  try
	  {				  
			byte[] data = new byte[20];
	    // Type 18 is one more than the 17 in byte 0; until it arrives, each call changes nothing.
	    if (mParent.messageRecu((byte) 18, data))
	    {
	      if  (data[0] != -16)
	      {
	      	if (CompareDatas(data))
	      		mResultatCode = 1;
	      	else 
	      		mResultatCode = 13;
	      } else {
		      mResultatParametre = data[1];
		      mResultatCode = 17;
	      }

				msEtapeTraitement = 3;
	    }
	  }     
	  catch (Exception ex)
	  {
	    SuiviErreurs.traiteErreurClassique (TAG, "etape2AttendFinTraitement", ex, 0);
	  }
	}
	
	
	private boolean CompareDatas (byte[] dataRec)
	{
  	boolean bRlt = true;
		return bRlt;
	}
}
