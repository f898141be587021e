package fr.welmevio.solemwf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.wfblbases.WFBLUtils;

/**
 * Classe d'activité permettant d'afficher la page d'accueil
 *   
 * PRINCIPE :
 * Le layout propose à l'utilisateur le choix entre une activation des échanges
 * en Wi-Fi ou des échanges en Bluetooth LE.
 * En appuyant sur une icône/phrase décrivant le type de produit, l'utilisateur
 * valide son intention de configurer ce produit : les échanges correspondants
 * sont autorisés dans les préférences de l'application.
 * Dans un second temps, une aide plus technique s'affiche.
 * Si l'utilisateur annule cette aide, les préférences précédentes sont restaurées.
 *
 */
public class WelcomeActivity extends Activity {
    /**
	 * identifiant utilisé lorsque l'activité est lancée pour savoir quelle est l'activité appelante
	 */
	static final int WELCOME_ACTIVITY = 0x57454C43;		// "WELC" 

	/**
	 * instance gérant les données globales de l'application 
	 */
	private App mApp;
	/**
	 * gère le layout nom du produit que l'on souhaite configurer
	 */
	private TextView mModuleWfTextView;
	/**
	 * Afin de ne pas déborder sur les largeurs d'écrans insuffisantes, la ligne du nom
	 * du module enregistré est mis dans un scroll horizontal
	 */
	private HorizontalScrollView mModuleWfHScrollView;
	/**
	 * gère l'affichage de la ligne de présentation de l'application
	 */
	private TextView mPermetTextView;
	/**
	 * si La fonctionnalité Bluetooth LE n'est pas présente, on change l'aspect de l'application
	 * qui dans ce cas, ne permet que de configurer des produits Wi-Fi
	 */
	private boolean mBleFeature;
	/**
	 * le type de produit sélectionné
	 */
	private int mManufacturerType;
	/**
	 * cette valeur est historisée afin de pouvoir réinitialiser les préférences utilisateur
	 * si celui-ci décide d'annuler la sélection de sa radio : il ne doit pas se retrouver avec les deux
	 * radios ouvertes à l'issue de cette activité !
	 */
	private boolean mWifiWasAllowed;
	/**
	 * cette valeur est historisée afin de pouvoir réinitialiser les préférences utilisateur
	 * si celui-ci décide d'annuler la sélection de sa radio : il ne doit pas se retrouver avec les deux
	 * radios ouvertes à l'issue de cette activité !
	 */
	private boolean mBleWasAllowed;
	
