package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.httplink.InstalleWFEnClient;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlInstall;

import java.util.ArrayList;

/**
 * Quatrieme activite Effectue l'installation du produit sur le reseau WiFi
 * selectionne
 * 
 */
public class ClientActivity extends BaseActivity {

	public static final int NET_USE = 1117;

	private ListView 		mHotspotsListView;
	private Bundle[]		mHotspotsBundle;
	private InfoManager		mInfoManager;
	private TcpManager		mTcpMgr;
	private String			mSsidName;
	private String			mSidPwd = "";
	private String			mValidPassword;
	private int 			mSelectedHotspot = -1;
	private Bundle			mInfoBundle;
	private String			mIpAddress;
	private XmlInstall		mXxmlInstall;
	private String			mProductName;
	private boolean			mPwdIsForWep;
	private boolean			mInstallationProduitHTTP;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_activity);

		mInfoManager = new InfoManager(this);

		// La liste des reseaux proposes
		mHotspotsListView = (ListView) findViewById(R.id.hotspotsList);

		// Recuperation des extras
		Bundle extras = getIntent().getExtras(); 
		// The "ip", "info" and "nom" extras are only read by the XML path and the final screen;
		// the HTTP path takes its product ids from mApp.mWFInst.
		mIpAddress = extras.getString("fr.welmevio.solemwf.ip");
		mInfoBundle = extras.getBundle("fr.welmevio.solemwf.info");
		mProductName = extras.getString("fr.welmevio.solemwf.nom");
		mInstallationProduitHTTP = extras.getBoolean("fr.welmevio.solemwf.installeProduithttp");

		// Two exclusive modes: XML uses the hotspot bundles passed in the intent; HTTP uses
		// mApp.mWFInst.listeHotSpots. Every later branch must test the same flag.
		if (mInstallationProduitHTTP == false) {
			// Installation xml
			mXxmlInstall = new  XmlInstall();
			ClientAdapterXML adapter;
			ArrayList<Bundle> bundles = extras.getParcelableArrayList("fr.welmevio.solemwf.hotspots")  ;
			mHotspotsBundle = new Bundle[bundles.size()];

			for (int i = 0 ; i < bundles.size() ; i++ ) {
				mHotspotsBundle[i] = bundles.get(i);
				// Start with no row checked; ClientAdapterXML reads "checked" from these same
				// bundles.
				mHotspotsBundle[i].putInt("checked", 0);
			}
			adapter = new ClientAdapterXML(this,R.layout.client_listitem,mHotspotsBundle);
			mHotspotsListView.setAdapter(adapter);    
		} else {
			// Installation via http
			mXxmlInstall = null;

			ClientAdapterHTTP adapter = new ClientAdapterHTTP(this,R.layout.client_listitem,mApp.mWFInst.listeHotSpots);
			mHotspotsListView.setAdapter(adapter);    

		}


		// Listener de l'adapter
		mHotspotsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Si ce reseau n'est pas deja selectionne
				if (position != mSelectedHotspot) {

					String sec;
					// Recuperation de la securite
					if (mInstallationProduitHTTP == false) {
						sec = mHotspotsBundle[position].getString("securite");
					} else {
						sec = mApp.mWFInst.listeHotSpots.get(position).mSecurite; 
					}

					// Si pas besoin de mot de passe
					if ((sec.contains("SANS")) || (sec.contains("NONE"))) {
						mSelectedHotspot = position;
						mSidPwd = "";

						checkHotspot();

					} else {

						// Demande le mot de passe
						handlePassword(position);

					}

				}

			}

		});


	}



	/**
	 * Click sur le bouton d'emission
	 * 
	 * @param v
	 */
	public void onClickWifi(View v) {

		// Une donnee a ete selectionnee ?
		if (mSelectedHotspot >= 0) {	
			// oui, on envoie l'info
			sendInstall();
		} else {
			// Pas de selection
			mInfoManager.showMessage(this, R.string.prmincomplet);
		} 

	}



	/**
	 * Emission des params Wifi vers le produit
	 * 
	 */
	private void sendInstall() {

		if (mInstallationProduitHTTP == false) {

			mInfoManager.showTransmit(this);

			// Construction du bundle pour l'echange
			Bundle clientBundle = new Bundle(6);
			clientBundle.putString("numeroserie",mInfoBundle.getString("numeroserie")); //numero de serie
			clientBundle.putString("nom",mProductName);
			clientBundle.putString("ssid",mSsidName);
			clientBundle.putString("motdepasse",mSidPwd);


			// The bundle keys above must match what XmlInstall.clientRequest reads.
			String xmlCommand = mXxmlInstall.clientRequest(clientBundle);

			// Si le WF doit etre xmlise
			mApp.mbXMLLastInstalledWF = true;

			//Initialisation du manager tcp avec le handler
			mTcpMgr = new TcpManager(clientHandler,mIpAddress);
			mTcpMgr.setCommand(xmlCommand,new int[]{1000, 2000, 4000});

			//Demarrage de la tache asynchrone
			Thread tcpThread = new Thread(mTcpMgr);
			// TcpManager runs off the UI thread and reports through clientHandler, which was
			// created on the main thread and so runs there.
			tcpThread.start();

		} else {

			mInfoManager.showProgress(mThisActivity);

			// Creation du msg http 
			InstalleWFEnClient forInstall = new InstalleWFEnClient();
			forInstall.mMID = mApp.mWFInst.mMID;
			forInstall.mMSN = mApp.mWFInst.mMSN;
			forInstall.mName = mProductName;
			forInstall.mSSIDName = mSsidName;
			forInstall.mPWD = mSidPwd;
			mApp.mHTTPLink.EcritInstallationClient(HTTPClientHandler, forInstall);
		}
	}



	/**
	 * Retour du serveur tcp/ip
	 * 
	 */
	protected Handler clientHandler =  new Handler() {

		@Override
		public void handleMessage(Message msg) {

			mInfoManager.hide();
			boolean outcome = true;

			switch (msg.what) {
			case 5524737:

				String xmlData = msg.getData().getString("answer");
				// A reply without an "erreurs" list counts as success; otherwise only the first
				// error is shown.
				ArrayList<String> errorsArray = mXxmlInstall.parseXml(xmlData).getStringArrayList("erreurs");

				if (errorsArray == null) {
					//Pas d'erreur
					launchLastActivity();				
				} else {
					outcome = false;
					String err = errorsArray.get(0);

					mInfoManager.showMessage(mThisActivity, err);
				}

				break;

			// Echec de l'echange
			case 5524738:
			case 5524753:
			case 5524754:
				outcome = false;
				break;
			}

			// Son de fin
			mSoundPlayer.playSound(outcome);

			// A new TcpManager is built for each send, so the old one is dropped once its reply is
			// handled.
			mTcpMgr = null;
		}

	};



	/**
	 * Retour du serveur http
	 * 
	 */
	protected Handler HTTPClientHandler =  new Handler() {


		@Override
		public void handleMessage(Message msg) {

			mInfoManager.hide();


			boolean success = false;

			// Both keys default to 0, so a message missing either one counts as failure.
			int URL = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);

			int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0 );

			switch ( URL ) {

			// Ecriture de l'installation client
			case 3 :
				// Only resultat 1 counts as success for the client install write (action 3).
				if (resultat == 1) {
					success = true;
					launchLastActivity();
				} else {
					mInfoManager.showMessage(mThisActivity, R.string.echectransmit);
					success = false;
				}
				break;

				
				
			default:
				success = false;
			}

			


			//Son de fin
			mSoundPlayer.playSound(success);

		}

	};






	/**
	 * Coche le reseau selectionne et memorise son nom
	 */
	private void checkHotspot() {


		// Requires a valid mSelectedHotspot. Exactly one row ends up flagged.
		if (mInstallationProduitHTTP == false) {

			// On memorise le reseau wifi
			mSsidName = new String(mHotspotsBundle[mSelectedHotspot].getString("ssid"));

			// Check du reseau selectionne
			for (int i = 0; i < mHotspotsBundle.length ; i++) {
				if (i == mSelectedHotspot) {
					mHotspotsBundle[i].putInt("checked", 1);
				} else {
					mHotspotsBundle[i].putInt("checked", 0);
				}
			}
		} else {


			// On memorise le reseau wifi
			mSsidName = mApp.mWFInst.listeHotSpots.get(mSelectedHotspot).mSSID;

			for (int i = 0 ; i < mApp.mWFInst.listeHotSpots.size() ; i++ ) {
				if (i == mSelectedHotspot) {
					mApp.mWFInst.listeHotSpots.get(i).mbChecked = true;
				} else {
					mApp.mWFInst.listeHotSpots.get(i).mbChecked = false;
				}
			}


		}
		// Update listview
		mHotspotsListView.invalidateViews();

	}



	/**
	 * Gere la dialog box pour demander le mot de passe de la connexion selectionnee
	 * 
	 */
	private void handlePassword(final int index) {


		String ssidName;
		String sec;

		if (mInstallationProduitHTTP == false) {
			// Recuperation de la securite
			sec = mHotspotsBundle[index].getString("securite");
			// Recuperation du nom
			ssidName = new String(mHotspotsBundle[index].getString("ssid"));
		} else {
			sec = mApp.mWFInst.listeHotSpots.get(index).mSecurite;
			ssidName = mApp.mWFInst.listeHotSpots.get(index).mSSID;
		}


		// Must be set before the dialog's text watcher calls verifyPassword, which picks its rules
		// from it.
		mPwdIsForWep = sec.equalsIgnoreCase("WEP");

		//Inflate de la vue de la boite de dialogue pour la saisie du mdp
		LayoutInflater factory = LayoutInflater.from(this);
		final View  alertDialogView = factory.inflate(R.layout.pwd_dlg, null);
		TextView pwdTextView = (TextView) alertDialogView.findViewById(R.id.pwdTextView);
		final EditText pwdEditText = (EditText) alertDialogView.findViewById(R.id.pwdEditText);
		pwdTextView.setText(ssidName);


		//Creation de la boite de dialogue
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		adb.setView(alertDialogView);
		adb.setTitle(R.string.motdepasse);

		//Un bouton
		adb.setPositiveButton(R.string.valider,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The selection only changes on validation. Cancelling leaves the previous
				// selection and its password in place.
				mSelectedHotspot = index;
				// OK is enabled only after the last verifyPassword call passed, so this holds the
				// converted value, such as hex for a 5 or 13 character WEP key.
				mSidPwd = mValidPassword;

				// Check du reseau
				checkHotspot();

			}
		});
		//Un autre bouton
		adb.setNegativeButton(R.string.annuler,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// getButton returns null until the dialog is shown, so the button is set up after show().
		final AlertDialog ad = adb.show();

		// On affiche le clavier
		ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// Setup du bouton valider
		Button okBtn = ad.getButton(AlertDialog.BUTTON_POSITIVE);
		// The field starts empty, and empty is never valid. The watcher enables OK once the text
		// passes.
		okBtn.setEnabled(false);


		//observateur de saisie dans le champ EditText
		pwdEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {		
			}

			@Override
			public void afterTextChanged(Editable s) {

				Button okButton = ad.getButton(AlertDialog.BUTTON_POSITIVE);

				if (verifyPassword(pwdEditText.getText().toString())) {
					okButton.setEnabled(true);
				} else {
					okButton.setEnabled(false);
				}

			}	       
		});  

	}



	/**
	 * Verification du mot de passe
	 * 
	 * @param pwd Mot de passe
	 * @return true si le mot de passe est bon
	 */
	private boolean verifyPassword(String pwd){

		// Cleared first, so any rejected input leaves an empty password.
		mValidPassword = "";

		// WEP
		if (mPwdIsForWep == true) {

			// Length is counted in chars, but the range check runs on the encoded bytes. A
			// non-ASCII char gives negative bytes, which fail the test below 32.
			if (pwd.length() == 5 || pwd.length() == 13) {
				// 01 7F
				byte[] octets = pwd.getBytes();

				for (int i = 0 ; i < octets.length ; i++) {
					if ((octets[i] < 32) || (octets[i] > 127)) {
						return false;
					}
				}

				// An ASCII WEP key is sent as hex, e.g. "abcde" gives "6162636465" (10 digits).
				mValidPassword = toHexa(octets);

				return true;
			} else {
				if (pwd.length() == 10 || pwd.length() == 26) {
					byte[] octets = pwd.toUpperCase().getBytes();

					for (int i = 0 ; i < octets.length ; i++) {
						// After upper-casing, only 48-57 ('0'-'9') and 65-70 ('A'-'F') pass.
						if ((octets[i] < 48) || (octets[i] > 70) )
							return false;
						if ((octets[i] > 57) && (octets[i] < 65))
							return false;
					}

					mValidPassword = pwd.toUpperCase();
					return true;
				}
			}

			return false;

			// Autres securites
		} else {
			// Other security types take 8 to 63 characters inclusive, kept as typed.
			if (7 < pwd.length() && pwd.length() < 64) {
				// 01 7F
				byte[] octets = pwd.getBytes();

				for (int i = 0 ; i < octets.length ; i++) {
					if ((octets[i] < 32) || (octets[i] > 127)) {
						return false;
					}
				}

				mValidPassword = pwd;
				return true;
			}
		}

		return false;

	}



	/**
	 * Transforms a byte array to a String containing the digits in Hexa format
	 * @param bytes a byte array
	 * @return A string of hexadecimal digits
	 */
	private String toHexa(byte[] bytes){

		// Two uppercase hex digits per byte, e.g. {0x41, 0x42} gives "4142".
		StringBuilder hexa = new StringBuilder(bytes.length * 2);
		
		for (int i = 0; i < bytes.length; i++){
			hexa.append(String.format("%02X", bytes[i]));
		}
		
		return hexa.toString();
	}

	

	
	/**
	 * Launch the last activity
	 */
	private void launchLastActivity() {

		// Sauvegarde du nom et du reseau wifi
		mApp.getOrgProduct().mGD.setName( mProductName);
		// Saved before LastActivity starts, so the saved product already carries the new name and
		// SSID.
		mApp.getOrgProduct().mGD.setSsidInstall(mSsidName);

		//Sauvegarde des infos dans les preferences
		DataManager.saveProduct(mApp.getOrgProduct(), true);
		DataManager.setBeenHere();

		// Go!
		Intent lastIntent = new Intent(this, LastActivity.class);
		lastIntent.putExtra("fr.welmevio.solemwf.tete", getString(R.string.fininstalltete));
		lastIntent.putExtra("fr.welmevio.solemwf.milieu", mSsidName);
		lastIntent.putExtra("fr.welmevio.solemwf.pied", getString(R.string.fininstallpied));
		startActivity(lastIntent);

		// Transition animee
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out); 

	}


}
