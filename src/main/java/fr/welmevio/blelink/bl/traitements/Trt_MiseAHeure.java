/*
 * Sets the slave's clock and checks the slave's echo of it. Step 1 takes the time either from the
 * device clock or from values given earlier through InitialiseHeureForce. It packs six date bytes
 * after a three-byte header tagged 3 and sends nine bytes. Step 2 waits for the reply tagged 4. It
 * reports 1 when year through minute match, 14 when they differ, or 17 on an error frame.
 */
package fr.welmevio.blelink.bl.traitements;

import android.text.format.Time;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.BaseTraitements;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.wfblbases.SuiviErreurs;

public class Trt_MiseAHeure extends BaseTraitements {
	public String TAG=Trt_MiseAHeure.class.getSimpleName();
	/**
	 * Starts true. InitialiseHeureForce clears it and nothing shown sets it back, so later runs of
	 * the same object keep resending the forced values.
	 */
	private boolean mbHeureSysteme;
	private byte mYearSend,mMonthSend,mMonthDaySend,mHourSend,mMinuteSend,mSecondSend;

	public Trt_MiseAHeure(BLE_BaseMaitreActions Parent,PiloteLiaison Pilote) {
		super(Parent,Pilote);
		mCode=5;
		mVHrsTps=10;

		mbHeureSysteme=true;
	}

	public void InitialiseHeureForce(byte Annee,byte Mois,byte Jour,byte Heure,byte Minutes,byte Secondes){
		mbHeureSysteme=false;
		mYearSend=Annee;
		mMonthSend=Mois;
		mMonthDaySend=Jour;
		mHourSend=Heure;
		mMinuteSend=Minutes;
		mSecondSend=Secondes;
	}

	@Override
	protected void etape1InitialiseTraitement() {
		try {
			byte[] Mess=new byte[20];

			if(mbHeureSysteme)
			{
				Time tNow=new Time();
				tNow.setToNow();

				// The year is sent as an offset from 1900. The month is converted from Time's
				// 0-based value to 1–12, so January is sent as 1.
				mYearSend=(byte)(tNow.year-1900);
				mMonthSend=(byte)(tNow.month+1);
				mMonthDaySend=(byte)tNow.monthDay;
				mHourSend=(byte)tNow.hour;
				mMinuteSend=(byte)tNow.minute;
				mSecondSend=(byte)tNow.second;
			}
			super.etape1InitialiseTraitement();

			Mess[0]=3;
			// Mess[1] holds 6, the number of date bytes that follow. The length argument 9 is the
			// 3 header bytes plus those 6.
			Mess[1]=6;
			Mess[2]=0;
			Mess[3]=mYearSend;
			Mess[4]=mMonthSend;
			Mess[5]=mMonthDaySend;
			Mess[6]=mHourSend;
			Mess[7]=mMinuteSend;
			Mess[8]=mSecondSend;

			mParent.emissionReseau(9,6,mVHrsTps,Mess);

			msEtapeTraitement=2;
		} catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG,"etape_1_InitialiseTraitement",ex,0);}
	}
	@Override
	protected void etape2AttendFinTraitement() {
		try {
			byte[] data=new byte[20];

			if (mParent.messageRecu((byte)4,data)) {

				// -16 : trame d'erreur renvoyée par l'esclave
				if (data[0]!=-16) {

					// l'esclave renvoie la date et l'heure reçues (secondes non comparées)
					if ((mYearSend==data[1])&&(mMonthSend==data[2])&&(mMonthDaySend==data[3])&&(mHourSend==data[4])&&(mMinuteSend==data[5])) {
						mResultatCode=1;
					}

					else {
						mResultatCode=14;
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
}
