/*
 * Lets the user set the module to on, permanently off, or off for 1 to 15 days, and sends that
 * choice over BLE. populateStates builds the list, and a tap stores the chosen value in mStateNew.
 * updateSendButton shows the send button only while that choice differs from the product's stored
 * off state. onClickSend queues a manual on or off request followed by a status request, then
 * opens a BleManager. mBleHandler runs the queue once connected, applies the parsed status back to
 * the product and list, and retries or asks the user after connect timeouts.
 */
package fr.welmevio.solemwf;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.com.BinTapNose;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

public class OnOffNrActivity extends BaseActivity {

	private OffDaysListAdapter mListAdapter;

	private InfoManager mInfoMgr = new InfoManager(this);
	private BleManager mBleManager;
	private BinTapNose mBinTapNose = new BinTapNose();

	private App mApp;
	private Product mOrgProduct;

	private TextView mOverlayTextView;
	private CheckBox mOverlayCheckBox;
	private Button mSendButton;
	private ListView mStatesListView;

	/**
	 * Requests of the current send, in order; the handler walks it again to know how many result
	 * keys to collect and passes it to getResultBundle alongside the responses.
	 */
	private ArrayList<byte []> mRequests = new ArrayList<byte[]>(1);

	/**
	 * Parallel arrays filled by populateStates: index i holds the label and the off-state value
	 * shown on row i.
	 */
	String mStates[];
	int mStatesValues[];
	/**
	 * Selection not yet confirmed by the module; it is compared with mISD.getOffState() to decide
	 * whether there is anything to send.
	 */
	int mStateNew;
	/**
	 * Connect timeouts counted since the last onClickSend, which resets it to 0.
	 */
	private int mNbConnect = 0;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onoffnr_activity);

		mApp = (App)getApplication();
		mOrgProduct = mApp.getOrgProduct();

		Typeface comicBd = Typeface.createFromAsset(getAssets(), "comicbd.ttf");
		mOverlayTextView = (TextView)findViewById(R.id.overlayTextView);
		mOverlayTextView.setTypeface(comicBd);
		mOverlayCheckBox = (CheckBox)findViewById(R.id.overlayCheckBox);
		mOverlayTextView.setVisibility(View.INVISIBLE);
		mOverlayCheckBox.setVisibility(View.INVISIBLE);
		mSendButton = (Button)findViewById(R.id.sendButton);
		mSendButton.setVisibility(View.INVISIBLE);

        mStatesListView = (ListView)findViewById(R.id.statesListView);
        populateStates();
        mListAdapter = new OffDaysListAdapter(this, R.layout.offdays_listitem, mStates, mStatesValues);
        mStatesListView.setAdapter(mListAdapter);
        mStatesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            	handleListClick(position);
            }
        });
        // Seeds the adapter with the permanent-off value before setOnOff replaces it with the
        // product's stored off state.
        mListAdapter.setState(255);
        setOnOff(mOrgProduct.mISD.getOffState());
	}


	public void onPause()
	{
		// Ends any open connection and re-enables the list, so leaving mid-transfer does not leave
		// the list disabled on return.
		stopBleManager(true);
		mInfoMgr.hide();
		mStatesListView.setEnabled(true);
        super.onPause();
	}


	// met à jour l'état affiché par la liste
	private void setOnOff(int state)
	{
		mListAdapter.setState( state );
	}


	// gère le click individuel sur les objets de liste
	private void handleListClick (int position )
	{		
		// Row index maps to the value stored in mStatesValues: row 0 gives 0, row 1 gives 255, and
		// row n≥2 gives n-1 days, e.g. row 5 gives 4 and row 16 gives 15.
		if( position == 0)
		{
			// ON
			mStateNew = 0;
		}
		else if( position == 1 )
		{
			// OFF permanent
			mStateNew = 255;
		}
		else
		{
			// OFF X jour(s)
			mStateNew = position - 1;
		}

		mListAdapter.setState( mStateNew );
		mStatesListView.invalidateViews();
		setOnOff( mStateNew );
		updateSendButton();
	}


	private void populateStates()
	{

		// 17 rows: on, permanent off, then off for 1 through 15 days.
		mStates = new String[17];
		mStatesValues = new int [17];

		// On
		mStates[0] = getString(R.string.on);
		mStatesValues[0] = 0;

		// Off permanent
		mStates[1] = String.format("%s %s", getString(R.string.off), getString(R.string.permanent) );
		mStatesValues[1] = 255;

		// Off 1 jour
		mStates[2] = String.format("%s 1 %s", getString(R.string.off), getString(R.string.jour));
		mStatesValues[2] = 1;

		// Off 2 .. 15 jours
		for( int i = 3; i <= 16; i++)
		{
			mStates[i] = String.format("%s %d %s", getString(R.string.off), i-1, getString(R.string.jours));
			mStatesValues[i] = i-1;
		}
	}


	private void updateSendButton()
	{
		int oldVisibility = mSendButton.getVisibility();

		// Selecting the row matching the current stored state hides the button again.
		if (mStateNew != mOrgProduct.mISD.getOffState())
			mSendButton.setVisibility(View.VISIBLE);
		else
			mSendButton.setVisibility(View.INVISIBLE);

		if ( mSendButton.getVisibility() == View.VISIBLE)
		{
			// The button stays visible but disabled while the product is offline.
			if ( mOrgProduct.mCD.isOnline() )
				enableView(mSendButton,true);
			else
				enableView(mSendButton,false);
		}

		// The overlay follows the button only when the preference is set and visibility actually
		// changed, so it appears when the button appears and hides when it disappears.
		if ( mApp.getOverlayPreferenceTransmit() == true && oldVisibility != mSendButton.getVisibility())
		{
			mOverlayTextView.setVisibility(mSendButton.getVisibility());
			mOverlayCheckBox.setVisibility(mSendButton.getVisibility());
		}
	}


	public void onClickSend(View v) 
	{
		mInfoMgr.showTransmit(this);
		mStatesListView.setEnabled(false);
		mRequests.clear();

		// 0 sends the manual-on request; any other value, including 255, is passed as the off
		// duration.
		if (mStateNew == 0)
			mRequests.addAll(mBinTapNose.manualOnRequest(mOrgProduct.mMD.getNbOut()));
		else
			mRequests.addAll(mBinTapNose.manualOffRequest(mStateNew,mOrgProduct.mMD.getNbOut()));

		// The status request goes last so its reply carries the state after the command has been
		// applied.
		mRequests.addAll(mBinTapNose.statusRequest(mOrgProduct.mMD.getNbOut()));

		mNbConnect = 0;
		mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
	}


	public void onClickOverlay(View v)
	{
		// close on touching Overlay
		mOverlayTextView.setVisibility(View.INVISIBLE);
		mOverlayCheckBox.setVisibility(View.INVISIBLE);

		// Ticking the box clears the preference, so updateSendButton stops showing the overlay
		// afterwards.
		if (mOverlayCheckBox.isChecked())
			mApp.setOverlayPreferenceTransmit(false);
	}


	protected Handler mBleHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case BleManager.BLE_MANAGER_CONNECTED:
				// Requests are only executed once the connection is reported, never at
				// construction time.
				mBleManager.execRequests(mRequests);
				break;
			case BleManager.BLE_MANAGER_SUCCESS:
			{
				mInfoMgr.hide();
				Bundle data = msg.getData();
				// Results arrive keyed blemanager_result_0, _1, …; collection stops at the first
				// missing index, so reponses always lines up with the leading requests.
				ArrayList<byte[]> reponses = new ArrayList<byte[]>(3);

				// On rassemble les réponses reçues pour chaque requête
				for (int i = 0 ; i < mRequests.size(); i++)
				{
					String reponse = String.format("blemanager_result_%d", i);

					if (data.containsKey(reponse))
						reponses.add(data.getByteArray(reponse));
					else
						break;
				}

				// The connection is closed before parsing, so it is released whichever branch
				// follows.
				stopBleManager(true);
				Bundle resultats = mBinTapNose.getResultBundle(mRequests,reponses);
				ArrayList<String> errArray = resultats.getStringArrayList("erreurs");

				if (errArray != null)
				{
					// Il s'est produit un erreur lors de la communication avec le module
					mSoundPlayer.playSound(false);
				}
				else
				{
					// Pas d'erreur : sauvegarde des nvl valeurs
					Bundle infobundle = resultats.getBundle("informations");
					if (infobundle != null)
					{
						// A present "alarme" equal to "heure" sets the hour alarm, any other
						// non-null value leaves the flag unchanged, and an absent key clears it.
						String alarme = infobundle.getString("alarme");
						if ( alarme != null)
						{
							if (alarme.equalsIgnoreCase("heure"))
								mOrgProduct.mGD.setAlarmeHeure(true);
						}
						else
							mOrgProduct.mGD.setAlarmeHeure(false);
					}
					Bundle statutbundle = resultats.getBundle("statut");
					if (statutbundle != null)
					{
						mSoundPlayer.playSound(true);
						Utilitaires.setStatusIrrigation(mOrgProduct,statutbundle);
						// The selection is reset from the product's updated state, so the send
						// button hides once the module reports the requested value.
						mStateNew = mOrgProduct.mISD.getOffState();
						setOnOff( mStateNew );
						updateSendButton();
					}
				}
				mStatesListView.setEnabled(true);
				break;
			}
			case BleManager.BLE_MANAGER_FAILURE:
			// Both cases end the attempt the same way, and updateSendButton recomputes the button
			// so the user can resend.
			case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:
			{
				mInfoMgr.hide();
				stopBleManager(true);
				mSoundPlayer.playSound(false);
				mStatesListView.setEnabled(true);
				updateSendButton();
				break;
			}
			case BleManager.BLE_MANAGER_CONNECT_TIMEOUT:
			{
				mNbConnect++;
				// Timeouts 1–3 and 5–6 reconnect automatically; the 4th asks the user to stop or
				// continue, and from the 7th on only a stop dialog is shown.
				if (mNbConnect == 4)
					showMsgBleTimeout1(new Runnable() {
						public void run() {
							bleTimeoutStop();
						}},
						new Runnable() {
							public void run() {
								bleTimeoutContinue();
							}
						});
				else if (mNbConnect < 7)
					(new Handler()).post(new Runnable() 
				       {
				           public void run() 
				           {
				        	   bleTimeoutContinue();
				           }
				       });
				else 
					showMsgBleTimeout2( new Runnable() {
						public void run() {
							bleTimeoutStop();
						}});
				
				break;
			}
			default:
				break;
			}
		}
	};


	/**
	 * endConnection runs only when resetConnect is true; the reference is dropped either way so a
	 * later call does nothing.
	 */
	private void stopBleManager(Boolean resetConnect)
	{
		if (mBleManager != null)
		{
			if (resetConnect)
				mBleManager.endConnection();

			mBleManager = null;
		}
	}
	
	
	private void bleTimeoutContinue()
	{
		// The timed-out manager is dropped without endConnection before a new one is opened with
		// the same device and argument as onClickSend.
		stopBleManager(false);
	    mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
	}
	
	private void bleTimeoutStop()
	{
		mInfoMgr.hide();
		// Restores the list and stops the transfer indicator without touching mStateNew, so the
		// send button stays available.
		stopBleManager(false);
		mSoundPlayer.playSound(false);
		mStatesListView.setEnabled(true);
	}
}
