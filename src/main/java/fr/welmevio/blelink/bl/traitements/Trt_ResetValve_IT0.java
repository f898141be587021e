package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

/**
 * Waits for the reply tagged 26, and step 1 sends nothing. A first byte of -16 gives code 13; any
 * other value gives code 1. Until the reply arrives the code stands at 17.
 */
public class Trt_ResetValve_IT0 extends BaseTraitements {
	public String TAG=Trt_ResetValve_IT0.class.getSimpleName();

	public Trt_ResetValve_IT0(BLE_BaseMaitreActions Parent,PiloteLiaison Pilote) {
		super(Parent,Pilote);
		mCode=84;
		mVHrsTps=10;
	}



	@Override
	protected void etape1InitialiseTraitement() {
	}
	@Override
	protected void etape2AttendFinTraitement() {
		try {
			byte[] data=new byte[20];

			if (mParent.messageRecu((byte)26,data)) {

				if (data[0]!=-16) {
					mResultatCode=1;
				}
				else {
					mResultatCode=13;
				}
				msEtapeTraitement=3;
			}
			else {
				mResultatParametre=data[1];
				mResultatCode=17;
			}
		} catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG,"etape2AttendFinTraitement",ex,0);}
	}
}