    /**
     * Création de l'activité, initialisation des éléments de l'UI et affichage adéquat
     * des icônes et fonctionnalités en fonction du flavour de l'application.
     * @param savedInstanceState
     */@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The permetdepiloter string resource is a format string whose placeholder is filled with
        // the application name.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        mApp = (App) getApplication();
        // Préparation du nom du module et affichage ad'hoc
        mModuleWfTextView = (TextView) findViewById(R.id.modulewfTextView);
        mPermetTextView = (TextView) findViewById(R.id.permetTextView);
        mPermetTextView.setText(String.format(getString(R.string.permetdepiloter),getString(R.string.app_name)));
        mModuleWfHScrollView = (HorizontalScrollView) findViewById(R.id.modulewfScrollView);
        // détection de la fonctionnalité BLE
        mBleFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // The warning is made INVISIBLE rather than GONE, so it keeps its space and the layout
        // does not shift.
        if (mBleFeature) {
        	// si elle est présente, on peut effacer le message d'avertissement indiquant que la 
        	// version d'Android ne possède pas le BLE :-)
        	((TextView) findViewById(R.id.warningTextView)).setVisibility(View.INVISIBLE);
        }
        // sinon, il faut désactiver visuellement toutes les demandes/annonces d'échanges en Bluetooth LE
        else {
	        // Without BLE, the four Bluetooth products stay visible but dimmed: background alpha
	        // 96 out of 255 and opaque light grey text. They stay clickable, but onClickBt ignores
	        // the click because mBleFeature is false. The null checks cover image views that have
	        // no background.
	        ImageView blnrImage = (ImageView) findViewById(R.id.blnrImageView);
	        Drawable icon = blnrImage.getBackground();
	        if (icon != null) {
	        	icon.setAlpha(96); 
	        } 
	    	((TextView) findViewById(R.id.blnrTextView)).setTextColor(0xFFCCCCCC);
	        final ImageView blisImage = (ImageView) findViewById(R.id.blisImageView);
	        icon = blisImage.getBackground();
	        if (icon != null) {
	        	icon.setAlpha(96); 
	        } 
	    	((TextView) findViewById(R.id.blisTextView)).setTextColor(0xFFCCCCCC);
	        final ImageView blipImage = (ImageView) findViewById(R.id.blipImageView);
	        icon = blipImage.getBackground();
	        if (icon != null) {
	        	icon.setAlpha(96); 
	        } 
	    	((TextView) findViewById(R.id.blipTextView)).setTextColor(0xFFCCCCCC);
	        final ImageView blolImage = (ImageView) findViewById(R.id.blolImageView);
	        icon = blolImage.getBackground();
	        if (icon != null) {
	        	icon.setAlpha(96); 
	        } 
	    	((TextView) findViewById(R.id.blolTextView)).setTextColor(0xFFCCCCCC);
        }

    	// préparation du clic sur le libellé pour le produit BL-NR
        ImageView blnrImageView = (ImageView) findViewById(R.id.blnrImageView);
        // The product type is stored as a tag on both the image and the label, so either view
        // passed to onClickBt yields it. onClickBt casts the tag to Integer, so it must stay an
        // int value.
        blnrImageView.setTag(82);
        TextView textView = (TextView) findViewById(R.id.blnrTextView);
    	// When the package name contains "jardibric", the label is fixed text instead of the
    	// library label. BL-OL below has no such override.
    	if(mApp.getPackageName().contains("jardibric"))
    		textView.setText("BL-PNR");
    	else
    		textView.setText(WFBLUtils.DonneLibelleManufacturerType(82));
        textView.setTag(82);

    	// préparation du clic sur le libellé pour le produit BL-IS6
        ImageView bliswiImageView  = (ImageView) findViewById(R.id.blisImageView);
        bliswiImageView.setTag(34);
        textView = (TextView) findViewById(R.id.blisTextView);
    	if(mApp.getPackageName().contains("jardibric"))
    		textView.setText("BL-IS6");
    	else
    		textView.setText(WFBLUtils.DonneLibelleManufacturerType(34));
        textView.setTag(34);
        
    	// préparation du clic sur le libellé pour le produit BL-IP6
        ImageView blipImageView = (ImageView) findViewById(R.id.blipImageView);
        blipImageView.setTag(226);
        textView = (TextView) findViewById(R.id.blipTextView);
    	if(mApp.getPackageName().contains("jardibric"))
    		textView.setText("BL-IP6");
    	else
    		textView.setText(WFBLUtils.DonneLibelleManufacturerType(226));
        textView.setTag(226);
        
    	// préparation du clic sur le libellé pour le produit BL-OL
        ImageView blolImageView = (ImageView) findViewById(R.id.blolImageView);
        blolImageView.setTag(66);
        textView = (TextView) findViewById(R.id.blolTextView);
        textView.setText(WFBLUtils.DonneLibelleManufacturerType(66));
        textView.setTag(66);
        
