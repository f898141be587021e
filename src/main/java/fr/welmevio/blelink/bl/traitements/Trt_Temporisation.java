/*
 * Waits a set number of seconds without using the link. Step 1 fixes a deadline from the current
 * clock plus the duration given through initialiseDureeTemporisation. Each step-2 call then checks
 * the clock and ends with code 1 once it has passed the deadline.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_Temporisation extends BaseTraitements {
	public String TAG=Trt_Temporisation.class.getSimpleName();
	private long mlEcheance=0;
	private int mNbSecTempo=0;

	public Trt_Temporisation(BLE_BaseMaitreActions Parent,PiloteLiaison Pilote) {
		super(Parent,Pilote);
		mCode=18;
		mVHrsTps=10;
	}

	public void initialiseDureeTemporisation (int nbSec) {mNbSecTempo=nbSec;}

	@Override
	protected void etape1InitialiseTraitement() {
		try {
			super.etape1InitialiseTraitement();

			mlEcheance=System.currentTimeMillis();
			// For nbSec 5 the deadline is now plus 5000 ms. With the default 0, the wait ends on
			// the first poll after the clock moves past the starting millisecond.
			mlEcheance+=(mNbSecTempo*1000);

			msEtapeTraitement=2;
		} catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement",ex,0);}
	}
	@Override
	protected void etape2AttendFinTraitement() {
		try {
			// The comparison is strictly greater, so a poll at the deadline millisecond itself
			// keeps waiting.
			if (System.currentTimeMillis()>mlEcheance) {
				mResultatCode=1;
				msEtapeTraitement=3;
			}
		} catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG,"etape2AttendFinTraitement",ex,0);}
	}

}
