package fr.welmevio.solemwf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblshared.Product;

/**
 * Classe d'activité permettant d'afficher une ligne de programmation :
 * 
 * PRINCIPE :
 * Le layout présente les créneaux horaires pouvant être paramétrés.
 * Une fois les créneaux horaires paramétrés, l'utilisateur peut 
 * décider si cette configuration doit être activée de façon aléatoire/décalée
 * ou non.
 * L'activité affiche le bouton de confirmation que si les reglages de la ligne 
 * ont été modifiés.  
 *
 */
public class WireActivity extends BaseActivity {
	/**
	 * Identifiant utilisé pour le lancement de SlotActivity et appelé
	 * dans le retour 
	 */
	static final int SLOT_ACTIVITY = 1;
	/**
	 * Identifiant de l'item de menu contextuel permettant d'enlever un créneau
	 */
	static final int CONTEXT_MENU_REMOVE_ITEM = 101;
	/**
	 * Identifiant de l'item de menu contextuel permettant d'annuler
	 */
	static final int CONTEXT_MENU_CANCEL = 102;
	
	/**
	 * copie du produit afin de pouvoir réinitialiser toute la configuration en cas
	 * d'enchainement de manipulations et pour pouvoir la valider en une seule fois
	 */
	private Product mCpyProduct;
	
	/**
	 * copie de la ligne afin de pouvoir réinitialiser toute la configuration en cas
	 * d'enchainement de manipulations et pour pouvoir la valider en une seule fois
	 */
	private RelayLine mCpyLine;
	/**
	 * indice de la ligne en cours de configuration
	 */
	private int mNumWire;
	
    /**
	 * gère le layout des créneaux horaires de la ligne
	 */
	private ListView mSlotListView;
	/**
	 * gère la liste des créneaux à gérer pour afficher dans la liste
	 */
	private WireListAdapter mListAdapter;
	
