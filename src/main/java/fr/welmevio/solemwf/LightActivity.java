/*
 * Runs the editing screen for one product's relay lines. It keeps two copies of the product:
 * mOrgProduct mirrors what the device last reported, and mCpyProduct is the copy the user edits
 * through the list rows, the dialogs and WireActivity. The Transmit button appears only while the
 * two copies differ. Device traffic goes through the empty requestRead, configRequest and
 * requestStatus hooks. Answers come back through manageAnswer or gereReponseOK, which branch on
 * mPhase. While online and not on bluetooth, a status poll is re-posted every STATUS_DELAY ms; it
 * is removed while a dialog or child screen is open and re-posted when that returns. Unsent
 * program or name edits are saved in onDestroy and offered back on the next onCreate.
 */
package fr.welmevio.solemwf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

public class LightActivity extends WFBLActivity {
    /**
     * Index of the line whose parameters are being edited. onCreate sets it to -1 and
     * onClickParametres sets it before it opens the span dialog, whose handler writes the ON time
     * into this line.
     */
    private int mNumWireSelected;
    /**
     * These button and image fields are looked up only for bluetooth products and stay null
     * otherwise, so every use of them is null-checked.
     */
    private Button mNewKeyButton;
    private Button mRefreshButton;
    private Button mNewkeyImgButton;
    /**
     * Unsent copy saved by a previous session. It is merged into mCpyProduct after the first read,
     * or dropped when the user declines to resume; it is set to null once used.
     */
    protected Product mLastProduct;
    protected boolean mImmediateStatus = false;
    /**
     * When true, the next status answer copies line states from mOrgProduct into the copy.
     * manageUpdateLineState resets it after that one use, and onClickRefresh sets it again.
     */
    protected boolean mWithUpdateLineState = true;

    /**
     * Phase values stored in mPhase; manageAnswer and gereReponseOK pick the branch that handles
     * an answer from them.
     */
    static final int PHASE_NONE = 0;
    static final int PHASE_READ = 1;
    static final int PHASE_STATUS = 2;
    static final int PHASE_CONFIG = 3;
    static final int PHASE_KEY = 4;
    static final int PHASE_INFO = 5;
    static final int LIGHT_ACTIVITY = 19521;
    protected int mPhase = PHASE_NONE;
    protected int mStatusLaps;  // Pour compter le nb de status
    /**
     * Records which child screen was started so onResume refreshes the list instead of polling.
     * LAUNCHED_WIRE (2) is also used as the request code matched in onActivityResult.
     */
    private int mLaunched;
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_INFO = 1;
    private static final int LAUNCHED_WIRE = 2;
    private LightListAdapter mListAdapter;
    private ImageView mRssiImageView;
    private ImageView mAlertImageView;
    /**
     * Stops a second span dialog from opening while one is shown; mSpanDialogHandler clears it on
     * any message.
     */
    private boolean mDlgShow = false;
    /**
     * Delay between status polls, in milliseconds: 30000 ms is 30 s.
     */
    static final int STATUS_DELAY = 30000;
    /**
     * Error text built by checkAutomat and shown in the error dialog of onClickTransmit.
     */
    private String mErrors;
    private ListView mWireListView;

    /**
     * Key applied to both products only after a successful PHASE_KEY answer.
     */
    protected int mNewCode;
	protected Product mCpyProduct;
    private TextView mStateTextView;

