/*
 * Lets the user pick watering days as a seven-bit mask. The mask arrives in the
 * "fr.welmevio.solemwf.jours" extra and goes back in the same extra through setResult. The mask is
 * unpacked into two boolean arrays, and mNewDays is shared with the list adapter. Row taps toggle
 * that array in place and then redraw the list.
 */
package fr.welmevio.solemwf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import fr.welmevio.wfblshared.Product;

// Ecran de saisie des jours de la semaine pour les arrosages
public class WeekActivity extends BaseActivity {
	private Product mCpyProduct;
	private int mWeekDays;
	private Button mDoneButton;

	private ListView mDaysListView;
	private WeekListAdapter mListAdapter;
	private boolean [] mOldDays = new boolean [7];
	private boolean [] mNewDays = new boolean [7];
	
	// Interface vers l'appelant
	static final int WEEK_ACTIVITY = 5719365;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.week_activity);
		
		mWeekDays = this.getIntent().getExtras().getInt("fr.welmevio.solemwf.jours");
		mCpyProduct = mApp.getCpyProduct();
		mDoneButton = (Button)this.findViewById(R.id.doneButton);
		// For products of type 82 the Done button is never shown. Those products return their
		// result through the back key instead.
		if((mWeekDays > 0) && (mCpyProduct.mMD.getType() != 82)) mDoneButton.setVisibility(View.VISIBLE);
		else mDoneButton.setVisibility(View.INVISIBLE);

		mDaysListView = (ListView)this.findViewById(R.id.daysListView);
		mDaysListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleListClick(position);
			}
		});
		
		// Bit i maps to row i, and bits above the seventh are ignored. For example, 5 (binary 101)
		// selects rows 0 and 2.
		int days = mWeekDays;
		for(int i=0; i < 7; i++){
			if((days & 1) == 0) mNewDays[i] = mOldDays[i] = false;
			else mNewDays[i] = mOldDays[i] = true;
			days >>= 1;
		}
		mListAdapter = new WeekListAdapter(this, R.layout.week_listitem, mNewDays);
		mDaysListView.setAdapter(mListAdapter);
	}

	// tratement touche back : termine activite
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean bReturned = false;
		// For type 82 only, Back sends the current selection exactly as Done would, even when no
		// day is selected.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mCpyProduct.mMD.getType() == 82)){
			onClickDone(null);
			bReturned = true;
		}
		else bReturned = super.onKeyDown(keyCode, event);
		return bReturned;
	}
			
	public void onClickDone(View view){
		// Calcul des jours a envoyer
		int days = 0;
		int mask = 0;
		// Packs the rows back into a mask. For example, rows 0 and 2 selected give 1 | 4 = 5.
		for(int i=0; i < 7; i++){
			mask = 1 << i;
			if(mNewDays[i]) days |= mask;
		}
		
		// Renvoi a l'appelant
		Intent returnIntent = new Intent();
		returnIntent.putExtra("fr.welmevio.solemwf.jours", days);
		setResult(RESULT_OK, returnIntent);
		
		finish();
	}
	
	private void handleListClick(int position){
		// The array is toggled in place. The adapter holds the same array, so the redraw below
		// shows the change.
		mNewDays[position] = !mNewDays[position];
		int nbDays = 0;
		for(int i=0; i < 7; i++) if(mNewDays[i]) nbDays++;
		// Selection is counted again on each tap so that Done is hidden whenever every day is
		// cleared.
		if((nbDays > 0) && (mCpyProduct.mMD.getType() != 82)) mDoneButton.setVisibility(View.VISIBLE);
		else mDoneButton.setVisibility(View.INVISIBLE);
		mDaysListView.invalidateViews();
	}
}
