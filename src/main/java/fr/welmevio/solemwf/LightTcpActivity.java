/*
 * Sends the light controller's requests as XML over a direct TCP link to the address held in
 * mOrgProduct.mCD. Each request builds its XML with XmlAutomat and hands it to sendCommand, which
 * runs a fresh TcpManager on its own thread with timeouts of 1000, 2000 and 4000. The outcome
 * comes back to mTcpHandler. Code 5524737 carries an answer string that is parsed and passed to
 * manageAnswer. The codes 5524738, 5524753 and 5524754 are all handled as a lost connection.
 */
package fr.welmevio.solemwf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlAutomat;

public class LightTcpActivity extends LightActivity {
	private	XmlAutomat	mXmlAutomat		=	 new XmlAutomat() ;
	private	TcpManager	mTcpMgr ;
	
	private	Handler mTcpHandler	=	new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Busy is hidden for every message, even when the activity is in the background.
			showBusy(false) ;
    		
    		if ( mInForeground) {
    			switch (msg.what) {
	    			case 5524737	:	{
	    				String		sAnswer ;
	    				Bundle		paramsRecus		=	new Bundle(1) ;
	    				
	    				sAnswer	=	msg.getData().getString("answer") ;
	    				paramsRecus	=	mXmlAutomat.parseXml(sAnswer) ; 
	    				// The parsed serial number is compared with the original's. On a mismatch,
	    				// the network route is dropped only if the SSID check also fails.
	    				if (!mXmlAutomat.getSernoString().equalsIgnoreCase(mOrgProduct.mMD.getSN())) {
	            			if ( !checkSsidSame() ) {
	            				mOrgProduct.mCD.setByNet( false) ;
	            				updateTransmitButton();
	                		}
	            		}
	    				else {
	    					manageAnswer( paramsRecus) ;
	    				}
	    				
	    				
	    			}
	    			break ;
	    			case 5524738 :		
	    			case 5524753		:		
	    			case 5524754	:		{
	    				mSoundPlayer.playSound(false) ;
	    				// On the same SSID the link is reported as lost; otherwise the network
	    				// route is dropped.
	    				if ( checkSsidSame()) {
		    				mInfoMgr.showMessage(mThisActivity,R.string.connectperdue) ;
	    				} 
	    				else {
	    					mOrgProduct.mCD.setByNet( false) ;
	        				updateTransmitButton();
	    				}
	    			}
	    			break ;
    			}
    		}
    		// The manager reference is released after each reply, whatever its code.
    		mTcpMgr	=	null ;
		}
	} ;
	
	/**
	 * A new TcpManager and thread are created for each command, so no connection object is reused
	 * between requests.
	 */
	private	void	sendCommand( String sCmd, int[] aTimeOut) {

	        mTcpMgr		=	new TcpManager( mTcpHandler, mOrgProduct.mCD.getAddress()) ;
	        mTcpMgr.setCommand(sCmd,aTimeOut) ;
	        Thread   aThread	=	new Thread(mTcpMgr) ;
	        aThread.start() ;

	}
	
	
	@Override
	protected void configRequest() {
		
		mInfoMgr.showTransmit(this) ;
		mPhase	=	3 ;
		// The XML combines the copy's MD, GD, RD and RSD data with the original's GD and RD.
		sendCommand(	mXmlAutomat.toXmlLighting(mCpyProduct.mMD,mCpyProduct.mGD, mCpyProduct.mRD,mCpyProduct.mRSD,	
													mOrgProduct.mGD, mOrgProduct.mRD), new int[] { 1000,2000,4000}) ;	
		
	}

	@Override
	protected void requestRead() {
		mInfoMgr.showProgress(this) ;
		mPhase	=	1 ;
		sendCommand(	mXmlAutomat.readRequest( mOrgProduct.mMD.getSN()), new int[] { 1000,2000,4000}) ;
	}

	/**
	 * Uses the same polling rule as the HTTP variant. An immediate request sends once without
	 * counting; otherwise at most 11 polls go out while mStatusLaps counts from 0 to 10.
	 */
	@Override
	protected void requestStatus() {
		if ( mDeviceIsOnline) {
			if ( mImmediateStatus) {
				mImmediateStatus	=	false ;
				showBusy(true) ;
				mPhase	=	2 ;
				sendCommand(	mXmlAutomat.statusRequest(mOrgProduct.mMD.getSN()), new int[] { 1000,2000,4000 }	) ;	
			}
			else {
				if ( mStatusLaps < 11) {
					mStatusLaps++ ;
					showBusy(true) ;
					mPhase	=	2 ;
					sendCommand(	mXmlAutomat.statusRequest(mOrgProduct.mMD.getSN()), new int[] { 1000,2000,4000 }	) ;																			
				}			
			}
		}

	} 
	
	
}