    /**
     * Receives the SpanDialog result. Any message clears mDlgShow; only the recognised message
     * code writes "span_result" as the ON time of the selected line and refreshes the rows and the
     * Transmit button.
     */
    protected Handler mSpanDialogHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		mDlgShow = false;
    		switch (msg.what) {
    		case 1397768527:
    		    Bundle resultBundle;
    		    resultBundle = msg.getData();
                // Relies on mNumWireSelected having been set by onClickParametres before the
                // dialog was opened.
                mCpyProduct.mRSD.setONTime(mNumWireSelected, resultBundle.getInt("span_result"));

                mWireListView.invalidateViews();
                updateTransmitButton();
    		    break;
    		default:
    		    break;
    		}
    		// Relance le thread de detection si on n'est pas sous bluetooth
    		if(mOrgProduct.mCD.isOnline() && !WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
    			mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
    	}
    };
    
    /**
     * Handler given to the list adapter; it reacts to a row's state change. Messages arriving
     * while the screen is in the background are ignored, but the busy state is always cleared
     * first.
     */
    protected Handler mMsgHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            boolean launchAsked=false;
            showBusy(false);
            if (mInForeground) {
                switch (msg.what) {
                case 769:
                    int numWire = msg.getData().getInt("numWire");
                    int state = msg.getData().getInt("state");
                    // State 1 keeps the line's current ON time. If that time is 0, the span dialog
                    // opens (defaulting to 24 * 60), and launchAsked skips the Transmit update
                    // because the dialog's handler does it.
                    if (state == 1) {
                        mCpyProduct.mRSD.setState(numWire, state, 0, mCpyProduct.mRSD.getONTime(numWire));
                        if (mCpyProduct.mRSD.getONTime(numWire) == 0) {
                            launchAsked = true;
                            onClickParametres(numWire, R.id.onRadioButton);
                        }
                    }
                    else if (state == 2) {
                        // State 2 clears the ON time. If the first slot starts at 1440, the line
                        // has no usable start, so WireActivity opens for the user to program it.
                        mCpyProduct.mRSD.setState(numWire, state, 0, 0);
                        int[] from = new  int[1];
                        int[] upto = new  int[1];
                        mCpyProduct.mRD.mLines[numWire].mSlots[0].getTime(from, upto);
                        if (from[0] == 1440) {
                            launchAsked = true;
                            onClickParametres(numWire, R.id.autoRadioButton);
                        }
                    }
                    else
                        mCpyProduct.mRSD.setState(numWire, state, 0, 0);
                    if (!launchAsked)
                        updateTransmitButton();
                    break;
                
                default:
                    break;
                }
            }
        }
    };
                
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light_activity);

		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(R.layout.toolbarwithtransmit);

        mLaunched = LAUNCHED_NONE;
        
        mInForeground = true;
        mOrgProduct = mApp.getOrgProduct();
        // The editable copy is loaded from storage by type and serial number, and it receives the
        // original's communication data. It is then published through mApp, presumably so other
        // screens edit the same copy.
        mCpyProduct = DataManager.loadProduct(mOrgProduct.mMD.getType(), mOrgProduct.mMD.getSN());
        mOrgProduct.transfertCommunicationDatas(mCpyProduct);
        mApp.setCpyProduct(mCpyProduct);
        mDeviceIsOnline = mOrgProduct.mCD.isOnline();
        
		mRefreshButton = (Button)findViewById(R.id.refreshButton);
		mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
        
        mWireListView = (ListView)findViewById(R.id.wireListView);
        
		mTransmitButton = (Button)findViewById(R.id.transmitButton);
		// Stays hidden until updateTransmitButton finds a difference between the copies.
		mTransmitButton.setVisibility(View.INVISIBLE);
		mTransmitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickTransmit(v);
			}
		});

		mStateTextView = (TextView)findViewById(R.id.stateTextView);

		mAlertImageView = (ImageView)findViewById(R.id.alertImageView);
		
        // MAJ de la liste
        mListAdapter = new LightListAdapter(this, R.layout.light_listitem, mCpyProduct, mMsgHandler);
        mWireListView.setAdapter(mListAdapter);
		mNumWireSelected = -1;
		
		mEnteteTextView.setText(mCpyProduct.mGD.getName());
		
		initGUID();
		// Gestion du bouton Internet
		InternetButtonVisibility(getClass().equals(LightHTTPActivity.class), mOrgProduct);
        if (getClass().equals(LightHTTPActivity.class))
            initGestionNomV4(); 
        // Gestion du rssi et newCode
        if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
            // Non-bluetooth products hide the RSSI and new-key views. Height 0 with weight 2 lets
            // the layout weight alone decide the button area's size.
            findViewById(R.id.rssiImageView).setVisibility(View.GONE);
            findViewById(R.id.newkeyRelativeLayout).setVisibility(View.GONE);
            findViewById(R.id.newkeyView).setVisibility(View.GONE);
            View v = findViewById(R.id.buttonsLinearLayout);
            LinearLayout.LayoutParams loparams = (LinearLayout.LayoutParams)v.getLayoutParams();
            loparams.height = 0;
            loparams.weight = 2;
            v.setLayoutParams(loparams);
        }
        else {
            mRssiImageView=(ImageView)findViewById(R.id.rssiImageView);
            mNewKeyButton=(Button)findViewById(R.id.newkeyButton);
            mNewkeyImgButton=(Button)findViewById(R.id.newkeyImgButton);
        }
        // Dégrisage on line ou pas
	    setOnLine(mOrgProduct.mCD.isOnline());

	    initRunnableStatusDetect();
	    	    
	    setGrayed(!mOrgProduct.mCD.isOnline());

	    updateStateButton();

	    // If unsent edits were saved for this serial number, a non-cancelable dialog asks whether
	    // to resume; both answers go through initialChoice. Without saved edits, the stale record
	    // is dropped and the screen starts from the device.
	    mLastProduct = DataManager.loadCurrentProduct(mOrgProduct.mMD.getSN());
	    if (mLastProduct != null) {
		    AlertDialog.Builder adb = new AlertDialog.Builder(this);
		    adb.setMessage(R.string.reprendre);
		    adb.setCancelable(false);
		    adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		            initialChoice(false);
		            }
		        });
		    adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		            initialChoice(true);
		            }
		        });
		    centerAlertDlg(adb.show());
	    }
	    else {
	        DataManager.dropCurrent(mOrgProduct.mMD.getSN());
	        initialChoice(false);
	    }
	    // Vérification de la version firmware et gestion de l'alerte
	    if (mDeviceIsOnline && !mOrgProduct.mCD.isByWebSrv() && 
	            (getClass().equals(LightHTTPActivity.class) || getClass().equals(LightTcpActivity.class))) {
	        showMsgUpdate(mOrgProduct);
	    }
	}

	/**
	 * fromPause is true only when returning from the background with no child screen started. On
	 * first start onCreate has already set mInForeground, so no extra poll is posted.
	 */
	public void onResume() {
	    super.onResume();
	    boolean fromPause;
	    
	    if (!mInForeground && mLaunched == LAUNCHED_NONE)
	        fromPause = true;
	    else
	        fromPause = false;
    
	    mInForeground = true;
        
	    // Quand on revient d'une activité
        if (mLaunched != LAUNCHED_NONE) {
            switch (mLaunched)
            {
            case LAUNCHED_INFO:
                // on n'a pas forcément quitté cette activité avec le bouton annuler
                updateTransmitButton();
                break;
            default:
                break;
            }
            mLaunched = LAUNCHED_NONE;
            
            mWireListView.invalidateViews();
            updateStateButton();
        }
        // Quand on revient de la mise en pause
        else
        {
            if (fromPause) {    // Second appel de onResume
    	        mStatusLaps = 0;    // On rafraichit illico
    	        mStatusDetectHandler.post(mStatusDetectRunnable);
    	    }
        }
	}
	
	/**
	 * Only program or name differences are kept for the next session; otherwise the saved record
	 * for this serial number is removed.
	 */
	@Override
	protected void onDestroy() {
	    if (mOrgProduct.mRD.isProgramDifferent(mCpyProduct.mRD) ||
	    		                               mOrgProduct.mGD.isNameDifferent(mCpyProduct.mGD.getName()))
	        DataManager.saveCurrent(mCpyProduct);
	    else
	        DataManager.dropCurrent(mOrgProduct.mMD.getSN());
	    super.onDestroy();
	}
        
	/**
	 * Offline, the saved copy can be used directly. Online, the device is read first, and a kept
	 * mLastProduct is merged when the PHASE_READ answer arrives.
	 */
	private void initialChoice(boolean keepLast)
	{
        // The saved record is removed as soon as a choice is made; onDestroy writes it again if
        // edits remain.
        DataManager.dropCurrent(mOrgProduct.mMD.getSN());
	    if (!mOrgProduct.mCD.isOnline()) {		    	
            if (keepLast) {
                mCpyProduct = mLastProduct;
                mLastProduct = null;
            }
            
            mListAdapter.setCpyAutomat(mCpyProduct);
            mApp.setCpyProduct(mCpyProduct);    
            mWireListView.invalidateViews();
            updateTransmitButton();
        }
        else
        {
            // Declining to resume nulls mLastProduct so the read answer copies the device values
            // into the copy instead.
            if(!keepLast)    mLastProduct = null;
            // On dégrise le code puis le bouton principal
            showBusy(true);
            requestRead();
        }
	}

	/**
	 * Grays the text of the name, key and Internet buttons, the list rows and the state text;
	 * invalidateViews makes the rows redraw with the new colour.
	 */
	private void setGrayed(boolean gray)
	{
	    int col;
	    
	    if(gray) col = Color.LTGRAY;
	    else col = Color.BLACK;
	    
	    mNameButton.setTextColor(col);
        if (mNewKeyButton != null)
            mNewKeyButton.setTextColor(col);
	    if (mInternetButton != null)
	        mInternetButton.setTextColor(col);

	    mListAdapter.setGrayed(gray);

        mStateTextView.setTextColor(col);
	    mWireListView.invalidateViews();
	}
	
	/**
	 * Enables or disables the buttons that need the device, then grays the screen to match. The
	 * null checks cover the bluetooth-only buttons and the Internet button.
	 */
	protected void setOnLine(boolean onLine)
	{
	    if (mNewKeyButton != null)
	        mNewKeyButton.setEnabled(onLine);
	    if (mInternetButton != null)
	            mInternetButton.setEnabled(onLine);
	    if (mRefreshButton != null)
            mRefreshButton.setEnabled(onLine);
	    mNameButton.setEnabled(onLine);
	    setGrayed(!onLine);
	}
	
	/**
	 * Online, the alert image is shown only when the hour alarm flag is set, and the state text is
	 * built from the original's relay status. Offline, the text shows the disconnected message.
	 */
	protected void updateStateButton()
	{
	    if (mRssiImageView != null) updateRssiImage(mOrgProduct, mRssiImageView);
	    if(mDeviceIsOnline) {
	        mAlertImageView.setVisibility(Button.INVISIBLE);
	        if (mOrgProduct.mGD.getAlarmeHeure()) {
	            mAlertImageView.setBackgroundResource(R.drawable.timealert_animation);
	            mAlertImageView.setVisibility(Button.VISIBLE);
            }
	        mStateTextView.setText(Utilitaires.ChaineStatutRelais(mOrgProduct.mRSD));
	    }
	    else mStateTextView.setText(R.string.deconnecte);
	}
	
	/*****************************
	 *     Traitement des boutons
	 ***************************** 
	 */
	
	public void onClickRefresh(View v) {
	    // The pending callback is removed before posting so that the forced poll does not run
	    // alongside one already scheduled.
	    mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
	    mImmediateStatus = true;
        mWithUpdateLineState = true;
        mStatusDetectHandler.post(mStatusDetectRunnable);
    }
	
	/**
	 * Renames a line in the copy. The row index comes from the parent of the clicked view. Polling
	 * is stopped while the dialog is open and re-posted by cancel, the negative button or the
	 * positive button, but only when online and not on bluetooth.
	 */
	public void onClickNomLigne(View v) {
	    // Arrêt de la boucle de traitement des statuts
	    mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

		int numWire = mWireListView.getPositionForView((View)(v.getParent()));
		final RelayLine lp = mCpyProduct.mRD.mLines[numWire];
		
	    final EditText nomEditText = new EditText(this);
        // Sets the name length limit field: 16 characters for non-bluetooth products, 15 for
        // bluetooth.
        if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
                mMaxLenghtInputFilter = 16;
        else
                mMaxLenghtInputFilter = 15;
        nomEditText.setFocusable(true);
	    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    alert.setTitle(R.string.nomligne);
        alert.setMessage(R.string.changerlenommessage);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if(mOrgProduct.mCD.isOnline() && !WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
            }
        });
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setText(lp.getName());
        nomEditText.setSelection(nomEditText.length());
        alert.setView(nomEditText);
        nomEditText.setFilters(new InputFilter[] {mNameInputFilter});

        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Relance le thread de détection si on n'est pas sous bluetooth
                if(mOrgProduct.mCD.isOnline() && !WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
            }
        });

	    alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = nomEditText.getText().toString();
                // The new name goes into the copy's line, so the program now differs and
                // updateTransmitButton shows Transmit.
                lp.setName(value);
                mWireListView.invalidateViews();
                updateTransmitButton();
                // Relance le thread de détection si on n'est pas sous bluetooth
                if(mOrgProduct.mCD.isOnline() && !WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
                    mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
                }
            });
	    final AlertDialog dlg = alert.show();
	    // On s'assure que pour tout clavier, l'entierté de la boite de dlg est visible
	    nomEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
	}


	/**
	 * Polling is removed here and restored only by mSpanDialogHandler or onActivityResult. If a
	 * span dialog is already open, nothing new opens and polling stays stopped until that dialog
	 * answers.
	 */
	public void onClickParametres(int numWire, int idCheckedRadioButton) {
	    // Arrêt de la boucle de traitement des statuts
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

		mNumWireSelected = numWire;
		if(idCheckedRadioButton == R.id.onRadioButton)
		{
			int time;
			// An ON time of 0 opens the dialog at 24 * 60 = 1440; otherwise the current ON time is
			// proposed.
			if(mCpyProduct.mRSD.getONTime(mNumWireSelected) == 0)
				time = 24 * 60;
			else
				time = mCpyProduct.mRSD.getONTime(mNumWireSelected);                
			if (!mDlgShow) {
	            mDlgShow = true;
	            SpanDialog spanDlg = new SpanDialog(this, mSpanDialogHandler, time, true); 
	            spanDlg.show(); 
			}
		}
		else
		{
   			Intent paramIntent = new Intent(this, WireActivity.class);
   			paramIntent.putExtra("fr.welmevio.solemwf.numWire", mNumWireSelected);
                        paramIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			mLaunched = LAUNCHED_WIRE;		

			// The request code is LAUNCHED_WIRE (2), which is matched by the LAUNCHED_WIRE case in
			// onActivityResult.
			startActivityForResult(paramIntent, mLaunched);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}

	/**
	 * Climbs from the button to its row layout to read the row's radio group. If any parent or the
	 * group is missing, the click is ignored.
	 */
	public void onClickParametres(View v) {
	    // Traitement suivant I.H.
	    View relLayout = (View)(v.getParent()); 
	    if (relLayout != null) {
            View linLayout = (View)(relLayout.getParent());
            if (linLayout != null) {
                RadioGroup rg = (RadioGroup)linLayout.findViewById(R.id.offOnAutoRadioGroup);
                if (rg != null)
                    onClickParametres(mWireListView.getPositionForView(v), rg.getCheckedRadioButtonId());
            }
        }
    }
    public void onClickTransmit(View v) {
    // A valid program stops polling, marks the screen busy and sends the copy; the answer is
    // handled in the PHASE_CONFIG branches. An invalid one shows mErrors instead.
    if(checkAutomat())
    {
        // Arrêt de la boucle de traitement des statuts
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        showBusy(true);
        configRequest();
    }
    else
    {
	    AlertDialog.Builder adb = new AlertDialog.Builder(this);
	    adb.setTitle(R.string.erreurspgm);
	    adb.setMessage(mErrors);
	    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	    		}
			});
	    centerAlertDlg(adb.show());
    	}
    }
    
	public void onClickInfo(View v) {
	    // Set before clickInfo so that onResume refreshes the Transmit button when the info screen
	    // closes.
	    mLaunched = LAUNCHED_INFO;
        clickInfo();
	}
	
    /*******************************************
     * Fonctions de retour d'une autre activité
     ******************************************* 
     */
    @Override    
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
	    // The first case passes its result code back to the caller and closes this screen. Every
	    // request code then reaches the poll restart below, including the one that finishes.
	    switch(requestCode) {
	    
        case 1146439233:
            setResult(1146439233);
            finish();
            break;
            
	    case LAUNCHED_WIRE:
			if(resultCode == Activity.RESULT_OK) {
				mWireListView.invalidateViews();
	            updateTransmitButton();
			}
	        break;
	        
        case InfoActivity.INFO_ACTIVITY:
            if (resultCode == 4478278)
                launchBleDfuActivity(mOrgProduct);
            break;
            
	    default:
	    	break;
	    }

	    // Relance le thread de détection si on n'est pas sous bluetooth
	    if(mOrgProduct.mCD.isOnline() && !WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
	        mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
	}

	
	/********************************
	 *   Fonctions protélées privées
	 ******************************** 
	 */

	protected void updateTransmitButton()
	{
	    // Transmit is shown when the program, the status program or the name differs between the
	    // copies. For example, renaming a line changes mRD, so the button becomes VISIBLE, but it
	    // is disabled while offline.
	    int visibity = View.INVISIBLE;
        
        int oldVisibility = mTransmitButton.getVisibility();
		
		if(mOrgProduct.mRD.isProgramDifferent(mCpyProduct.mRD))
		    visibity = View.VISIBLE;
		else if(mOrgProduct.mRSD.isProgramDifferent(mCpyProduct.mRSD))
		    visibity = View.VISIBLE;
		else if(mOrgProduct.mGD.isNameDifferent(mCpyProduct.mGD.getName()))
		    visibity = View.VISIBLE;
		
		mTransmitButton.setVisibility(visibity);
		
        if (visibity == View.VISIBLE) {
            if(mOrgProduct.mCD.isOnline())
                enableView(mTransmitButton, true);
            else
                enableView(mTransmitButton, false);
        }

        // The overlay follows the button only when its visibility actually changed, so repeated
        // calls do not toggle it.
        if(mApp.getOverlayPreferenceTransmit() && (oldVisibility != mTransmitButton.getVisibility())) {
            mOverlayTextView.setVisibility(mTransmitButton.getVisibility());
            mOverlayCheckBox.setVisibility(mTransmitButton.getVisibility());
        }
	}
	
	/**
	 * Disables every control that could start another request while a request is pending, and
	 * shows or hides the progress indicator.
	 */
	protected void showBusy(boolean busy) {
	    boolean enable;
	    
	    if(busy) enable = false;
	    else enable = true;
	    mInfoButton.setEnabled(enable);
	    mTransmitButton.setEnabled(enable);
	    mNameButton.setEnabled(enable);
	    mNameImgButton.setEnabled(enable);
        if (mNewKeyButton != null)
            mNewKeyButton.setEnabled(enable);
        if (mNewkeyImgButton != null)
            mNewkeyImgButton.setEnabled(enable);
	    mWireListView.setEnabled(enable);
	    if(busy) mInfoMgr.showProgress(this);
	    else mInfoMgr.hide();
	}

	/**
	 * Skipped entirely when the copy's program is reset. Each line in state 2 must have at least
	 * one of its first 8 slots with neither bound at 1440. For example, a line whose 8 slots all
	 * start at 1440 adds "name : " plus the no-start message, and the result is false.
	 */
	private boolean checkAutomat() {
		boolean ok = true;
		mErrors = "";
        int[] from = new  int[1];
        int[] upto = new  int[1];
        
		if(!mCpyProduct.mRD.isReset())
		{
			// vérif que toutes les auto démarrent
			for(int i = 0; i < mCpyProduct.mRD.mLines.length; i++)
			{
				if(mCpyProduct.mRSD.getState(i) == 2)
				{
					int n = 0;
					for(int s = 0; s < 8 && n == 0; s++)
					{
						mCpyProduct.mRD.mLines[i].mSlots[s].getTime(from, upto);
						if(from[0] != 1440 && upto[0] != 1440)
							n++;
					}
					if(n == 0)
					{
						mErrors += String.format("%s : %s", mCpyProduct.mRD.mLines[i].getName(), getString(R.string.sansdemarrage));
					}
				}
			}
		}
		if(mErrors.length() != 0)
	    	ok = false;
		return ok;
	}
	
	/**
	 * Handles a status answer. A snapshot of the copy's status is taken, the received status is
	 * applied to the original (which is saved) and then to the copy, and ON times and line states
	 * are updated before the poll is re-posted.
	 */
	protected void manageStatusAnswer(Bundle resultBundle)
    {
	    setOnLine(true);
	    // Traitement des alarmes sous bluetooth
	    if (WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
	        // On bluetooth, "alarme" equal to "heure" sets the alarm flag on both products, and a
	        // missing value clears it. Any other value leaves the flag unchanged.
	        Bundle infBundle = resultBundle.getBundle("informations");
            if(infBundle != null) {
                String alarm = infBundle.getString("alarme");
                if (alarm != null) {
                    if (alarm.equalsIgnoreCase("heure")) {
                        mOrgProduct.mGD.setAlarmeHeure(true);
                        mCpyProduct.mGD.setAlarmeHeure(true); 
                    }
                }
                else {
                    mOrgProduct.mGD.setAlarmeHeure(false);
                    mCpyProduct.mGD.setAlarmeHeure(false);
                }
            }
	    }
	   
	    // Taken before setStatusRelay overwrites the copy, so that manageUpdateLineState can
	    // restore the user's line states.
	    RelayStatusData rsd = Utilitaires.CopyRelayStatusDataFrom(mCpyProduct.mRSD);
        ArrayList<Bundle> statusArray = resultBundle.getParcelableArrayList("statut");
        if(statusArray != null) {
            Utilitaires.setStatusRelay(mOrgProduct, statusArray);
            DataManager.saveProduct(mOrgProduct, true);
            updateStateButton();
            Utilitaires.setStatusRelay(mCpyProduct, statusArray);
        }
        
        // Update des temps ON sur les rd du produit.
        for(int i = 0; i < 4; i++){
                // Lines that the device reports in state 1 get their remaining time as the copy's
                // ON time. The loop covers exactly 4 lines.
                if(mOrgProduct.mRSD.getState(i) == 1) {
                        int timeleft = mOrgProduct.mRSD.getTimeLeft(i);
                        mCpyProduct.mRSD.setONTime(i, timeleft);
                }
        }
        // Update des lineState sur les rd du produit
        manageUpdateLineState(rsd);
        
        // Relance le thread de detection si on n'est pas sous bluetooth
        if(!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
	}

    /**
     * Either adopts the device's line states (right after a refresh request) or puts back the
     * states the copy had before the status overwrite. The flag is cleared so that only one answer
     * adopts the device states.
     */
    private void manageUpdateLineState(RelayStatusData rsd) {
        for (int i=0; i<4; i++) {
            if (mWithUpdateLineState)
                mCpyProduct.mRSD.mLineState[i] = mOrgProduct.mRSD.mLineState[i];
            else
                mCpyProduct.mRSD.mLineState[i] = rsd.mLineState[i];
        }
        if (mWithUpdateLineState)
            mWithUpdateLineState = false;
    }
	
	/**
	 * Returns false when the answer carries "erreurs": the screen goes offline and plays the
	 * failure sound. Only PHASE_STATUS re-posts the poll; errors in other phases leave polling
	 * stopped.
	 */
	protected boolean manageAnswer(Bundle resultBundle)
	{
	    ArrayList<String> errorsArray;
	    boolean withoutErrors = true;
	    
	    errorsArray = resultBundle.getStringArrayList("erreurs");
	    if (errorsArray != null) {
	    // Erreur venant de la récupération des données
	                // Quelle que soit la phase dans laquelle on a erreur,
	                // on repasse en 'déconnecté'
	                // et en phase statut on redemande l'état
	        withoutErrors = false;
	        mSoundPlayer.playSound(false);
	        setOnLine(false);
	        switch (mPhase) {
            case PHASE_STATUS:
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
                break;
            default:
                break;
            }
	    }
	    else {
			// Traitement de la réponse OK
	        switch(mPhase) {
	        case PHASE_READ:
	            Bundle infoBundle;
	            
                infoBundle = resultBundle.getBundle("informations");
                // Each information field is updated only when present in the answer, so missing
                // keys keep the stored values.
                if (infoBundle!= null) {
                    if (infoBundle.getString("nom") != null)
                        mOrgProduct.mGD.setName(infoBundle.getString("nom"));
                        
                    if (infoBundle.getString("adressemac") != null)
                        mOrgProduct.mMD.setAddress(infoBundle.getString("adressemac"));
                    if (infoBundle.getString("software") != null)
                        mOrgProduct.mMD.setVSoft(infoBundle.getString("software"));
                        
                    if (infoBundle.getString("ssid") != null)
                            mOrgProduct.mGD.setSsidInstall(infoBundle.getString("ssid"));
                    mEnteteTextView.setText(mOrgProduct.mGD.getName());
                }

	            ArrayList<RelayLine> wiresArray = resultBundle.getParcelableArrayList("lignes");
		        if(wiresArray!= null) {
	                // Received lines are copied by index into the original, so the received list
	                // must not be longer than mLines.
	                for(int w = 0; w < wiresArray.size(); w++) {
	                    RelayLine wireOrg = mOrgProduct.mRD.mLines[w];
	                    RelayLine wireRead = wiresArray.get(w);
	                    wireRead.copyFieldsTo(wireOrg);
	                }
	            }
	            DataManager.saveProduct(mOrgProduct, true);
	        	
	        	if(mLastProduct != null) {
	        	            // Resuming merges the saved edits into the copy but takes the status
	        	            // from the device and the address from the original; Transmit is
	        	            // recalculated because the copy may now differ.
	        	            mLastProduct.copyFieldsTo(mCpyProduct);
	        	    		mOrgProduct.copyStatusTo(mCpyProduct);
	        	    		mCpyProduct.mCD.setAddress(mOrgProduct.mCD.getAddress());
	        	    		mLastProduct = null;
	        	    		updateTransmitButton();
	        	    	}
	        	    	else {
	        	    		mOrgProduct.copyFieldsTo(mCpyProduct);
	        	    		mOrgProduct.copyStatusTo(mCpyProduct);
	        	    	}
	        	    	// On continue par la récupération du statut
                        if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())){
                                statusRefresh();
                        }
	    
	            break;
	        case PHASE_STATUS:
	            manageStatusAnswer(resultBundle);
	            break;

	        case PHASE_CONFIG:
	            Bundle infBundle;
	            infBundle = resultBundle.getBundle("informations");
	            // Without an "informations" bundle, the configuration is not committed and nothing
	            // else happens in this branch.
	            if(infBundle != null)
				{
	                // After a successful send, the copy becomes the new original and is saved. ON
	                // times of lines not in state 1 are zeroed, and Transmit is hidden because the
	                // copies now match.
	                mCpyProduct.copyFieldsTo(mOrgProduct);
					DataManager.saveProduct(mOrgProduct, true);
					for(int i = 0; i < mCpyProduct.mRD.mLines.length; i++)
					{
						if(mCpyProduct.mRSD.getState(i) != 1)
							mCpyProduct.mRSD.setONTime(i, 0);
					}
					mTransmitButton.setVisibility(View.INVISIBLE);
					mSoundPlayer.playSound(true);
                    // Ensuite, on redemande le status
                    if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
                            statusRefresh();
                    }
				}
	            break;
	            
	        // The new key reaches the products and the saved file only after the device confirms
	        // it.
	        case PHASE_KEY:
                mSoundPlayer.playSound(true);
                mOrgProduct.mGD.setBluetoothKey(mNewCode);
                mCpyProduct.mGD.setBluetoothKey(mNewCode);
                // Mettre à jour le fichier config
                DataManager.saveProduct(mOrgProduct, true);
                break;
	            
	        default:
	            break;
	        }
	    }
	    // Pour que les modifs se concrétisent
        mWireListView.invalidateViews();
	    return withoutErrors;
	}

	 /******************************************
     * Traitement des cliques à l'écran du code 
     *                  pour http ou tcp
     ****************************************** 
     */
    protected void gereReponseOK() {
        // Activation du bouton après traitement Internet
        if(mInternetChange) {
            mInternetChange = false;
            showBusy(false);
        }
        // Counterpart of manageAnswer used on the HTTP or TCP path. It has no error branch and
        // works on mOrgProduct as already filled, without reading a bundle. PHASE_INFO only saves,
        // updates the header and plays the success sound.
        switch(mPhase) {
        case PHASE_READ:
            mEnteteTextView.setText(mOrgProduct.mGD.getName());
            DataManager.saveProduct(mOrgProduct, true);
            if(mLastProduct != null){
                    mLastProduct.copyFieldsTo(mCpyProduct);
                    mOrgProduct.copyStatusTo(mCpyProduct);
                    mCpyProduct.mCD.setAddress(mOrgProduct.mCD.getAddress());
                    mLastProduct = null;
                    updateTransmitButton();
            }
            else {
                    mOrgProduct.copyFieldsTo(mCpyProduct);
                    mOrgProduct.copyStatusTo(mCpyProduct);
            }
            // On continue par la récupération du statut si on n'est pas sous bluetooth
            if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
                statusRefresh();
            }
            break;
            
        case PHASE_STATUS:
            gereStatusHTTP();
            break;

        case PHASE_CONFIG:
            mCpyProduct.copyFieldsTo(mOrgProduct);
            DataManager.saveProduct(mOrgProduct, true);
            for(int i = 0; i < mCpyProduct.mRD.mLines.length; i++) {
                if(mCpyProduct.mRSD.getState(i) != 1)
                    mCpyProduct.mRSD.setONTime(i, 0);
            }
            mTransmitButton.setVisibility(View.INVISIBLE);
            mSoundPlayer.playSound(true);
            // Ensuite, on redemande le status si pas bluetooth
            if (!WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
                    statusRefresh();
            }
            break;
            
        case PHASE_KEY:
            mSoundPlayer.playSound(true);
            mOrgProduct.mGD.setBluetoothKey(mNewCode);
            mCpyProduct.mGD.setBluetoothKey(mNewCode);
            DataManager.saveProduct(mOrgProduct, true);
            break;
           
        case PHASE_INFO:
            DataManager.saveProduct(mOrgProduct, true);
            mEnteteTextView.setText(mOrgProduct.mGD.getName());
            mSoundPlayer.playSound(true);
            break;

        default:
            break;
        }
        // Pour que les modifs se concrétisent
        mWireListView.invalidateViews();
    }
    
    /**
     * Takes the whole status from the original, including the alarm flag, then applies the same ON
     * time and line state rules as manageStatusAnswer. The poll is re-posted here without a
     * bluetooth check.
     */
    private void gereStatusHTTP() {
        // Si l'on était en déconnecté, dégrisage
        setOnLine(true);

        RelayStatusData rsd = Utilitaires.CopyRelayStatusDataFrom(mCpyProduct.mRSD);
        mOrgProduct.copyStatusTo(mCpyProduct);              // On prend tout
        mCpyProduct.mGD.setAlarmeHeure(mOrgProduct.mGD.getAlarmeHeure());
        updateStateButton();
       
        for(int i = 0; i < 4; i++)
            if(mOrgProduct.mRSD.getState(i) == 1) {
                int timeleft = mOrgProduct.mRSD.getTimeLeft(i);
                mCpyProduct.mRSD.setONTime(i, timeleft);
            }
        manageUpdateLineState(rsd);
        mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
    }

	/**
	 * Resets the status counter before requesting a new status.
	 */
	private void statusRefresh()
	{
	    mStatusLaps = 0;
        requestStatus();
	}

    /*****************************************
     * Fonctions Virtuelles à définir absolument
     * dans les classes dérivées de LighActivity pour
     * une application particulière
     ***************************************** 
    */
    // Appel du protccole particulier
    @Override
    protected void requestRead() {}
    protected void configRequest() {}
    protected void requestStatus() {}
    // Pour la gestion du statut automatique
    @Override
    protected void fonctionRunnableStatusDetect() {
        // Dans requestStatus, il doit y avoir
        //      mStatusDetectHandler.postDelayed(., LightActivity.STATUS_DELAY);
        // assez tôt pour garantir l'application des délais.
        requestStatus();
    }
    // Fonctions virtuelles pour la gestion du Nom V4
    @Override
    protected void trtAvantEcritureNomV4() {
        // Puts the original's name into the copy before the name is written.
        mCpyProduct.mGD.setName(mOrgProduct.mGD.getName());
    }
    @Override
    protected void trtApresEcritureNom(Message msg) {
        // On efface le nom écrit dans mOrgProduct
        // Son nom non écrit ne sera donc pas enregistré
        // dans le fichier et donc, le code verra bien qu'il y a modifs
        if (msg.what == NameDialog.NAME_OK) {
            // Example: if the original was "A" and the dialog wrote "B" into it, after the swap
            // the original holds "A" and the copy holds "B", so isNameDifferent makes Transmit
            // visible.
            String NewName = mOrgProduct.mGD.getName();
            mOrgProduct.mGD.setName(mCpyProduct.mGD.getName());
            mCpyProduct.mGD.setName(NewName);
            mEnteteTextView.setText(mCpyProduct.mGD.getName());
            updateTransmitButton();
            // Mise en route de la phase status
            if (mOrgProduct.mCD.isOnline() && !WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
                statusRefresh();
            }
        }
        else if (msg.what == NameDialog.NAME_CANCEL) {
            updateTransmitButton();
            // Mise en route de la phase status
            if (mOrgProduct.mCD.isOnline() && !WFBLUtils.isBluetooth(mOrgProduct.mMD.getType())) {
                statusRefresh();
            }
        }
    }
    @Override
    protected void ecritLeNom() {
    }
    @Override
    protected void ecritParametresInternet() {
    }
}
