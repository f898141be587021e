/*
 * Sends a header-only request tagged 13 through the parent's emission call, after the base class's
 * step-1 setup, and then moves the processing to step 2.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_LectureStatut extends BaseTraitements {
	public String TAG=Trt_LectureStatut.class.getSimpleName();

	public Trt_LectureStatut(BLE_BaseMaitreActions Parent,PiloteLiaison Pilote) {
		super(Parent,Pilote);
		mCode=13;
		mVHrsTps=10;
	}


	@Override
	protected void etape1InitialiseTraitement() {
		try {
			byte[] Mess=new byte[20];

			super.etape1InitialiseTraitement();

			Mess[0]=13;
			Mess[1]=0;
			Mess[2]=0;

			// Only bytes 0 to 2 are filled, which matches the length 3 passed as the first
			// argument. The other 17 bytes stay zero.
			mParent.emissionReseau(3,6,mVHrsTps,Mess);

			msEtapeTraitement=2;
		} catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement",ex,0);}
	}


	@Override
	protected void etape2AttendFinTraitement() {

	}
}
