/*
 * Waits for a reply tagged 84 and sends nothing in step 1. Step 2 gives code 17 with the error
 * byte on a -16 frame. Any other frame passes CompareDatas, which returns true for every frame, so
 * the result is 1. Either reply ends at step 3.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_ParamUsine_IT0 extends BaseTraitements {
	public String TAG=Trt_ParamUsine_IT0.class.getSimpleName();

	public Trt_ParamUsine_IT0(BLE_BaseMaitreActions Parent,PiloteLiaison Pilote) {
		super(Parent,Pilote);
		mCode=76;
		mVHrsTps=10;
	}



	@Override
	protected void etape1InitialiseTraitement() {
	}
	@Override
	protected void etape2AttendFinTraitement() {
		try {
			byte[] data=new byte[20];

			if (mParent.messageRecu((byte)84,data)) {

				// -16 : trame d'erreur renvoyée par l'esclave
				if (data[0]!=-16) {

					if (CompareDatas(data)) {
						mResultatCode=1;
					}

					else {
						mResultatCode=13;
					}
				}
				else {
					mResultatParametre=data[1];
					mResultatCode=17;
				}
				msEtapeTraitement=3;
			}
		} catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG,"etape2AttendFinTraitement",ex,0);}
	}
	/**
	 * Ignores its argument, so every non-error reply counts as a match.
	 */
	private boolean CompareDatas(byte[]dataRec) {
		boolean bRlt;

		bRlt=true;

		return bRlt;
	}
}
