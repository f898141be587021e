/*
 * Sends a header-only request tagged 107 and waits for the reply tagged 108. A normal reply only
 * sets code 1. An error frame sets code 17 and keeps its second byte as the parameter. Either
 * reply ends the processing at step 3, and the other received bytes are not read here.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_LectureTemperature extends BaseTraitements {
	public String TAG=Trt_LectureTemperature.class.getSimpleName();

	public Trt_LectureTemperature(BLE_BaseMaitreActions Parent,PiloteLiaison Pilote) {
		super(Parent,Pilote);
		mCode=82;
		mVHrsTps=10;
	}


	@Override
	protected void etape1InitialiseTraitement() {
		try {
			byte[] Mess=new byte[20];

			super.etape1InitialiseTraitement();

			Mess[0]=107;
			Mess[1]=0;
			Mess[2]=0;


			mParent.emissionReseau(3,1,mVHrsTps,Mess);

			msEtapeTraitement=2;
		} catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement",ex,0);}
	}
	@Override
	protected void etape2AttendFinTraitement() {
		try {
			byte[] data=new byte[20];

			// This returns false while no frame tagged 108 has arrived, so the step stays at 2 and
			// the next call polls again.
			if (mParent.messageRecu((byte)108,data)) {

				// -16 : trame d'erreur renvoyée par l'esclave
				if (data[0]!=-16) {
					mResultatCode=1;
				}

				else {
					mResultatParametre=data[1];
					mResultatCode=17;
				}

				msEtapeTraitement=3;
			}
		} catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG,"etape2AttendFinTraitement",ex,0);}
	}

}
