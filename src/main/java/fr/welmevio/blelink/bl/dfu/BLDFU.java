/*
 * Runs a Bluetooth module firmware update as a step machine on its own thread. DFU_Standard
 * records the target, starts the thread and posts a delayed state scan. Sub-action results reach
 * mBLDFUHandler, which stores them in mResultatLastSsAction and mParametreLastSsAction and queues
 * a Step or Stop event. On each Step, run() calls the finEtape method chosen by mEtape, which
 * reads the stored result, posts the next delayed runnable on the handler and moves mEtape on. DFU
 * progress and errors arrive through a local broadcast receiver registered before the DFU launch
 * and removed after it ends, while each stage reports to the client handler through
 * EnvoiNotificationClient.
 */
package fr.welmevio.blelink.bl.dfu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import fr.welmevio.blelink.bl.BLE_MaitreActionWelmevioWF;
import fr.welmevio.blelink.bl.MaitreAction_DFUScan;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.SuiviErreurs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/*
 * LE TELECHARGEMENT D'UN FIRMWARE COMPREND
 * 
 * 1- La vérification de l'état du module
 * 2- Le passage en mode bootloader si nécessaire
 * 3- L'écriture du firmware (DFU)
 * 4- La vérification de l'état après installation puis la fin du mode installation
 * 
 */
public class BLDFU extends Thread {

	public String TAG = BLDFU.class.getSimpleName();
	//~ Méthodes de réception de messages ------------------------------------------------------------------------------------------------------------------------------------
	
	enum Event {
		/**
		 * Step makes run() handle the result of the stage named by mEtape; Stop makes it leave its
		 * loop.
		 */
		Step,
		Stop
	};
		 
