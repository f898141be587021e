/*
 * Writes the first program of mParent.mIDToUse to the device as part 0 of a type 7 frame carrying
 * 15 data bytes, then waits for the type 8 reply. Step 1 sets the three leading bytes, fills bytes
 * 3 to 17 through chargeDatas and sends, moving to step 2. Step 2 polls for the reply, checks it
 * with CompareDatas and moves to step 3. It records code 1, 13 when CompareDatas returns false, or
 * 17 with the detail byte on a -16 error frame.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_EcritureIrrigationNR_IT0 extends BaseTraitements 
{
	private String TAG =  Trt_EcritureIrrigationNR_IT0.class.getSimpleName();
	/**
	 * Kept as a field, so when chargeDatas finds no mIDToUse, bytes 3 to 17 keep what a previous
	 * run of this object wrote; on a first run they are 0 from allocation.
	 */
	private byte messToSend[] = new byte[20];

	public Trt_EcritureIrrigationNR_IT0 (BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
	{
		super (Parent, Pilote);
		mCode = 118;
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
		  
		  // Byte 1 holds 15, the count of bytes 3 to 17 that chargeDatas fills, and byte 2 holds
		  // part number 0, where the IT1 and IT2 classes use 1 and 2.
		  messToSend[0] = 7;
		  messToSend[1] = 15;
		  messToSend[2] = 0;
		  chargeDatas();
		  
	    // The 18 passed first is those 15 data bytes plus the three bytes 0 to 2.
	    mParent.emissionReseau((short) 18, 
	    		                    15, 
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
	    // One check per call for a type 8 message, one more than the 7 in byte 0; with none
	    // waiting, nothing changes and step 2 remains.
	    if (mParent.messageRecu((byte) 8, data))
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
	
	/**
	 * Reads only mPrograms[0]. Each value is cast to byte, so only its low 8 bits are sent; for
	 * example, 300 goes out as 44.
	 */
	private void chargeDatas() 
	{
		try {
			if (mParent.mIDToUse != null) 
			{
				messToSend[3] = (byte) mParent.mIDToUse.mPrograms[0].getWaterBudget();
				messToSend[4] = (byte) mParent.mIDToUse.mPrograms[0].getCycle();
				messToSend[5] = (byte) mParent.mIDToUse.mPrograms[0].getWeekDays();
				messToSend[6] = (byte) mParent.mIDToUse.mPrograms[0].getPeriodLength();
				messToSend[7] = (byte) mParent.mIDToUse.mPrograms[0].getSynchroDay();
				messToSend[8] = (byte) mParent.mIDToUse.mPrograms[0].getCommunicationJour();
				messToSend[9] = (byte) mParent.mIDToUse.mPrograms[0].getCommunicationMois();
				// The year and the start times take two bytes each, high byte first; a start time
				// of 600 gives 600 / 256 = 2 and 600 % 256 = 88.
				messToSend[10] = (byte) (mParent.mIDToUse.mPrograms[0].getCommunicationAn() / 256);
				messToSend[11] = (byte) (mParent.mIDToUse.mPrograms[0].getCommunicationAn() % 256);
				messToSend[12] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(0) / 256);
				messToSend[13] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(0) % 256);
				messToSend[14] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(1) / 256);
				messToSend[15] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(1) % 256);
				messToSend[16] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(2) / 256);
				messToSend[17] = (byte) (mParent.mIDToUse.mPrograms[0].getStartTimeAtIndex(2) % 256);
			}
		} catch (Exception ex) {
			// An exception, such as an empty mPrograms array, stops filling partway and leaves the
			// remaining bytes as they were; it is logged here, so step 1 still sends the frame.
			SuiviErreurs.traiteErreurClassique(TAG, "chargeDatas", ex, 0);
		}
	}
	
	private boolean CompareDatas (byte[] dataRec)
	{
		boolean bRlt = true;
		return bRlt;
	}
}
