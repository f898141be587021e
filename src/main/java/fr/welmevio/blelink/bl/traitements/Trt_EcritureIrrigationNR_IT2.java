/*
 * Sends the name of mParent.mGDToUse as part 2 of a type 7 frame, padded or cut to 12 bytes, and
 * waits for the type 8 reply. When mGDToUse is null, no frame is sent: step 1 records code 14 and
 * goes straight to step 3, skipping the wait. Otherwise, step 2 polls for the reply and moves to
 * step 3. It records code 1, 13 when CompareDatas returns false, or 17 with the detail byte on a
 * -16 error frame.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_EcritureIrrigationNR_IT2 extends BaseTraitements 
{
	private String TAG =  Trt_EcritureIrrigationNR_IT2.class.getSimpleName();
	/**
	 * Reused across runs of this object; the loop rewrites all of bytes 3 to 14 each time, so no
	 * name bytes carry over.
	 */
	private byte messToSend[] = new byte[20];

	public Trt_EcritureIrrigationNR_IT2 (BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
	{
		super (Parent, Pilote);
		mCode = 120;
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
	  	String nomToSend;
	  	if (mParent.mGDToUse != null)
	  	{
	  	  // A null name throws at length(); the error is logged and msEtapeTraitement is left
	  	  // unchanged.
	  	  nomToSend = mParent.mGDToUse.getName();
	    
	      messToSend[0] = 7;
	      messToSend[1] = 12;
	      messToSend[2] = 2;
	      // nom sur 12 octets : seuls les caractères ASCII imprimables sont copiés
	      for (int i=0;i<12;i++)
	      {
	      	// Positions past the end of the name are padded with 0, and names longer than 12 are
	      	// cut; a six-character name fills bytes 3 to 8, and bytes 9 to 14 are 0.
	      	if (i < nomToSend.length())
	      	{
	      	  // The test is made on the char cast to byte, so only its low 8 bits are checked. A
	      	  // rejected character sets that byte to 0.
	      	  if (((byte)nomToSend.charAt(i)) > 0x1F && ((byte)nomToSend.charAt(i)) < 0x7F)
	      	    messToSend[i+3] = (byte)nomToSend.charAt(i);
	      	  else
	      	    messToSend[i+3] = 0;
	      	}
	      	else
	      		messToSend[i+3] = 0;
	      }

		    // The 15 passed first, cast to byte, is the 12 name bytes plus the three bytes 0 to 2.
		    mParent.emissionReseau( (byte) 15,
		    		                    12, 
		    		                    mVHrsTps, 
		    		                    messToSend);
		  	msEtapeTraitement = 2;		
	  	}
	  	else
	  	{
	  	  // Code 14 without a send; step 2 never runs for this case.
	  	  mResultatCode = 14;
	  	  msEtapeTraitement = 3;	  		
	  	}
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
		String nom = "";	
		try 
		{		
			for (int i=0;i<12+2;i++)
			{
			  switch (i)
			  {
			    case 0 :
			    case 1 :
			    case 2 :
			    case 3 :
			    case 4 :
			    case 5 :
			    case 6 :
			    case 7 :
			    case 8 :
			    case 9 :
			    case 10 :
			    case 11 :
			    	if (dataRec[i+1] != 0)
			    	{
			    	  nom = nom + (char)dataRec[i+1];
			    	}
			    break;
			  }
				if (!bRlt) return bRlt;
			}

		} catch (Exception ex) {
			SuiviErreurs.traiteErreurClassique(TAG, "DecodeDatas", ex, 0);
		}
		return bRlt;
	}
}
