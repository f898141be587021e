package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.welmevio.httplink.URLOtafu;
import fr.welmevio.httplink.WFEnInstallation;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;
import fr.welmevio.wfblshared.blwfproducts.WFOL;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlInstall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InstallActivity extends BaseActivity 
{
	private Product mProduct;					// info du produit connecté
	/**
	 * Set true in onCreate and cleared in onPause, so only the first onResume after creation sends
	 * the identification request; coming back from a child activity does not ask again.
	 */
	private boolean mJustCreated;
	private boolean mInstallationProduitHTTP;	// vrai si le produit doit etre installe par HTTP ( depuis version 4 )

	private TextView mProductType;
	private TextView mNameTextView;
	private Button mAccessModeButton;
	private Button mClientModeButton;
	private Button mSkipInstallButton;

	/**
	 * SSID the module reports on either path; a non-empty value enables the skip button and
	 * becomes the middle text shown by LastActivity.
	 */
	private String mExistingSsid;
		
	/**
	 * Holds the "informations" bundle of the TCP reply; the HTTP path never sets it, so it is
	 * passed to the child activities as it stands.
	 */
	private Bundle mInfoBundle;
	private TcpManager mTcpMgr;
	/**
	 * Filled only on the TCP path, sorted by SSID ignoring case, or replaced by an empty list when
	 * the module reports no hotspot; onClickName and findBestChannel read it only when
	 * mInstallationProduitHTTP is false.
	 */
	private ArrayList<Bundle> mHotspotsArray;
	/**
	 * Stays 0 until the first request; askIdent and askSkip set it before sending, and both
	 * handlers ignore replies whose phase does not match.
	 */
	private int ePhase = 0;
	private XmlInstall mXml = new XmlInstall();
	private InfoManager mInfoManager = null;
	
	static final int EPHASEIDENT = 1;
	static final int EPHASESKIP = 2;

    public InstallActivity() {
    	mJustCreated = false;
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install_activity);

		// virer la bare d action
        getActionBar().hide();
        mApp.setCpyProduct(null);				// pas de copie en cours
        mJustCreated = true;
        mInstallationProduitHTTP = false;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mApp.mWFInst = new WFEnInstallation();	// nouveau produit a installer.

        
        mInfoManager = new InfoManager(this);
        
        // comparer la version et definir si ca doit etre dialogué via le protocole http ou par le protocole legacy.
        String vSoft = getIntent().getExtras().getString("fr.welmevio.solemwf.vsoft");
        
        // Extras are read without checks, so getExtras() must be non-null; a missing key yields
        // null or 0, and a null vsoft would make the split below throw.
        mApp.mWFInst.mMID    = getIntent().getExtras().getString("fr.welmevio.solemwf.mid");
        mApp.mWFInst.mMType  = getIntent().getExtras().getInt   ("fr.welmevio.solemwf.type");
        mApp.mWFInst.mNbOut  = getIntent().getExtras().getInt   ("fr.welmevio.solemwf.nbout");


        // Only the major number decides the protocol: "4.1" splits into ["4","1"], major 4 means
        // HTTP; "3.9" means TCP; a single part such as "4" also means TCP because fewer than two
        // parts are found; a non-numeric major makes Integer.valueOf throw.
        String[] tabVersion = vSoft.split("\\.");
        if ( tabVersion.length >= 2 ) {
	        if (Integer.valueOf(tabVersion[0]) >= 4) {
	        	mInstallationProduitHTTP = true;
	        }else{
	        	mInstallationProduitHTTP = false;
	        }
        }else{
        	mInstallationProduitHTTP = false;
        }
        
        mProductType = (TextView) findViewById(R.id.productTypeView);

        /* on passe en mode permanent cache */
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        
        // Model label built from type and output count: type 1 gives "WFMB-EU", type 9 gives
        // "WFMB-US", type 18 with 2 outputs gives "WF2IS", type 67 with 4 outputs gives "WF4OL";
        // any other type leaves only "WF".
        String utilStr = "WF";		// base du nom de modèle
    	switch (mApp.mWFInst.mMType) {
			case 1 : utilStr+="MB-EU"; break;
			case 9 : utilStr+="MB-US"; break;
			case 18: utilStr+=String.valueOf(mApp.mWFInst.mNbOut); utilStr+="IS"; break;
			case 67: utilStr+=String.valueOf(mApp.mWFInst.mNbOut); utilStr+="OL"; break;
		}
        mProductType.setText(utilStr);

        mSkipInstallButton = (Button) findViewById(R.id.skipinstallbutton);
        enableView(mSkipInstallButton, false);	// bouton grisé (question de principe)
        mSkipInstallButton.setTextColor(Color.argb(255, 255, 16, 16));	// bouton de couleur rouge.

        mAccessModeButton = (Button) findViewById(R.id.accessmodebutton);
        mClientModeButton = (Button) findViewById(R.id.clientmodebutton);

        enableView(mAccessModeButton, false);		// pas d installation SANS nom de module
        enableView(mClientModeButton, false);

    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		
		// Identification runs only on the first resume after onCreate, see mJustCreated.
		if (mJustCreated) {
			askIdent();
		}

	
	}
	
	@Override
	public void onPause() {
		mJustCreated = false;	// plus vrai des le premier retour
		super.onPause();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    return super.onKeyDown(keyCode, event);
	}
	
	
    private void askIdent() {
		// The phase is set before the request starts, so whichever handler answers treats the
		// reply as identification.
		ePhase = EPHASEIDENT;
		if ( !mInstallationProduitHTTP ) {
	 		// On the TCP path TcpManager runs on its own thread and posts its outcome to
	 		// installHandler; a new manager is created for each request.
	 		mTcpMgr = new TcpManager(installHandler, "192.168.240.1");		
			mTcpMgr.setCommand(mXml.identificationRequest(), new int[]{1000, 2000, 4000});
			Thread tcpThread = new Thread(mTcpMgr);
			tcpThread.start();
		}else{
			// On the HTTP path the progress view stays up until mIHTTPInstallHandler hides it, and
			// that handler then reads the fields of mApp.mWFInst.
			mInfoManager.showProgress(mThisActivity);
			mApp.mHTTPLink.LitInstallation(mIHTTPInstallHandler, mApp.mWFInst);
		}
	}
	
    private void askSkip() {
		// Marks the next reply as the answer to the cancel request, so a successful reply leads to
		// launchSkip instead of rebuilding the product.
		ePhase = EPHASESKIP;
		if ( !mInstallationProduitHTTP ) {
			mTcpMgr = new TcpManager(installHandler, "192.168.240.1");
			mTcpMgr.setCommand(mXml.cancelRequest(), new int[]{1000, 2000, 4000});
			Thread tcpThread = new Thread(mTcpMgr);
			tcpThread.start();
		}else{
			// Unlike askIdent, no progress view is shown here, while the HTTP handler still calls
			// hide on every message.
			mApp.mHTTPLink.AnnuleInstallation(mIHTTPInstallHandler, mApp.mWFInst.mMID);
		}
	}
	
    private void launchSkip() {
		// Ends the install with the end-of-install title and the SSID already stored in the module
		// as the text.
		mSoundPlayer.playSound(true);

		Intent lastIntent = new Intent(this, LastActivity.class);
    	lastIntent.putExtra("fr.welmevio.solemwf.tete", getString(R.string.fininstalltete));
    	lastIntent.putExtra("fr.welmevio.solemwf.milieu", mExistingSsid);
    	startActivity(lastIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

	}
	
    protected Handler installHandler = new Handler( ) {
    	@Override
        public void handleMessage(Message msg) {
    		switch (msg.what) {
	    		// Only this first code carries an answer to parse; the three codes below all show
	    		// the transmission-failure message, and any other code is ignored.
	    		case 5524737: 
	    			if ( ePhase == EPHASEIDENT) {
						String xmlData = msg.getData().getString("answer");								
						Bundle resultBundle = mXml.parseXml(xmlData);		
						// Only the first error of the list is shown; break leaves the switch, but
						// mTcpMgr is still cleared at the end.
						ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
						if (errorsArray != null) {
							String err = errorsArray.get(0);
							mInfoManager.showMessage(mThisActivity, err);
							break;
						}
						
						mInfoBundle = resultBundle.getBundle("informations");
						if (mInfoBundle != null) {
							String mac = mInfoBundle.getString("adressemac");
							String ser = mInfoBundle.getString("numeroserie");
							String ssid= mInfoBundle.getString("ssid");
							String nom = mInfoBundle.getString("nom");
							String soft= mInfoBundle.getString("software");
							// Model type and output count are both taken from the serial number,
							// not from the intent extras used for the label in onCreate.
							int    mType = WFBLUtils.getWFMTypeFromMSN(ser);
							int    nbOut = WFBLUtils.getWFNbOutFromMSN(ser);
		
							// Any type other than 18, 67 or 1 yields a WFMB_US product.
							if (mType == 18) {
								mProduct = new WFIS(mApp.mHTTPLink);
							}else if (mType == 67) {
								mProduct = new WFOL(mApp.mHTTPLink);
							}else if (mType == 1) {
								mProduct = new WFMB_EU(mApp.mHTTPLink);
							}else{
								mProduct = new WFMB_US(mApp.mHTTPLink);
							}
							
							mProduct.mMD.setNbOut(nbOut);
							
							// Turns the raw MAC into colon-separated pairs, e.g. "0123456789AB"
							// becomes "01:23:45:67:89:AB"; fewer than 12 characters makes
							// substring throw.
							String macAddr = String.format("%s:%s:%s:%s:%s:%s", mac.substring(0, 2), mac.substring(2, 4), mac.substring(4, 6), mac.substring(6, 8), mac.substring(8, 10), mac.substring(10, 12));
														
							mProduct.mMD.setAddress(macAddr);
							mProduct.mMD.setSN(ser);
							mProduct.mGD.setParentSN("");
							mProduct.mGD.setSsidInstall(ssid);
							mProduct.mGD.setName(nom);
							mProduct.mMD.setVSoft(soft);
							
							// set the current product
							mApp.setOrgProduct(mProduct);
							
							// initialize the gui
							mNameTextView.setText(nom);
							
							enableView(mAccessModeButton, true);	// toujours autoriser la configuration du AP
							
							mExistingSsid = mInfoBundle.getString("ssid");
							// Skipping is allowed only when the module already has an SSID to
							// keep.
							if (mExistingSsid != null && mExistingSsid.length() > 0) {
								enableView(mSkipInstallButton, true);
							} else {
								enableView(mSkipInstallButton, false);
							}
							ArrayList<Bundle> hArray = resultBundle.getParcelableArrayList("hotspots");
							// Client mode needs at least one hotspot and a non-empty name; the
							// name check matters because the module may report an empty name.
							if (hArray != null && hArray.size() != 0) {
								if (mNameTextView.getText().length() > 0) {
									enableView(mClientModeButton, true);
								}
								mHotspotsArray = hArray;
								if (hArray.size() > 1) {
									Collections.sort(mHotspotsArray, new Comparator<Object>() {
								        public int compare(Object o1, Object o2) {
								        	String s1 = ((Bundle)o1).getString("ssid");
								        	String s2 = ((Bundle)o2).getString("ssid");
								            return s1.compareToIgnoreCase(s2);
								        }
								    }); 
								}
							} else {
								// An empty list instead of null keeps the size() checks in
								// onClickName and findBestChannel working when no hotspot was
								// reported.
								mHotspotsArray = new ArrayList<Bundle>(0);
								mClientModeButton.setText(R.string.aucunautreap);
							}
								
							// The update offer comes after the GUI is filled, so the product
							// passed in already has its software version set.
							askForUpdateByOtafu(mOtafuOKHandler, mProduct);
						}
							    									
	    			}else if (ePhase == EPHASESKIP) {
	    				launchSkip();
	    			}
	    		    break;
	    		case 5524738: // en cas d echec
	    		case 5524753:
	    		case 5524754: // refusé
					mInfoManager.showMessage(mThisActivity, R.string.echectransmit);
					break; 
    		}
    		// Runs after every message, including ignored codes, so each exchange is used once.
    		mTcpMgr = null;
    	}
    };
    
    /**
     * GESTION INSTALLATION EN HTTP, VERSION 4.
     * 
     */
	
    protected Handler mIHTTPInstallHandler = new Handler( ) {
    	@Override
        public void handleMessage(Message msg) {

			// Both values default to 0, which matches neither branch below, so a message without
			// them only hides the progress view.
			int URL = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
			int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);

			// Hidden on every message, which also closes the progress opened by askIdent.
			mInfoManager.hide();

			if ( URL == 3 ) { // "LECTURE INFOS D'INSTALLATION"
				if ( ePhase == EPHASEIDENT) {
					// Only 1 counts as success; any other result shows the transmission-failure
					// message and leaves the buttons disabled.
					if ( resultat == 1 ) {
						
						// la lecture s'est bien passee.
						
						if (mApp.mWFInst.mMType == 18) {
							mProduct = new WFIS(mApp.mHTTPLink);
						}else if (mApp.mWFInst.mMType == 67) {
							mProduct = new WFOL(mApp.mHTTPLink);
						}else if (mApp.mWFInst.mMType == 1) {
							mProduct = new WFMB_EU(mApp.mHTTPLink);
						}else{
							mProduct = new WFMB_US(mApp.mHTTPLink);
						}
						
						// Every value is copied from mApp.mWFInst, which LitInstallation is
						// expected to have filled before this handler runs.
						mProduct.mMD.setNbOut(mApp.mWFInst.mNbOut);
						mProduct.mMD.setAddress(mApp.mWFInst.mAdresseMac);
						mProduct.mMD.setSN(mApp.mWFInst.mMSN);
						mProduct.mMD.setVSoft(mApp.mWFInst.mVSoft);
						mProduct.mMD.setIHard(mApp.mWFInst.mIHard);
						mProduct.mMD.setIDWeb(mApp.mWFInst.mMID);
						
						mProduct.mGD.setName(mApp.mWFInst.mNom);
						mProduct.mGD.setSsidInstall(mApp.mWFInst.mSSID);
						mProduct.mGD.setParentSN("");
						
						// infos pour creer un master sur le web
						mProduct.mGD.setWebSrv(mApp.mWFInst.mWebSrv);
						mProduct.mGD.setWebURL(mApp.mWFInst.mWebURL);
						mProduct.mGD.setWebGID(mApp.mWFInst.mWebGID);
						mProduct.mGD.setWebSite(mApp.mWFInst.mWebSite);
						mProduct.mCD.setAddress("192.168.240.1");	// arbitraire, normalement non utilise en http
	
						// set the current product
						mApp.setOrgProduct(mProduct);
						
						// initialize the gui
						mNameTextView.setText(mApp.mWFInst.mNom);
						
						enableView(mAccessModeButton, true);	// toujours autoriser la configuration du AP
						
						mExistingSsid = mApp.mWFInst.mSSID;
						if (mExistingSsid != null && mExistingSsid.length() > 0) {
							enableView(mSkipInstallButton, true);
						} else {
							enableView(mSkipInstallButton, false);
						}
						
						// Unlike the TCP path no sorted copy is kept; onClickName and
						// findBestChannel read listeHotSpots directly.
						if ( mApp.mWFInst.listeHotSpots.size() > 0 ) {
							if (mNameTextView.getText().length() > 0) {
								enableView(mClientModeButton, true);
							}
						} else {
							mClientModeButton.setText(R.string.aucunautreap);
						}
							
						askForUpdateByOtafu(mOtafuOKHandler, mProduct);

					} else {
						// echec : RAS pour l'instant
						mInfoManager.showMessage(mThisActivity, R.string.echectransmit);
					}
				}
			}	
			
			else if ( URL == 4 ) { // "ANNULE INSTALLATION" 
				if ( ePhase == EPHASESKIP) {
    				launchSkip();
    			}
			}
			

    	}
    };

    
    /**
     * RECEPTION MAJ IHM FAITES PAR L URL OTAFU, ICI RIEN DE PARTICULIER IL FAUT LANCER L OTAFU
     * 
     */
    protected Handler mURLOtafuHandler = new Handler( ) {
    	// Left empty, so replies to the GET OTAFU sent by startOtafu are dropped; startOtafu waits
    	// a fixed delay instead of waiting for them.
    	@Override
        public void handleMessage(Message msg){

    	}
    };
       
    protected Handler mOtafuOKHandler = new Handler( ) {
    	@Override
    	public void handleMessage(Message msg) {
    	    // Only -1 is handled: after a sound, a dialog whose OK button opens LastActivity
    	    // through launchOtafuEnd.
    	    switch (msg.what) {
    	   
    	      case -1: // MaJ terminée
    	    	  mSoundPlayer.playSound(true);
    	    	  AlertDialog alertDialog = new AlertDialog.Builder(InstallActivity.this).create();
    	          alertDialog.setMessage(getString(R.string.majterminee));
    	    	  alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	    	    	  public void onClick(DialogInterface dialog, int which) {
						launchOtafuEnd();
	    	    	  }
    	    	  });
    	    	  alertDialog.show();
    	          break;
    	    }
    	}
    };

    ////
	//
	// GUI Handlers.
    //
    ////

    public void onClickName(View v) {
		
		// Builds a rename dialog around an EditText preset with the current label and the cursor
		// at its end.
		final EditText nomEditText = new EditText(this);
		nomEditText.setFocusable(true);

    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle(R.string.ChangerNom);

    	alert.setMessage(R.string.changerlenommessage);

		nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nomEditText.setText(mNameTextView.getText());	// preset name display
		nomEditText.setSelection(nomEditText.length());	// cursor at end of text
		alert.setView(nomEditText);
		
		// The base-class field mMaxLenghtInputFilter is set to 32 before mNameInputFilter is
		// attached to this field.
		mMaxLenghtInputFilter = 32;
		nomEditText.setFilters(new InputFilter[] {this.mNameInputFilter});

		
		
		// GUI change de nom
		alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			// Cancelling leaves the label unchanged and only hides the keyboard.
			public void onClick(DialogInterface dialog, int whichButton) {
				// keyboard remains on screen after cancel
			    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(nomEditText.getWindowToken(),0);		    									  
			}
		});

		alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				// The label is updated even when empty, but buttons are only enabled here, never
				// disabled.
				String newName = nomEditText.getText().toString();
				mNameTextView.setText(newName);	// update displayed name.
				if (newName.length() > 0) {
					enableView(mAccessModeButton, true);	// Toujours autoriser la configuration du AP

					if ( !mInstallationProduitHTTP ) {
						// The TCP path checks the sorted mHotspotsArray, the HTTP path checks
						// mApp.mWFInst.listeHotSpots, matching where each handler stored its
						// hotspots.
						if (mHotspotsArray.size() > 0) {	// montrer a quoi ca sert
							enableView(mClientModeButton, true);
						} 
					}else{
						if (mApp.mWFInst.listeHotSpots.size() > 0) {	// montrer a quoi ca sert
							enableView(mClientModeButton, true);
						}
					}
				}
				
				// keyboard remains on screen after change button pressed
			    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(nomEditText.getWindowToken(),0);	

			}
			
		});
		


		final AlertDialog dlg = alert.show();
		// Buttons exist only after show(). Cancel is allowed only if the product already has a
		// name, so mProduct must have been built by an identification reply before this dialog
		// opens.
		Button noBtn = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
		noBtn.setEnabled(mProduct.mGD.getName().length() > 0);

		
		// Keeps the positive button enabled only while the field holds at least one character; it
		// is not set when the dialog first opens, only after the first edit.
		nomEditText.addTextChangedListener(new TextWatcher() {
			 public void afterTextChanged(Editable s) {
				  Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
				  String nom = nomEditText.getText().toString();
				  okButton.setEnabled(nom.length() > 0);
			 }
			 public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			 public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		nomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if(hasFocus)
				{
					// The keyboard is forced visible as soon as the field gets focus, since the
					// activity window keeps it hidden.
					dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				
			}
		});
    }

    public void onClickInfo(View v) {
    	Intent infoIntent = new Intent(this, InfoActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an InfoActivity already in the task back to the front and
		// closes the activities above it.
		infoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(infoIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    	return;
    }

    public void onClickInstall(View v) {
    	
    	// The three install buttons share this handler and are told apart by the view they pass.
    	if (v == mSkipInstallButton) {	// launches the termination of the install
        	askSkip(); 	// will return to main page
    	} else if (v == mAccessModeButton) {
    		Intent accessIntent = new Intent(this, AccessActivity.class);
			accessIntent.putExtra("fr.welmevio.solemwf.ip", "192.168.240.1");
			// mInfoBundle is null on the HTTP path; the flag below tells the child activity which
			// protocol to use.
			accessIntent.putExtra("fr.welmevio.solemwf.info", mInfoBundle);
			accessIntent.putExtra("fr.welmevio.solemwf.canal", findBestChannel());
			accessIntent.putExtra("fr.welmevio.solemwf.nom", mNameTextView.getText().toString());
			
			// flag pour le HTTP
			accessIntent.putExtra("fr.welmevio.solemwf.installeProduithttp", mInstallationProduitHTTP);
			
    		startActivity(accessIntent);
    		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    	} else if (v == mClientModeButton) {
    		Intent clientIntent = new Intent(this, ClientActivity.class);
    		clientIntent.putExtra("fr.welmevio.solemwf.ip", "192.168.240.1");
    		clientIntent.putExtra("fr.welmevio.solemwf.info", mInfoBundle);
    		// On the HTTP path this list is null, since only the TCP handler fills it.
    		clientIntent.putExtra("fr.welmevio.solemwf.hotspots", mHotspotsArray); 
    		clientIntent.putExtra("fr.welmevio.solemwf.nom", mNameTextView.getText().toString());
    		
    		// flag pour le HTTP
    		clientIntent.putExtra("fr.welmevio.solemwf.installeProduithttp", mInstallationProduitHTTP);

    		startActivity(clientIntent);
    		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    	}        		

    }
    
    private int findBestChannel() {
    	// cc[i] counts the hotspots on channel i+1, for channels 1 to 13.
    	int cc[] = new int [13];
    	for (int i=0; i<cc.length; i++) {
    		cc[i] = 0;
    	}
    	if ( !mInstallationProduitHTTP ) {	// V3 et inferieur
	    	for (int h = 0; h < mHotspotsArray.size(); h++) {
	    		String ch = mHotspotsArray.get(h).getString("canal");
	    		int n = Integer.parseInt(ch);
	    		// On the TCP path only channels 1 to 10 are counted, and a non-numeric value makes
	    		// parseInt throw; the HTTP path counts channels 1 to 13.
	    		if (n < 11) {	// 13 ne devrait pas exister
	    			cc[n-1]++;
	    		}
	    	}
    	}else{ // protocole V4.
    		for (int h = 0; h < mApp.mWFInst.listeHotSpots.size(); h++) {
    			int canalTrt = mApp.mWFInst.listeHotSpots.get(h).mCanal;
    			if ( canalTrt >= 1 && canalTrt <= 13 ) {
    				cc[canalTrt-1]++;
    			}
    		}
    	}
    	// considere chaque tranche de 5 canaux, renvoyer le milieu si tranche vide
    	int c;
    	// Looks for five free channels in a row. Example: hotspots on channels 1 and 6 fill cc[0]
    	// and cc[5]; windows starting at 0 to 5 all hold an occupied slot, c=6 covers channels 7
    	// to 11, all free, so channel 9 is returned.
    	for (c=0; c < 9; c++) {
    		int wrk = 0;
    		wrk |= (cc[c  ] != 0) ? 0 : (1<<0);
    		wrk |= (cc[c+1] != 0) ? 0 : (1<<1);
    		wrk |= (cc[c+2] != 0) ? 0 : (1<<2);
    		wrk |= (cc[c+3] != 0) ? 0 : (1<<3);
    		wrk |= (cc[c+4] != 0) ? 0 : (1<<4);
    		if (wrk == 0x1f) {
    			return c+2+1;	// canal pour le milieu (+1 pour avoir 1-13 au lieu de 0 a 12)
    		}
    	}
    	// Failing that, looks for three free channels in a row. Example: hotspots on 1, 5, 9 and
    	// 13 leave no five-channel gap, but c=1 covers channels 2 to 4, so channel 3 is returned.
    	for (c=0; c < 10; c++) {
    		int wrk = 0;
    		wrk |= (cc[c  ] != 0) ? 0 : (1<<0);
    		wrk |= (cc[c+1] != 0) ? 0 : (1<<1);
    		wrk |= (cc[c+2] != 0) ? 0 : (1<<2);
    		if (wrk == 7) {
    			return c+1+1;	// canal pour le milieu (+1 pour avoir 1-13 au lieu de 0 a 12)
    		}
    	}
    	// en dernier recours, rechercher le canal qui a le moins de hotspots
    	int wrk = 65535;
    	int last = 0;
    	// Last resort among channels 1 to 11 only: the first channel with the lowest count wins
    	// because the comparison is strict.
    	for (c=0; c < 11; c++) {
    		if (cc[c] < wrk) {
    			wrk = cc[c];
    			last = c;
    		}
    	}
    	return last+1;	// canal demande
    }
    
    public void onClickOTAFU(View v) {
    	
    	// "GET OTAFU" : le controle du OTAFU ( les capacites ) depend de la version de logiciel de la WF.
    	if ( mProduct.mMD.getMajorVSoft() == 4 &&  mProduct.mMD.getMinorVSoft() >= 1 ) {
    		URLOtafu GETOtafu = new URLOtafu(mApp.mHTTPLink, mIHTTPInstallHandler);
    		GETOtafu.demandeOTAFU(mApp.mWFInst, false);
    	}
    	Intent deviceIntent = new Intent(this, OtafuActivity.class);
		deviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(deviceIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    	return;
    }
    
	protected boolean askForUpdateByOtafu(Handler otafuOKhandler, Product product) {
		// Returns whether the update dialog was shown; the handler parameter is not used in the
		// body.
		boolean showDialog = false;
		
		boolean isUpdateAvailable = VersionManager.isUpdateAvailable(InstallActivity.this,	// contexte
				 product);																// produit dont on va tester la version)
		if (isUpdateAvailable) {
			boolean isUpdateObligatory = VersionManager.isUpdateObligatory(this, product);
			showDialog = true;
	    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.majrequisetitre);

			// An optional update adds a cancel button; an obligatory one shows the title again in
			// the text and offers only the update button.
			if (!isUpdateObligatory) {
				adb.setMessage(R.string.majrequisetext);

				adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			}else {
				adb.setMessage(String.format("%s. \n %s", getString(R.string.majrequisetitre), getString(R.string.majrequisetext)));
			}
			
			adb.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
					new Handler().post( new Runnable() { public void run() { InstallActivity.this.startOtafu(); } } );	// post pour attendre que la boite de dialogue soit fermee.
					

				}
			});	
			
			// Together with the button set, this means the dialog can only be closed through its
			// buttons.
			adb.setCancelable(false);	// no cancel with slide. Cancel only with button
			
			AlertDialog dlg = adb.show();
			// Après show(), pour que le dialogue existe.
			TextView messageText = (TextView)dlg.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
		}
		
		return showDialog;
	}

    // triggers a GET OTAFU for version 4.1 and above of version 4, then triggers a OTAFU
    public void startOtafu() {
    	
    	// The progress view opened here is hidden in startOtafuSuite on both branches.
    	mInfoManager.showProgress(mThisActivity);

    	// "GET OTAFU" : le controle du OTAFU ( les capacites ) depend de la version de logiciel de la WF.
    	if ( mProduct.mMD.getMajorVSoft() == 4 &&  mProduct.mMD.getMinorVSoft() >= 1 ) {
    		// For 4.1 and above the GET OTAFU reply is ignored, see mURLOtafuHandler, and the
    		// update starts after a fixed 3000 ms delay.
    		URLOtafu GETOtafu = new URLOtafu(mApp.mHTTPLink, mURLOtafuHandler);
    		GETOtafu.demandeOTAFU(mApp.mWFInst, false);
    		
    		new android.os.Handler().postDelayed(new Runnable() {
    		     public void run() {
    		          startOtafuSuite();
    		     }
    		}, 3000L);
    	} else {
    		startOtafuSuite();
    	}
    }
    
    public void startOtafuSuite() {
    	mInfoManager.hide();

		// Otafu reports to mOtafuOKHandler, which reacts to -1 by showing the update-done dialog.
		Otafu otafu = new Otafu(this, mOtafuOKHandler, mProduct);
		otafu.Start();
		return; 
    }
    
    private void launchOtafuEnd() {
		// Ends on LastActivity with the module-update title and the settings text, instead of the
		// SSID used by launchSkip.
		Intent lastIntent = new Intent(this, LastActivity.class);
    	lastIntent.putExtra("fr.welmevio.solemwf.tete", getString(R.string.modulemaj));
    	lastIntent.putExtra("fr.welmevio.solemwf.milieu", getString(R.string.allerreglages));
    	startActivity(lastIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);	    	
    	return;
    }

}