	/**
	 * Handler des sous actions Bluetooth
	 */
	protected Handler mBLDFUHandler = new Handler()	{
		// Built with the no-argument Handler constructor, so it runs on the Looper of the thread
		// that created this object, not on the BLDFU thread. It only records results and queues
		// events; all stage logic runs in run(). Messages whose what is not 50, 51 or 53 are
		// ignored.
		public void handleMessage(android.os.Message msg) {
			try {
				// All four values are read up front; a missing int key reads as 0.
				int ssAction = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction");
				int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat");
				int paramtre = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.parametre");
				String adresseTrt = msg.getData().getString("fr.welmevio.wfblbases.cteswfbl.msn");
				switch(msg.what)
				{
					case 50:	// Evénement sur une action
						// Result 16 aborts the run: Stop is queued first, then the client gets
						// code 2 for ssAction 53 or code 11 for ssAction 54.
						if (resultat == 16)
						{
							mWaitHandle.put(Event.Stop);
							if (ssAction == 53)
							{
								EnvoiNotificationClient(2, 16, 0, adresseTrt);
								break;
							}
							if (ssAction == 54)
							{
								EnvoiNotificationClient(11, 16, 0, adresseTrt);
							}
						}
						break;
					case 51:	// Action terminée
						// Result 0 is ignored, so the stage keeps waiting for a later completion
						// message.
						if (resultat == 0)
						{
							break;
						}
						if (resultat == 1)
						{
							// On success the finished action object is dropped and Step is queued.
							// The finEtape method then reads the result stored by the what-53
							// branch, so that message has to arrive before this one, or a stale
							// result is read.
							if (ssAction == 53)
							{
								mMA_PBoot = null;						// C'est un objet qui a vécu
								mWaitHandle.put(Event.Step);
							}
							if (ssAction == 54)
							{
								mMA_FInst = null;						// C'est un objet qui a vécu
								mWaitHandle.put(Event.Step);
							}
							break;
						}
						// Result 2 stops the run; only ssAction 53 also notifies the client.
						if (resultat == 2)
						{
							mWaitHandle.put(Event.Stop);
							if (ssAction == 53)
							{
								EnvoiNotificationClient(2, 11, 0, adresseTrt);
							}
						}
						break;
					case 53:	// Résultat de la sous action
						// Written here on the handler thread and read on the BLDFU thread by the
						// finEtape methods after the next Step.
						mResultatLastSsAction = resultat;
						mParametreLastSsAction = paramtre;
						if (ssAction == 53)
						{
							// For ssAction 53 and 54 this branch only stops the action; the Step
							// for those actions comes from the what-51 branch.
							if (mMA_PBoot != null) mMA_PBoot.stopAction();
							break;
						}
						if (ssAction == 54)
						{
							if (mMA_FInst != null) mMA_FInst.stopAction();
							break;
						}
						if (ssAction == 51)
						{
							// ssAction 51 queues Step at once; this is how a scan result reaches
							// finEtapeCheckEtat, finEtapeVerifieAdvertiseDFU or
							// finEtapeVerificationAdvertiseI.
							mWaitHandle.put(Event.Step);
						}
						break;
				}
			} catch(InterruptedException irrupIrrup) {
			}
		};
	};
	
	
	/*
	 * Broadcast receiver du service DFU
	 */
	private final BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {
		// Receives only the two actions listed in makeDfuUpdateIntentFilter. Progress values go to
		// gereProgressionDFU; errors drive the retry count.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				final String action = intent.getAction();
				if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
					final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
					gereProgressionDFU(progress, false);
				}
				else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
					// mCptLanceDFU is reset to 0 when the receiver is registered. With
					// DFU_MAX_REPRISES = 5, errors one to five each relaunch the service after
					// 3000 ms, and the sixth error stops the run, giving six launches in all.
					mCptLanceDFU ++;
					if (mCptLanceDFU <= DFU_MAX_REPRISES)
					{
						mBLDFUHandler.postDelayed(mRunnableLanceDFU, TEMPO_DFU_REPRISE);
					}
					else
					{
						// Stop is queued and the receiver removed here because finEtapeDFU, which
						// removes it on the normal path, is not reached on this one.
						mWaitHandle.put(Event.Stop);
						LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
						broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
						EnvoiNotificationClient(8, 13, 0, mAdresseTrt);
					}
				} 
			} catch(InterruptedException irrupIrrup) {
			}
		}
	};

	/**
	 * Gère la progression du DFU
	 * @param progress
	 * @param error
	 */
	private void gereProgressionDFU(int progress, boolean error)
	{
		try {
			// Among the negative values, only -6 and -2 lead to any action; -5, -4 and -1 are
			// ignored on purpose.
			switch (progress) {
				// -6 is the only progress value that queues Step, which moves run() on to
				// finEtapeDFU.
				case -6:
					EnvoiNotificationClient(8, 1, 0, mAdresseTrt);
					mWaitHandle.put(Event.Step);
					break;
				case -5:
				case -4:
				case -1:
					break;   
				case -2:
					EnvoiNotificationClient(5, 1, 0, mAdresseTrt);
					break;   
				default:
					// Other values are reported only at multiples of ten: 37 sends nothing, while
					// 40 sends code 9 with 40 as the parameter.
					if ((progress % 10) == 0)
					{
						EnvoiNotificationClient(9, 1, progress, mAdresseTrt);
					}
					break;
			}
		} catch(InterruptedException irrupIrrup) {
		}
	}

	//~ Constantes ------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public final static int DFU_MAX_REPRISES = 5;
	
	public final static int TEMPO_DFU_INIT = 5000;
	public final static int TEMPO_PR_DELAYED_I = 5000;					// Temporisation avant l'étape suivante
	public final static int TEMPO_PR_DELAYED_ETAT = 1000;				// Temporisation avant check état
	public final static int TEMPO_DFU_REPRISE = 3000;					// Temporisation entre reprise DFU
	public final static int TEMPO_PASSAGE_EN_DFU = 5000;				// Temporisation entre détection du mode DFU et lancement du DFU
	public final static int TEMPO_FIN_INSTALL = 5000;					// Temporisation entre fin DFU et check état Installation
	public final static int HRS_TPS_IN_DFU = 10000;
	
	/**
	 * Values of mEtape. Each one names the stage whose result the next Step will handle, not the
	 * stage about to start.
	 */
	private final int ETAPE_CHECK_ETAT = 1;
	private final int ETAPE_PASSAGE_MODEBOOTLOADER = 2;
	private final int ETAPE_VERIFIE_ADVERTISE_DFU = 3;
	private final int ETAPE_DFU = 4;
	private final int ETAPE_VERIFIE_ADVERTISE_I = 5;
	private final int ETAPE_FIN_INSTALLATION = 6;
	
	//~ Variables privées -------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Context
	 */
	private Context mContext;
	
	/**
	 * Handler client
	 */
	private Handler mClientHandler;

	/**
	 * Event queue for run(). It is created at the start of run(), so events can be queued only
	 * after the thread has started. Its capacity is unbounded, so put does not wait for space.
	 */
	private BlockingQueue<Event> mWaitHandle;
	/**
	 * Cleared only when a Stop event is taken; run() then ends and the thread finishes.
	 */
	private boolean mbControleBoucle;
	
	/**
	 * Etape en cours
	 */
	private int mEtape;

	/**
	 * Bootloader-switch action in progress. Set in runRunnableLancePassageEnModeDFU and dropped on
	 * its successful completion message.
	 */
	private BLE_MaitreActionWelmevioWF mMA_PBoot = null;

	/**
	 * End-of-installation action in progress. Set by either FinModeInstall runnable and dropped on
	 * its successful completion message.
	 */
	private BLE_MaitreActionWelmevioWF mMA_FInst = null;

	/**
	 * State scan in progress. Replaced on each check and dropped when its result is handled.
	 */
	private MaitreAction_DFUScan m_DFUScan = null;

	private String mAdresseTrt;
	private int mTypeProduitTrt;
	
	private int mResultatLastSsAction;						// Pour récupérer l'info sous action de la sous action
	private int mParametreLastSsAction;						// Pour récupérer l'info sous action de la sous action
	/**
	 * Passed unchanged to the bootloader and end-of-installation actions.
	 */
	private int mCleSecurite;
	
	/**
	 * Nombre de lancements du DFU, pour les reprises après erreur
	 */
	private int mCptLanceDFU;
	
	/**
	 * Built once in the constructor, so each delayed step is always posted as the same instance on
	 * mBLDFUHandler.
	 */
	private Runnable mRunnableLanceDFU;
	private Runnable mRunnableLanceCheckEtat;
	private Runnable mRunnablePasseEnModeDFU;
	private Runnable mRunnableFinModeInstall_FS;
	private Runnable mRunnableFinModeInstall_FI;
	
	
	//~ Constructeur -------------------------------------------------------------------------------------------------------------------------------------------------
		
	/**
	 * Constructeur
	 * @param usrContext Context
	 */
	public BLDFU (Context usrContext, Handler clientHandler) 
	{
		
		mContext = usrContext;
		mClientHandler = clientHandler;
		// DFU_Standard sets ETAPE_CHECK_ETAT again before starting the thread.
		mEtape = ETAPE_CHECK_ETAT;
		
		mRunnableLanceDFU = new Runnable(){		@Override public void run(){ runRunnableLanceDFU(); }	};
		mRunnableLanceCheckEtat = new Runnable(){		@Override public void run(){ runRunnableLanceCheckEtat(); }	};
		mRunnablePasseEnModeDFU = new Runnable(){		@Override public void run(){ runRunnableLancePassageEnModeDFU(); }	};
		mRunnableFinModeInstall_FS = new Runnable(){		@Override public void run(){ runRunnableLanceFinModeInstall_FS(); }	};
		mRunnableFinModeInstall_FI = new Runnable(){		@Override public void run(){ runRunnableLanceFinModeInstall_FI(); }	};

	}
	
	/**
	 * Run
	 */
    public void run() 
    {
		try
		{
			mbControleBoucle = true;
			mWaitHandle = new LinkedBlockingQueue<Event>(); 
			
			while (mbControleBoucle)
			{						
				// Blocks until the handler, the receiver or a stage queues an event. Each Step
				// handles exactly one stage result.
				Event ev = mWaitHandle.take();
				switch (ev)
				{					
					case Stop:
						mbControleBoucle = false;
						break;
					
					case Step:
						// mEtape was set by the previous finEtape call, or by DFU_Standard for the
						// first Step, so this switch picks the handler for the stage that has just
						// finished.
						switch (mEtape)
						{
						case ETAPE_CHECK_ETAT:	// Traite le résultat du check état initial
							finEtapeCheckEtat();
							break;
						case ETAPE_PASSAGE_MODEBOOTLOADER:	// Traite le résultat du passage en mode bootloader
							finEtapePassageModeBootloader();
							break;
						case ETAPE_VERIFIE_ADVERTISE_DFU:	// Traite le résultat de la détection du mode DFU
							finEtapeVerifieAdvertiseDFU();
							break;
						case ETAPE_DFU:	// Traite la fin du DFU
							finEtapeDFU();
							break;
						case ETAPE_VERIFIE_ADVERTISE_I:	// Traite le résultat de la détection du mode installation après le DFU
							finEtapeVerificationAdvertiseI();
							break;
						case ETAPE_FIN_INSTALLATION:	// Traite le résultat de la fin d'installation
							finEtapeModeInstallation();
							break;
						default:
							// For an unknown stage the client gets code 11 with result 13, but the
							// loop keeps waiting.
							EnvoiNotificationClient(11, 13, 0, mAdresseTrt);
							break;						
						}
						break;
				} // Switch sur les events
			} // While
		}
		catch(Exception ex) 
        {
			SuiviErreurs.traiteErreurClassique(TAG, "run", ex, 0);
	    	}    	
	}

	private void finEtapeCheckEtat()
	{
		try {
			if (m_DFUScan != null) m_DFUScan = null;
			// Initial scan result: 3 goes straight to DFU and skips the bootloader switch, 4 only
			// ends installation mode, and 5 first switches to bootloader. Any other value stops
			// the run with code 1, result 13.
			if (mResultatLastSsAction == 3)				// Module en mode DFU
			{
				EnvoiNotificationClient(1, 1, mEtape, mAdresseTrt);
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
				// The receiver is registered before the service is launched 5000 ms later, so the
				// first broadcasts are caught; the counter reset gives this DFU a full retry
				// budget.
				broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
				mCptLanceDFU = 0;
				mBLDFUHandler.postDelayed(mRunnableLanceDFU, TEMPO_PR_DELAYED_I);
				mEtape = ETAPE_DFU;
			}
			else if (mResultatLastSsAction == 4)		// Module en mode installation
			{
				mBLDFUHandler.postDelayed(mRunnableFinModeInstall_FS, TEMPO_PR_DELAYED_I);
				mEtape = ETAPE_FIN_INSTALLATION;
			}
			else if (mResultatLastSsAction == 5)		// Module en mode normal
			{
				mBLDFUHandler.postDelayed(mRunnablePasseEnModeDFU, TEMPO_PR_DELAYED_I);
				mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
			}
			else
			{
				mWaitHandle.put(Event.Stop);
				EnvoiNotificationClient(1, 13, 0, mAdresseTrt);
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "finEtapeCheckEtat", ex, 0);
		}
	}
	
	private void finEtapePassageModeBootloader()
	{
		try {
			// Result 1 leads to a rescan after 1000 ms to confirm the module now reports 3. Any
			// other result is forwarded to the client under code 2, with its parameter, and the
			// run stops.
			if (mResultatLastSsAction == 1)					// Le tag est accepté en mode bootloader
			{
				EnvoiNotificationClient(2, 1, 0, mAdresseTrt);
				mBLDFUHandler.postDelayed(mRunnableLanceCheckEtat, TEMPO_PR_DELAYED_ETAT);
				mEtape = ETAPE_VERIFIE_ADVERTISE_DFU;
			}
			else			// Ce n'est pas accepté, on arrête
			{
				EnvoiNotificationClient(2, mResultatLastSsAction, mParametreLastSsAction, mAdresseTrt);
				mWaitHandle.put(Event.Stop);
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "finEtapePassageModeBootloader", ex, 0);
		}
	}
	
	private void finEtapeVerifieAdvertiseDFU()
	{
		try {
			if (m_DFUScan != null) m_DFUScan = null;
			// Same DFU start as in finEtapeCheckEtat, but it waits TEMPO_PASSAGE_EN_DFU (5000 ms)
			// after the mode is detected.
			if (mResultatLastSsAction == 3)
			{
				EnvoiNotificationClient(3, 1, 0, mAdresseTrt);
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
				broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
				mCptLanceDFU = 0;
				mBLDFUHandler.postDelayed(mRunnableLanceDFU, TEMPO_PASSAGE_EN_DFU);
				mEtape = ETAPE_DFU;
			}
			else
			{
				EnvoiNotificationClient(3, mResultatLastSsAction, mParametreLastSsAction, mAdresseTrt);
				mWaitHandle.put(Event.Stop);
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "finEtapeVerifieAdvertiseDFU", ex, 0);
		}
	}
	
	private void finEtapeDFU()
	{
		try {
			// Normally reached through progress -6. The receiver is removed before the post-DFU
			// scan, so later DFU broadcasts no longer act on this run.
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
			broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
			mBLDFUHandler.postDelayed(mRunnableLanceCheckEtat, TEMPO_FIN_INSTALL);
			mEtape = ETAPE_VERIFIE_ADVERTISE_I;
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "finEtapeDFU", ex, 0);
		}
	}

	private void finEtapeModeInstallation()
	{
		try {
			// Last stage on both paths, whether installation mode was found at the start or after
			// DFU. Result 1 counts as success, and the run stops either way.
			if (mResultatLastSsAction == 1)
			{
				EnvoiNotificationClient(11, 1, 0, mAdresseTrt);
			}
			else
			{
				EnvoiNotificationClient(11, mResultatLastSsAction, mParametreLastSsAction, mAdresseTrt);
			}
			mWaitHandle.put(Event.Stop);
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "finEtapeModeInstallation", ex, 0);
		}
	}
	
	private void finEtapeVerificationAdvertiseI()
	{
		try {
			if (m_DFUScan != null) m_DFUScan = null;
			// After DFU the module must report 4; installation mode is then ended after 5000 ms.
			// Otherwise the result is forwarded under code 10 and the run stops.
			if (mResultatLastSsAction == 4)
			{
				EnvoiNotificationClient(10, 1, 0, mAdresseTrt);
				mBLDFUHandler.postDelayed(mRunnableFinModeInstall_FI, TEMPO_PR_DELAYED_I);
				mEtape = ETAPE_FIN_INSTALLATION;
			}
			else
			{
				EnvoiNotificationClient(10, mResultatLastSsAction, mParametreLastSsAction, mAdresseTrt);
				mWaitHandle.put(Event.Stop);
			}
			}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "finEtapeVerificationAdvertiseI", ex, 0);
		}
	}
	
	

	/**
	 * Filters the progress and error broadcasts of the DFU service used by mDfuUpdateReceiver.
	 */
	private static IntentFilter makeDfuUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
		return intentFilter;
	}

	/**
	 * Lance le service DFU
	 */
	private void runRunnableLanceDFU()
	{
		try {
			// Every launch, retries included, sends the same address and product type. Results
			// come back through the broadcasts filtered above.
			final Intent service = new Intent(mContext, DfuBaseService.class);
			service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", mAdresseTrt);
			service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_MTYPE", mTypeProduitTrt);
			Log.e("adresse", mAdresseTrt);
			Log.e("type", String.valueOf(mTypeProduitTrt));
			mContext.startService(service);
		}
		catch(Exception ex) 
		{
			SuiviErreurs.traiteErreurClassique(TAG, "runRunnableLanceDFU", ex, 0);
		}	    	
	}

	/**
	 * Lance un scan pour vérifier l'état du module
	 */
	private void runRunnableLanceCheckEtat()
	{
		try {
			if (m_DFUScan != null) m_DFUScan = null;
			// Used by all three scan stages; the result it produces is handled by whichever
			// finEtape method mEtape selects when the Step is taken. The scan reports to
			// mBLDFUHandler.
			m_DFUScan = new MaitreAction_DFUScan(mContext, mBLDFUHandler, mTypeProduitTrt, mAdresseTrt, 25000);
			if (m_DFUScan != null)
			{
				m_DFUScan.startBLEScanDevices();
			}
			else
			{
				if (mEtape == ETAPE_CHECK_ETAT)
				{
					EnvoiNotificationClient(1, 15, 0, mAdresseTrt);
				}
				else
					if (mEtape == ETAPE_VERIFIE_ADVERTISE_DFU)
					{
						EnvoiNotificationClient(3, 15, 0, mAdresseTrt);
					}
					else
						if (mEtape == ETAPE_VERIFIE_ADVERTISE_I)
						{
							EnvoiNotificationClient(10, 15, 0, mAdresseTrt);
						}
			}
		}
		catch(Exception ex) 
		{
			SuiviErreurs.traiteErreurClassique(TAG, "lanceEtapeVerificationI", ex, 0);
		}	
	}

	/**
	 * Passe le module en mode bootloader
	 */
	private void runRunnableLancePassageEnModeDFU()
	{
		try {
			mMA_PBoot = new BLE_MaitreActionWelmevioWF(mContext);
			if (mMA_PBoot != null)
			{
				EnvoiNotificationClient(1, 1, mEtape, mAdresseTrt);
				// The manufacturer data gets the target address before the bootloader request.
				// This action's messages are handled by the handler's ssAction 53 branches.
				mMA_PBoot.mMDToUse = new ManufacturerData();
				mMA_PBoot.mMDToUse.setAddress(mAdresseTrt);
				mMA_PBoot.PassageModeBootloader(mContext, mBLDFUHandler, mAdresseTrt, mCleSecurite);
			}
			else
			{
				EnvoiNotificationClient(1, 13, mEtape, mAdresseTrt);
			}
		}
		catch(Exception ex) 
		{
			SuiviErreurs.traiteErreurClassique(TAG, "runRunnableLancePassageEnModeDFU", ex, 0);
		}	    	
	}

	/**
	 * Termine le mode installation détecté au check état initial
	 */
	private void runRunnableLanceFinModeInstall_FS()
	{
		try
		{
			// Used when the initial scan finds installation mode. Unlike the post-DFU variant, it
			// first notifies code 1 with the current stage as the parameter.
			mMA_FInst = new BLE_MaitreActionWelmevioWF(mContext);
			if (mMA_FInst != null)
			{
				mMA_FInst.mMDToUse = new ManufacturerData();
				mMA_FInst.mMDToUse.setAddress(mAdresseTrt);
				EnvoiNotificationClient(1, 1, mEtape, mAdresseTrt);
				mMA_FInst.FinModeInstallation(mContext, mBLDFUHandler, mAdresseTrt, mCleSecurite);
			}
			else
			{
				EnvoiNotificationClient(1, 13, 0, mAdresseTrt);
			}
		}
		catch(Exception ex) 
		{
			SuiviErreurs.traiteErreurClassique(TAG, "runRunnableLanceFinModeInstall_FS", ex, 0);
		}	    	
	}
	
	/**
	 * Termine le mode installation après le DFU
	 */
	private void runRunnableLanceFinModeInstall_FI()
	{
		try
		{
			if (mMA_FInst != null) mMA_FInst = null;
			// Used after DFU. This action's messages go to the handler's ssAction 54 branches, and
			// its final Step reaches finEtapeModeInstallation.
			mMA_FInst = new BLE_MaitreActionWelmevioWF(mContext);
			if (mMA_FInst != null)
			{
				mMA_FInst.mMDToUse = new ManufacturerData();
				mMA_FInst.mMDToUse.setAddress(mAdresseTrt);
				mMA_FInst.FinModeInstallation(mContext, mBLDFUHandler, mAdresseTrt, mCleSecurite);
			}
			else
			{
				EnvoiNotificationClient(10, 10, 0, mAdresseTrt);
			}
		}
		catch(Exception ex) 
		{
			SuiviErreurs.traiteErreurClassique(TAG, "runRunnableLanceFinModeInstall", ex, 0);
		}	    	
	}
			
	 
	/**
	 * Arrête le service DFU et termine en erreur
	 */
	private void runRunnableHorsTempsEnDFU()
	{
		try
		{
			final Intent service = new Intent(mContext, DfuBaseService.class);
			service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", mAdresseTrt);
			service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_MTYPE", mTypeProduitTrt);
			mContext.stopService(service);
			EnvoiNotificationClient(8, 13, 0, mAdresseTrt);
			mWaitHandle.put(Event.Stop);
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
			broadcastManager.unregisterReceiver(mDfuUpdateReceiver);
		}
		catch(Exception ex) 
		{
			SuiviErreurs.traiteErreurClassique(TAG, "runRunnableHorsTempsEnDFU", ex, 0);
		}	    	
	}

		
	/**
	 * Envoi une notification au client
	 * @param CodeEtape
	 * @param resultat
	 * @param paramtre
	 * @param numeroSerie
	 */
	private void EnvoiNotificationClient(int CodeEtape, int resultat, int paramtre, String numeroSerie) 
	{
		try
		{
			// Message.obtain binds the message to the client handler, so sendToTarget delivers it
			// there. The stage code travels as what; the result, parameter and address travel in
			// the bundle. Any exception is swallowed.
			Message msg = Message.obtain(mClientHandler);
			Bundle b = new Bundle(4);
			b.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT", resultat);
			b.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE", paramtre);
			b.putString("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN", numeroSerie);
			msg.what = CodeEtape;
			msg.setData(b);
			msg.sendToTarget();
		}
		catch(Exception ex) {		}
	}

	
	/**
	 * Utilisation de cette méthode pour une installation standard Entry point pour une installation
	 */
	public boolean DFU_Standard(int mType, String adresseStr, int cleSecurite) 
	{
        Boolean bRlt = false;
		
        try
    	{
    		// start() throws IllegalThreadStateException if this thread has already been started;
    		// the catch then returns false, so one instance runs a single update.
    		mEtape = ETAPE_CHECK_ETAT;
    		start();
    		// déclare entries
    		mAdresseTrt = adresseStr;
    		// These fields are set after start(), but they are first read by the check runnable,
    		// which is posted 1000 ms later on mBLDFUHandler.
    		mTypeProduitTrt = mType;
    		mCleSecurite = cleSecurite;
    		// dirige vers la bonne étape
    		mBLDFUHandler.postDelayed(mRunnableLanceCheckEtat, TEMPO_PR_DELAYED_ETAT);
    		bRlt = true;
		}
        catch(Exception ex)
    	{
			SuiviErreurs.traiteErreurClassique(TAG, "DFU_Standard", ex, 0);
   		}
        
        return bRlt;
	}

	/**
	 * Maps a product type to a firmware hex file loaded as a classpath resource. Any other type,
	 * or a resource that cannot be found, gives null.
	 */
	public static InputStream donneInputStream(int mType) throws FileNotFoundException, IOException
	{
		InputStream is = null;
		if (mType == 82)
		{
			is = BLDFU.class.getResourceAsStream("/res/raw/blnr.hex");				
		}
		else if (mType == 226)
		{
			is = BLDFU.class.getResourceAsStream("/res/raw/blip.hex");				
		}
		else if (mType == 34)
		{
			is = BLDFU.class.getResourceAsStream("/res/raw/blis.hex");				
		}
		else if (mType == 66)
		{
			is = BLDFU.class.getResourceAsStream("/res/raw/blol.hex");				
		}
		return (is);
	}
	
	public static String donneVersions(Context usrContext, int mType)
	{
		// Types without an entry return "??.??".
		String strRlt = "??.??";
		if (mType == 82)
		{
			strRlt = "2.11";
		}
		else if (mType == 226)
		{
			strRlt = "1.08";
		}
		else if (mType == 34)
		{
			strRlt = "1.20";
		}
		else if (mType == 66)
		{
			strRlt = "1.11";
		}
		return (strRlt);
	}
	
	public static String donneVersionWelmevioBLELink()
	{
		String strRlt = "1.2";
		return (strRlt);
	}
	

}
