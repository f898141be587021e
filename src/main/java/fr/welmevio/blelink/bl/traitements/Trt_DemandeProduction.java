/*
 * Sends a three-byte request of type -5 with no data bytes and waits for its -4 reply. Step 1 runs
 * the base initialisation, sends the frame and moves to step 2. Step 2 polls for the reply and
 * moves to step 3. It records code 1, or code 17 with the reply's second byte kept in
 * mResultatParametre when the first byte is -16.
 */
package fr.welmevio.blelink.bl.traitements;

import android.text.format.Time;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_DemandeProduction extends BaseTraitements 
{
    public String TAG = Trt_DemandeProduction.class.getSimpleName();

	public Trt_DemandeProduction (BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
	{
		super (Parent, Pilote);
		mCode = 21;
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
			byte[]	Mess = new byte[20];
			Time tNow = new Time();
			tNow.setToNow();

			// Called before the frame is built, so the base initialisation always precedes the
			// send.
			super.etape1InitialiseTraitement();

			Mess[0]   = -5;
			Mess[1]   = 0;
			Mess[2]   = 0;

			// The 3 passed first covers bytes 0 to 2 only; byte 1 holds 0 because no data bytes
			// follow.
			mParent.emissionReseau((short) 3, 0, mVHrsTps, Mess);
			msEtapeTraitement = 2;
		}
		catch (Exception ex)
		{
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
				// -4 is one more than the -5 sent in byte 0; until such a message arrives, each
				// call returns without changing anything.
				if (mParent.messageRecu((byte) -4, data))
			  {
	        if (data[0] != -16)
	        {
	          // On success only byte 0 is tested; the rest of the reply is not read.
	          mResultatCode = 1;
	        } else
	        {
	          mResultatParametre = data[1];
	          mResultatCode = 17;
	        }

		      // Any -4 reply, normal or error, ends the wait.
		      msEtapeTraitement = 3;
			  } 
		  } catch (Exception ex) {
	    SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
	  }
    }

}
