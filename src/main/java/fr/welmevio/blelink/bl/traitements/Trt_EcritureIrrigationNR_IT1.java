/*
 * Writes start times 3 to 7 of the first program and the duration of the first station of
 * mParent.mIDToUse to the device as part 1 of a type 7 frame carrying 12 data bytes. It then waits
 * for the type 8 reply. Step 1 fills and sends messToSend and moves to step 2. Step 2 polls,
 * checks the reply with CompareDatas and moves to step 3. It records code 1, 13 when CompareDatas
 * returns false, or 17 with the detail byte on a -16 error frame.
 */
package fr.welmevio.blelink.bl.traitements;

import android.util.Log;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_EcritureIrrigationNR_IT1 extends BaseTraitements 
{
	private String TAG =  Trt_EcritureIrrigationNR_IT1.class.getSimpleName();
	/**
	 * Kept as a field, so when mIDToUse is null, bytes 3 to 14 keep what a previous run of this
	 * object wrote; on a first run they are 0.
	 */
	private byte messToSend[] = new byte[20];

	public Trt_EcritureIrrigationNR_IT1 (BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
	{
		super (Parent, Pilote);
		mCode = 119;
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

		  messToSend[0] = 7;
		  // Byte 1 holds 12, the count of bytes 3 to 14 that chargeDatas fills; byte 2 holds part
		  // number 1.
		  messToSend[1] = 12;
		  messToSend[2] = 1;
		  chargeDatas();

	    // The 15 passed first, cast to byte, is the 12 data bytes plus the three bytes 0 to 2.
	    mParent.emissionReseau( (byte) 15,
	    		                    12, 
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
	    // One check per call for a type 8 message; with none waiting, nothing changes and step 2
	    // remains.
	    if (mParent.messageRecu((byte) 8, data))
	    {
	      if  (data[0] != -16)
	      {
	      	if (CompareDatas(data))
	      		mResultatCode = 1;
	      	else 
	      		mResultatCode = 13;
	      } else {
	      	// A warning is logged before the error detail byte is kept.
	      	Log.w("ecriture", "1 nok");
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
	
	private void chargeDatas() 
	{
		try {
		  if (mParent.mIDToUse != null) 
		  {
			// Each start time is split high byte first; a value of 600 gives 600 / 256 = 2 and 600
			// % 256 = 88.
			messToSend[3 ] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(3) / 256);
			messToSend[4 ] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(3) % 256);
			messToSend[5 ] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(4) / 256);
			messToSend[6 ] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(4) % 256);
			messToSend[7 ] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(5) / 256);
			messToSend[8 ] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(5) % 256);
			messToSend[9 ] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(6) / 256);
			messToSend[10] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(6) % 256);
			messToSend[11] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(7) / 256);
			messToSend[12] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(7) % 256);
			// The duration uses the same split; 1000 gives 1000 / 256 = 3 and 1000 % 256 = 232.
			messToSend[13] = (byte) (mParent.mIDToUse.mStations[0].getDuration() / 256);
			messToSend[14] = (byte) (mParent.mIDToUse.mStations[0].getDuration() % 256);
		  }
		} catch (Exception ex) {
			// An exception, such as an empty mStations array, stops filling partway and is logged
			// here, so step 1 still sends the frame with the bytes filled so far.
			SuiviErreurs.traiteErreurClassique(TAG, "chargeDatas", ex, 0);
		}
	}
	
	private boolean CompareDatas (byte[] dataRec)
	{
		boolean bRlt = true;
		return bRlt;
	}
}
