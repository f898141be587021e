/*
 * Collects a network name, a security choice (none, or WPA2 with a password of at least 8
 * characters) and a channel from 1 to 11, then sends them to the product. The installeProduithttp
 * extra picks the route. One route sends an XML command over TCP through TcpManager on its own
 * thread, answered through accessHandler; the other writes an InstalleWFEnAP through
 * mApp.mHTTPLink, answered through HTTPAccessHandler. Radio clicks set mSecType and minPwdLength,
 * onClickWifi stores mSsidName and mSsidPwd, and sendInstall and startLastActivity read them
 * later. Either handler hides the info message and plays a success or failure sound; on success it
 * saves the product and opens LastActivity.
 */
package fr.welmevio.solemwf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import fr.welmevio.httplink.InstalleWFEnAP;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlInstall;

import java.util.ArrayList;

public class AccessActivity extends BaseActivity
		implements AdapterView.OnItemSelectedListener {

	private Bundle mInfoBundle;
	private String mIpAddress;
	private String mProductName;

	private EditText mSsidEditText;
	private String mSsidName;
	private EditText mPwdEditText;
	private String mSsidPwd = "";
	private RadioButton mNoneRadioButton;
	private RadioButton mWpa2RadioButton;
	/**
	 * 0 with no security and 8 with WPA2; it only drives the red or black password colour, while
	 * onClickWifi checks the WPA2 button against a literal 8.
	 */
	private int minPwdLength = 0;
	private TextView mPwdTextView;

	private Spinner mChannelSpinner;
	private ArrayList<String> mChannelsArrayList;
	/**
	 * 1-based channel from the canal extra; the spinner position is one less, so canal 6 selects
	 * position 5.
	 */
	private int mSuggestedChannel;

	private TcpManager mTcpMgr;
	private XmlInstall mXmlInstall;
	private InfoManager mInfoManager;
	
	/**
	 * Sent as securite: "" for no security, "WPA2" once the WPA2 button is checked.
	 */
	private String mSecType = "";
	// Installation du produit via HTTP
	private boolean mInstallationProduitHTTP = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.access_activity);
		// Set window behaviour
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Create
		mInfoManager = new InfoManager(this);
		// Bundle
		Bundle bundleFromScanActivity = getIntent().getExtras();
		// The starting Intent must carry extras, since the bundle is used directly; a missing key
		// reads as null, 0 or false.
		mIpAddress = bundleFromScanActivity.getString("fr.welmevio.solemwf.ip");
		mInfoBundle = bundleFromScanActivity.getBundle("fr.welmevio.solemwf.info");
		mSuggestedChannel = bundleFromScanActivity
				.getInt("fr.welmevio.solemwf.canal");
		mProductName = bundleFromScanActivity.getString("fr.welmevio.solemwf.nom");
		// false, which is also the value when the key is absent, selects the TCP route in
		// sendInstall.
		mInstallationProduitHTTP = bundleFromScanActivity.getBoolean("fr.welmevio.solemwf.installeProduithttp");
		// UI
		mXmlInstall = new XmlInstall();
		mSsidEditText = (EditText) findViewById(R.id.ssidEditText);
		mSsidEditText.setOnEditorActionListener(actionDone);
		mSsidEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		InputFilter[] ssidFilterArray = new InputFilter[1];
		ssidFilterArray[0] = mSsidInputFilter;
		mSsidEditText.setFilters(ssidFilterArray);
		mPwdTextView = (TextView) findViewById(R.id.pwdTextView);
		mPwdEditText = (EditText) findViewById(R.id.pwdEditText);
		mPwdEditText.addTextChangedListener(pwdChanged);
		mPwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		InputFilter[] pwdFilterArray = new InputFilter[1];
		pwdFilterArray[0] = mPwdInputFilter;
		mPwdEditText.setFilters(pwdFilterArray);
		mNoneRadioButton = (RadioButton)findViewById(R.id.radio_aucune);
		mWpa2RadioButton = (RadioButton)findViewById(R.id.radio_wpa2);
		//Valeurs par défaut 
		mNoneRadioButton.setChecked(true);
		mPwdTextView.setVisibility(View.INVISIBLE);
		mPwdEditText.setVisibility(View.INVISIBLE);
		
		// End UI
		mChannelSpinner = (Spinner) findViewById(R.id.channelSpinner);
		// Array channels
		mChannelsArrayList = new ArrayList<String>();
		// add 11 channels to list
		for (int idx = 0; idx < 11; idx++) {
			// get string
			String channelString = getString(R.string.channel);
			// Eleven entries; the entry at position p is labelled with channel p + 1, so position
			// 0 shows the channel string followed by 1.
			mChannelsArrayList.add(String.format("%s %d", channelString,
					idx + 1));
		}
		// Adapter
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				R.layout.solemwf_spinner_item, mChannelsArrayList);
		spinnerAdapter.setDropDownViewResource(R.layout.solemwf_dropdown_item);
		mChannelSpinner.setAdapter(spinnerAdapter);
		mChannelSpinner.setSelection(mSuggestedChannel - 1, true);
	}

	/**
	 * Called with the clicked button. A change is applied only when that button ends up checked,
	 * and each branch sets mSecType, the password row's visibility and minPwdLength together.
	 */
	public void onRadioButtonClicked(View view)
	{
		boolean checked = ((RadioButton) view).isChecked();
		switch(view.getId())
		{
			case R.id.radio_aucune:
				if(checked)
				{
					mSecType = "";
					mPwdTextView.setVisibility(View.INVISIBLE);
					mPwdEditText.setVisibility(View.INVISIBLE);
					minPwdLength = 0;
				}
				break;
			case R.id.radio_wpa2:
				if(checked)
				{
					mSecType = "WPA2";
					mPwdTextView.setVisibility(View.VISIBLE);
					mPwdEditText.setVisibility(View.VISIBLE);
					mPwdEditText.setHint(R.string.aumoins8);
					minPwdLength = 8;
				}
				break;
		}
	}

	/*************************************************************************/
	/**
	 * On installe le SSID, la sécurité, le mot de passe et le canal du produit.
	 */
	public void onClickWifi(View v) {
		// Checks run in order. An empty SSID shows manquessid. WPA2 with a password under 8 UTF-16
		// chars, such as "abc", shows manquemotdepasse. Anything else, including any password when
		// no security is chosen, goes to sendInstall.
		mSsidName = mSsidEditText.getText().toString();
		if (mSsidName.length() != 0) {
			mSsidPwd = mPwdEditText.getText().toString();
			if (mWpa2RadioButton.isChecked() && mSsidPwd.length() < 8) {
				mInfoManager.showMessage(this, R.string.manquemotdepasse);
			} else {
				// On envoie au produit le nom du réseau wifi, le channel, etc
				sendInstall();
			}
		} else
			mInfoManager.showMessage(this, R.string.manquessid);
	}

	private void sendInstall() {
		if(!mInstallationProduitHTTP)
		{
			// The channel is the spinner position plus one, as text: position 5 gives "6".
			String channel = String
				.format("%d", mChannelSpinner.getSelectedItemPosition() + 1);
			Bundle setNewApParamBundle = new Bundle(6);
			setNewApParamBundle.putString("numeroserie",
					mInfoBundle.getString("numeroserie"));
			setNewApParamBundle.putString("nom", mProductName);
			setNewApParamBundle.putString("ssid", mSsidName);
			setNewApParamBundle.putString("canal", channel);
			setNewApParamBundle.putString("securite", mSecType);
			setNewApParamBundle.putString("motdepasse", mSsidPwd);
			String xmlCommand = mXmlInstall.apRequest(setNewApParamBundle);
			// A new TcpManager per send reports to accessHandler; it runs on a new thread so the
			// network exchange stays off the UI thread.
			mTcpMgr = new TcpManager(accessHandler, mIpAddress);
			mTcpMgr.setCommand(xmlCommand, new int[] { 1000, 2000, 4000 });
			Thread tcpThread = new Thread(mTcpMgr);
			tcpThread.start();
		}
		else
		{	
			InstalleWFEnAP newInstall = new InstalleWFEnAP(); 
			// The HTTP route takes the MID from mApp.mWFInst and sends the channel as an int, one
			// more than the spinner position.
			newInstall.mMID = mApp.mWFInst.mMID;
			newInstall.mNom = mProductName;
			newInstall.mSSID=mSsidName;
			newInstall.mSecurite = mSecType;
			newInstall.mCanal=mChannelSpinner.getSelectedItemPosition()+1;
	
			newInstall.mPWD = mSsidPwd;
	
			mApp.mHTTPLink.EcritInstallationAP(HTTPAccessHandler,newInstall);
		}

	}

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's Looper and
	 * may touch views.
	 */
	protected Handler accessHandler = new Handler() {
		public void handleMessage(Message msg) {
			// No more message
			mInfoManager.hide();
			// Starts true, so a message code outside the switch still plays the success sound;
			// only the three listed codes force failure.
			boolean success = true;
			switch (msg.what) {
			case 5524737: {
				// Get
				Bundle infoBundle = msg.getData();
				// Get string containing xml
				String info = infoBundle.getString("answer");
				// Parse
				infoBundle = mXmlInstall.parseXml(info);
				// Get errors
				ArrayList<String> errors = infoBundle
						.getStringArrayList("erreurs");
				// Success means the parsed answer has no erreurs list; otherwise only its first
				// entry is shown.
				success = (errors == null);
				// Success ?
				if (success) {
					// start Le dernier menu
					startLastActivity();
				} else {
					// Fetch error message
					String message = errors.get(0);
					mInfoManager.showMessage(mThisActivity, message);
				}
			}
				break;
			case 5524738:
			case 5524753:
			case 5524754:
				success = false;
				break;
			}
			mSoundPlayer.playSound(success);
			// Cleared after every message, whatever its code.
			mTcpMgr = null;
		}
	};

	protected Handler HTTPAccessHandler = new Handler() {
		public void handleMessage(Message msg) {
			// No more message
			mInfoManager.hide();

			// Defaults to failure, and only urlaction 3 with resultat 1 succeeds. Any other
			// urlaction, or missing keys that read as 0, plays the failure sound with no message.
			boolean success = false;
			// Handle message
			Bundle aBundle = msg.getData();
			int URL = aBundle.getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
			int resultat = aBundle.getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);

			// Résultat ?
			if (URL == 3) {
				if (resultat == 1)
				// Ecriture réussie
				{
					success = true;
					startLastActivity();
				} else {
					mInfoManager.showMessage(mThisActivity, R.string.echectransmit);
				}
			}
			mSoundPlayer.playSound(success);
		}
	};

	/*******************/
	/* Spinner channel */
	/*******************/
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// Not used
	}

	/**
	 * Hides the keyboard when the user presses the done action.
	 */
	private TextView.OnEditorActionListener actionDone = new TextView.OnEditorActionListener() {
		// Returns true only for the Done action, which hides the keyboard; other actions are left
		// to the default handling.
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				hideKeyboard();
				handled = true;
			}
			return handled;
		}
	};

	/**
	 * Uses the focused view's window token, so a view must have focus.
	 */
	private void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Saves the product with the name and SSID sent and marks the setup as done. The SSID is shown in the
	 * middle text.
	 */
	private void startLastActivity() {
		// On sauvegarde le produit courant, avec son nom et son reseau wifi
		mApp.getOrgProduct().mGD.setName(mProductName);
		mApp.getOrgProduct().mGD.setSsidInstall(mSsidName);
		// Saving happens before LastActivity starts, so the stored product already carries the new
		// name and SSID.
		DataManager.saveProduct(mApp.getOrgProduct(), true);
		// Sauvegarde que l'on est déjà passé
		DataManager.setBeenHere();
		// start new activity
		Intent lastActIntent = new Intent(this, LastActivity.class);
		// Info
		lastActIntent.putExtra("fr.welmevio.solemwf.tete",
				getString(R.string.fininstalltete));
		lastActIntent.putExtra("fr.welmevio.solemwf.milieu", mSsidName);
		lastActIntent.putExtra("fr.welmevio.solemwf.pied",
				getString(R.string.fininstallpied));
		// Go
		startActivity(lastActIntent);
		// Animation
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	// Colore le mot de passe en rouge tant qu'il est trop court
	private TextWatcher pwdChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
		@Override
		public void afterTextChanged(Editable s) {
			// Reads the field's current text rather than s; with no security minPwdLength is 0, so
			// the text always stays black.
			String pwd = mPwdEditText.getText().toString();
			if (utf8Length(pwd) < minPwdLength)
				mPwdEditText.setTextColor(0xFFFF0000);
			else
				mPwdEditText.setTextColor(0xFF000000);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	};
}
