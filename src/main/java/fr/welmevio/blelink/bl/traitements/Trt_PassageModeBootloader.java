/*
 * Sends a header-only command tagged -15 and waits for the reply tagged -14, the next byte value.
 * Step 1 sends the command and moves to step 2. Step 2 polls. On a normal reply it logs through
 * the parent and sets code 1. On a -16 frame it sets code 17 with the error byte. Either way it
 * ends at step 3.
 */
package fr.welmevio.blelink.bl.traitements;

import android.text.format.Time;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_PassageModeBootloader extends BaseTraitements {
	public String TAG=Trt_PassageModeBootloader.class.getSimpleName();

	public Trt_PassageModeBootloader(BLE_BaseMaitreActions Parent,PiloteLiaison Pilote) {
		super(Parent,Pilote);
		mCode=17;
		mVHrsTps=10;
	}


	@Override
	protected void etape1InitialiseTraitement() {
		try {
			byte[] Mess=new byte[20];
			Time tNow;

			tNow=new Time();
			tNow.setToNow();

			super.etape1InitialiseTraitement();


			Mess[0]=-15;
			Mess[1]=0;
			Mess[2]=0;

			mParent.emissionReseau(3,0,mVHrsTps,Mess);

			msEtapeTraitement=2;
		} catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement",ex,0);}
	}
	@Override
	protected void etape2AttendFinTraitement() {

		try {
			byte[] data=new byte[20];

			// The cast is required because -14 is an int literal and messageRecu takes a byte. The
			// reply tag is one above the request tag, as in the other requests.
			if (mParent.messageRecu((byte)-14,data)) {

				// -16 : trame d'erreur renvoyée par l'esclave
				if (data[0]!=-16) {

					mParent.logi("etape2AttendFinTraitement - 3");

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
