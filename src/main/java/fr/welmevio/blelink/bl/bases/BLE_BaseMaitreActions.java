/*
 * Drives a BLE session with a product and runs an ordered list of treatments over it on a worker
 * thread. A caller starts with demandeDemarrageSsAction. If no link exists, it binds the UART
 * service, whose connection callback connects to the address in mMDToUse and arms a 20 s timeout;
 * the GATT_SERVICES_DISCOVERED broadcast then calls notifieConnexion, which starts the loop. The
 * loop in run waits on a queue of Step and Stop events: each Step advances mITrtSsAction and runs
 * or ends the list in traiteUneFinDeTraitement, and Stop ends the loop. mEtape is shared by the
 * loop, the broadcast receiver and the timers, and arretSsAction resets it, releases the link and
 * stops the loop. Progress reaches the user as messages on mUsrHandler, which must be set before a
 * connection is requested.
 */
package fr.welmevio.blelink.bl.bases;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import fr.welmevio.wfblbases.CommunicationData;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.WFBLUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BLE_BaseMaitreActions extends Thread {
	
	// définition package du TAG pour affiches des logs
	//
	public String TAG =  BLE_BaseMaitreActions.class.getSimpleName();
	
	/**
	 * Loop flag for run; only a Stop event clears it, after which run returns and the thread ends.
	 */
	private boolean mbControleBoucle;
	
	/**
	 * Carries Step and Stop events from other threads to the loop. run replaces it with an empty
	 * queue on each first pass, so events left from an earlier session are dropped.
	 */
	private BlockingQueue<Event> mWaitHandle;
	enum Event {
		Step,
	    Stop
	}
	
	protected Context mUsrContext;
	protected Handler mUsrHandler;
	
	/**
	 * True at the start of a session: the next loop pass builds a fresh queue and runs without
	 * waiting for an event, and resultatsDernierTraitement reports 1 instead of asking the list.
	 * notifieConnexion, arretSsAction and defautConnexionProduit set it back to true.
	 */
	private boolean mbFirstFinTrt;
	
	/**
	 * Sent in every notification bundle; this class only sets it to 0.
	 */
	protected int	mCodeSsAction;
	/**
	 * Holds the result of the last treatment when SExec reports that the treatments are finished.
	 */
	protected int	mResultatAction;
	
	/**
	 * Machine state: 0 after a stop or connection timeout, 1 while the treatment list runs, 2 once
	 * the list ended with a result below 10 and the link is kept open for the next sub-action.
	 */
	private int		mEtape;
	
	// en secondes
	//
	private int mValeurTempoAttenteSsAction;
	
	public void loge(String message) 
	{
		Log.e(TAG, message);
	}
	
	public void logi(String message) 
	{
		Log.i(TAG, message);
	}
	
	public int getCleSecuriteLue()										{	return mCleSecurite_Lue;	}
	public void setCleSecuriteLue(int CleLue) 							{	mCleSecurite_Lue = CleLue;	}

	public BLE_BaseMaitreActions(Context usrContext) {

		mUsrContext				= usrContext;
		mUsrHandler 			= null;
		mbFirstFinTrt			= true;
		mCodeSsAction			= 0;
		mEtape					= 0;
		mValeurTempoAttenteSsAction = 20;
		mService 				= null;
		mBtAdapter				= null;
		mbConnexionInitialeValidee = false;
		mCleSecurite_Lue		= 0;
		mbInArretSsAction		= false;
		mITrtSsAction			= -1;
		mTrtSsAction			= new ListeTraitements(this);
		mMDToUse				= null;
		mGDToUse				= null;
		mCDToUse				= null;
		mIDToUse				= null;
		mISDToUse				= null;

		logi("BaseMaitreActions");

	}

	// entrée en boucle pour déclencher les actions
	//
	@Override
	public void run() {
		
		try {
		
			logi("run - start");
			
			mbControleBoucle = true;
		    
			while(mbControleBoucle)
		    {
				// On a first pass the loop does not block: it creates the queue, announces the
				// sub-action start and runs the first treatment at once.
				if(mbFirstFinTrt)
				{
					mWaitHandle = new LinkedBlockingQueue<Event>();
					notifieDebutSsAction();
				}
				
				else {
					// Blocks until signaleUneFinTraitement posts Step or arretSsAction or
					// traiteUneFinDeTraitement posts Stop.
					switch (mWaitHandle.take()) 
					{
				        case Step: 
				        {
				        	mbControleBoucle = true;
				        	logi("run - 2");
				        	break;  
				        }
				        case Stop: 
				        {
				        	mbControleBoucle = false;
				        	logi("run - 3");
				        	break;  
				        }
				    }
				}
					
				// Example: after notifieConnexion mITrtSsAction is -1, the first pass raises it to
				// 0 and runs treatment 0, and each later Step moves on to 1, 2 and so on.
				if(mbControleBoucle)
				{
					logi("run - 4");
					incrementeIndiceTraitement();
					traiteUneFinDeTraitement();
					mbFirstFinTrt = false;
				}	
		    }
			
			logi("run - end");
		}
		catch(Exception ex) {
			// Any exception, including an interrupted take, is logged and ends the loop.
			SuiviErreurs.traiteErreurClassique(TAG, "run", ex, 0);
		}
	}

	// connexion BLE - Partie 1
	//
	private BluetoothAdapter mBtAdapter;
	private boolean mbConnexionInitialeValidee;
	private int mCleSecurite_Lue;
	public Nordic_UartService mService;
	/**
	 * Called once the UART service is bound. If initialize fails, only event 50 with code 16 is
	 * sent. Otherwise it marks the link as validated, sends event 50 with code 1, connects to
	 * mMDToUse's address (so mMDToUse must be set) and arms the 20000 ms connection timeout.
	 */
	public ServiceConnection mServiceConnection = new ServiceConnection() 
	{
	        public void onServiceConnected(ComponentName className, IBinder rawBinder) 
	        {
	        	mService = ((Nordic_UartService.LocalBinder) rawBinder).getService();
	        	logi("onServiceConnected - 1");
	        	if (!mService.initialize()) 
	        	{
	        		logi("onServiceConnected - 2");
		        	notifieEvenement(50, 16, "");
	        	}
	        	else
	        	{
	        		logi("onServiceConnected - 3");
	        		mbConnexionInitialeValidee = true;
	        		notifieEvenement(50, 1, "");
	            	mService.connect(mMDToUse.getAddress());
	                // Cancelled by the receiver once services are discovered and notifications are
	                // enabled; otherwise defautConnexionProduit releases the link.
	                mUsrHandler.postDelayed(mTempoAttenteConnexion, 20000L);
	        	}
	        }

	        public void onServiceDisconnected(ComponentName classname) 
	        {
	        	logi("onServiceDisconnected - 1");
	        	// Nothing to reset when no service was obtained or it was already released, since
	        	// libereLaLiaison nulls mService.
	        	if (mService == null) return;
	        	stopAction();
	        }
	};

	/**
	 * Binds the UART service and listens for its broadcasts, returning the bindService result, or
	 * false when there is no default adapter. The product connection itself happens later in
	 * onServiceConnected.
	 */
	public boolean demandeConnexionInitiale(String addrToConnect) {
        boolean bSuiteTraitements = false;
        
        logi("demandeConnexionInitiale - 1");
        logi("demandeConnexionInitiale - 2");
        
        // enable() only requests that Bluetooth be turned on and returns before it is on.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
        	BluetoothAdapter.getDefaultAdapter().enable();
        }
     
        logi("demandeConnexionInitiale - 3");
        
        // Initialise bluetooth adapter
        //
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBtAdapter != null)
        {
           logi("demandeConnexionInitiale - 4");
       
           // Service d'initialisation bluetooth
           //
           Intent bindIntent = new Intent(mUsrContext.getApplicationContext(), Nordic_UartService.class);
           bSuiteTraitements = mUsrContext.getApplicationContext().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
           if(bSuiteTraitements)
           {
        	   logi("demandeConnexionInitiale - 5 OK");
           }
           else
        	   logi("demandeConnexionInitiale - 5 PB");
           
           // The receiver is registered whenever an adapter exists, even if binding failed.
           LocalBroadcastManager.getInstance(mUsrContext).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
        }

        return bSuiteTraitements;
	}
	
    /**
     * These are the five actions the UART service broadcasts locally; the receiver tests each one
     * separately.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("fr.welmevio.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("fr.welmevio.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("fr.welmevio.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("fr.welmevio.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("fr.welmevio.nrfUART.DEVICE_DOES_NOT_SUPPORT_WFNR");
        return intentFilter;
    }
    
    private boolean mbInArretSsAction;
    private int mITrtSsAction;
    protected ListeTraitements mTrtSsAction;
    
 	// pour rafraichir différent cas d'arret de service BLE
 	//
    private BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() 
    {
    	public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
 
            if (action.equals("fr.welmevio.nrfUART.ACTION_GATT_CONNECTED")) 
            {
            	logi("BroadcastReceiver - onReceive - 1");
            }
           
            if (action.equals("fr.welmevio.nrfUART.ACTION_GATT_DISCONNECTED")) 
            {
            	logi("BroadcastReceiver - onReceive - 2");
                // A disconnection is ignored while treatments run (mEtape 1); in state 0 or 2 it
                // resets the whole machine through stopAction.
                if(mEtape != 1)
                {
                	logi("BroadcastReceiver - onReceive - 3");
                	
                	stopAction();
                }
            }
             
            if (action.equals("fr.welmevio.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) 
            {
            	// démarrage BLE validé en mode normal
            	//
            	
            	logi("BroadcastReceiver - onReceive - 4");
            	
            	// The connection is announced and the 20 s timeout cancelled only when
            	// notifications are enabled; if enabling fails, the timeout still fires and
            	// reports a connection fault.
            	boolean bRetour = mService.enable_BL_TXRX_Notification_ModeNormal();
            	if(bRetour)
            	{
            		logi("BroadcastReceiver - onReceive - 5");
            		notifieConnexion();
                	mUsrHandler.removeCallbacks(mTempoAttenteConnexion);
            	}
            }
            
            if (action.equals("fr.welmevio.nrfUART.DEVICE_DOES_NOT_SUPPORT_WFNR")) 
            {
            	logi("BroadcastReceiver - onReceive - 6");
            	// Only the service is closed here; mEtape and the armed connection timeout are
            	// left as they are.
            	mService.close();
            }
            
           
        }
    };
	
	/**
	 * False when no service exists or the check throws.
	 */
	public boolean estLiaisonValide() {
		boolean bRlt = false;
		try{
			if (mService != null) {
				bRlt = mService.estLiaisonValide();
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "estLiaisonValide", ex, 0);
		}
		return bRlt;
	}
	
	/**
	 * A second call does nothing because mService is null after the first. Clearing
	 * mbConnexionInitialeValidee makes the next demandeDemarrageSsAction reconnect instead of
	 * reusing the link.
	 */
	public void libereLaLiaison() 
	{
		try{
			logi("libereLaLiaison - 1");
			if (mService != null) 
			{
				// Unregistered first, so no UART broadcast reaches stopAction once the link is
				// being released.
				LocalBroadcastManager.getInstance(mUsrContext).unregisterReceiver(UARTStatusChangeReceiver);
				
			    mService.close();
 		        mService.stopSelf();
 		        mUsrContext.getApplicationContext().unbindService(mServiceConnection);
		        mService = null;
		        mbConnexionInitialeValidee = false;
		        logi("libereLaLiaison - 2");
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "LiberelaLiaison", ex, 0);
		}
	}
	
	/**
	 * These delegates forward to the service and return defaults when no link exists: 0 here,
	 * false for emissionReseau and messageRecu, true for reception.
	 */
	public short noyau() 
	{
		short sRlt = 0;
		if (mService != null) {
			sRlt = mService.noyau();
		}
        return sRlt;
    }
    
	// récupère les messages du produit
	//
	public ManufacturerData mMDToUse;
	public GeneralData mGDToUse;
	public CommunicationData mCDToUse;
	public IrrigationData mIDToUse;
	public IrrigationStatusData mISDToUse;
	
	public void razToutesDatas()
	{
		if (mService != null) 
		{
			mService.razToutesDatas();
		}

	}
	
	public void changeReferenceReemissions(short sNb) 
	{
		if (mService != null) 
		{
			mService.changeReferenceReemissions(sNb);
		}
	}
    
	public boolean emissionReseau(int longueur, int longueurAttendue, int valHTps, byte[] message)
	{
		boolean bResultat = false;
		if (mService != null) 
		{
			bResultat = mService.emissionReseau(longueur, longueurAttendue, valHTps, message);
		}
		
		return bResultat;
	}
	
	public boolean reception() 
	{
		boolean bResultat = true;
		if (mService != null) 
		{
			bResultat = mService.reception();
		}
		
	    return bResultat;
	}

	public boolean messageRecu(byte yCodeRet,byte[] dataRec) 
	{
		boolean bResultat = false;
		
		if (mService != null) 
		{
        	bResultat = mService.messageRecu(yCodeRet, dataRec);
		}
        return bResultat;
	}    

	// connexion BLE - Partie 2
	//
	public boolean demandeConnexionProduit(String addrToConnect) 
	{
		boolean bSuiteTrt = false;
		
		try
		{
			logi("demandeConnexionProduit - 1");
			
			// dialogue avec le composant BLE
			//
			bSuiteTrt = demandeConnexionInitiale(addrToConnect);
			if(!bSuiteTrt)
			{
				logi("demandeConnexionProduit - 2");
				libereLaLiaison();
			}
		}
        catch (Exception ex) 
        {
            SuiviErreurs.traiteErreurClassique(TAG, "Initialisation", ex, 0);
        }
        
        return bSuiteTrt;
	}
	
	/**
	 * Acts only in state 0, so a repeated services-discovered broadcast cannot start a second
	 * loop. It resets the treatment index to -1 and the first-pass flag, reports event 51 with
	 * code 0, then starts the loop.
	 */
	public void notifieConnexion() 
	{
       try
	   {
          String adresse = "";
          logi("notifieConnexion - 1");
    	  if(mEtape == 0)
    	  {
    		  mEtape = 1;
    		  mbFirstFinTrt = true;
    		  mITrtSsAction = -1;
    		  if(mMDToUse != null)
    			  adresse = mMDToUse.getAddress();
    		  notifieEvenement(51, 0, adresse);
    		  logi("notifieConnexion - 2");
    		  // sleep is the static Thread.sleep, so the 500 ms pause is taken by the calling
    		  // thread, not by this worker before its loop starts.
    		  sleep(500);
       		  // A Thread can be started only once, so later connections run the loop on a new
       		  // thread.
       		  if(getState() == Thread.State.NEW)
       			  start();
       		  else
       			  new Thread(this).start();
    	  }
	   }
       catch (Exception ex) 
       {
           SuiviErreurs.traiteErreurClassique(TAG, "NotifieConnexion", ex, 0);
       }
	}
	
	// timer
	//
	private Runnable mTempoAttenteSsAction = new Runnable(){
        @Override
        public void run() {
        	
        	arretSsAction();
        }
    };
	
	/**
	 * Armed for 20 s in onServiceConnected; reports a connection failure if services are not
	 * discovered and enabled in time.
	 */
	private Runnable mTempoAttenteConnexion = new Runnable(){
        @Override
        public void run() {
        	
        	defautConnexionProduit();
        }
    };
	
	/**
	 * With a validated link, it restarts the treatment list on the waiting loop instead of
	 * reconnecting. Otherwise it only requests a connection, and the list then starts from
	 * notifieConnexion.
	 */
	protected void demandeDemarrageSsAction(String addrToConnect) 
	{
		try
		{
			if(mbConnexionInitialeValidee)
			{
				logi("demandeDemarrageSsAction - 1");
				
				//  Premier événement pour initialisation traitements
				//
				mUsrHandler.removeCallbacks(mTempoAttenteSsAction);
				mEtape = 1;
				mITrtSsAction = -1 ;
				
				// notification pour proposer d'arrêter le traitement
				//
				notifieDebutSsAction();
				
				// déclenche l'incrémentation et la mise en oeuvre du premier traitement
				//
				signaleUneFinTraitement();
			}
			else
			{
				logi("demandeDemarrageSsAction - 2");
			
				demandeConnexionProduit(addrToConnect);
			}
		}
		
		catch (Exception ex) 
        {
            SuiviErreurs.traiteErreurClassique(TAG, "demandeDemarrageSsAction", ex, 0);
        }

	}

	/**
	 * The queue exists only after the loop's first pass; any exception here is dropped without
	 * logging.
	 */
	public synchronized void signaleUneFinTraitement() 
	{
		try
		{
			logi("signaleUneFinTraitement - 1");
			mWaitHandle.put(Event.Step);
		}
		catch(Exception ex) {}
	}
		
	/**
	 * Only state 1 advances the index, so a Step in state 2 reprocesses without moving.
	 */
	private void incrementeIndiceTraitement() 
	{
		 try
		 {
			if(mEtape == 1)
			{
				mITrtSsAction++;
			}
		 }
		 catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "incrementeIndiceTraitement", ex, 0);}
	}
			
	/**
	 * When the list has no treatment at the current index, the previous result decides the ending.
	 * Below 10, for example 1, it moves to state 2, arms the idle timer and reports end 1. From 10
	 * up, for example 12, it stops everything and reports end 12.
	 */
	private void traiteUneFinDeTraitement() 
	{
		try {
		
			SuiviExecutionTraitement SExec = new SuiviExecutionTraitement();
			
			int resultatDernierTraitement = resultatsDernierTraitement();
			
			// valeur qui sera mémorisée si traitement fini
			//
			int resultat = resultatDernierTraitement;
			
			if(traitementAExecuter())
			{
				resultat = commandeUnTraitement(SExec, resultatDernierTraitement);   
			}
			else
			{
				if(resultatDernierTraitement < 10)
				{
					// traitements normaux déroulés à ok -> suite des traitements
					//
					mEtape = 2;
					// 20 s × 1000 = 20000 ms. Unless demandeDemarrageSsAction cancels it first,
					// the link is then released by arretSsAction. It is posted before the end
					// notification, so a sub-action started on that notification cancels it.
					mUsrHandler.postDelayed(mTempoAttenteSsAction, mValeurTempoAttenteSsAction*1000);
					notifieFinSsAction(1, 0);
				}
				else
				{
					logi("traiteUneFinDeTraitement appel arretSsAction");
					
					//  traitements normaux déroulés finis à NOk -> arret sous action
					//
					arretSsAction();
					notifieFinSsAction(resultatDernierTraitement, 0);
				}
			}
			
			// When the list marks the treatments finished, the result is saved and Stop ends the
			// loop.
			if(SExec.mbFinTraitements)
			{
				logi("traiteUneFinDeTraitement SExec.mbFinTraitements");
				mResultatAction = resultat;
				mWaitHandle.put(Event.Stop);
			}
			
		}
		
		catch(Exception ex) 
		{
			SuiviErreurs.traiteErreurClassique(TAG, "traiteUneFinDeTraitement", ex, 0);
		}
	}			
	
	// déclenché par timeout ....
	//
    private void defautConnexionProduit() 
    {
    	try
    	{
    		String adresse = "";
    		logi("defautConnexionProduit - 1");
        	// Runs on the connection timeout: it resets to state 0 with a first pass pending,
        	// releases the link and reports event 51 with code 2 and the product address.
        	mEtape = 0;
  		    mbFirstFinTrt = true;
  		    if(mMDToUse != null)
  			    adresse = mMDToUse.getAddress();
  		    libereLaLiaison();
  		    notifieEvenement(51, 2, adresse);
    	}
    	catch(Exception ex) 
    	{
    		SuiviErreurs.traiteErreurClassique(TAG, "defautConnexionProduit  ", ex, 0);
    	}
    }
     
	private void arretSsAction() 
	{
		// The guard ignores calls made while a stop is already running, since the timers, the
		// receiver, the service callback and the loop can all request one. Timers are cleared
		// first so neither fires afterwards. State 0 and the first-pass flag prepare the next
		// connection, and Stop is posted last to end the loop.
		if(!mbInArretSsAction)
		{
			mbInArretSsAction = true;
				
			try{
				
				String adresse = "";
				mUsrHandler.removeCallbacks(mTempoAttenteSsAction);
				mUsrHandler.removeCallbacks(mTempoAttenteConnexion);
				logi("arretSsAction - 1");
				  
				if(mMDToUse != null)
					adresse = mMDToUse.getAddress();
				
				logi("arretSsAction - 2");
					  
				mEtape = 0;
				mbFirstFinTrt = true;
				
				logi("arretSsAction - 3");
			
				libereLaLiaison();
				
				logi("arretSsAction - 4");
					notifieEvenement(51, 1, adresse);
				logi("arretSsAction - 5");
				mWaitHandle.put(Event.Stop);
				logi("arretSsAction - 6");
			}
				
			catch(Exception ex) 
			{
				SuiviErreurs.traiteErreurClassique(TAG, "finTemporisationAttenteSsAction  ", ex, 0);
			}

			// Cleared even when a step threw, so later stops still run.
			mbInArretSsAction = false;
		}
	}

	
	/**
	 * Returns 1 except in state 1 past the first treatment outside a first pass; for example, at
	 * index 3 it returns the list's result for treatment 2.
	 */
	private int resultatsDernierTraitement()
	{
		int Rlt = 1;
	
		 try
		 {
			if(mEtape == 1)
			{
				if(mITrtSsAction > 0 && !mbFirstFinTrt)
					Rlt = mTrtSsAction.resultatsDernierTraitement(mITrtSsAction-1);
			}
		}
		catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "resultatsDernierTraitement", ex, 0);}
		 
		return Rlt;
	}			

	private boolean traitementAExecuter()
	 {
		Boolean bRlt = false;
	 
	 	try
		{
	 		switch(mEtape)
	 		{
				case 1:
				{
					bRlt = mTrtSsAction.traitementAExecuter(mITrtSsAction);
					break;
				}
				// State 2 falls through to default after setting true. traiteUneFinDeTraitement
				// then calls commandeUnTraitement, which leaves the previous result unchanged, so
				// the ending branch, its notification and the idle timer are skipped.
				case 2:
					bRlt = true;
				default:
					break;	
	 		}
		}
		catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "traitementAExecuter", ex, 0);}
	 
		return bRlt;
	 }

	private int commandeUnTraitement(SuiviExecutionTraitement SExec, int resultatDernierTraitement) 
	 {
		int resultat = resultatDernierTraitement;
		
		try
		{
	 		// Only state 1 dispatches to the list; in any other state the previous result is
	 		// returned as is.
	 		switch(mEtape)
	 		{
				case 1:
				{
					resultat = mTrtSsAction.commandeUnTraitement(mITrtSsAction, SExec, resultatDernierTraitement);
					break;
				}
				default:
					break;
			}
		}
		catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "commandeUnTraitement", ex, 0);}

		return resultat;
	 }

	protected void notifieDebutSsAction() 
	{
		// The address is taken from mMDToUse, and is empty when it is null.
		String adresse = "";
		if(mMDToUse != null)
			adresse = mMDToUse.getAddress();
		 
		BLEUtilitaires.notifieDebutSsAction(mUsrHandler, mCodeSsAction, adresse);
	}


	protected void notifieFinSsAction(int resultat, int parametre) 
	{
		String adresse = "";
		if(mMDToUse != null)
			adresse = mMDToUse.getAddress();

		BLEUtilitaires.notifieFinSsAction(mUsrHandler, mCodeSsAction, resultat, parametre, adresse);
	}

	/**
	 * Sends message what 52 with the treatment code as a string under "Trt".
	 */
	public void notifieDebutTraitement(int code) {
		 
		try
		{
			Message notification = Message.obtain(mUsrHandler);
			Bundle result = new Bundle(1);
			result.putString( "Trt", String.valueOf(code));
			notification.what = 52;
			notification.setData(result);
			notification.sendToTarget();
			
			android.util.Log.i("Act", "D\ufffdbut Traitement: " + String.valueOf(code));
		 }
		 catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "notifieDebutTraitement", ex, 0);}
	}


	/**
	 * Sends message what 53, with the code, result and parameter all as strings under "Trt", "Rlt"
	 * and "Pmt".
	 */
	public void notifieFinTraitement(int code, int resultatCode, int P1) 
	{
		try
		{
			Message notification = Message.obtain(mUsrHandler);
			Bundle result = new Bundle(3);
			result.putString( "Trt", String.valueOf(code));
			result.putString( "Rlt", String.valueOf(resultatCode));
			result.putString( "Pmt", String.valueOf(P1));
			notification.what = 53;
			notification.setData(result);
			notification.sendToTarget();
			
			android.util.Log.i("Act", "Fin Traitement: " + String.valueOf(code));
		}
		catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "notifieFinTraitement", ex, 0);}
 	}
	
	// Passe au handler utilisateur une notification d'événement
	//
	public void notifieEvenement(int typeEvenement, int codeResultat, String adresse) {
	 	
		try{
			Message notification = Message.obtain(mUsrHandler);
			Bundle result = WFBLUtils.BundleNotification(mCodeSsAction, true, codeResultat, 0, adresse);
			notification.what = typeEvenement;
			notification.setData(result);
			notification.sendToTarget();
		}
		catch(Exception ex){SuiviErreurs.traiteErreurClassique(TAG, "notifieEvenement", ex, 0);}
	   	   
	}


	/**
	 * Remise à l'état initial machine 
	 */
	public void stopAction() 
	{
		try
		{
			logi("stopAction - 1");
			// The list's own stopAction runs before arretSsAction releases the link and ends the
			// loop.
			mTrtSsAction.stopAction();
			arretSsAction();
		}
		catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "stopAction", ex, 0);}
	}

}
