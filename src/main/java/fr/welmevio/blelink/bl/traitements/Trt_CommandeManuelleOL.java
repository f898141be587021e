/*
 * Waits for a type 30 message, decodes it with decodeTrameEtatOL and records the outcome in
 * mResultatCode before moving to step 3. Step 1 has an empty body, so this class sends nothing and
 * does not set msEtapeTraitement to 2 itself.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_CommandeManuelleOL extends BaseTraitements 
{
    public String TAG = Trt_CommandeManuelleOL.class.getSimpleName();

	public Trt_CommandeManuelleOL (BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
	{
		super (Parent, Pilote);
		mCode = 125;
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
      try
      {
        byte[] data = new byte[20];
        // One check per call; until a type 30 message arrives, no result or step is set.
        if (mParent.messageRecu((byte) 30, data))
        {
          // -16 en premier octet : trame d'erreur, le second octet donne le détail
          if (data[0] != -16)
          {
            decodeTrameEtatOL(data);
            // Code 1 is set once decodeTrameEtatOL returns, whatever it found in the frame; if it
            // throws, neither the result nor the step is set and the error is logged.
            mResultatCode = 1;
          } else
          {
            mResultatParametre = data[1];
            mResultatCode = 17;
          }

          // Reached for both normal and error frames, so any type 30 reply ends the wait.
          msEtapeTraitement = 3;
        }
      } catch (Exception ex) {
        SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", ex, 0);
      }
    }
}
