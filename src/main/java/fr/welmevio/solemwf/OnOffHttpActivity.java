/*
 * Sends the on/off change as an HTTP request instead of over Bluetooth. Both request methods build
 * a ChangeEtatIrrigation carrying the on flag and, for off, the off state as mRainDelay. They then
 * call the product's ChangeEtat with a flag that is false when the product is reached by net and
 * true when reached by web service. mHttpHandler receives the reply, reports it with a sound,
 * refreshes the screen on a successful reply with url action 10, and closes the activity.
 */
package fr.welmevio.solemwf;

import android.os.Handler;
import android.os.Message;

import fr.welmevio.httplink.ChangeEtatIrrigation;

//==========================================================================================
public class OnOffHttpActivity extends OnOffActivity {

	// ==========================================================================================
	// ==========================================================================================
	@Override
	public void onPause() {
		super.onPause();
	}

	// ******************************************************************************************
	// DEMANDE MISE EN MARCHE
	// ******************************************************************************************
	@Override
	protected void manualOnRequest() {
		ChangeEtatIrrigation cei = new ChangeEtatIrrigation();
		cei.mbON = true;

		// A product that is neither by net nor by web service gets no request.
		if (mOrgProduct.mCD.isByNet())
			mOrgProduct.ChangeEtat(mHttpHandler, false, "api.example", mApp.GetPreferenceGID(), cei);
		else if (mOrgProduct.mCD.isByWebSrv())
			mOrgProduct.ChangeEtat(mHttpHandler, true, "api.example", mApp.GetPreferenceGID(), cei);
	}
	// ******************************************************************************************
	// DEMANDE ARRET
	// ******************************************************************************************
	@Override
	protected void manualOffRequest(int offState) {
		ChangeEtatIrrigation cei = new ChangeEtatIrrigation();
		cei.mbON = false;
		// Uses the same encoding as mOffStateNew: 255 for permanent, 1 to 15 for days.
		cei.mRainDelay = offState;

		if (mOrgProduct.mCD.isByNet())
			mOrgProduct.ChangeEtat(mHttpHandler, false, "api.example", mApp.GetPreferenceGID(), cei);
		else if (mOrgProduct.mCD.isByWebSrv())
			mOrgProduct.ChangeEtat(mHttpHandler, true, "api.example", mApp.GetPreferenceGID(), cei);
	}

	// ******************************************************************************************
	// GESTION MESSAGES RECUS
	// ******************************************************************************************
	protected Handler mHttpHandler = new Handler() {
		@Override
		public void handleMessage(Message msgHTTP) {
			// Both values default to 0 when absent, and a result of 0 counts as failure.
			int urlAction = msgHTTP.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
			int resultat = msgHTTP.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
			// ---------------------------------------------------------
			mInfoMgr.hide();
			// ---------------------------------------------------------
			if (resultat == 1) // OK
			{
				// A successful reply with any other url action gets neither a sound nor a refresh.
				if (urlAction == 10) {
					mSoundPlayer.playSound(true);
					
					mOffStateNew = mOrgProduct.mISD.getOffState();
					setOnOff();
					
					updateSendButton();
				}
			} else {
				// Any result other than 1 plays the failure sound; in every case the activity then
				// finishes.
				mSoundPlayer.playSound(false);
			}
			// ---------------------------------------------------------
			finish();
		}
	};

}
