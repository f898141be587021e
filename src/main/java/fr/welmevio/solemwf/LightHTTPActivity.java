/*
 * Sends the light controller's requests over HTTP and handles every reply in one handler,
 * mHttpHandler. Each request method sets mPhase, shows busy or progress feedback, and then picks
 * the route from mOrgProduct.mCD: the boolean passed to mOrgProduct is false for the network route
 * and true for the web-service route. If a request cannot be launched, PBLancementCommande is
 * called. A successful reply goes to gereReponseOK, or starts the manual command after a write
 * with action 20. A failed reply goes to gereReponseAvecErreur.
 */
package fr.welmevio.solemwf;

import android.os.Handler;
import android.os.Message;

public class LightHTTPActivity extends LightActivity {
	 
    /**
     * Reads action, result code and parameter from the Bundle, each defaulting to 0 when absent.
     * The GET flag is read with getBoolean, so it is false when missing.
     */
    private	Handler mHttpHandler	=	new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			int action	=	msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
			int resultat=	msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
			int parametre=	msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.parametre", 0);
			boolean bGet=	msg.getData().getBoolean("fr.welmevio.wfblbases.cteswfbl.fonction");
			
			// While an internet-settings change is pending, the busy indicator is left on so that
			// it covers the delayed handling below.
			if ( !mInternetChange ) {
				showBusy( false) ;
			}
			// Replies that arrive while the activity is in the background are dropped, apart from
			// the busy update above.
			if (mInForeground) {
				if ( resultat == 1) {
					// A serial number that differs from the copy's means the reply came from
					// another device. The original is only marked offline when the SSID check also
					// fails; otherwise nothing more happens.
					if (!mOrgProduct.mMD.getSN().equalsIgnoreCase(mCpyProduct.mMD.getSN())) {
						if ( !checkSsidSame() ) {
							mOrgProduct.mCD.setOffLine() ;
							updateTransmitButton();
						}
					}
					// traiter le cas de l'indication manuelle
					else if ((action==20)&&(!bGet)) {
						// Shows transmit feedback, then runs traiteManuel 100 ms later on this
						// thread's looper.
						mInfoMgr.showTransmit(mThisActivity);
						Handler myHandler = new Handler();
						myHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								traiteManuel() ;
							}
						}, 100) ;
						
					}
					else {
						// apres un changement des parametres internet, attendre avant de traiter la reponse
						if ( mInternetChange) {
							// Waits 8000 ms before reading the reply.
							Handler myHandler = new Handler();
							myHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									gereReponseOK();
								}
							}, 8000);
						}
						else {
							gereReponseOK();
						}
					}
				}
				else {
					// Clears the pending internet-change flag so that later replies hide the busy
					// indicator again.
					mInternetChange = false ;
					showBusy( false) ;
					gereReponseAvecErreur( action, bGet, resultat, parametre);
				}
        	}

		}
    		
    } ;
    
    /**
     * Fallback for a request that could not be started: it clears both route flags on mCpyProduct
     * (not mOrgProduct), plays the sound with false and hides busy.
     */
    private void PBLancementCommande() {
    	mCpyProduct.mCD.setByNet(false) ;
    	mCpyProduct.mCD.setByWebSrv(false) ;
    	
    	mSoundPlayer.playSound(false) ;
    	
    	showBusy(false) ;
    }
    
	@Override
	protected void ecritLeNom() {
		// If neither route flag is set, bOK stays false and the fallback runs.
		boolean bOK	=	false ;
		showBusy(true) ;
		mPhase	=	5 ;	
		if ( mOrgProduct.mCD.isByNet()) {
			bOK	=	mOrgProduct.EcritNom(mHttpHandler, false, "api.controller.example",	mApp.GetPreferenceGID(), 
											"nom") ;
		}
		else if ( mOrgProduct.mCD.isByWebSrv()) {
			bOK	=	mOrgProduct.EcritNom(mHttpHandler, true, "api.controller.example",	mApp.GetPreferenceGID(), 
								"nom") ;		
		}
		if ( !bOK) {
			PBLancementCommande() ;
		}
	}
	/**
	 * Uses the same EcritNom call as ecritLeNom, with "internet" in place of "nom".
	 */
	@Override
	protected void ecritParametresInternet() {
		boolean bOK	=	false ;
		showBusy(true) ;
		mPhase	=	5 ;	
		if ( mOrgProduct.mCD.isByNet()) {
			bOK	=	mOrgProduct.EcritNom(mHttpHandler, false, "api.controller.example",	mApp.GetPreferenceGID(), 
											"internet") ;
		}
		else if ( mOrgProduct.mCD.isByWebSrv()) {
			bOK	=	mOrgProduct.EcritNom(mHttpHandler, true, "api.controller.example",	mApp.GetPreferenceGID(), 
								"internet") ;		
		}
		if ( !bOK) {
			PBLancementCommande() ;
		}
	}
    
	/**
	 * Sends mCpyProduct.mRD as phase 3. It shows transmit feedback instead of the busy indicator.
	 */
	@Override
	protected void configRequest() {
		boolean bOK	=	false ;
		// envoi de la configuration
		mPhase	=	3 ;
		mInfoMgr.showTransmit(this) ;
		if ( mOrgProduct.mCD.isByNet()) {
			bOK	=  mOrgProduct.EcritConfiguration( mHttpHandler, false,	"api.controller.example", mApp.GetPreferenceGID(), 
														mCpyProduct.mRD) ;
		}
		else if ( mOrgProduct.mCD.isByWebSrv()) {
			bOK	=	mOrgProduct.EcritConfiguration(mHttpHandler, true, "api.controller.example", mApp.GetPreferenceGID(), 
														mCpyProduct.mRD) ;		
		}
		if ( !bOK) {
			PBLancementCommande() ;
		}
	}

	/**
	 * Starts a configuration read in phase 1, with progress feedback.
	 */
	@Override
	protected void requestRead() {
		boolean bOK	=	false ;
		// lancer une lecture de la configuration
		
		mPhase	=	1 ;
		mInfoMgr.showProgress(this) ;
		if ( mOrgProduct.mCD.isByNet()) {
			bOK	=  mOrgProduct.LitConfiguration( mHttpHandler, false,	"api.controller.example",	mApp.GetPreferenceGID()) ;
		}
		else if ( mOrgProduct.mCD.isByWebSrv()) {
			bOK	=  mOrgProduct.LitConfiguration( mHttpHandler, true,	"api.controller.example",	mApp.GetPreferenceGID()) ;
		}
		if ( !bOK) {
			PBLancementCommande() ;
		}
	}

	/**
	 * Polls only while the device is online. An immediate request sends once, clears its flag and
	 * does not advance mStatusLaps. Otherwise a poll is sent only while mStatusLaps is below 11:
	 * counting from 0, that gives 11 polls (laps 0 to 10), then none while the counter stays at
	 * 11.
	 */
	@Override
	protected void requestStatus() {
		if ( mDeviceIsOnline) {
			boolean	bSend	=	false ;
			if ( mImmediateStatus) {
				mImmediateStatus	=	false ;
				bSend	=	true ;
			}
			else {
				if ( mStatusLaps < 11) {
					mStatusLaps++ ;
					bSend	=	true ;
				}			
			}
			if ( bSend) {
				boolean bOK	=	false ;
				showBusy(true) ;
				mPhase	=	2 ;	
				if ( mOrgProduct.mCD.isByNet()) {
					bOK	=	mOrgProduct.LitEtat(mHttpHandler, false, "api.controller.example", mApp.GetPreferenceGID()) ;
				}
				else if ( mOrgProduct.mCD.isByWebSrv()) {
					bOK	=	mOrgProduct.LitEtat(mHttpHandler, true, "api.controller.example", mApp.GetPreferenceGID()) ;		
				}
				if ( !bOK) {
					PBLancementCommande() ;
				}
			}
		}

	}
	
	/**
	 * Sends the copy's mRSD as a manual command, using the same route choice and fallback as the
	 * other requests.
	 */
	private void traiteManuel() {
		boolean bOK	=	false ;
		if ( mOrgProduct.mCD.isByNet()) {
			bOK	=	mOrgProduct.EffectueCommandeManuelle( mHttpHandler, false,		
									"api.controller.example", mApp.GetPreferenceGID(), 
									mCpyProduct.mRSD) ;
		}
		else if ( mOrgProduct.mCD.isByWebSrv()) {
			bOK	=	mOrgProduct.EffectueCommandeManuelle( mHttpHandler, true,
									"api.controller.example", mApp.GetPreferenceGID(), 
									mCpyProduct.mRSD) ;	
		}
		if ( !bOK) {
			PBLancementCommande() ;
		}
	}

	/**
	 * Plays the sound with false, shows the lost-connection message, and clears whichever route
	 * flag is set on mOrgProduct, checking the network flag first.
	 */
	private void gereReponseAvecErreur( int action, boolean bGET, int resultat, int parametre) {
			
			mSoundPlayer.playSound(false) ;
			mInfoMgr.showMessage(mThisActivity, R.string.connectperdue);
			
			if (mOrgProduct.mCD.isByNet() ) {
				mOrgProduct.mCD.setByNet( false) ;

			} 
			else if (mOrgProduct.mCD.isByWebSrv() ) {
				mOrgProduct.mCD.setByWebSrv( false) ;
			}

	}



}
