package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

//
// ProgramActivity
//
// Affichage / réglage de la configuration d'un pogramme
//
public class ProgramActivity extends BaseActivity {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	static final int CYCLE_ACTIVITY = 1;
	static final int WEEK_ACTIVITY = 2;
	static final int PERIOD_ACTIVITY = 3;
	static final int TIME_ACTIVITY = 4;
	
	/**
	 * Edits go to mCpyPrograms. The product's programs change only in onClickDone, and done shows
	 * while any copy differs from its original.
	 */
	private Product mCpyProduct;
	
	private Button mDoneButton;
	private RadioGroup mPgmGroup;
	private int mPgmSelection;

	private IrrigationProgram []mCpyPrograms;
	private IrrigationProgram mPgmCurrent;

    private Button mCycleButton;
    private ArrayAdapter<String> mCycleAdapter;
    private ArrayList<String> mCycleArrayList;
    private ArrayList<String> mCycleTitles;
	private int mProposedCycle;
	
	private TextView mWbValueTextView;
	private FastButton mLessButton;
	private FastButton mMoreButton;
	
	private boolean mIsIncrementing;
	private boolean mIsDecrementing;
	private int mWbLaps;
	private int mWbStep;
	
	private ListView mTimesListView;
	private ProgramListAdapter mListAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_activity);
        
    	// Supression de la barre d'action (le contenu prend la hauteur si gagnée)
    	getActionBar().hide();
        
       	// Copie locale du produit modifiée par l'activité
    	mCpyProduct = mApp.getCpyProduct();
    	// Le but étant de contrôler si l'on peut activer le bouton done, on crée une copie de la configuration
		// programme que nous comparerons à celle de départ
		mCpyPrograms = new IrrigationProgram[mCpyProduct.mID.mPrograms.length];
		// Each working program is a separate instance filled by copyFieldsToProgram, which is what
		// makes the later comparison meaningful.
		for (int i = 0; i < mCpyProduct.mID.mPrograms.length; i++) {
			mCpyPrograms[i] = new IrrigationProgram();
			mCpyProduct.mID.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
		}
		
		// Bouton done
		mDoneButton = (Button) findViewById(R.id.doneButton);
		mDoneButton.setVisibility(View.INVISIBLE);
		
		// Divers programmes de l'appareil
		mPgmGroup = (RadioGroup) findViewById(R.id.pgmRadioGroup);
		
		// Libellés des boutons programme
		RadioButton rb = (RadioButton) findViewById(R.id.aRadioButton);
		rb.setText("A");
		rb = (RadioButton) findViewById(R.id.bRadioButton);
		rb.setText("B");
		rb = (RadioButton) findViewById(R.id.cRadioButton);
    	rb.setText("C");
		// Starts on program A (index 0), matching the radio button checked below.
		mPgmSelection = 0;
		mPgmCurrent = mCpyPrograms[mPgmSelection];
		// On coche le bouton du programme sélectionné
		mPgmGroup.check(R.id.aRadioButton);
		
		// Initialisation réglage cycle irrigation
		mCycleButton = (Button) findViewById(R.id.cycleButton);
		mCycleArrayList = new ArrayList<String>();
        // Titles are read from program A only and reused when B or C is selected. Each title is a
        // string resource name resolved at runtime.
        mCycleTitles = mPgmCurrent.getCycleTitles();
       	for (int c = 0; c < mCycleTitles.size(); c++) {
       		String name = getStringResourceByName(mCycleTitles.get(c));
			mCycleArrayList.add(name);
		}
		mCycleAdapter = new ArrayAdapter<String>(this, R.layout.solemwf_dropdown_item, mCycleArrayList);

		// Initialisation valeur pourcetage eau
		mWbValueTextView = (TextView) findViewById(R.id.wbvalueTextView);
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
		
        mTimesListView = (ListView) findViewById(R.id.timesListView);
        
		// La ListView, dans cette activité, est sensible aux changements que nous effectuons dessus
		mTimesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	handleListClick(position);
	        }
	    });
		
        // On crée l'Adapter et on le lie à la ListView 
        mListAdapter = new ProgramListAdapter(this, R.layout.program_listitem, mPgmCurrent.getStartTimes());
        mTimesListView.setAdapter(mListAdapter);
	}

	@Override
	protected void onResume() {
		// Runs after onActivityResult too, so the screen is redrawn on every return from a child
		// activity.
		super.onResume();
		
		// On montre les paramètres dans les vues concernées
		showValues();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean res;
		
		// Back always commits the working copies through onClickDone.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Le clic sur le bouton physique retour est équivalent à celui du Done
			onClickDone(null);
			res = true;
		}
		else
			res = super.onKeyDown(keyCode, event);
		
		return(res);
	}

    public void onClickDone(View v) {
    	// On intègre la copie de travail dans les données programme
    	for (int i = 0; i < 3; i++) {
    		mCpyPrograms[i].copyFieldsToProgram(mCpyProduct.mID.mPrograms[i]);
    	}
        finish();
    }

    public void onClickPgm(View v) {
		int i = v.getId();
		// Any id other than A or B selects C (index 2).
		if (i == R.id.aRadioButton)
			mPgmSelection = 0;
		else if (i == R.id.bRadioButton)
			mPgmSelection = 1;
		else
			mPgmSelection = 2;
		
		mPgmCurrent = mCpyPrograms[mPgmSelection];
		
        // The adapter now reads the new program's start times. showValues invalidates the list to
        // redraw them.
        mListAdapter.setTimes(mPgmCurrent.getStartTimes());
		
		showValues();
    }
    
    public void onClickCycle(View v) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Cycle))
		.setAdapter(mCycleAdapter,  new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Choices 0 and 4 open a child activity and set the cycle only on RESULT_OK, using
			// mProposedCycle. Other choices apply at once. A cancelled child leaves the cycle
			// unchanged.
			mProposedCycle = which;
			if (which == 0) {
				// Activité d'ajustement des jours
				delayedLaunchWeekActivity();
			}
			else if (which == 4) {
				// Activité d'ajustement de la période
				delayedLaunchPeriodActivity();
			}
			else
				mPgmCurrent.setCycle(which);
			
			showValues();
			// le cycle ou ses paramètres ont pu changer
			setDoneButton();
			dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		
		
    }

    public void onClickLess(View v) {
    	// Budget moves in steps of 10 within 0 to 200. For example, 100 gives 90 here, or 110 in
    	// onClickMore.
    	if (mPgmCurrent.getWaterBudget() > 0) {
    		mPgmCurrent.setWaterBudget(mPgmCurrent.getWaterBudget() - 10);
    		mWbValueTextView.setText(String.format("%d %%", mPgmCurrent.getWaterBudget()));
     		setDoneButton();
    	}	
    }

    public void onClickMore(View v) {
    	if (mPgmCurrent.getWaterBudget() < 200) {
    		mPgmCurrent.setWaterBudget(mPgmCurrent.getWaterBudget() + 10);
    		mWbValueTextView.setText(String.format("%d %%", mPgmCurrent.getWaterBudget()));
     		setDoneButton();
    	}
    }
    
    //
    // Tools
    //
    private String getStringResourceByName(String theName) {
    	// getIdentifier yields 0 for an unknown name, and getString(0) then throws
    	// Resources.NotFoundException. Every cycle name must therefore match a string resource.
    	int resId = getResources().getIdentifier(theName, "string", getPackageName());
    	
    	return(getString(resId));
  	}


    // Affichage des paramètres du programme courant
    private void showValues() {
    	String c = getStringResourceByName(mPgmCurrent.getCycleName());
    	mCycleButton.setText(c);
    	mWbValueTextView.setText(String.format("%d %%", mPgmCurrent.getWaterBudget()));
    	mTimesListView.invalidateViews();
    }
  
    private void setDoneButton() {
    	int i;
    	
    	// Stops at the first program that differs from its original.
    	for (i = 0; i < mCpyProduct.mID.mPrograms.length; i++) {
    		if (mCpyPrograms[i].isDifferent(mCpyProduct.mID.mPrograms[i])) {
    			// Le programme a été modifié, on propose le lien "done"
    			mDoneButton.setVisibility(View.VISIBLE);
    			break;
    		}
    	}
     	
    	if (i >= 3) {
    		// Pas de paramètre modifié, on masque le lien "done"
    		mDoneButton.setVisibility(View.INVISIBLE);
    	}
    }
    
    
    // Lancement de l'Activity WeekActivity (jours semaine irrigation)
    private void delayedLaunchWeekActivity() {
    	// On reporte le lancement sous forme d'un runnable de 10 ms dans la file d'attente du thread
    	new Handler().postDelayed(new Runnable() {
    		@Override
    		public void run() {
    			// Runs only after the dialog click handler has returned, including its dismiss().
    			launchWeekActivity();
    		}
    	}, 10);
    }

    private void launchWeekActivity() {
		Intent weekIntent = new Intent(this, WeekActivity.class);
		// Choosing a cycle other than the current one passes defaults. 0x7f sets bits 0 to 6, all
		// seven days.
		if (mProposedCycle != mPgmCurrent.getCycle()) {
			// On passe alors un masque de 7 jours par défaut si l'on vient
			// d'un autre cycle
			weekIntent.putExtra("fr.welmevio.solemwf.jours", 0x7f);
		}
		else
			weekIntent.putExtra("fr.welmevio.solemwf.jours", mPgmCurrent.getWeekDays());
		weekIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(weekIntent, WEEK_ACTIVITY);
		// Effet de transition
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    
    // Lancement de l'Activity PeriodActivity (jours de période irrigation)
    private void delayedLaunchPeriodActivity() {
    	// On reporte le lancement sous forme d'un runnable de 10 ms dans la file d'attente du thread
    	new Handler().postDelayed(new Runnable() {
    		@Override
    		public void run() {
    			launchPeriodActivity();
    		}
    	}, 10);
    }
    
    private void launchPeriodActivity() {
		Intent periodIntent = new Intent(this, PeriodActivity.class);
		// A period of 0 makes PeriodActivity start from its first-launch defaults: period 2 and
		// synchro 0.
		if (mProposedCycle != mPgmCurrent.getCycle()) {
			// On passe des valeurs par défaut si l'on vient
			// d'un autre cycle
			periodIntent.putExtra("fr.welmevio.solemwf.periode", 0);
			periodIntent.putExtra("fr.welmevio.solemwf.synchro", 0);
		}
		else {
			// On charge les paramètres existants
			periodIntent.putExtra("fr.welmevio.solemwf.periode", mPgmCurrent.getPeriodLength());
			periodIntent.putExtra("fr.welmevio.solemwf.synchro", mPgmCurrent.getSynchroDay());
		}
		periodIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(periodIntent, PERIOD_ACTIVITY);
		// Effet de transition
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // Gestion clics sur la liste des heures de démarrage
    private void handleListClick(int position) {
    	// The dialog gets the current program, the clicked start-time index and mButtonHandler,
    	// whose 5523789 case redraws and re-evaluates done.
    	TimeDialog timeDlg = new TimeDialog(this, mButtonHandler, mPgmCurrent, position);
    	timeDlg.show();
    }
  
    // Gestion retour d'Activity
    @Override    
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {   
    	switch (requestCode) {
    	case WEEK_ACTIVITY:
    		// Only RESULT_OK commits mProposedCycle. A missing extra reads as 0.
    		if (resultCode == RESULT_OK) {
    			// On a eu l'Intent de retour 
    			// Le cycle est validé
    			mPgmCurrent.setCycle(mProposedCycle);
    			// On extrait du résultat les jours irrigation
    			int jours = resultIntent.getIntExtra("fr.welmevio.solemwf.jours", 0);
    			mPgmCurrent.setWeekDays(jours);
    			// On actualise
    			showValues();
    			// Le cycle ou ses paramètres ont pu changer
    			setDoneButton();
    		}
    		break;
    		
    	case PERIOD_ACTIVITY:
    		// Only RESULT_OK commits mProposedCycle. Missing extras read as 0.
    		if (resultCode == RESULT_OK) {
    			// On a eu l'Intent de retour 
    			// Le cycle est validé
    			mPgmCurrent.setCycle(mProposedCycle);
    			// On extrait du résultat la période et le jour de synchro
    			int synchro = resultIntent.getIntExtra("fr.welmevio.solemwf.synchro", 0);
    			int periode = resultIntent.getIntExtra("fr.welmevio.solemwf.periode", 0);
    			mPgmCurrent.setSynchroDay(synchro);
    			mPgmCurrent.setPeriodLength(periode);
    			// On actualise
    			showValues();
    			// Le cycle ou ses paramètres ont pu changer
    			setDoneButton();
    		}
    		break;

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
    		switch (msg.what) {
            // Redraws the current program and re-evaluates done after a change reported through
            // this handler.
            case 5523789:
                // dans ce cas on affiche visuellement la configuration
                showValues();
                // le programme a été modifié, on propose (éventuellement) le bouton done
                setDoneButton();
                break;

            // stop incdec
            case 16777217:
                // Ends a repeat. Both flags drop and any queued tick is removed.
                mIsDecrementing = mIsIncrementing = false;
                removeCallbacks(mIncDecRunnable);
                break;
    		}
    	}
    };

    // Gestion bouton répétiteur
    View.OnLongClickListener mLessLongListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            mIsDecrementing = true;
            // Each hold restarts at step 10 with the lap count cleared.
            mWbLaps = 0;
            mWbStep = 10;
            mButtonHandler.post(mIncDecRunnable);
            return true;
        }
    };
    
    View.OnLongClickListener mMoreLongListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            mIsIncrementing = true;
            mWbLaps = 0;
            mWbStep = 10;
            mButtonHandler.post(mIncDecRunnable);
            return true;
        }                   
    };

    // Répétiteur : pas de 10 %, puis de 20 % après 5 répétitions tant que les bornes le permettent
    protected Runnable mIncDecRunnable = new Runnable() {
    	
        public void run() {
        
        	// From the sixth tick the step goes to 20 when a whole 20 fits within 0 to 200, and
        	// back to 10 near a bound. Starting at 100 and going up: 110, 120, 130, 140, 150, 170,
        	// 190, 200, then stop.
        	mWbLaps++;
        	if (mWbLaps > 5) {
        		if (mWbStep == 10) {
        			// A ce niveau, en down, une baisse de 20 % n'ira pas en dessous de 0 %
        			// et en up, une hausse de 20 % n'ira pas au dessus de 200 %
        			if (mIsDecrementing && (mPgmCurrent.getWaterBudget() - 20) >= 0)
        				mWbStep = 20;
        			else if (mIsIncrementing && (mPgmCurrent.getWaterBudget() + 20) <= 200)
        				mWbStep = 20;
        		}
        		else {
        			if (mIsDecrementing && (mPgmCurrent.getWaterBudget() - 20) < 0)
        				mWbStep = 10;
        			else if (mIsIncrementing && (mPgmCurrent.getWaterBudget() + 20) > 200)
        				mWbStep = 10;
        		}
        	}
        	// When the step no longer fits, the tick is not reposted, so the repeat stops at the
        	// bound even while the button is held. setDoneButton still runs on that last tick.
        	if (mIsDecrementing && (mPgmCurrent.getWaterBudget() - mWbStep) >= 0) {
        		mPgmCurrent.setWaterBudget(mPgmCurrent.getWaterBudget() - mWbStep);
        		mWbValueTextView.setText(String.format("%d %%", mPgmCurrent.getWaterBudget()));
        		mButtonHandler.postDelayed(this, 100);
        	}
        	else if (mIsIncrementing && (mPgmCurrent.getWaterBudget() + mWbStep) <= 200) {
        		mPgmCurrent.setWaterBudget(mPgmCurrent.getWaterBudget() + mWbStep);
        		mWbValueTextView.setText(String.format("%d %%", mPgmCurrent.getWaterBudget()));
        		mButtonHandler.postDelayed(this, 100);
        	}
        	// La valeur % d'eau a potentiellement été modifiée, le cas échéant on propose (éventuellement) le bouton done
    		setDoneButton();
        	
        	return; 
        }
    };
}
