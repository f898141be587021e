/*
 * Drives a base station over TCP. Each command method records a phase, builds an XML request and
 * hands it to sendCommand, which runs a fresh TcpManager on its own thread. Replies return as
 * messages to mTcpHandler. It parses the XML with the module parser during inventory and with the
 * base parser otherwise, then checks the serial in the reply. On a match, manageAnswer updates the
 * product, the known and displayed device lists and the UI for the current phase; on a mismatch or
 * a lost connection the product may be marked offline. mTcpPhase is one shared slot, so a new
 * command overwrites the phase its reply will be read under.
 */
package fr.welmevio.solemwf;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;
import fr.welmevio.xmllink.CtesXMLWF;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlBorne;
import fr.welmevio.xmllink.XmlModule;

import java.util.ArrayList;

public class BorneTcpActivity extends BorneActivity {
	/**
	 * Phase of the last request sent, used to decide which parser reads the reply and which branch
	 * of manageAnswer handles it; PHASE_NONE until the first command.
	 */
	static final int PHASE_NONE      = 0;
    static final int PHASE_INVENTORY = 1;
    static final int PHASE_CONFIG    = 2;
    static final int PHASE_DETECT    = 3;
    static final int PHASE_CANCEL    = 4;
    static final int PHASE_DETECTSTATE     = 5;
    static final int PHASE_ASSOCIATE = 6;
    static final int PHASE_DISSOCIATE = 7;

    private TcpManager mTcpMgr;
    private int mTcpPhase = PHASE_NONE;

    /**
     * Parsers kept as fields because getSernoString is read from the same instance right after
     * parseXml fills it.
     */
    private XmlBorne mXmlBorne = new XmlBorne();
    private XmlModule mXmlModule = new XmlModule();

    /**
     * Created without an explicit Looper, so it is bound to the thread that builds the activity;
     * messages posted from the TCP thread are handled there, where views can be changed.
     */
    protected Handler mTcpHandler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
	 	   String sn;
	       
            // Any incoming message hides the info display first, whatever its code.
            mInfoMgr.hide();
            
