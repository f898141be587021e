/*
 * Lets the user choose between no network use ("SANS") and outgoing use ("SORTANT") with a site
 * and a user number, then returns that choice to the caller. onCreate reads the current values
 * from the "fr.welmevio.solemwf.internet" bundle in the launching intent, fills in the fields and
 * checks the matching radio button. Radio clicks and text edits both run updateDoneButton, which
 * decides whether the done button is shown. onDoneClicked puts type, url and numclient into a
 * result bundle under "fr.welmevio.solemwf.netresult" and finishes with RESULT_OK.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class NetUseActivity extends BaseActivity {

	private RadioButton mRbNone;
	private RadioButton mRbOut;

	private TextView mSiteTextView;
	private EditText mSiteEditText;
	private TextView mUserTextView;
	private EditText mUserEditText;
	private Button mDoneButton;

	/**
	 * Working copy of the type, set by onCreate and by radio clicks; onDoneClicked reads the radio
	 * buttons instead of this field.
	 */
	private String mNetType;
	private String mNetUrl;
	private String mNetUser;

	private Bundle internetBundle;

	// ======================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.netuse_activity);

		// The intent extras must hold this bundle, and it must carry a non-null "type", because
		// the equalsIgnoreCase test below calls a method on it.
		internetBundle = getIntent().getExtras().getBundle("fr.welmevio.solemwf.internet");

		mNetType = internetBundle.getString("type");
		mNetUrl = internetBundle.getString("url");
		mNetUser = internetBundle.getString("numclient");

		mRbNone = (RadioButton) findViewById(R.id.radio_sans);
		mRbOut = (RadioButton) findViewById(R.id.radio_sortant);

		mSiteTextView = (TextView) findViewById(R.id.siteTextView);
		mSiteEditText = (EditText) findViewById(R.id.siteEditText);
		mSiteEditText.addTextChangedListener(textChanged);
		mSiteEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mSiteEditText.setOnEditorActionListener(actionDone);
		// Only the site field gets the space filter; the user field accepts spaces.
		mSiteEditText.setFilters(new InputFilter[] { mEditFilter });

		mUserTextView = (TextView) findViewById(R.id.userTextView);
		mUserEditText = (EditText) findViewById(R.id.userEditText);
		mUserEditText.addTextChangedListener(textChanged);
		mUserEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		mUserEditText.setOnEditorActionListener(actionDone);

		// Must be looked up before the fields are filled below, because setText fires the text
		// watcher, which calls updateDoneButton on this button.
		mDoneButton = (Button) findViewById(R.id.doneButton);

		// Pré-remplir les champs SITE et UTILISATEUR
		mSiteEditText.setText(mNetUrl);
		mUserEditText.setText(mNetUser);

		int visibility;
		// The test ignores case, and any type other than SANS, including an unknown one, selects
		// outgoing and shows the fields.
		if (mNetType.equalsIgnoreCase("SANS")) {
			mRbNone.setChecked(true);
			visibility = View.INVISIBLE;
		} else {
			mRbOut.setChecked(true);
			visibility = View.VISIBLE;
		}
		showControls(visibility);
		updateDoneButton();
	}

	/**
	 * Applies one visibility value to both label and field pairs; INVISIBLE keeps their space in
	 * the layout, so the screen does not reflow.
	 */
	protected void showControls(int show) {
		mSiteTextView.setVisibility(show);
		mSiteEditText.setVisibility(show);
		mUserTextView.setVisibility(show);
		mUserEditText.setVisibility(show);
	}

	/**
	 * Done is offered when SANS is chosen, or when both site and user are non-empty; for example,
	 * a filled site with an empty user hides the button.
	 */
	private void updateDoneButton() {
		boolean done = false;
		if (mRbNone.isChecked()) {
			done = true;
		} else if (mSiteEditText.getText().toString().length() > 0 && mUserEditText.getText().toString().length() > 0) {
			done = true;
		}
		if (done) {
			mDoneButton.setVisibility(View.VISIBLE);
		} else {
			mDoneButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Acts only when the clicked button ended up checked, but updateDoneButton runs in either
	 * case.
	 */
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {
		case R.id.radio_sans:
			if (checked) {
				mNetType = "SANS";
				showControls(View.INVISIBLE);
			}
			break;
		case R.id.radio_sortant:
			if (checked) {
				mNetType = "SORTANT";
				showControls(View.VISIBLE);
			}
			break;
		}
		updateDoneButton();
	}

	/**
	 * For SANS, url and numclient are returned as empty strings and anything typed is dropped;
	 * otherwise the field text is returned unchanged.
	 */
	public void onDoneClicked(View view) {
		Bundle resultBundle = new Bundle(3);

		if (mRbNone.isChecked()) {
			resultBundle.putString("type", "SANS");
			resultBundle.putString("url", "");
			resultBundle.putString("numclient", "");
		} else {
			resultBundle.putString("type", "SORTANT");
			resultBundle.putString("url", mSiteEditText.getText().toString());
			resultBundle.putString("numclient", mUserEditText.getText().toString());
		}

		Intent resultIntent = new Intent();
		resultIntent.putExtra("fr.welmevio.solemwf.netresult", resultBundle);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	// ======================================================================
	private TextView.OnEditorActionListener actionDone = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Only the IME done action is consumed; other actions return false, so default
			// handling goes on.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				hideKeyboard();
				handled = true;
			}
			return handled;
		}
	};

	private TextWatcher textChanged = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Recomputes after every edit, because both fields share this watcher.
			updateDoneButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Rejects any inserted chunk that contains a space: returning an empty string drops the whole
	 * insertion, so pasting "a b" inserts nothing, while returning null accepts the source
	 * unchanged.
	 */
	protected InputFilter mEditFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String invalidValidChars = new String(" ");
			for (int i = start; i < end; i++) {
				if (invalidValidChars.indexOf(source.charAt(i)) >= 0)
					return "";
			}
			return null;
		}
	};

}
