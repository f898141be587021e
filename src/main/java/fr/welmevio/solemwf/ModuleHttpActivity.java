/*
 * Runs a module screen's exchanges over HTTP. Each request method sets mPhase and asks mOrgProduct
 * to send a query on the net channel or the web-service channel, with mHttpHandler as the reply
 * target. The handler reads the action, result, parameter and GET flag from each reply, then
 * passes a success to gereReponseOK and any other result to gereReponseAvecErreur. On success the
 * product copies are reconciled, saved through DataManager and, for non-Bluetooth types, a status
 * read is scheduled. When no channel flag is set, or a send does not start, PBLancementCommande
 * clears both flags, so later requests send nothing until a flag is set again.
 */
package fr.welmevio.solemwf;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import fr.welmevio.httplink.CommandeManuelleIrrigation;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.WFBLUtils;

public class ModuleHttpActivity extends ModuleActivity
{
    /**
     * Delay in milliseconds that statusRefresh is given when a status read should follow a reply
     * at once.
     */
    private final static int DELAI_STATUS_IMMEDIAT = 500;
    private final static int DELAI_STATUS_PERIODIQUE = 5000; // 5 secondes
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, so
	 * replies are handled on that thread.
	 */
	protected Handler mHttpHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
    		// While mInternetChange is set, the busy indicator stays on; gereReponseOK or the
    		// error branch turns it off later.
    		if (!mInternetChange) showBusy(false);

