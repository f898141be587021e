/*
 * Requests a status frame with tag 27 and polls for the reply tagged 28, one higher than the
 * request. Step 1 sends the request and moves to step 2. Each step-2 call checks for the reply.
 * Once it arrives, a normal frame goes to decodeTrameEtatOL and reports code 1, and an error frame
 * reports code 17 with the slave's error byte. Either way the processing then moves to step 3.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_LectureStatutOL extends BaseTraitements {
	public String TAG=Trt_LectureStatutOL.class.getSimpleName();

	public Trt_LectureStatutOL(BLE_BaseMaitreActions Parent,PiloteLiaison Pilote) {
		super(Parent,Pilote);
		mCode=124;
		mVHrsTps=10;
	}


	@Override
	protected void etape1InitialiseTraitement() {
		try {
			byte[] Mess=new byte[20];

			super.etape1InitialiseTraitement();

			Mess[0]=27;
			Mess[1]=0;
			Mess[2]=0;

			mParent.emissionReseau(3,9,mVHrsTps,Mess);

			msEtapeTraitement=2;
		} catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement",ex,0);}
	}
	@Override
	protected void etape2AttendFinTraitement() {
		try {
			byte[] data=new byte[20];

			// While messageRecu has no frame tagged 28, nothing changes and the processing stays
			// at step 2 for the next poll.
			if (mParent.messageRecu((byte)28,data)) {

				// -16 : trame d'erreur renvoyée par l'esclave
				if (data[0]!=-16) {


					decodeTrameEtatOL(data);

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
