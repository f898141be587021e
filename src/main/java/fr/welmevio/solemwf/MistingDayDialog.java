/*
 * Lets the user pick misting weekdays and returns them as a bit mask to an owner handler. The mask
 * passed in is unpacked into two seven-entry arrays: one keeps the starting state and the other is
 * edited. The list adapter holds the edited array itself, so toggling an entry and invalidating
 * the list redraws its check marks. OK packs the edited array back into an int and posts it with
 * MISTING_DAY_OK, while Cancel posts MISTING_DAY_CANCEL with no data.
 */
package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MistingDayDialog extends AlertDialog {

	/**
	 * Message codes for the owner handler; only the OK message carries a bundle, with the mask
	 * under MISTING_DAY_RESULT_KEY.
	 */
	public static final int MISTING_DAY_OK = 0x4441594F;
	public static final int MISTING_DAY_CANCEL = 0x44415943;
	
	public static final String MISTING_DAY_RESULT_KEY = "misting_day_result";
	
	private Context mContext;
	private Handler mOwnerHandler;
	
	private ListView	mDaysListView;
	
	/**
	 * Index 0 is Monday and index 6 is Sunday; mOldDays keeps the starting state and clicks never
	 * change it.
	 */
	private boolean mOldDays [] = new boolean[7];
	/**
	 * The same array object is given to the list adapter, so its rows show edits made here.
	 */
	private boolean mNewDays [] = new boolean[7];
	private int mDays;
	
	private MistingDayListAdapter mListAdapter;

	protected MistingDayDialog(Context context, Handler handler, int days) {
		super(context);

		mOwnerHandler = handler;
		mContext = context;
		//
		// int avec un bit positionne par jour, bit poids faible = Lundi
		//
		mDays = days;
	}
    @Override 
	protected void onCreate(Bundle state) {
    	int val;
    	
    	LayoutInflater factory = LayoutInflater.from(mContext);
		final View dlgView = factory.inflate(R.layout.misting_days_dialog, null);
		
		this.setInverseBackgroundForced(true);
		this.setIcon(0);
		this.setTitle(R.string.Jours);
		this.setView(dlgView);
		
		this.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		    	Bundle result = new Bundle(1);
		    	
		    	int mask = 1;
		    	int days = 0;
		    	
		    	// Bit i is set when day i is selected. For example, Monday and Wednesday set bits
		    	// 0 and 2, giving 1 + 4 = 5.
		    	for (int i=0; i<7; i++) {
		    		if (mNewDays[i])
		    			days |= mask;
		    		mask = mask << 1;
		    	}
		    	result.putInt(MISTING_DAY_RESULT_KEY, days);
		        
		        Message msg = Message.obtain(mOwnerHandler);
		        msg.what = MISTING_DAY_OK;
		        msg.setData(result);
		        msg.sendToTarget();
			}

		});
		
		this.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
		        Message msg = Message.obtain(mOwnerHandler);
				msg.what = MISTING_DAY_CANCEL;
				msg.sendToTarget();
			}

		});
		
		// The back key and outside touches cannot close the dialog, so it closes through the two
		// buttons.
		this.setCancelable(false);
		
		mDaysListView = (ListView) dlgView.findViewById(R.id.daysListView);
		//
		//	clics dans la liste de selection du/des jours
		//
		mDaysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	handleListClick(position);
	        }

		});

		//
		// Init des listes de jours anciens et nouveaux
		//
		val = mDays;
		// Reads the low bit and then shifts right, so bit i sets day i and bits above 6 are
		// ignored. For example, a value of 5 selects Monday and Wednesday.
		for (int i=0; i<7; i++) {
			if ((val & 0x1) == 0) {
				mOldDays[i] = mNewDays[i] = false;
			} else {
				mOldDays[i] = mNewDays[i] = true;
			}
			val = val >> 1;
		}
		
		//
		//	Creation de la liste selon le contenu des jours traites
		//
		mListAdapter = new MistingDayListAdapter(mContext, R.layout.misting_days_listitem, mNewDays);
        mDaysListView.setAdapter(mListAdapter);
		
		// Called last, after setView and setButton, so the AlertDialog builds its content with the
		// view and buttons set above.
		super.onCreate(state);
	}

    /**
     * handleListClick() gere les actions dans la liste de selection des jours
     */
	private void handleListClick(final int position) {
		int selDays;

		//
		// inverse le jour selectionne
		//
		mNewDays[position] = (mNewDays[position])?false:true;
		
		//
		// compte le nombre de jours selectionnes
		//
		selDays = 0;
		for (int i=0; i<7; i++) {
			if (mNewDays[i])
				selDays++;
		}
		// The adapter reads mNewDays directly, so redrawing the rows is enough to show the toggled
		// day.
		mDaysListView.invalidateViews();
	}
}
