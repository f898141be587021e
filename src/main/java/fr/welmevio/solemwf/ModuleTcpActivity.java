package fr.welmevio.solemwf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlModule;

/**
 * Drives the device by XML over TCP. Each command runs on its own thread, and replies come back
 * through mTcpHandler.
 */
public class ModuleTcpActivity extends ModuleActivity
{
	private XmlModule mXmlModule = new XmlModule();
	private TcpManager mTcpMgr;
	
	protected Handler mTcpHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
			// Busy is cleared and mTcpMgr released for every message, even in the background or
			// for codes not handled below.
			showBusy(false);

			if (mInForeground) // uniquement si l'activité est visible
            {
				switch (msg.what)
				{
				case 5524737: // réponse reçue
					Bundle bundle = new Bundle(1);

					String xmlAnswer = msg.getData().getString("answer");
					
					// decoder l'ANSWER et faire ce qu'il faut
					bundle = mXmlModule.parseXml(xmlAnswer);
					
					// comparé le mXmlnum de XMLMODULE et le SN du product
					// si non égaux, vérifier si connecté ailleurs
					
					if (mXmlModule.getSernoString().equalsIgnoreCase(mOrgProduct.mMD.getSN()))
					{
						// A reply from another serial number is still applied while the SSID is
						// unchanged; otherwise the device is marked offline.
						manageAnswer(bundle);
					}
					else
					{
						if (checkSsidSame())
						{
							manageAnswer(bundle);
						}
						else
						{
							// périphérique n'est plus accessible...
							setOnLine(false);
						}
					}
					break;
				case 5524738: // échec de la communication
				case 5524753:
				case 5524754:
				    mSoundPlayer.playSound(false);

					// si appareil BA, effacer la transaction en cours
					if (WFBLUtils.isBattery(mOrgProduct.mMD.getType()))
					{
						// Only a failed status read (phase 2) of a battery type reaches saveQuery,
						// with false.
						if (mPhase == 2)
						{
							DataManager.saveQuery(mOrgProduct, false);
						}
					}

					// perte de connexion
                    if (checkSsidSame())
                    {
                        // The warning appears once, and only while the SSID is unchanged.
                        if (!mWarningTold)
                        {
                            mWarningTold = true;
                            mInfoMgr.showMessage(mThisActivity, R.string.connectperdue);
                        }
                    }

                    // relancer le thread timer de détection si c'est pas une batterie
                    if (mDeviceIsOnline && !WFBLUtils.isBattery(mOrgProduct.mMD.getType()))
                    {
                        // Detection restarts after 30000 ms (30 s), only for an online device that
                        // is not a battery type.
                        mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);
                    }
					break;
				}
            }
			// remettre a zero le pointeur
			mTcpMgr = null;
        }
		
	};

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
    
    
	private void sendCommand(String xmlCmd)
	{
		// A new TcpManager per command replaces mTcpMgr. The type check below reads mCpyProduct,
		// while the address comes from mOrgProduct.
		mTcpMgr = new TcpManager(mTcpHandler, mOrgProduct.mCD.getAddress());
		
		if (WFBLUtils.isBattery(mCpyProduct.mMD.getType()))
		{
			mTcpMgr.setCommand(xmlCmd, new int[]{19000});
		}
		else
		{
			mTcpMgr.setCommand(xmlCmd, new int[]{1000, 2000, 4000});
		}
		
		Thread tcpThread = new Thread(mTcpMgr);
		tcpThread.start();
	}
	
	@Override
	protected void configRequest()
	{
		mInfoMgr.showTransmit(this);
		mPhase = 3;
		sendCommand(mXmlModule.configurationRequest(mCpyProduct.mMD, mCpyProduct.mGD, mCpyProduct.mID)); // envoyer la commande de configuration
	}

	@Override
	protected void requestInfo()
	{
		mInfoMgr.showProgress(this);
		mPhase = 1;
		sendCommand(mXmlModule.readRequest(mOrgProduct.mMD.getSN())); // envoyer la commande de lecture
	}

	@Override
	protected void requestRead()
	{
		mInfoMgr.showProgress(this);
		mPhase = 1;
		sendCommand(mXmlModule.readRequest(mOrgProduct.mMD.getSN())); // envoyer la commande de lecture
	}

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
            	sendCommand(mXmlModule.statusRequest(mOrgProduct.mMD.getSN()));
            	return;
            }

            // At most 11 timer-driven reads counting from 0; an immediate read is not counted.
            if (mStatusLaps < 11)
            {
            	mStatusLaps++;
            	showBusy(true);
            	mPhase = 2;
            	sendCommand(mXmlModule.statusRequest(mOrgProduct.mMD.getSN()));
            }
        }
	}
	
	@Override
	protected void resetAnomalyStation(int numStation)
	{
		// Unlike the other requests here, no progress display is shown before this command.
		mPhase = 5;
		sendCommand(mXmlModule.manualResetValveRequest(mOrgProduct.mMD.getSN(), numStation));
	}
}
