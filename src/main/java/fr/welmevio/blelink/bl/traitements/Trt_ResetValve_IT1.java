/*
 * Waits for a reply tagged 26 and sends nothing in step 1; step 2 checks the reply. CompareDatas
 * accepts it only when bytes 1, 2 and 3 are 1, 0 and the value given through Initialise, which
 * gives code 1; otherwise the code is 13. A -16 frame gives code 17 with its error byte.
 */
package fr.welmevio.blelink.bl.traitements;

import android.util.Log;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_ResetValve_IT1 extends BaseTraitements {
	public String TAG=Trt_ResetValve_IT1.class.getSimpleName();
	/**
	 * The expected value of reply byte 3. It stays 0 unless Initialise is called before the reply
	 * is checked.
	 */
	private int mAck;
	public Trt_ResetValve_IT1(BLE_BaseMaitreActions Parent,PiloteLiaison Pilote) {
		super(Parent,Pilote);
		mCode=85;
		mVHrsTps=10;
		mAck=0;
	}

	public void Initialise(int ack){
		mAck=ack;
	}

	@Override
	protected void etape1InitialiseTraitement() {
	}
	@Override
	protected void etape2AttendFinTraitement() {
		try {
			byte[] data=new byte[20];

			if (mParent.messageRecu((byte)26,data)) {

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
	 * Each test clears the result on its own, so all three bytes are compared and logged even
	 * after a mismatch. Log.e receives the received byte as the tag and the expected value as the
	 * message; for example, tag "0" and message "1" when byte 1 is 0.
	 */
	private boolean CompareDatas(byte[]dataRec) {
		boolean bRlt;

		bRlt=true;

		try {

			if(dataRec[1]!=1) bRlt=false;
			Log.e(Integer.toString(dataRec[1]),"1");

			if(dataRec[2]!=0) bRlt=false;
			Log.e(Integer.toString(dataRec[2]),"0");

			if(dataRec[3]!=mAck) bRlt=false;
			Log.e(Integer.toString(dataRec[3]),Integer.toString(mAck));
		} catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG,"DecodeDatas",ex,0);}


		return bRlt;
	}
}
