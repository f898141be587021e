/*
 * Sends manual irrigation commands (run a valve, run a program, stop, test the valves) over the
 * product's network or web-service link, and closes the screen once the reply comes back. Each
 * request override fills a new CommandeManuelleIrrigation, then hands it to the product's
 * EffectueCommandeManuelle with mHttpHandler, which later gets an action code and a result in the
 * message bundle.
 */
package fr.welmevio.solemwf;

import android.os.Handler;
import android.os.Message;

import fr.welmevio.httplink.CommandeManuelleIrrigation;

public class ManualHttpActivity  extends ManualActivity {

    /**
     * Both bundle values default to 0 when the key is absent, so a message without an action code
     * does nothing. For action 11, a result of 1 plays the success sound and calls
     * resetAllBut(null); any other result plays the failure sound; the activity finishes in both
     * cases.
     */
    protected Handler mHttpHandler = new Handler() {    // ==========> UI
        @Override
        public void handleMessage(Message msg) {
            mInfoMgr.hide();
            int urlAction = msg.getData().getInt ("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
            int resultat = msg.getData().getInt ("fr.welmevio.wfblbases.cteswfbl.resultat", 0);

            // 11: manual irrigation command
            if (urlAction == 11) {
                if (resultat == 1) {
                    mSoundPlayer.playSound(true);
                    resetAllBut(null);
                }
                else {
                    mSoundPlayer.playSound(false);
                }
                finish();
            }
        }
    };



    @Override
    public void onPause() {
        mInfoMgr.hide();
        super.onPause();              // "do when paused" priority is given to super class.
    }



    @Override
    protected void manualRunValveRequest(int numValve, int duration) {
        CommandeManuelleIrrigation newCmd = new CommandeManuelleIrrigation();

        newCmd.manuelStationDemande(numValve, duration);
        // The connection type picks the boolean flag: network sends false, web service sends true.
        // If the product reports neither, nothing is sent and mHttpHandler never fires, so the
        // screen stays open with no feedback.
        if (mOrgProduct.mCD.isByNet()) {
            mOrgProduct.EffectueCommandeManuelle (mHttpHandler, false, "api.irrigation.example", mApp.GetPreferenceGID(), newCmd);
        } else if (mOrgProduct.mCD.isByWebSrv()) {
            mOrgProduct.EffectueCommandeManuelle(mHttpHandler, true, "api.irrigation.example", mApp.GetPreferenceGID(), newCmd);
        }
    }



    @Override
    protected void manualRunProgramRequest(int pgmSelection) {
        CommandeManuelleIrrigation newCmd = new CommandeManuelleIrrigation();

        // Only the program selection goes into this command; no valve or duration is given.
        newCmd.manuelProgrammeDemande(pgmSelection);
        if (mOrgProduct.mCD.isByNet()) {
            mOrgProduct.EffectueCommandeManuelle (mHttpHandler, false, "api.irrigation.example", mApp.GetPreferenceGID(), newCmd);
        } else if (mOrgProduct.mCD.isByWebSrv()) {
            mOrgProduct.EffectueCommandeManuelle(mHttpHandler, true, "api.irrigation.example", mApp.GetPreferenceGID(), newCmd);
        }
    }



    @Override
    protected void manualStopRequest() {
        CommandeManuelleIrrigation newCmd = new CommandeManuelleIrrigation();

        // Unlike the other requests, this one changes local state before sending, so the display
        // is cleared even if the send never happens.
        newCmd.arretDemande();
        mOrgProduct.mISD.resetEnCours();     // Visuellement, on efface tout, car il n'y a pas de statut pour savoir ce qui se passe ensuite.
        if (mOrgProduct.mCD.isByNet()) {
            mOrgProduct.EffectueCommandeManuelle (mHttpHandler, false, "api.irrigation.example", mApp.GetPreferenceGID(), newCmd);
        } else if (mOrgProduct.mCD.isByWebSrv()) {
            mOrgProduct.EffectueCommandeManuelle(mHttpHandler, true, "api.irrigation.example", mApp.GetPreferenceGID(), newCmd);
        }
    }

    @Override
    protected void manualTestValvesRequest(int duration) {
    	CommandeManuelleIrrigation newCmd = new CommandeManuelleIrrigation();

    	// The test command takes only a duration and no valve number.
    	newCmd.testDemande(duration);
        if (mOrgProduct.mCD.isByNet()) {
            mOrgProduct.EffectueCommandeManuelle (mHttpHandler, false, "api.irrigation.example", mApp.GetPreferenceGID(), newCmd);
        } else if (mOrgProduct.mCD.isByWebSrv()) {
            mOrgProduct.EffectueCommandeManuelle(mHttpHandler, true, "api.irrigation.example", mApp.GetPreferenceGID(), newCmd);
        }
    }

}
