package fr.welmevio.solemwf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.wfblshared.Product;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

//
// PeriodActivity :
//
// Entrée des valeurs de période jours
//
public class PeriodActivity extends BaseActivity {

	private Product mCpyProduct;
	
	private Button mDoneButton;
	private int mPeriodNew;
	private int mSynchroNew;
	
	private int mPeriodLength;
	private int mSynchroDay;

	private FastButton mLessButton;
	private FastButton mMoreButton;
	private TextView mPeriodTextView;
	
	private boolean mIsIncrementing;
	private boolean mIsDecrementing;
	
	private ListView mDatesListView;
	private PeriodListAdapter mListAdapter;
	private String []mDates;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.period_activity);
		
		// On récupère les données 
		Bundle extras = getIntent().getExtras();
		mPeriodLength = extras.getInt("fr.welmevio.solemwf.periode");
		mSynchroDay = extras.getInt("fr.welmevio.solemwf.synchro");
		// An absent extra reads as 0, and 0 means first launch. mPeriodLength stays 0, so
		// mPeriodNew (2) differs from it and done shows unless the type is 82.
		if (mPeriodLength == 0) {
			// cas particulier du premier lancement de la période
			mPeriodNew = 2;
			mSynchroNew = 0;
		}
		else {
			mPeriodNew = mPeriodLength;
			mSynchroNew = mSynchroDay;
		}
		
		// Copie locale du produit
		mCpyProduct = mApp.getCpyProduct();
		
		// Bouton done
		mDoneButton = (Button) findViewById(R.id.doneButton);
		mDoneButton.setVisibility(View.INVISIBLE);
		
		// Initialisation état boutons plus et moins
		mPeriodTextView = (TextView) findViewById(R.id.periodTextView);
		mLessButton = (FastButton) findViewById(R.id.lessButton);
		mMoreButton = (FastButton) findViewById(R.id.moreButton);
		
		// Préparation variables pour le répétiteur (boutons plus et moins)
		mIsIncrementing = false;
		mIsDecrementing = false;
		
		// Initialisation bouton moins 
		mLessButton.setHandler(mButtonHandler);
        mLessButton.setOnLongClickListener(mLessLongListener);

		// Initialisation bouton plus 
		mMoreButton.setHandler(mButtonHandler);
        mMoreButton.setOnLongClickListener(mMoreLongListener);
        
		// Initialisation de la liste des dates
		mDatesListView = (ListView) findViewById(R.id.datesListView);

		// La ListView est sensible aux changements que nous effectuons dessus
		mDatesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	handleListClick(position);
	        }
	    });

		// Must run before the adapter is built, because the adapter receives mDates.
		spawnDates();
		
        // On crée l'Adapter et on le lie à la ListView 
		mListAdapter = new PeriodListAdapter(this, R.layout.period_listitem, mDates);
		// The adapter starts with synchro 0, so the received day has to be pushed in.
		mListAdapter.setSynchroDay(mSynchroNew);
		mDatesListView.setAdapter(mListAdapter);

        // On montre les paramètres dans les vues concernées
		showValues();
		setDoneButton();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean res;
		
		// For type 82, back returns RESULT_OK as done does. Other types keep the default back
		// handling, where setResult is not called.
		if (keyCode == KeyEvent.KEYCODE_BACK && mCpyProduct.mMD.getType() == 82) {
			// Le clic sur le bouton physique retour est équivalent à celui du Done
			onClickDone(null);
			res = true;
		}
		else
			res = super.onKeyDown(keyCode, event);
		
		return(res);
	}

    /**
     * v is never read, so the back key can pass null.
     */
    public void onClickDone(View v) {
    	// On crée notre Intent de retour qui tiendra la période et le jour de synchro
        Intent returnIntent = new Intent();
        returnIntent.putExtra("fr.welmevio.solemwf.periode", mPeriodNew);
        returnIntent.putExtra("fr.welmevio.solemwf.synchro", mSynchroNew);
        // On met à -1 l'entier associé au code retour
        // On a alors un Intent valide à l'appelant.
        setResult(RESULT_OK, returnIntent);  
        finish();
    }
    
    public void onClickLess(View v) {
    	// Lower bound is 1 day. spawnDates allocates a new array, so the adapter must be handed it
    	// again.
    	if (mPeriodNew > 1) {
    		mPeriodNew--;
    		spawnDates();
    		mListAdapter.setDates(mDates);
    		// Shrinking can leave synchro past the end. For example, period 5 with synchro 4,
    		// minus one, gives 4 dates and synchro 3.
    		if (mSynchroNew >= mDates.length) {
    			// La synchro doit être remise en cohérance
    			mSynchroNew = mDates.length - 1;
    			mListAdapter.setSynchroDay(mSynchroNew);
    		}
    		mDatesListView.invalidateViews();
    		mDatesListView.setSelection(mDates.length - 1);
    		showValues();
    		setDoneButton();
    	}	
    }

    public void onClickMore(View v) {
    	// Upper bound is 31 days. Growing keeps every synchro index valid, so no clamp is needed.
    	if (mPeriodNew < 31) {
    		mPeriodNew++;
    		spawnDates();
    		mListAdapter.setDates(mDates);
    		mDatesListView.invalidateViews();
    		mDatesListView.setSelection(mDates.length - 1);
    		showValues();
    		setDoneButton();
    	}
    }
    
    // Gestion clics sur la liste des jours de période
    private void handleListClick(int position) {
    	// On mémorise le jour de période sélectionné comme étant le nouveau jour de synchro
    	mSynchroNew = position;
    	mListAdapter.setSynchroDay(mSynchroNew);
    	mDatesListView.invalidateViews();
    	// On propose (éventuellement) le bouton done
    	setDoneButton();
    }
    
    // Affichage de la période
    private void showValues() {
    	if (mPeriodNew == 1) {
    		mPeriodTextView.setText(R.string.touslesjours);
    	}
    	else {
    		String s = String.format("%s %d %s", getString(R.string.tousles), mPeriodNew, getString(R.string.jours));
    		mPeriodTextView.setText(s);
    	}
    }
  
    private void setDoneButton() {
    	// For type 82, done stays hidden and back commits instead. Otherwise done shows only when
    	// period or synchro differs from the values received.
    	if ((mCpyProduct.mMD.getType() == 82) || (mSynchroNew == mSynchroDay && mPeriodNew == mPeriodLength)) {
    		// Pas de paramètre modifié, on masque le lien "done"
    		mDoneButton.setVisibility(View.INVISIBLE);
    	}
    	else {
    		mDoneButton.setVisibility(View.VISIBLE);
    	}
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Traitement boutons avec Handler
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////
    
    protected Handler mButtonHandler = new Handler() {
    	
		@Override
    	public void handleMessage(Message msg) {
    		// 16777217 ends a repeat. Both flags drop and any queued mIncDecRunnable is removed,
    		// so no further tick runs.
    		switch (msg.what) {
            // stop incdec
   			case 16777217:
                mIsDecrementing = mIsIncrementing = false;
                removeCallbacks(mIncDecRunnable);
                break;
    		}
    	}
    };

    // Gestion bouton répétiteur
    View.OnLongClickListener mLessLongListener = new View.OnLongClickListener() {
        // Returning true consumes the long click. Posting runs the first step at once.
        public boolean onLongClick(View v) {
            mIsDecrementing = true;
            mButtonHandler.post(mIncDecRunnable);
            return true;
        }
    };
    
    View.OnLongClickListener mMoreLongListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            mIsIncrementing = true;
            mButtonHandler.post(mIncDecRunnable);
            return true;
        }                   
    };

    // Ici, on se limite à +/- un pas
    protected Runnable mIncDecRunnable = new Runnable() {
    	
        // Takes one step per 100 ms through onClickLess/onClickMore, so the synchro clamp and the
        // done check apply on every step. At 1 or 31, or once both flags are false, it returns
        // without reposting and the repeat ends.
        public void run() {
            if (mIsDecrementing && mPeriodNew > 1)
            	onClickLess(null);
            else if (mIsIncrementing && mPeriodNew < 31)
            	onClickMore(null);
            else
            	return;
            mButtonHandler.postDelayed(this, 100);
        }
    };

    
    //
    // On crée et initialise le tableau des jours de période actuel
    //
    private void spawnDates() {
    	// Builds mPeriodNew long-format dates in the device locale, starting today. Period 3 gives
    	// today, tomorrow and the day after. Calendar.add carries past the end of the year.
    	Locale current = getResources().getConfiguration().locale;
    	Calendar cal = Calendar.getInstance();
    	mDates = new String[mPeriodNew];
    	Date d;
    	
    	for (int i = 0; i < mPeriodNew; i++) {
    		d = cal.getTime();
    		mDates[i] = SimpleDateFormat.getDateInstance(DateFormat.LONG, current).format(d);
    		cal.add(Calendar.DAY_OF_YEAR, 1);
    	}
    }
}