    	// préparation du clic sur le libellé pour le produit WF-IP
        textView = (TextView) findViewById(R.id.wfipTextView);
        // The Wi-Fi labels get no tag because onClickWiFi never reads the clicked view.
        textView.setText(WFBLUtils.DonneLibelleManufacturerType(242));
    	// préparation du clic sur le libellé pour le produit WF-IS
        textView = (TextView) findViewById(R.id.wfisTextView);
        textView.setText(WFBLUtils.DonneLibelleManufacturerType(18));
    	// préparation du clic sur le libellé pour le produit WF-OL
        textView = (TextView) findViewById(R.id.wfolTextView);
        textView.setText(WFBLUtils.DonneLibelleManufacturerType(67));
    	// préparation du clic sur le libellé pour le produit WF-MB
        textView = (TextView) findViewById(R.id.wfmbTextView);
        textView.setText(WFBLUtils.DonneLibelleManufacturerType(1));
		// récupération des préférences actuelles
		mWifiWasAllowed = mApp.getWifiAllowedPreference();
		mBleWasAllowed = mApp.getBleAllowedPreference();
		
		// selon la version produite, on désactive les produits WF-IP et WF-MB (qui ne sont
		// pas des produits jardibric)
		if(mApp.getPackageName().contains("jardibric")) {
	        ImageView wfipImageView = (ImageView) findViewById(R.id.wfipImageView);
	        wfipImageView.setVisibility(View.GONE);
	        textView = (TextView) findViewById(R.id.wfipTextView);
	        textView.setVisibility(View.GONE);
	        ImageView wfmbImageView = (ImageView) findViewById(R.id.wfmbImageView);
	        wfmbImageView.setVisibility(View.GONE);
	        textView = (TextView) findViewById(R.id.wfmbTextView);
	        textView.setVisibility(View.GONE);
		}
	}

    /**
     * Reprise de l'activité : on ne fait rien.
     */
    @Override
	protected void onResume() {
        super.onResume();
	}

	/**
     * Si l'utilisateur fait un "retour" lors de l'affichage de cet écran alors qu'aucune des deux
     * radios n'a été autorisée dans les préférences, la touche est ignorée.
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the screen cannot be left while neither
		// exchange type is allowed. Once a click has set one of them, back behaves normally.
		if ((keyCode == KeyEvent.KEYCODE_BACK ) && !mApp.getWifiAllowedPreference() && 
            !mApp.getBleAllowedPreference())   {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * lancement de l'activité d'aide associée à un produit BlueTooth (le but étant de donner 
     * les instructions de manipulation du produit). 
     * @param manufacturerType énumérant le type de produit
     */public void launchBlHelp(int manufacturerType) {
		// The result comes back in onActivityResult under request code 18497 and is handled
		// together with the Wi-Fi help code.
		Intent intent = new Intent(this, HelpBlActivity.class);
        // ne pas recréer de nouvelle instance
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fr.welmevio.solemwf.type", mManufacturerType);
        // afin de recevoir le code retour
        startActivityForResult(intent, 18497);					
        // chargement de l'animation de transition 
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

    /**
     * lancement de l'activité d'aide associée à un produit Wifi (le but étant de donner 
     * les instructions de manipulation du produit). 
     */public void launchWFHelp() {
		// Its result comes back under request code 1464223809 and shares the handling of the
		// Bluetooth help result.
		Intent intent = new Intent(this, HelpWFActivity.class);
        // ne pas recréer de nouvelle instance
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // afin de recevoir le code retour
        startActivityForResult(intent, HelpWFActivity.HELP_WF_ACTIVITY);					
        // chargement de l'animation de transition 
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

    
    /**
     * Le clic sur le bouton/image d'un produit Wi-Fi met à jour l'autorisation des échanges Wi-Fi.
     * Le lancement de l'activité d'aide est ensuite déclenché.
     * @param v pas utilisé
     */public void onClickWiFi(View v) {
		// bascule des préférences afin d'autoriser les échanges en Wi-Fi
		mApp.setWifiAllowedPreference(true);
		// The preference is written first. The launch is posted to the main looper, so it runs
		// after this click callback has returned.
		new Handler().post(new Runnable() {@Override
			public void run() {
				launchWFHelp();
			}});		
    }

    /**
     * Le clic sur le bouton/image d'un produit Bluetooth met à jour l'autorisation des échanges BlueTooth LE.
     * Le lancement de l'activité d'aide est ensuite déclenché, après activation du Bluetooth si nécessaire.
     * @param v vue cliquée, dont le tag contient le type de produit
     */public void onClickBt(View v) {
    	// si l'on possède la fonctionnalité Bluetooth LE, on peut faire des recherches de terminaux
    	// en Bluetooth LE !
    	if (mBleFeature) {
    		// on historise le type de produit sélectionné
    		mManufacturerType = (Integer)v.getTag();
        	// bascule des préférences afin d'autoriser les échanges en Bluetooth LE
        	mApp.setBleAllowedPreference(true);
            // The preference is already set at this point. The help screen opens either directly
            // or after the activation screen returns RESULT_OK under request code 16705.
            if (mApp.isBluetoothLEStarted()) {
            	// lancement de l'activité d'aide
        		new Handler().post(new Runnable() {@Override
    				public void run() {
    					launchBlHelp(mManufacturerType);
    				}});		
            }
            // si le Bluetooth n'est pas activé, il faut que celui-ci soit validé afin d'échanger avec
            // le produit Bluetooth LE.
            else {
            	askBTActivation();
            }
    	}
	}
    /**
     * Affichage de l'activité demandant au système d'activer l'interface Bluetooth LE.
     */private void askBTActivation() {
		// Only RESULT_OK from this screen goes on to the help screen. Any other result leaves the
		// user here.
		Intent intent = new Intent(this, AskBleActivity.class);
        // ne pas recréer de nouvelle instance
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // afin de recevoir le code retour
        startActivityForResult(intent, 16705);					
	}
    /**
     * Gestion du/des retours suite aux lancements d'activités effectués.
     * @param requestCode le code de ce qui avait été demandé au moment du lancement de l'activité que l'on ferme
     * @param resultCode le code du résultat au moment où l'activité que l'on ferme va retourner
     * @param data intent retourné par l'activité
     */@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Both help screens share one path. RESULT_OK closes this screen and keeps the new
    	// preferences. Any other result rolls both preferences back to their values at creation.
    	switch (requestCode) {    	
    	case 16705:
    		// Activation du Bluetooth par le système 
	        if (resultCode == Activity.RESULT_OK) {
	        	new Handler().post(new Runnable() {@Override
    				public void run() {
    					launchBlHelp(mManufacturerType);
    				}});		
	        }
	        else {
	        	// activation refusée : on restaure la préférence Bluetooth précédente
	        	mApp.setBleAllowedPreference(mBleWasAllowed);
	        }
	        break;
    	
	    	case 18497:
	    	case HelpWFActivity.HELP_WF_ACTIVITY:
	    		if (resultCode == Activity.RESULT_OK) {
	    			// l'utilisateur veut bien continuer
	    			finish();
	    		}
	    		else {
	    			// l'utilisateur a annulé : on restaure les préférences précédentes
	            	mApp.setWifiAllowedPreference(mWifiWasAllowed);
	            	mApp.setBleAllowedPreference(mBleWasAllowed);
	            	// utilisateur changé d'avis avec Bluetooth
	            	if (resultCode == 1) {
	    		        // This runs only for result code 1 (Activity.RESULT_FIRST_USER), which
	    		        // differs from RESULT_OK (-1) and RESULT_CANCELED (0). After the
	    		        // preferences are restored, activation is asked again only if Bluetooth LE
	    		        // is off.
	    		        if (!mApp.isBluetoothLEStarted()) {
	    		    		// This is posted so the new activity starts after this result callback
	    		    		// has returned.
	    		    		new Handler().post(new Runnable() {@Override
								public void run() {
									askBTActivation();
								}});		
	    		        }
	            	}
	    		}
	    		break;
    	}
    }

}
