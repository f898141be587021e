package fr.welmevio.solemwf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.wfblshared.Product;

/**
 * Base screen for one product. The empty hook methods are meant to be overridden by subclasses.
 */
public class WFBLActivity extends BaseActivity {
    protected Product mOrgProduct;
    protected TextView mOverlayTextView; // Texte de l'aide contextuelle ... si besoin
    protected CheckBox mOverlayCheckBox; // Case a cocher pour ignorer cette aide a l'avenir
    protected TextView mEnteteTextView; // Nom du produit en haut de l'ecran
    protected InfoManager mInfoMgr = new InfoManager(this);
    protected boolean mInternetChange = false;
    protected Button mInfoButton;
    protected Button mTransmitButton;
    protected Button mNameButton;
    protected Button mNameImgButton;
    protected Button mInternetButton;
    protected ImageView mInternetImgView;

    protected boolean mDeviceIsOnline;
    protected boolean mInForeground; // Utilisé pour affichage message "Connexion..."

    protected Handler mStatusDetectHandler;
    protected Runnable mStatusDetectRunnable;

    /**
     * mOrgProduct must be set before this runs, because the header text reads its name.
     */
    protected void initGUID(){
        Typeface comicTypeface = Typeface.createFromAsset(getAssets(), "comicbd.ttf");
        mOverlayTextView = (TextView)findViewById(R.id.overlayTextView);
        mOverlayTextView.setTypeface(comicTypeface);
        mOverlayCheckBox = (CheckBox)findViewById(R.id.overlayCheckBox);
        mOverlayTextView.setVisibility(View.INVISIBLE);
        mOverlayCheckBox.setVisibility(View.INVISIBLE);

        mInfoButton = (Button)this.findViewById(R.id.infoButton);
        mTransmitButton = (Button)this.findViewById(R.id.transmitButton);
        mTransmitButton.setVisibility(View.INVISIBLE);

        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(mOrgProduct.mGD.getName());

        mNameButton = (Button)this.findViewById(R.id.nameButton);
        mNameImgButton = (Button)this.findViewById(R.id.nameImgButton);
        mInternetButton = (Button)this.findViewById(R.id.internetButton);
        mInternetImgView = (ImageView)findViewById(R.id.internetImageView);
        mInternetImgView.setImageResource(R.drawable.internet);
    }

    protected void initGestionNomV4(){
        // Clic sur le bouton Name -> nouvelle boite de dialogue
        mNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onClickNameV4(v); }
        });
        mNameImgButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onClickNameV4(v); }
        });
    }

    // Methode appelee avant une ecriture de Nom
    protected void trtAvantEcritureNomV4(){}

    /**
     * Must run before onPause or any name/internet click, since they all use mStatusDetectHandler.
     */
    protected void initRunnableStatusDetect(){
        mStatusDetectHandler = new Handler();
        mStatusDetectRunnable = new Runnable(){
            public void run() { fonctionRunnableStatusDetect(); }
        };
    }


    @Override
    protected void onPause() { mInfoMgr.hide();
        // Stops pending status detection so it cannot fire while the screen is paused.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable); mInForeground = false;
        super.onPause();
    }


    // Methode appelee apres une ecriture de Nom (lecture et affichage du nouveau nom)
    protected void trtApresEcritureNom(Message msg){}

    // requete infos au produit
    protected void requestRead(){};

    // Methode appele lors de l'expiration du runnable qui detecte la presence du produit ligne
    protected void fonctionRunnableStatusDetect() {}


    public void clickInfo() {
        Intent newIntent = new Intent (WFBLActivity.this, InfoActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The result of the info screen comes back to onActivityResult with request code 18753.
        startActivityForResult(newIntent, InfoActivity.INFO_ACTIVITY);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onClickOverlay(View v) { mOverlayTextView.setVisibility(View.INVISIBLE); mOverlayCheckBox.setVisibility(View.INVISIBLE);
        // The transmit help preference is only turned off when the box is ticked. Closing the
        // overlay alone keeps it showing next time.
        if(mOverlayCheckBox.isChecked()) mApp.setOverlayPreferenceTransmit(false); // On ne demandera plus
    }

    // Clic sur le nom du produit
    public void onClickNameV4(View view) {
        // Status detection is stopped while the dialog is open and is not restarted here.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        NameDialog dlg = new NameDialog(this, mNameDialogHandler, mOrgProduct);
        dlg.show();
    }

    // Clic sur le nom du produit
    public void onClickName(View view) {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        NameDialog dlg = new NameDialog(this, mNameDialogHandlerXMLorBL, mOrgProduct);
        dlg.show();
    }

    // Clic sur internet
    public void onClickInternet(View view) {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        InternetDialog dlg = new InternetDialog(this, mInternetDialogHandler, mOrgProduct);
        dlg.show();
    }

    /**
     * Only message 5128523 triggers a write. Order: pre-write hook, internet setting reset, then
     * the name write.
     */
    protected Handler mNameDialogHandler = new Handler() { @Override public void handleMessage(Message msg) {
        if(msg.what == NameDialog.NAME_OK) {
            trtAvantEcritureNomV4();
            setNewInternetSetting(false); // Au cas ou etat des commandes incoherent
            ecritLeNom();
        }
    }};

    // ecriture du Nom
    protected void ecritLeNom(){}

    /**
     * Every message is passed on unfiltered. The subclass checks msg.what.
     */
    protected Handler mNameDialogHandlerXMLorBL = new Handler() { @Override public void handleMessage(Message msg) {
        trtApresEcritureNom(msg);
    }};

    protected Handler mInternetDialogHandler = new Handler() { @Override public void handleMessage(Message msg) {
        // Only what == 1 acts. mInternetChange is set before the write so subclasses can tell an
        // internet change happened.
        if(msg.what == 1) { mInternetChange = true;
            setNewInternetSetting(true); // Au cas ou etat des commandes incoherent
            ecritParametresInternet();
        }
    }};

    // protected void pour mettre a jour les parametres dela structure puis ecrire dans la nivrem
    protected void ecritParametresInternet(){}
}
