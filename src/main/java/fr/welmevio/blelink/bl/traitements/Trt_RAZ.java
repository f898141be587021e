/*
 * Sends a request tagged 89 carrying one selector byte set through ID, and waits for the reply
 * tagged 90. It reports 1 on a normal reply, or 17 with the error byte on a -16 frame, then moves
 * to step 3.
 */
package fr.welmevio.blelink.bl.traitements;

import android.text.format.Time;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_RAZ extends BaseTraitements {
	private int choix;
	public String TAG=Trt_RAZ.class.getSimpleName();
	public Trt_RAZ(BLE_BaseMaitreActions Parent,PiloteLiaison Pilote) {
		super(Parent,Pilote);
		mCode=24;
		mVHrsTps=10;
	}

	/**
	 * Must be called before the processing reaches step 1, because step 1 reads choix once when it
	 * builds the frame. If it is never called, the byte sent is 0.
	 */
	public void ID(int valeur){choix=valeur;}

	@Override
	protected void etape1InitialiseTraitement() {
		try {
			byte[] Mess=new byte[20];
			Time tNow;

			tNow=new Time();
			tNow.setToNow();

			super.etape1InitialiseTraitement();

			Mess[0]=89;
			Mess[1]=1;
			Mess[2]=0;
			// The value is cut to its low byte, so ID(300) sends 44. The length 4 is the 3 header
			// bytes plus the single byte counted in Mess[1].
			Mess[3]=(byte)choix;

			mParent.emissionReseau(4,1,mVHrsTps,Mess);

			msEtapeTraitement=2;
		} catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement",ex,0);}
	}
	@Override
	protected void etape2AttendFinTraitement() {

		try {
			byte[] data=new byte[20];

			if (mParent.messageRecu((byte)90,data)) {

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