            switch(msg.what)
            {
            // Code whose data carries the XML reply under the key "answer".
            case 5524737 :
                {
				Bundle answer = new Bundle(1);
                Bundle bundle = msg.getData();
            	
            	String xml = bundle.getString("answer");

        		Bundle resultBundle;

        		// Inventory replies use the module format; every other phase uses the base format.
        		if (mTcpPhase == PHASE_INVENTORY) 
        			resultBundle = mXmlModule.parseXml(xml);
        		else
        			resultBundle = mXmlBorne.parseXml(xml);
                
        		if (mTcpPhase == PHASE_INVENTORY) 
        			sn = mXmlModule.getSernoString();
        		else
        			sn = mXmlBorne.getSernoString();
           		
           		// The serial in the reply must match this product's serial before anything is
           		// applied; otherwise the reply is dropped and, unless checkSsidSame returns true,
           		// the product is set offline and its buttons greyed.
           		if (!sn.equalsIgnoreCase(mOrgProduct.mMD.getSN())) {
           		    if (!checkSsidSame()) {
               		    mOrgProduct.mCD.setOffLine();
               		    mNameButton.setTextColor(Color.LTGRAY);
               		    mAddRadioButton.setTextColor(Color.LTGRAY);
               		    mDropRadioButton.setTextColor(Color.LTGRAY);
           		    }
           		} else {
               		manageAnswer(resultBundle);
           		}
                }
                break;
            // No break here: this code hides the detection bar, then falls through to the handling
            // shared with the next two codes.
            case 5524753 :
                mDetectBar.setVisibility(ProgressBar.INVISIBLE);
            case 5524738 :
            case 5524754 :
                mSoundPlayer.playSound(false);
                enableTxtAndBtn(true);
           		// With the same SSID only a lost-connection message is shown; otherwise the
           		// product is set offline and greyed as in the mismatch case.
           		if (checkSsidSame()) {
               		mInfoMgr.showMessage(mThisActivity, R.string.connectperdue);
               	}else {
               		mOrgProduct.mCD.setOffLine();
               		mNameButton.setTextColor(Color.LTGRAY);
               		mAddRadioButton.setTextColor(Color.LTGRAY);
               		mDropRadioButton.setTextColor(Color.LTGRAY);
           		}
                break;
            default :
            }
        	// The manager reference is cleared after every message, whatever its code.
        	mTcpMgr = null;
        }
    };
    
    @Override
    protected  void FaisInventaire() {
        mTcpPhase = PHASE_INVENTORY;
        sendCommand(mXmlBorne.inventoryRequest(), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
    }

    @Override
    protected  void ecritLeNom() {
        mTcpPhase = PHASE_CONFIG;
		sendCommand(mXmlBorne.configNameRequest(mOrgProduct.mMD.getSN(), mOrgProduct.mGD.getName()), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
   }

    @Override
    protected  void LanceDetection() {
        mTcpPhase = PHASE_DETECT;
		sendCommand(mXmlBorne.detectRequest(mOrgProduct.mMD.getSN()), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
    }

    @Override
    protected  void StoppeDetection() {
        mTcpPhase = PHASE_CANCEL;
		sendCommand(mXmlBorne.cancelDetectRequest(mOrgProduct.mMD.getSN()), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
    }

    @Override
    protected  void EtatDetection() {
        mTcpPhase = PHASE_DETECTSTATE;
		sendCommand(mXmlBorne.detectionStateRequest(mOrgProduct.mMD.getSN()), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
    }

    @Override
    protected  void Associe() {
        mTcpPhase = PHASE_ASSOCIATE;
		// Association is the only command sent with its own one-entry timing array instead of
		// CtesXMLWF.HRSTEMPS_XML_SECTEUR.
		sendCommand(mXmlBorne.associateRequest(mSelectedArray, mOrgProduct.mMD.getSN()), new int[] { 19000 } );
   }

    @Override
    protected  void Dissocie() {
        mTcpPhase = PHASE_DISSOCIATE;
		sendCommand(mXmlBorne.dissociateRequest(mSelectedArray, mOrgProduct.mMD.getSN()), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
    }
    
    /**
     * Disables text and buttons until a reply arrives; each command gets a new TcpManager aimed at
     * the product's address and runs on a separate thread, so the UI thread is not blocked.
     */
    private void sendCommand(String xmlCmd, int[] timings) {
        enableTxtAndBtn(false);
        mTcpMgr = new TcpManager(mTcpHandler, mOrgProduct.mCD.getAddress());
        mTcpMgr.setCommand(xmlCmd, timings);     

        Thread tcpThread = new Thread(mTcpMgr);
        tcpThread.start();
    }

    
    /**
     * Returns false only when the reply holds an "erreurs" list, after playing the failure sound
     * and re-enabling the UI; any reply without one returns true, even if the phase branch changes
     * nothing.
     */
    protected boolean manageAnswer(Bundle resultBundle) {
		boolean res = true;

		ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
		if (errorsArray != null) {
			res = false;
            mSoundPlayer.playSound(false);
            enableTxtAndBtn(true);
		} else {
			switch (mTcpPhase) {
            case PHASE_INVENTORY :
                enableTxtAndBtn(true);
                // Each inventory device is appended to mKnownArray as a new bundle with serial,
                // name and type; existing entries are kept.
                ArrayList<Bundle> inventoryArray = resultBundle.getParcelableArrayList("devices");
                if (inventoryArray != null) {
                    for(int d = 0; d < inventoryArray.size(); d++) {
                        Bundle deviceBundle = inventoryArray.get(d);
                        String ser  = deviceBundle.getString("numeroserie");
                        String type = deviceBundle.getString("type");
                        String name = deviceBundle.getString("nom");

                        Bundle knownBundle = new Bundle(3);
                        knownBundle.putString("numeroserie", ser);
                        knownBundle.putString("nom", name);
                        knownBundle.putString("type", type);
                        mKnownArray.add(knownBundle);
                    }
                }
                break;

			case PHASE_CONFIG :
				enableTxtAndBtn(true);
                // A successful name write saves the product locally with DataManager before the
                // success sound.
                DataManager.saveProduct(mOrgProduct, true);
                mSoundPlayer.playSound(true);
                break;
                    		            
            case PHASE_DETECT :
                {
				String acquit = resultBundle.getString("acquit");
                // Detection starts only when the acknowledgement is exactly "detection"; the
                // status runnable is then posted 5000 ms later.
                if ((acquit != null) && (acquit.equals("detection"))) {
                    mOrgProduct.mMBSD.setCategorieDetectee(1);
                    mOrgProduct.mMBSD.setDetectionEnCours(true);
                    mIsDetecting = true;
                    mDetectButton.setText(R.string.arretdetection);
                    // Everything is disabled, then the detect button alone is re-enabled so the
                    // user can only stop detection.
                    enableTxtAndBtn(false);
                    mDetectButton.setEnabled(true);
                    mDeviceListView.setClickable(false);
                    mDetectBar.setVisibility(ProgressBar.VISIBLE);
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 5000);
                }
            }
                break;

            case PHASE_CANCEL :
				String ack = resultBundle.getString("acquit");
                // Only the acknowledgement "annuldetection" stops detection, removes the pending
                // status runnable and restores the UI.
                if ((ack != null) && (ack.equals("annuldetection")))
                {
                    mOrgProduct.mMBSD.setCategorieDetectee(1);
                    mOrgProduct.mMBSD.setDetectionEnCours(false);
                    mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                    mIsDetecting = false;
                    mDetectButton.setText(R.string.detectermodule);
                    enableTxtAndBtn(true);
                    mDeviceListView.setClickable(true);
                    mDetectBar.setVisibility(ProgressBar.INVISIBLE);
                }
                break;
                    		            
            case PHASE_DETECTSTATE :
                // A null "produits" list reposts the status runnable for another try in 5000 ms.
                // An empty list does neither, so polling stops. A non-empty list uses only its
                // first product.
                ArrayList<Bundle> newProdsArray = resultBundle.getParcelableArrayList("produits");
                if (newProdsArray != null) {
                    if (newProdsArray.size() > 0) {
                        mSoundPlayer.playSound(true);
						Bundle prBundle = newProdsArray.get(0);
						prBundle.putBoolean("selected", false);
						String SN = (String)prBundle.getString("numeroserie");
						String Name = (String)prBundle.getString("nom");
						String Type = (String)prBundle.getString("type");
						prBundle.putString("numeroserie", SN);
				
						mOrgProduct.mMBSD.setDetectedType(Type);
				
						mOrgProduct.mMBSD.setDetectedMSN(SN);
						mOrgProduct.mMBSD.setDetectedNom(Name);
						mOrgProduct.mMBSD.setDetectionEnCours(false);
				
						// The displayed list is replaced by a one-entry list holding just the
						// detected product.
						mProductsArray = new ArrayList<Bundle>(1);
						mProductsArray.add(prBundle);
				        
						mDeviceTextView.setVisibility(ScrollView.VISIBLE);
						mDeviceListView.setVisibility(ListView.VISIBLE);

						mListAdapter.setDevices(mProductsArray);
						mDeviceListView.invalidateViews();
                        
                        onClickDetect(mDetectButton);
                    }
                } else {
                	mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 5000);
                }
                break;
                    		            
            case PHASE_ASSOCIATE :
				// For each associated serial not yet in mKnownArray (compared ignoring case), the
				// bundle is added there, named after its serial when it has no name, and removed
				// from mProductsArray (compared exactly).
				ArrayList<Bundle> assocArray = resultBundle.getParcelableArrayList("associes");
                if (assocArray != null) {
					for (int a = 0; a < assocArray.size(); a++) {
						Bundle aBundle = assocArray.get(a);
						String aSN  = (String)aBundle.getString("numeroserie");
						int k = 0;
						while (true) {
							if (k >= mKnownArray.size()) 
								break;	// loop broke if end reached
							Bundle knownBundle = mKnownArray.get(k);
							String knownSN  = (String)knownBundle.getString("numeroserie");
							if (knownSN.equalsIgnoreCase(aSN)) break;	// loop broke if found
							k += 1;
						}
						if (k >= mKnownArray.size()) {
							if (aBundle.getString("nom") == null) {
								aBundle.putString("nom", aSN);
							}
							mKnownArray.add(aBundle);
				
							int p = 0;
							while (true) {
								if (p >= mProductsArray.size()) 
									break;	// loop broke if end reached
								Bundle pBundle = mProductsArray.get(p);
								String pSN  = (String)pBundle.getString("numeroserie");
								if (pSN.equals(aSN)) break;	// loop broke if found
								p = p + 1;
							}
							if (p < mProductsArray.size()) {
								mProductsArray.remove(p);
							}					
						}
					}
					
					// Success needs as many associated entries as were selected; the detected
					// serial then goes into the first empty slot of the eight in mMBTA, and
					// nothing is stored if all eight are taken.
					if (assocArray.size() == mSelectedArray.size()) {
						int a = 0;
						while (true) {
							if (a >= 8) 
								break;	// tab completed : Error, no empty space ...
							if(!mOrgProduct.mMBTA.getSN(a).equals(""))
								a += 1;
							else {
								// Output count comes from characters 2 and 3 of the detected
								// serial, so a serial beginning "XX12" gives 12; a non-digit pair
								// throws NumberFormatException, and a serial shorter than four
								// characters throws StringIndexOutOfBoundsException.
								int NbOut = Integer.parseInt(mOrgProduct.mMBSD.getDetectedMSN().substring(2, 4));
								mOrgProduct.mMBTA.setSN(a, mOrgProduct.mMBSD.getDetectedMSN());
								mOrgProduct.mMBTA.setNom(a, mOrgProduct.mMBSD.getDetectedNom());
								mOrgProduct.mMBTA.setNbOut(a, NbOut);
								break;
							}
						}
										
						mOrgProduct.mMBSD.doReset();
						setResult(1);
			                
		                mSoundPlayer.playSound(true);
		                mDeviceListView.setClickable(true);
		
						mListAdapter.setDevices(mProductsArray);
					} else {			            
		                mSoundPlayer.playSound(false);
						mProductsArray = new ArrayList<Bundle>(1);
					}
				    enableTxtAndBtn(true);
		            mFunctionRadioGroup.check(-1);
					mDeviceListView.invalidateViews();
                    updateDetectButton();
                }
		                break;
                    		            
            case PHASE_DISSOCIATE :
                ArrayList<Bundle> dissocArray = resultBundle.getParcelableArrayList("dissocies");
                if (dissocArray != null) {
                    // Success sound and setResult(1) only when every selected device was
                    // dissociated; the cleanup below still runs for each returned serial either
                    // way.
                    if (dissocArray.size() == mSelectedArray.size()) {
                        setResult(1);
                        mSoundPlayer.playSound(true);
                    } else {            
                        mSoundPlayer.playSound(false);
                    }
                    
		            for (int d = 0; d < dissocArray.size(); d++) {
		                Bundle dissocBundle = dissocArray.get(d);
		                String dissocSN  = (String)dissocBundle.getString("numeroserie");
		                // A WFIP_EU when the product type is 1, otherwise a WFIP_US, built only to
		                // carry the serial to DataManager.dropProduct.
		                Product wfip = null;
                		if (mOrgProduct.mMD.getType() == 1)
		                	wfip = new WFIP_EU();
                		else
		                	wfip = new WFIP_US();
		                wfip.mMD.setSN(dissocSN);
		                DataManager.dropProduct(wfip);

	                    // Every slot holding this serial is cleared, not just the first.
	                    for (int a = 0; a < 8;a++) {
	                        if (mOrgProduct.mMBTA.getSN(a).equals(dissocSN)) {
	                            mOrgProduct.mMBTA.setSN(a, "");
	                            mOrgProduct.mMBTA.setNom(a, "");
	                            mOrgProduct.mMBTA.setNbOut(a, 0);
	                        }
	                    }

		                // Only the first known entry whose serial matches exactly is removed.
		                int k = 0;
		                while (true) {
		                	if (k >= mKnownArray.size()) 
		                		break;	// loop broke if end reached
		                	Bundle knownBundle = mKnownArray.get(k);
		                	String knownSN  = (String)knownBundle.getString("numeroserie");
		                	if (knownSN.equals(dissocSN)) break;	// loop broke if found
		                	k = k + 1;
		                }
		                if (k < mKnownArray.size()) {
		                	mKnownArray.remove(k);					// Delete product k
		                }                    }

                    enableTxtAndBtn(true);
                    mFunctionRadioGroup.check(-1);
	                // After dissociation the displayed list is always emptied and the radio
	                // selection cleared.
	                mProductsArray = new ArrayList<Bundle>(1);
	                mListAdapter.setDevices(mProductsArray);
					mDeviceListView.invalidateViews();
                    updateDetectButton();
                }
                break;

            default : 
			}
		}
		return res;
    }

}
