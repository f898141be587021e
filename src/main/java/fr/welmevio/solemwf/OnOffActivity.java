/*
 * Shows the product's on/off state and lets the user switch it on, or off either permanently or
 * for 1 to 15 days, then send the change. mOffStateNew holds the chosen state in the same encoding
 * as the product's off state: 0 for on, 255 for permanent off, 1 to 15 for days off. The radio
 * group, the list and setOnOff all update it, and updateSendButton then compares it with the
 * product's stored state. onClickSend calls manualOnRequest or manualOffRequest, which are empty
 * here and overridden by the Bluetooth and HTTP subclasses.
 */
package fr.welmevio.solemwf;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.welmevio.wfblshared.Product;

public class OnOffActivity extends BaseActivity {

	protected App mApp;
	protected Product mOrgProduct;
	protected InfoManager mInfoMgr = new InfoManager(this);


	private RadioGroup mOnOffRadioGroup;
	private ListView mOffDaysListView;
	private CheckBox mOverlayCheckBox;
	private TextView mOverlayTextView;
	private Button mSendButton;

	private OffDaysListAdapter mListAdapter;

	String[] mOffDays;
	int[] mOffDaysValues;

	int mOffStateNew;
	// ======================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.onoff_activity);

		mApp = (App) getApplication();
		mOrgProduct = mApp.getOrgProduct();

		Typeface comicTypeface = Typeface.createFromAsset(getAssets(), "comicbd.ttf");

		mOverlayTextView = (TextView) findViewById(R.id.overlayTextView);
		mOverlayTextView.setTypeface(comicTypeface);
		mOverlayCheckBox = (CheckBox) findViewById(R.id.overlayCheckBox);

		// The overlay hint starts hidden; updateSendButton shows it together with the send button.
		mOverlayTextView.setVisibility(View.INVISIBLE);
		mOverlayCheckBox.setVisibility(View.INVISIBLE);

		mSendButton = (Button) findViewById(R.id.sendButton);

		mOnOffRadioGroup = (RadioGroup) findViewById(R.id.onOffRadioGroup);
		mOnOffRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				handleCheckedChanged(checkedId);
			}
		});

		mOffDaysListView = (ListView) findViewById(R.id.offDaysListView);
		
		// Must run before the adapter is built, because the adapter takes the arrays this call
		// fills.
		populateOffDays();
		
		mListAdapter = new OffDaysListAdapter(this, R.layout.offdays_listitem, mOffDays, mOffDaysValues);
		mOffDaysListView.setAdapter(mListAdapter);
		mOffDaysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleListClick(position);
			}
		});

		// Runs last, after the adapter exists, because it may call setState on the adapter.
		setOnOff();
	}

	protected void setOnOff() {
		int checked;
		// 0 means on; any other value is an off state, copied into mOffStateNew and the list.
		if (mOrgProduct.mISD.getOffState() == 0) // ON
		{
			checked = R.id.onRadioButton;
			mOffDaysListView.setVisibility(View.INVISIBLE);
		} else {
			checked = R.id.offRadioButton;
			mOffDaysListView.setVisibility(View.VISIBLE);
			mOffStateNew = mOrgProduct.mISD.getOffState();
			mListAdapter.setState(mOffStateNew);
		}
		// check() fires the change listener, so handleCheckedChanged also runs here and refreshes
		// the send button.
		mOnOffRadioGroup.check(checked);
	}

	private void handleCheckedChanged(int checkedId) {
		if (checkedId == R.id.onRadioButton) {
			mOffStateNew = 0;
			mOffDaysListView.setVisibility(View.INVISIBLE);
		} else {
			// Switching from on to off defaults to permanent (255); a day count chosen earlier is
			// kept.
			if (mOffStateNew == 0)
				mOffStateNew = 0xff;
			mListAdapter.setState(mOffStateNew);
			mOffDaysListView.invalidateViews();
			mOffDaysListView.setVisibility(View.VISIBLE);
		}
		updateSendButton();
	}

	private void handleListClick(int position) {
		// Row 0 means permanent; other rows map straight to their day count because
		// populateOffDays stores value i at index i, so row 3 gives 3.
		if(position == 0) {
			mOffStateNew = 255;
		}else {
			mOffStateNew = position;
		}
		mListAdapter.setState(mOffStateNew);
		mOffDaysListView.invalidateViews();
		updateSendButton();
	}

	private void populateOffDays() {
		// Sixteen entries: index 0 is permanent (255), index 1 uses the singular day label, and
		// indexes 2 to 15 use the plural label.
		mOffDays = new String[16];
		mOffDaysValues = new int[16];
		
		mOffDays[0] = getString(R.string.permanent);
		mOffDaysValues[0] = 255;

		mOffDays[1] = String.format("1 %s", getString(R.string.jour));
		mOffDaysValues[1] = 1;

		for (int i = 2; i <= 15; i++) {
			mOffDays[i] = String.format("%d %s", i, getString(R.string.jours));
			mOffDaysValues[i] = i;
		}
	}

	protected void updateSendButton() {
		int prevVisibility = mSendButton.getVisibility();
		int checkedButton = mOnOffRadioGroup.getCheckedRadioButtonId();

		// Shown only when a radio button is checked and the chosen state differs from the
		// product's; picking 3 days when the product already has 3 keeps it hidden.
		if (checkedButton >= 0 && mOffStateNew != mOrgProduct.mISD.getOffState())
			mSendButton.setVisibility(View.VISIBLE);
		else
			mSendButton.setVisibility(View.INVISIBLE);

		if (mSendButton.getVisibility() == View.VISIBLE) {
			// Stays visible but disabled while the product is offline.
			if (mOrgProduct.mCD.isOnline()) {
				enableView(mSendButton, true);
			} else {
				enableView(mSendButton, false);
			}
		}

		// The overlay follows the send button only when the button's visibility actually changed
		// and the overlay preference is still on.
		if (mApp.getOverlayPreferenceTransmit() && prevVisibility != mSendButton.getVisibility()) {
			mOverlayTextView.setVisibility(mSendButton.getVisibility());
			mOverlayCheckBox.setVisibility(mSendButton.getVisibility());
		}
	}

	public void onClickSend(View view) {
		mInfoMgr.showTransmit(this);
		// Stays disabled until a reply handler calls updateSendButton again.
		enableView(mSendButton, false);
		if (mOnOffRadioGroup.getCheckedRadioButtonId() == R.id.onRadioButton)
			manualOnRequest();
		else
			manualOffRequest(mOffStateNew);
	}

	protected void manualOnRequest() {
	}
	
	protected void manualOffRequest(int offState) {
	}

	public void onClickOverlay(View view) {
		mOverlayTextView.setVisibility(View.INVISIBLE);
		mOverlayCheckBox.setVisibility(View.INVISIBLE);

		// Ticking the box turns the preference off, so updateSendButton no longer shows the
		// overlay.
		if (mOverlayCheckBox.isChecked()) {
			mApp.setOverlayPreferenceTransmit(false);
		}
	}
}
