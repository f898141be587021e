/*
 * Waits for a reply tagged 106 and sends nothing in step 1. It checks that the reply echoes the
 * three values set through Initialise. Bytes 1 to 3 must equal puissance, canal and duree for code
 * 1. A mismatch gives 13, and a -16 frame gives 17 with the error byte.
 */
package fr.welmevio.blelink.bl.traitements;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_TestBLE extends BaseTraitements {
    private byte puissance,canal, duree;
	public String TAG=Trt_TestBLE.class.getSimpleName();
	public Trt_TestBLE(BLE_BaseMaitreActions Parent,PiloteLiaison Pilote) {
		super(Parent,Pilote);
		mCode=81;
		mVHrsTps=10;
	}

	/**
	 * Each int is cut to its low byte, so Initialise(200, …) stores -56, and a reply byte of -56
	 * then matches.
	 */
	public void Initialise(int pui,int can,int dur){
        puissance = (byte)pui;
        canal = (byte)can;
        duree = (byte)dur;

    }
	@Override
	protected void etape1InitialiseTraitement() {
	}
	@Override
	protected void etape2AttendFinTraitement() {
		try {
			// Five bytes cover every index read here, which is 0 to 3.
			byte[] data=new byte[5];

			if (mParent.messageRecu((byte)106,data)) {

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
	private boolean CompareDatas(byte[]dataRec) {
		boolean bRlt;

        bRlt=true;

        // All three comparisons run even after a mismatch, and the result is false if any one
        // differs.
        if(dataRec[1]!=puissance) bRlt=false;

        if(dataRec[2]!=canal) bRlt=false;

        if(dataRec[3]!=duree) bRlt=false;

		return bRlt;
	}
}
