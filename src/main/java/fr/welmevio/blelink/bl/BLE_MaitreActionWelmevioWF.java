/*
 * Builds and launches BLE sub-actions against one peripheral address. Each public method wraps the
 * security key in a new PiloteLiaison and stores the caller's Handler, and sometimes its Context,
 * in inherited fields. It then sets the numeric sub-action code mCodeSsAction, clears the
 * inherited treatment list, adds numbered treatments and finally calls demandeDemarrageSsAction.
 * Every call overwrites these inherited fields, so one instance only reflects its latest request.
 * Exceptions are never rethrown: each one goes to SuiviErreurs.traiteErreurClassique with the tag,
 * a method label and 0, so the caller gets no failure signal from the call itself.
 */
package fr.welmevio.blelink.bl;

import android.content.Context;
import android.os.Handler;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;
import fr.welmevio.blelink.bl.bases.PiloteLiaison;
import fr.welmevio.blelink.bl.traitements.Trt_FinInstallation;
import fr.welmevio.wfblbases.SuiviErreurs;

public class BLE_MaitreActionWelmevioWF extends BLE_BaseMaitreActions {
    /**
     * Class simple name, passed as the tag to every error report below.
     */
    private  String                 TAG = BLE_MaitreActionWelmevioWF.class.getSimpleName();