            // un message de réponse a été reçu
            if (mInForeground)
            {
                // Missing keys read as 0. Only a result of 1 counts as success, so a reply without
                // a result goes to the error path.
                final int action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
                final int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
                final int parametre = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.parametre", 0);
                // A missing flag reads as false, which sends gereReponseOK down its write-reply
                // branches.
                final boolean bGet = msg.getData().getBoolean("fr.welmevio.wfblbases.cteswfbl.fonction");

        		if (!mInternetChange) showBusy(false);
        		
        		if (resultat == 1)
                {
        			if (mInternetChange)
        			{
                        // After an internet change, handling of the success waits 8000 ms. The
                        // final locals action and bGet are captured in the Runnable's fields for
                        // the delayed call.
                        new Handler().postDelayed(new Runnable()
                        {
                        	private int psAction = action;
                        	private boolean psbGet = bGet;
                        	
                        	@Override
                            public void run()
                            {
                                gereReponseOK(psAction, psbGet);
                            }
                        }, 8000); // traiter la réponse en différé après un changement internet
        			}
        			else // cas normal
                    {
    					gereReponseOK(action, bGet);
                    }
                }
                else
                {
                    // A failure ends any pending internet change at once, so the busy indicator is
                    // cleared before the error is reported.
                    mInternetChange = false;
                    showBusy(false);
    				gereReponseAvecErreur(action, bGet, resultat, parametre);
                }
            }
        }
	};

    /**
     * If the edited copy's program differs from the original, the copy is kept as the pending
     * transaction. Otherwise any pending transaction for this serial number is dropped.
     */
    @Override
    protected void onDestroy()
    {
    	// Sauvegarder la transacation en cours ?
    	if (mOrgProduct.mID.isProgramDifferent(mCpyProduct.mID))
    	{
    		DataManager.saveCurrent(mCpyProduct);
    	}
    	else
    	{
    		// enlever noficiation éventuelle de la transaction en cours
    		DataManager.dropCurrent(mOrgProduct.mMD.getSN());
    	}
    	
        super.onDestroy();
    }
    
    
	/**
	 * Phase 3 is set before the edited configuration is sent; the reply arrives on mHttpHandler.
	 */
	@Override
	protected void configRequest()
	{
		mInfoMgr.showTransmit(this);
		mPhase = 3;
		EcritConfiguration();
	}

	@Override
	protected void requestRead()
	{
		mInfoMgr.showProgress(this);
		mPhase = 1;
		LitConfiguration();
	}

	/**
	 * Works only while the device is online. A pending immediate request is sent once and clears
	 * its flag. Each timer read raises mStatusLaps, and once it reaches 11 no further timer reads
	 * are sent until mStatusLaps is reset.
	 */
	@Override
	protected void requestStatus()
	{
        if (mDeviceIsOnline)
        {
            if (mImmediateStatus)
            {
                mImmediateStatus = false;
                showBusy(true);
                mPhase = 2;
                LitEtat();
                // The early return skips the lap count, so an immediate read does not use up one
                // of the timer reads.
                return;
            }

            if (mStatusLaps < 11)
            {
                mStatusLaps++;
                showBusy(true);
                mPhase = 2;
                LitEtat(); // envoyer read status (timer)
            }
        }
	}

	@Override
	protected void resetAnomalyStation(int numStation)
	{
		mInfoMgr.showProgress(this);
		mPhase = 5;
		acquitteDefautVoies(numStation);
	}

	
	/**
	 * Handles a successful reply by its action code, with bGET telling a read reply from a write
	 * reply. Every path ends with invalidateViews, so the list rows redraw from the updated
	 * products.
	 */
	private void gereReponseOK(final int action, final boolean bGET)
    {
        // Ends an internet change whether this call came from the delayed Runnable or directly
        // from the handler.
        if (mInternetChange)
        {
            mInternetChange = false;
            showBusy(false);
        }

        switch (action)
        {
            // The web ID is copied from the edited copy into the original before the original is
            // reread or saved.
            case 2 : // confirmation configuration internet
            	// mémoriser le product vers DataManager
            	mOrgProduct.mMD.setIDWeb(mCpyProduct.mMD.getIDWeb());

                if (bGET)
                {
                	// A read reply chains into a full configuration read in phase 1.
                	requestRead();
                }
                else // pas de GET (requête d'écriture)
                {
                	DataManager.saveProduct(mOrgProduct, true);
                	
                    mEnteteTextView.setText(mOrgProduct.mGD.getName());

                    mTransmitButton.setVisibility(View.INVISIBLE);
                	mSoundPlayer.playSound(true);
                    updateManualButton();
                }
            	break;

            // Saves the original and copies its status into the copy. The buttons are then
            // refreshed before the user is asked about resetting a station anomaly.
            case 10:
            	DataManager.saveProduct(mOrgProduct, true);
                mOrgProduct.copyStatusTo(mCpyProduct);
                
                updateManualButton();
                updateStateButton();
                askStationAnomayReset();
            	break;
            
            // Bluetooth types get no status refresh here.
            case 11 :
            	if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
            	{
            		statusRefresh(DELAI_STATUS_IMMEDIAT);
            	}
                break;
            
            case 12 :
            	if (bGET)
            	{
    				// Each unnamed station among the first getNbOut gets the localized station
    				// word plus a 1-based number; for example, n = 2 is numbered 3.
    				for (int n = 0; n < mOrgProduct.mMD.getNbOut(); n++)
    				{
                		IrrigationStation stationTrt = mOrgProduct.mID.mStations[n];
                		if (stationTrt.getName().length() == 0)
                		{
                			// cette station n'a pas encore été nommée, mettre un nom par défaut
                			stationTrt.setName(String.format("%s %d", getString(R.string.station), (n+1)));
                		}
    				}            	
            		
					// mémoriser le product vers DataManager
					mOrgProduct.mCD.setQueryDate(System.currentTimeMillis());
            		DataManager.saveProduct(mOrgProduct, true);
					
					// A pending mLastProduct supplies the copy's fields, while the copy keeps the
					// original's status and address. mLastProduct is then cleared so this happens
					// only once, and the transmit button is updated for the new copy.
					if (mLastProduct != null)
            		{
                        // copier lastProduct vers cpyProduct
            			mLastProduct.copyFieldsTo(mCpyProduct);
                        mOrgProduct.copyStatusTo(mCpyProduct);
                        mCpyProduct.mCD.setAddress(mOrgProduct.mCD.getAddress()); // garder l'adresse
                        mLastProduct = null;
                        
                        updateTransmitButton();                        
            		}
            		else
            		{
                        // copier orgProduct vers cpyProduct
                        mOrgProduct.copyFieldsTo(mCpyProduct);
                        mOrgProduct.copyStatusTo(mCpyProduct);
            		}

					if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
					{
						statusRefresh(DELAI_STATUS_IMMEDIAT);
					}
            	}
            	else // pas de GET (requête d'écriture)
            	{
            		// mémoriser le product vers DataManager
					mCpyProduct.copyFieldsTo(mOrgProduct);
            		// After the copy's fields are moved into the original, the original is saved
            		// and the pending transaction for this serial number is dropped.
            		DataManager.saveProduct(mOrgProduct, true);
					DataManager.dropCurrent(mOrgProduct.mMD.getSN());
                    mEnteteTextView.setText(mOrgProduct.mGD.getName());

                    mTransmitButton.setVisibility(View.INVISIBLE);
                	mSoundPlayer.playSound(true);
                    updateManualButton();

					if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
					{
						statusRefresh(DELAI_STATUS_IMMEDIAT);
					}
            	}
            	break;
            
            default:
            	break;
        }

        mValveListView.invalidateViews();
    }

	/**
	 * The failure sound and the lost-connection message are given once, guarded by mWarningTold. A
	 * failed read for action 12 still schedules a status read for non-Bluetooth types.
	 */
	private void gereReponseAvecErreur(final int action, final boolean bGET, final int erreur, final int parametre)
	{
        if (!mWarningTold)
        {
    		mSoundPlayer.playSound(false);
    		mInfoMgr.showMessage(mThisActivity, R.string.connectperdue);
    		mWarningTold = true;
        }

		switch(action)
		{
        case 12:
        	if (bGET)
        	{
                if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
                {
                    statusRefresh(DELAI_STATUS_IMMEDIAT);
                }
        	}
        	break;
        default:
        	break;
		}
		
		// Only one channel flag is cleared, net first. If both were set, the web-service flag
		// survives, so the next request goes through the web service.
		if (mOrgProduct.mCD.isByNet())
        {
            mOrgProduct.mCD.setByNet(false);
        }
        else if (mOrgProduct.mCD.isByWebSrv())
        {
            mOrgProduct.mCD.setByWebSrv(false);
        }
    }

    /**
     * Runs when a request cannot start: both channel flags are cleared, the failure sound plays
     * and the busy indicator is hidden.
     */
    private void PBLancementCommande()
    {
    	mOrgProduct.mCD.setByNet(false);
    	mOrgProduct.mCD.setByWebSrv(false);

    	mSoundPlayer.playSound(false);
    	showBusy(false);
    }

        
   	/**
   	 * Every sender below picks its channel the same way: net passes false as the second argument
   	 * and web service passes true. With neither flag set, bOK stays false and PBLancementCommande
   	 * runs.
   	 */
   	@Override
   	protected void requestInfo()
    {
		showBusy(true);
        boolean bOK = false;
    	
   		if (mOrgProduct.mCD.isByNet())
        {
        	bOK = mOrgProduct.Identifie(mHttpHandler, false, "api.irrigation.example", mApp.GetPreferenceGID());
        }
        else if (mOrgProduct.mCD.isByWebSrv())
        {
        	bOK = mOrgProduct.Identifie(mHttpHandler, true, "api.irrigation.example", mApp.GetPreferenceGID());
        }

        if (!bOK)
        {
        	PBLancementCommande();
        }
    }

   	/**
   	 * Sends the name with the "nom" selector; ecritParametresInternet makes the same call with
   	 * "internet".
   	 */
   	@Override
   	protected void ecritLeNom()
    {
		showBusy(true);
        boolean bOK = false;
    	
   		if (mOrgProduct.mCD.isByNet())
        {
        	bOK = mOrgProduct.EcritNom(mHttpHandler, false, "api.irrigation.example", mApp.GetPreferenceGID(), "nom");
        }
        else if (mOrgProduct.mCD.isByWebSrv())
        {
        	bOK = mOrgProduct.EcritNom(mHttpHandler, true, "api.irrigation.example", mApp.GetPreferenceGID(), "nom");
        }

        if (!bOK)
        {
        	PBLancementCommande();
        }
    }

   	
   	@Override
   	protected void ecritParametresInternet()
    {
		showBusy(true);
        boolean bOK = false;
    	
   		if (mOrgProduct.mCD.isByNet())
        {
        	bOK = mOrgProduct.EcritNom(mHttpHandler, false, "api.irrigation.example", mApp.GetPreferenceGID(), "internet");
        }
        else if (mOrgProduct.mCD.isByWebSrv())
        {
        	bOK = mOrgProduct.EcritNom(mHttpHandler, true, "api.irrigation.example", mApp.GetPreferenceGID(), "internet");
        }

        if (!bOK)
        {
        	PBLancementCommande();
        }
    }

   	
    /**
     * Shows no indicator itself, because requestRead shows progress before calling it.
     */
    private void LitConfiguration() 
	{
   		boolean bOK = false;
        
    	if (mOrgProduct.mCD.isByNet())
        {
    		bOK = mOrgProduct.LitConfiguration(mHttpHandler, false, "api.irrigation.example", mApp.GetPreferenceGID());
        }
        else if (mOrgProduct.mCD.isByWebSrv())
        {
        	bOK = mOrgProduct.LitConfiguration(mHttpHandler, true, "api.irrigation.example", mApp.GetPreferenceGID());
        }

        if (!bOK)
        {
        	PBLancementCommande();
        }
	}
    
	/**
	 * Sends mCpyProduct.mID, the edited data, through the original's channel. PBLancementCommande
	 * runs only when neither channel flag is set.
	 */
	protected void EcritConfiguration()
	{
    	showBusy(true);
    	
   		boolean bOK = mOrgProduct.mCD.isByNet();
   		
   		if (bOK)
   		{
   			mOrgProduct.EcritConfiguration(mHttpHandler, false, "api.irrigation.example", mApp.GetPreferenceGID(), mCpyProduct.mID);
   		}
   		else
   		{
   			bOK = mOrgProduct.mCD.isByWebSrv();
   			if (bOK)
   			{
   				mOrgProduct.EcritConfiguration(mHttpHandler, true, "api.irrigation.example", mApp.GetPreferenceGID(), mCpyProduct.mID);
   			}
   		}
   		
   		if (!bOK)
   		{
   			PBLancementCommande();
   		}
	}
    
    private void LitEtat() 
	{
   		boolean bOK = false;
   		
		if (mOrgProduct.mCD.isByNet())
        {
    		bOK = mOrgProduct.LitEtat(mHttpHandler, false, "api.irrigation.example", mApp.GetPreferenceGID());
        }
        else if (mOrgProduct.mCD.isByWebSrv())
        {
        	bOK = mOrgProduct.LitEtat(mHttpHandler, true, "api.irrigation.example", mApp.GetPreferenceGID());
        }

        if (!bOK)
        {
        	PBLancementCommande();
        }
    }

	/**
	 * Queues mStatusDetectRunnable after delay ms; postDelayed does not remove a run that is
	 * already queued.
	 */
	private void statusRefresh(int delay)
    {
		mStatusDetectHandler.postDelayed(mStatusDetectRunnable, delay);
    }
    
    // envoyer la demande vers le serveur
    private void acquitteDefautVoies(int numStation)
    {
        boolean bOK = false;
        // Builds a manual command carrying the anomaly acknowledgement for numStation and sends it
        // through the active channel.
        CommandeManuelleIrrigation newCmd = new CommandeManuelleIrrigation();
        newCmd.acquitDefautVoie(numStation);

        if (mOrgProduct.mCD.isByNet())
        {
            bOK = mOrgProduct.EffectueCommandeManuelle(mHttpHandler, false, "api.irrigation.example", mApp.GetPreferenceGID(), newCmd);
        }
        else if (mOrgProduct.mCD.isByWebSrv())
        {
            bOK = mOrgProduct.EffectueCommandeManuelle(mHttpHandler, true, "api.irrigation.example", mApp.GetPreferenceGID(), newCmd);
        }

        if (!bOK)
        {
            PBLancementCommande();
        }
    }

}
