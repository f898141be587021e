/*
 * Shows a closing screen with up to three texts passed as intent extras, calls
 * DataManager.setBeenHere, and hands the middle text to DataManager.snSsidIpDropSsid. The back key
 * is swallowed, so it cannot close the screen; once the screen has been paused and then resumes,
 * it starts HomeActivity instead.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

public class LastActivity extends Activity {

	private boolean mFromBackground = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.last_activity);
		
		mFromBackground = false;
		DataManager.setBeenHere();
		Bundle extras =	getIntent().getExtras();
		String upperText = extras.getString("fr.welmevio.solemwf.tete"); 
		String middleText = extras.getString("fr.welmevio.solemwf.milieu");
		String lowerText = extras.getString("fr.welmevio.solemwf.pied");

		if (upperText != null) {
			TextView upper = (TextView) findViewById(R.id.upperTextView);
			upper.setText(upperText);
		}
		// The upper and lower views are set only when their extra is present, so otherwise they
		// keep their layout text; the middle one is always set.
		TextView middle = (TextView) findViewById(R.id.middleTextView);
		middle.setText(middleText);
		if (lowerText != null) {
			TextView lower = (TextView) findViewById(R.id.lowerTextView);
			lower.setText(lowerText);
		}
		
		DataManager.snSsidIpDropSsid(middleText);
	}
	
	private void launchHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		// clear back stack
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mFromBackground) {
			launchHome();
		}
		mFromBackground = false;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
                // Returning true consumes the back key, so the activity stays.
                return  true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public void onPause() {
		mFromBackground = true;
		super.onPause();
	}
}