	/**
	 * gère le layout paramètre aléatoire
	 */
	private ToggleButton mRandomToggleButton;
	/**
	 * gère le layout information paramètre aléatoire
	 */
	private TextView mInfoRandom;
	/**
	 * gère le layout bouton de confirmation des paramètres de la ligne
	 */
	private Button mDoneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wire_activity);
        // récupération du produit afin de pouvoir faire une copie
        mCpyProduct = mApp.getCpyProduct();
        // découverte du numéro de la ligne que l'on souhaite configurer
        Bundle bundle = getIntent().getExtras();
        // getExtras() must not be null, because the caller has to supply the line index. The index
        // is zero-based in mLines, while the RelayLine copy is built with the index plus one.
        mNumWire = bundle.getInt("fr.welmevio.solemwf.numWire");
        // copie de la ligne du produit afin de pouvoir conserver une version originale
        mCpyLine = new RelayLine(mNumWire + 1);
        // permet la copie de la ligne du produit afin de pouvoir modifier réinitialiser l'état originel en cas d'incohérence
		mCpyProduct.mRD.mLines[mNumWire].copyFieldsTo(mCpyLine);
		// préparation de la consigne sur le caractère aléatoire/décalé lors du lancement du créneau horaire
        mInfoRandom = (TextView) findViewById(R.id.infoAleatoireTextView);
		mDoneButton = (Button) findViewById(R.id.doneButton);
        // The listener is installed before the initial setChecked below. If that call changes the
        // state, the listener fires, writes the same value back into the copy and refreshes the
        // Done button.
        mRandomToggleButton = (ToggleButton) findViewById(R.id.aleatoireToggleButton);
        // mise en place du callback lors du basculement/choix de l'aléatoire ou non
    	mRandomToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
    		@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			// Only the copy is edited, never the product line. The text is black when random
    			// is on and grey otherwise.
    			mCpyLine.setRandom(mRandomToggleButton.isChecked());
    			mInfoRandom.setTextColor((mRandomToggleButton.isChecked()) ? 0xFF000000 : 0xFF888888);
            	updateDoneButton();
    	}});
        // liaison à la liste des créneaux horaires de la ligne
        mSlotListView = (ListView) findViewById(R.id.slotListView);
        // The adapter keeps the reference to the copy's slot array and reads it on every redraw.
        // Edits to the copy therefore show after invalidateViews.
        mListAdapter = new WireListAdapter(this, R.layout.wire_listitem, mCpyLine.mSlots);
        mSlotListView.setAdapter(mListAdapter);
        mSlotListView.setLongClickable(true);
        mSlotListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // This enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(mSlotListView);
        // affichage du nom de la ligne
        TextView textView = (TextView) findViewById(R.id.enteteTextView);
        textView.setText(mCpyLine.getName());
        // mise en place du callback clic sur la liste
        mSlotListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?>parent,View view,int position,long id) {
	        	handleListClick(position);    	            
	        }
        });
        // rappel du paramètre aléatoire/décalé
        mRandomToggleButton.setChecked(mCpyLine.isRandom());
        // The colour is set here as well because the listener does not fire when setChecked leaves
        // the state unchanged.
        mInfoRandom.setTextColor((mCpyLine.isRandom()) ? 0xFF000000 : 0xFF888888);
        // le bouton de confirmation est affiché si une des valeurs change 
        updateDoneButton();
	}
	
	/**
	 * Le clic sur un créneau horaire déclenche son paramètrage.
	 * Si le créneau n'a aucun jour actif, les jours des premiers créneaux
	 * paramétrés sont proposés par défaut.
	 * @param position de la ligne cliquée dans la liste
	 */private void handleListClick(int position) {
		int[] fromTime = new int[1];
		int[] uptoTime = new int[1];
		// récupération de la copie du créneau horaire actuel
		mCpyLine.mSlots[position].getTime(fromTime, uptoTime);
		// préparation des paramètres pour déclencher l'activité sans oublier
		// le masque des jours actifs
        Intent intent = new Intent(this, SlotActivity.class);
        // ne pas recréer de nouvelle instance
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fr.welmevio.solemwf.numSlot", position);
        intent.putExtra("fr.welmevio.solemwf.fromTime", fromTime[0]);
        intent.putExtra("fr.welmevio.solemwf.uptoTime", uptoTime[0]);
		// A slot with no days, other than slot 0, is offered the days of the last set slot before
		// the first empty one. Example: slots 0 and 1 with days 0x1F and 0x60 and slot 2 empty
		// give 0x60. Slot 0 with no days keeps 0.
		int runningDays = mCpyLine.mSlots[position].getDays();
		if ((runningDays == 0) && (position != 0)){
			// This loop reads slots 0 to 7, so the line must hold at least eight slots.
			for (int i = 0; i < 8; i++) {
				if (mCpyLine.mSlots[i].getDays() == 0)
					break;
				runningDays = mCpyLine.mSlots[i].getDays(); 
			}
		}
		// chargement d'une représentation minimaliste des jours paramètrés/activés
        intent.putExtra("fr.welmevio.solemwf.runningDays", runningDays);
        // afin de recevoir le code retour
        startActivityForResult(intent, SLOT_ACTIVITY);					
        // chargement de l'animation de transition 
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
    /**
     * Affichage du menu contextuel après un appui long sur l'un des créneaux de la liste 
     * @param menu menu systeme déclenché après le clic long
     * @param v vue de l'entité cliquée
     * @param menuInfo descripteur de l'entité cliquée (position dans la liste)
     */@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.slotListView) {
			menu.add(0, CONTEXT_MENU_REMOVE_ITEM, 0, R.string.enlever);
			menu.add(0, CONTEXT_MENU_CANCEL, 0, R.string.annuler);
		}
    }
	
    /**
     * Réponse après validation de l'item de menu contextuel sélectionné 
     * @param menuItem identifiant de l'item de menu cliqué
     */@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean done = true;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		// on demande d'enlever l'heure de départ
        if (menuItem.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
        	removeStartTime(menuInfo.position);
		}
		// on demande d'annuler
        else if (menuItem.getItemId() == CONTEXT_MENU_CANCEL) {
        }
        // on n'a rien demandé, on part du principe qu'une classe "mère" gère la suite
        else {
			done = super.onOptionsItemSelected(menuItem);
        }
		return done;
    }
	
	/**
	 * Efface le créneau horaire demandé en mettant des horaires invalides
	 * et des jours à 0 (créneau inutilisé), puis les créneaux sont triés.
	 * L'affichage est rafraichi afin de mettre à jour l'écran, le bouton de
	 * validation est mis à jour puisque la ligne a pu être modifiée. 
	 * @param position de la ligne cliquée dans la liste
	 */public void removeStartTime(int position) {
		// 1440 minutes (24 × 60) is one past the last minute of a day and marks an unused slot;
		// the adapter shows dashes for it. Days set to 0 also make handleListClick treat the slot
		// as empty.
		mCpyLine.mSlots[position].setTime(1440 , 1440);
        mCpyLine.mSlots[position].setDays(0);
        // Sorting after the change keeps the list order in step with the new times.
        mCpyLine.sortSlots();
		// bouton de validation de configuration de modification du produit !
        updateDoneButton();
        mSlotListView.invalidateViews();
	}
   /**
     * Gestion du/des retours suite aux lancements d'activités effectués.
     * @param requestCode le code de ce qui avait été demandé au moment du lancement de l'activité que l'on ferme
     * @param resultCode le code du résultat au moment où l'activité que l'on ferme va retourner
     * @param data intent retourné par l'activité
     */@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int numSlot;
		int fromTime;
		int uptoTime;
		int runningDays;
		
		switch (requestCode) {    	
    	case SLOT_ACTIVITY:
	        if (resultCode == RESULT_OK) {
				// récupération des paramètres du créneau horaire
	        	// le numéro du créneau, l'heure de départ, l'heure d'arrêt et les jours
				// retenus pour l'activation du créneau
	    		numSlot = data.getIntExtra("fr.welmevio.solemwf.numSlot", 0);
	    		// If extras are missing, the defaults write an unused slot (1440, no days) into
	    		// slot 0.
	    		fromTime = data.getIntExtra("fr.welmevio.solemwf.fromTime", 1440);
	    		uptoTime = data.getIntExtra("fr.welmevio.solemwf.uptoTime", 1440);
	    		runningDays = data.getIntExtra("fr.welmevio.solemwf.runningDays", 0);
	    		// mise à jour des paramètres du créneau horaire
	    		mCpyLine.mSlots[numSlot].setTime(fromTime, uptoTime);
	    		mCpyLine.mSlots[numSlot].setDays(runningDays);
	    		// après le setTime, les informations auraient pu changer de place ==> on les tri :-)
	            mCpyLine.sortSlots();
				// rafraichissement de la liste 
		        mSlotListView.invalidateViews();
				// bouton de validation de configuration de modification du produit !
		        updateDoneButton();
	        }
	        break;

    	default:
			break;
    	}
    }
    
    /**
     * S'il y a des modifications, le bouton de confirmation s'affiche sinon il disparait.
     */private void updateDoneButton() {
    	// The edited copy is compared with the product's line at the same index. INVISIBLE keeps
    	// the button's space in the layout.
    	if ( mCpyLine.isDifferent(mCpyProduct.mRD.mLines[mNumWire])) {
    		mDoneButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		mDoneButton.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Le clic sur le bouton Done valide les réglages de la ligne et quitte l'activité.
     */public void onClickDone(View v) {
		// bouton de confirmation pressé : on renvoit à l'appelant si les modifications peuvent être impactées
        Intent returnIntent = new Intent();
        // The result is set before finish so the caller receives RESULT_OK. The copy is then
        // written into the object from getCpyProduct, the same one updateDoneButton compares
        // against.
        setResult(RESULT_OK,returnIntent);     
        // réglage de la ligne
        mCpyLine.copyFieldsTo(mCpyProduct.mRD.mLines[mNumWire]);
        // rien à faire si ce n'est finir !
        finish();
    }
}