     /**
      * After the base constructor runs, sets mCodeSsAction to 0, so no sub-action code is chosen
      * until one of the methods below assigns its own.
      */
     public BLE_MaitreActionWelmevioWF(Context ausrContext) {
         super(ausrContext);
         mCodeSsAction = 0;
     }
/*****************************************************************************************************************
 *                                                                                                                 Lecture de la clé de sécurité
 *****************************************************************************************************************/
     public void LitCleSecurite(Handler ahandler, String addrToConnect, int acleSecurite) {
         // Reads the security key as sub-action 52 with treatments 19 then 5; both receive the
         // caller's key through the same PiloteLiaison instance.
         try {
             PiloteLiaison FPilote = new PiloteLiaison();
             FPilote.mCleSecurite = acleSecurite;

             mUsrHandler = ahandler;
             mCodeSsAction = 52;

             logi("LitCleSecurite - 1");
             // Every method in this class calls razTraitements before its first ajoutTraitement,
             // so each request builds its own list rather than adding to a previous request's.
             mTrtSsAction.razTraitements();
             mTrtSsAction.ajoutTraitement(19, this, FPilote);
             mTrtSsAction.ajoutTraitement(5, this, FPilote);

             // Called last in every method here, after the handler, sub-action code and treatments
             // are all in place.
             demandeDemarrageSsAction(addrToConnect);
         } catch (Exception e) {
             SuiviErreurs.traiteErreurClassique(TAG, "LitCleSecurite", e, 0);
         }
     }
/*****************************************************************************************************************
 *                                                                                                                Identifie l'émetteur
 *****************************************************************************************************************/
     public void Identifie(Handler ahandler, String addrToConnect, int acleSecurite) {
         // Identification uses sub-action 2 with treatments 2, 3 and 4 in that order;
         // DebutInstallation adds the same trio after treatment 19.
         try {
             PiloteLiaison FPilote = new PiloteLiaison();
             FPilote.mCleSecurite = acleSecurite;

             mUsrHandler = ahandler;
             mCodeSsAction = 2;

             logi("identification - 1");
             mTrtSsAction.razTraitements();
             mTrtSsAction.ajoutTraitement(2, this, FPilote);
             mTrtSsAction.ajoutTraitement(3, this, FPilote);
             mTrtSsAction.ajoutTraitement(4, this, FPilote);

             demandeDemarrageSsAction(addrToConnect);
         } catch (Exception e) {
             SuiviErreurs.traiteErreurClassique(TAG, "identifie", e, 0);
         }
     }
/*****************************************************************************************************************
 *                                                                                                                Passe l'émetteur en mode bootloader
 *****************************************************************************************************************/
     public void PassageModeBootloader(Context acontext, Handler ahandler, String addrToConnect, int acleSecurite) {
         // Bootloader switch is sub-action 53 with the single treatment 17. Unlike LitCleSecurite
         // and Identifie, it also stores the Context in mUsrContext.
         try {
             PiloteLiaison FPilote = new PiloteLiaison();
             FPilote.mCleSecurite = acleSecurite;

             mUsrHandler = ahandler;
             mUsrContext = acontext;
             mCodeSsAction= 53;

             logi("passageModeBootloader - 1");
             mTrtSsAction.razTraitements();
             mTrtSsAction.ajoutTraitement(17, this, FPilote);

             demandeDemarrageSsAction(addrToConnect);
         } catch (Exception e) {
             SuiviErreurs.traiteErreurClassique(TAG, "passageModeBootloader", e, 0);
         }
     }
/*****************************************************************************************************************
 *                                                                                                                FinModeInstallation
 *****************************************************************************************************************/
     public void FinModeInstallation(Context aContext, Handler ahandler, String addrToConnect, int acleSecurite) {
         // Sub-action 54: treatment 20 receives the key twice, once via the PiloteLiaison and once
         // via initCodeValidation, and treatment 5 follows it.
         try {
             PiloteLiaison FPilote = new PiloteLiaison();
             FPilote.mCleSecurite = acleSecurite;

             mUsrHandler             = ahandler;
             mUsrContext             = aContext;
             mCodeSsAction           = 54;

             mTrtSsAction.razTraitements();
             mTrtSsAction.ajoutTraitement(20, this, FPilote);
             ((Trt_FinInstallation) mTrtSsAction.getLastCharged()).initCodeValidation(acleSecurite);
             mTrtSsAction.ajoutTraitement(5, this, FPilote);

             demandeDemarrageSsAction(addrToConnect);
         } catch (Exception e) {
             SuiviErreurs.traiteErreurClassique(TAG, "finModeInstallation", e, 0);
         }
     }
/*****************************************************************************************************************
 *                                                                                                                MiseAHeure
 *****************************************************************************************************************/
     public void miseAHeure(Context aContext, Handler ahandler, String addrToConnect, int acleSecurite) {
         // Sub-action 3 with the single treatment 5, the same treatment that ends LitCleSecurite,
         // FinModeInstallation and FinInstallation.
         try {
             PiloteLiaison FPilote = new PiloteLiaison();
             FPilote.mCleSecurite = acleSecurite;

             mUsrHandler     = ahandler;
             mUsrContext     = aContext;
             mCodeSsAction   = 3;

             mTrtSsAction.razTraitements();
             mTrtSsAction.ajoutTraitement(5, this, FPilote);

             demandeDemarrageSsAction(addrToConnect);
         } catch (Exception e) {
             SuiviErreurs.traiteErreurClassique(TAG, "miseAHeure", e, 0);
         }
     }
/*****************************************************************************************************************
 *                                                                                                                DebutInstallation
 *****************************************************************************************************************/
     public void DebutInstallation(Handler ahandler, String addrToConnect) {
         try {
             // There is no key parameter here, so mCleSecurite keeps whatever value PiloteLiaison
             // gives it on construction.
             PiloteLiaison FPilote = new PiloteLiaison();

             mUsrHandler     = ahandler;
             // Sub-action 55 runs treatment 19 first, then the 2, 3, 4 sequence that Identifie
             // uses on its own.
             mCodeSsAction   = 55;

             logi("DebutInstallation - 1");
             mTrtSsAction.razTraitements();
             mTrtSsAction.ajoutTraitement(19, this, FPilote);
             mTrtSsAction.ajoutTraitement(2, this, FPilote);
             mTrtSsAction.ajoutTraitement(3, this, FPilote);
             mTrtSsAction.ajoutTraitement(4, this, FPilote);

             demandeDemarrageSsAction(addrToConnect);

	     } catch (Exception e) {
	         SuiviErreurs.traiteErreurClassique(TAG, "DebutInstallation", e, 0);
	     }
     }
/*****************************************************************************************************************
 *                                                                                                                FinInstallation
 *****************************************************************************************************************/
     public void FinInstallation(Handler ahandler, String addrToConnect, int acleSecurite, boolean avecNouveauNom, String anouveauNom, Boolean avecMode, Boolean amodeBrumi) {
         // Sub-action 56 uses the same 20-then-5 tail as FinModeInstallation, optionally preceded
         // by treatment 15. Unlike FinModeInstallation, it leaves mUsrContext as it was.
         try {
             PiloteLiaison FPilote = new PiloteLiaison();
             FPilote.mCleSecurite = acleSecurite;

             mUsrHandler             = ahandler;
             mCodeSsAction           = 56;

             logi("FinInstallation - 1");
             mTrtSsAction.razTraitements();
             // When avecNouveauNom is false, the list starts directly with treatment 20.
             if (avecNouveauNom) {
                 mTrtSsAction.ajoutTraitement(15, this, FPilote);
             }
             mTrtSsAction.ajoutTraitement(20, this, FPilote);
             ((Trt_FinInstallation) mTrtSsAction.getLastCharged()).initCodeValidation(acleSecurite);
             mTrtSsAction.ajoutTraitement(5, this, FPilote);

             if (avecMode) {
             }

             demandeDemarrageSsAction(addrToConnect);
        } catch (Exception e) {
	         SuiviErreurs.traiteErreurClassique(TAG, "FinInstallation", e, 0);
	     }
     }
}
