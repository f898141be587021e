/*
 * Edits the first program and first station of a working copy of a product: cycle, duration and
 * start times. The edited copy is compared with the original to decide whether Transmit is shown.
 * Transmitting checks consistency, then queues configuration and status requests and opens a
 * Bluetooth LE exchange through BleManager. All results arrive on mBleHandler. On success, the
 * copy's fields are written into the original, the original is saved and the button is hidden.
 * Failed connection attempts are retried, with the user asked whether to continue on the 4th
 * attempt and only offered to stop from the 7th.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.com.BinTapNose;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

public class ProgramNrActivity extends BaseActivity {

	static final int CYCLE_ACTIVITY = 1;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	static final int WEEK_ACTIVITY = 2;
	static final int PERIOD_ACTIVITY = 3;
	
	private InfoManager mInfoMgr = new InfoManager(this);

	private Button mSpanButton;
	private TextView mSpanTextView;
	private Button mCycleButton;

	private CycleAdapter mCycleAdapter;
	private ProgramListAdapter mListAdapter;

	private ListView mTimesListView;
	private TextView mCycleTextView;

	private Button mTransmitButton;

	/**
	 * The original is updated only after a successful transmission. All edits go to the copy in
	 * mCpyProduct.
	 */
	private Product mOrgProduct;
	private Product mCpyProduct;
	private App mApp;

	private IrrigationProgram mPgmCurrent;
	private ArrayList<String> mCycleArrayList;
	private ArrayList<String> mCycleTitles;

	/**
	 * Cycle index picked in the dialog. For the week and period choices it is applied only when
	 * the sub-activity returns RESULT_OK.
	 */
	private int mProposedCycle;

	private BleManager mBleManager;
	/**
	 * mBleHandler ignores every message while this is false.
	 */
	private boolean mInForeground;
	private BinTapNose mBinTapNose = new BinTapNose();
	/**
	 * Answers come back under keys indexed by position in this list.
	 */
	private ArrayList<byte[]> mRequests = new ArrayList<byte[]>(1);
	/**
	 * Counts connection timeouts in the current transmission, which drives the retry choice.
	 */
	private int mNbConnect = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.programnr_activity);
		getActionBar().hide();

		mInForeground = true;

		mApp = (App)getApplication();
		mOrgProduct = mApp.getOrgProduct();
		mCpyProduct = mApp.getCpyProduct();

		mSpanTextView = (TextView)findViewById(R.id.dureeTextView);
		mSpanButton = (Button)findViewById(R.id.spanButton);
		mCycleButton = (Button)findViewById(R.id.cycleButton);

		mTransmitButton = (Button) findViewById(R.id.transmitButton);
		mTransmitButton.setVisibility(View.INVISIBLE);

		// Only program 0 is edited. showValues and updateTransmitButton also look at station 0
		// only.
		mPgmCurrent = mCpyProduct.mID.mPrograms[0];

		mCycleTextView = (TextView)findViewById(R.id.cycleTextView);
		mCycleArrayList = new ArrayList<String>();
		mCycleTitles = mPgmCurrent.getCycleTitles();
		// Titles are string resource names. Their order matches the cycle index passed to
		// setCycle.
		for (int c = 0; c < mCycleTitles.size(); c++) {
			String name = getStringResourceByName(mCycleTitles.get(c));
			mCycleArrayList.add(name);
		}

		mCycleAdapter = new CycleAdapter(this, R.layout.solemwf_dropdown_item, mCycleArrayList);

		mTimesListView = (ListView) findViewById(R.id.timesListView);
		mTimesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleListClick(position);
			}
		});

		mListAdapter = new ProgramListAdapter(this, R.layout.program_listitem, mPgmCurrent.getStartTimes());
		// Eight rows are always shown, whatever the length of the start-times array.
		mListAdapter.setNbStartTimes(8);
		mTimesListView.setAdapter(mListAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mInForeground = true;
		showValues();
	}

	@Override
	protected void onPause() {
		showBusy(false);
		mInForeground = false;
		// Leaving the screen ends any open connection, and stopBleManager clears the manager
		// reference.
		stopBleManager(true);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public void onClickCycle(View v){
		mCycleAdapter.setCurrentCycle(mPgmCurrent.getCycle());
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.Cycle))
		.setAdapter(mCycleAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mProposedCycle = which;

				// Choices 0 and 4 need extra parameters from another activity, so the cycle is not
				// set yet. The launch is posted 10 ms later, after showValues and the dismiss have
				// run. Every other index is applied at once.
				if (which == 0) {
					delayedLaunchWeekActivity();
				} else if (which == 4) {
					delayedLaunchPeriodActivity();
				} else {
					mPgmCurrent.setCycle(which);
				}

				showValues();
				dialog.dismiss();
			}
		})
		.create()
		.show();
	}

	public void onClickSpanButton(View v) {
		// The chosen duration comes back as a message on mButtonHandler under "span_result".
		SpanDialog spanDlg = new SpanDialog(this, mButtonHandler, mCpyProduct.mID.mStations[0].getDuration(), false);
		spanDlg.show();
	}

	public void onClickTransmit(View v) {
		// An empty string means no errors were found. Any other text is shown in the dialog.
		String errors = DataManager.checkConsistencyIrrigation(mCpyProduct);

		if (errors.length() == 0) {
			showBusy(true);
			mInfoMgr.showTransmit(this);
			sendCommand();

		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(errors);
			adb.setTitle(R.string.erreurspgm);
			adb.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			centerAlertDlg(adb.show());
		}
	}

	private String getStringResourceByName(String theName) {
		// If the name is unknown, getIdentifier returns 0 and getString then throws
		// Resources.NotFoundException.
		int resId = getResources().getIdentifier(theName, "string", getPackageName());
		return getString(resId);
	}

	private void showValues() {
		int duree = mCpyProduct.mID.mStations[0].getDuration();
		String c = getStringResourceByName(mPgmCurrent.getCycleName());

		// Example: 125 is shown as "02:05".
		mSpanTextView.setText(String.format("%02d:%02d", duree / 60, duree %60));
		mCycleTextView.setText(c);
		mListAdapter.setNbStartTimes(8);
		// Redraws the visible rows so that start times changed through TimeDialog appear.
		mTimesListView.invalidateViews();

		updateTransmitButton();
	}

	private void delayedLaunchWeekActivity() {
		Handler hdl = new Handler();
		hdl.postDelayed(new Runnable() {
			@Override
			public void run() {
				launchWeekActivity();
			}
		}, 10);
	}
	
	private void launchWeekActivity() {
		Intent weekIntent = new Intent(this, WeekActivity.class);
		// If the cycle is being changed, the activity gets fixed initial values instead of the
		// program's current ones.
		if (mProposedCycle != mPgmCurrent.getCycle()) {
			weekIntent.putExtra("fr.welmevio.solemwf.jours", 0x7f);
		} else {
			weekIntent.putExtra("fr.welmevio.solemwf.jours", mPgmCurrent.getWeekDays());
		}
		weekIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(weekIntent, WEEK_ACTIVITY);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	private void delayedLaunchPeriodActivity() {
		Handler hdl = new Handler();
		hdl.postDelayed(new Runnable() {
			@Override
			public void run() {
				launchPeriodActivity();
			}
		}, 10);
	}

	private void launchPeriodActivity() {
		Intent periodIntent = new Intent(this, PeriodActivity.class);
		if (mProposedCycle != mPgmCurrent.getCycle()) {
			periodIntent.putExtra("fr.welmevio.solemwf.periode", 0);
			periodIntent.putExtra("fr.welmevio.solemwf.synchro", 0);
		} else {
			periodIntent.putExtra("fr.welmevio.solemwf.periode", mPgmCurrent.getPeriodLength());
			periodIntent.putExtra("fr.welmevio.solemwf.synchro", mPgmCurrent.getSynchroDay());
		}
		periodIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(periodIntent, PERIOD_ACTIVITY);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	private void handleListClick(int position) {
		TimeDialog timeDlg = new TimeDialog(this, mButtonHandler, mPgmCurrent, position);
		timeDlg.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent){
		switch(requestCode){
		case WEEK_ACTIVITY: {
			if (resultCode == RESULT_OK){
				mPgmCurrent.setCycle(mProposedCycle);
				// If the extra is absent, 0 is stored.
				int jours = resultIntent.getIntExtra("fr.welmevio.solemwf.jours", 0);
				mPgmCurrent.setWeekDays(jours);
				showValues();
			}
			break;
		}
		case PERIOD_ACTIVITY: {
			if (resultCode == RESULT_OK){
				mPgmCurrent.setCycle(mProposedCycle);
				int synchro = resultIntent.getIntExtra("fr.welmevio.solemwf.synchro", 0);
				int periode = resultIntent.getIntExtra("fr.welmevio.solemwf.periode", 0);
				mPgmCurrent.setSynchroDay(synchro);
				mPgmCurrent.setPeriodLength(periode);
				showValues();
			}
			break;
		}
		}
	}

	protected Handler mButtonHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1397768527: {
				// new duration chosen in the span dialog
				Bundle resultBundle = msg.getData();
				mCpyProduct.mID.mStations[0].setDuration(resultBundle.getInt("span_result"));
				showValues();

				break;
			}
			// Both dialogs receive this handler. This code only refreshes the display.
			case 5523789: {
				showValues();
				break;
			}
			}
		}
	};


	/**
	 * Lists the cycle names for the dialog and draws the current cycle in orange. The base
	 * ArrayAdapter holds no items, so the count and rows come from mCycles.
	 */
	public class CycleAdapter extends ArrayAdapter<String[]> {

		private Context mContext;
		private int mLayoutResourceId;
		private ArrayList<String> mCycles;
		private int mCurrent;

		public CycleAdapter(Context context, int layoutResourceId, ArrayList<String> cycles) {
			super(context, layoutResourceId);
			mContext = context;
			mLayoutResourceId = layoutResourceId;
			mCurrent = 0;
			mCycles = cycles;
		}

		public void setCurrentCycle(int cycle) {
			mCurrent = cycle;
		}

		@Override
		public int getCount() {
			return mCycles.size();
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			View row = convertView;
			Holder holder;

			if(row == null) {
				LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
				row = inflater.inflate(mLayoutResourceId, parent, false);
				holder = new Holder();
				holder.cycleTextView = (TextView)row.findViewById(android.R.id.text1);
				row.setTag(holder);
			} else {
				holder = (Holder)row.getTag();
			}

			holder.cycleTextView.setText(mCycles.get(position));

			if (position == mCurrent) {
				holder.cycleTextView.setTextColor(getResources().getColor(R.color.welmevio_orange));
			} else {
				holder.cycleTextView.setTextColor(getResources().getColor(R.color.blackcolor));
			}

			return row;
		}
	}

	private void showBusy(boolean busy) {
		// Every editing control is disabled while busy, so the copy cannot change during a
		// transmission.
		boolean enable = busy ? false : true;

		mSpanButton.setEnabled(enable);
		mCycleButton.setEnabled(enable);
		mTimesListView.setEnabled(enable);

		if (busy) mInfoMgr.showProgress(this);
		else mInfoMgr.hide();
	}

	private void sendCommand() {
		// Cleared first, so that answer keys 0..n line up with this send's requests only.
		mRequests.clear();
		mRequests.addAll(mBinTapNose.configurationRequest(mCpyProduct));
		mRequests.addAll(mBinTapNose.statusRequest(mOrgProduct.mMD.getNbOut()));

		// The retry count restarts for each transmission. Connection events then arrive on
		// mBleHandler.
		mNbConnect = 0;
		mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
	}

	private void updateTransmitButton() {
		int visibity = View.INVISIBLE;

		// The button appears only when program 0 or station 0 differs between the copy and the
		// original.
		if ((mCpyProduct.mID.mPrograms[0].isDifferent(mOrgProduct.mID.mPrograms[0])) ||
				(mCpyProduct.mID.mStations[0].isDifferent(mOrgProduct.mID.mStations[0])))
		{
			visibity = View.VISIBLE;
		}

		mTransmitButton.setVisibility(visibity);

		if (visibity == View.VISIBLE) {
			// If the product is not online, the button is visible but disabled.
			if (mOrgProduct.mCD.isOnline()) enableView(mTransmitButton, true);
			else enableView(mTransmitButton, false);
		}
	}

	protected Handler mBleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if(mInForeground) {
				switch (msg.what) {
				case BleManager.BLE_MANAGER_CONNECTED: {
					// connected: run the queued requests
					Bundle resultBundleConnect = msg.getData();
					if (resultBundleConnect != null) {

						int rssi = resultBundleConnect.getInt("blemanager_rssi", 0);
						mOrgProduct.mGD.setRssi(rssi);
					}
					// Skipped if the manager was already cleared, for example by onPause.
					if (mBleManager != null) mBleManager.execRequests(mRequests);
					break;
				}
				case BleManager.BLE_MANAGER_SUCCESS: {
					// answers received
					showBusy(false);
					Bundle resultBundle = msg.getData();
					ArrayList<byte[]> answers = new ArrayList<byte[]>(3);
					// Collects answers in request order and stops at the first missing key, so
					// answers can be fewer than requests.
					for (int i = 0; i < mRequests.size(); i++) {
						String key = String.format("blemanager_result_%d", i);
						if (!resultBundle.containsKey(key)) break;
						answers.add(resultBundle.getByteArray(key));
					}

					// The connection is closed before parsing, so a parsing outcome never leaves
					// it open.
					stopBleManager(true);
					resultBundle = mBinTapNose.getResultBundle(mRequests, answers);
					ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");

					// A non-null error list means the device rejected or failed a request. Nothing
					// is committed and the failure sound plays.
					if (errorsArray != null) {
						mSoundPlayer.playSound(false);

					} else {
						Bundle infBundle = resultBundle.getBundle("informations");
						if (infBundle != null) {
							// The alarm flag is set on both products only when the value is
							// "heure", ignoring case. It is cleared only when there is no "alarme"
							// entry at all.
							if (infBundle.getString("alarme") != null) {
								if (infBundle.getString("alarme").equalsIgnoreCase("heure")) {
									mOrgProduct.mGD.setAlarmeHeure(true);
									mCpyProduct.mGD.setAlarmeHeure(true);
								}
							} else {
								mOrgProduct.mGD.setAlarmeHeure(false);
								mCpyProduct.mGD.setAlarmeHeure(false);
							}
							mCpyProduct.mISD.resetEnCoursSansAlarme();

							// Commits the transmission: the copy's ID fields are written into the
							// original, the original is saved and the current entry for its serial
							// number is dropped. After this, updateTransmitButton sees no
							// difference.
							mCpyProduct.mID.copyFieldsTo(mOrgProduct.mID);
							DataManager.saveProduct(mOrgProduct, true);
							DataManager.dropCurrent(mOrgProduct.mMD.getSN());

							mTransmitButton.setVisibility(View.INVISIBLE);
							mSoundPlayer.playSound(true);
							// Tells the caller that the device configuration changed.
							setResult(RESULT_OK);
						}
					}
					break;
				}
				case BleManager.BLE_MANAGER_FAILURE:
				case BleManager.BLE_MANAGER_REQUEST_TIMEOUT:{
					showBusy(false);
					stopBleManager(true);
					mSoundPlayer.playSound(false);
					break;
				}

				case BleManager.BLE_MANAGER_CONNECT_TIMEOUT: {
					// connection attempt timed out: retry, ask the user, or give up
					mNbConnect++;
					if (mNbConnect == 4) {
						showMsgBleTimeout1(new Runnable() {
							public void run() {
								bleTimeoutStop();
							}
						},
						new Runnable() {
							public void run() {
								bleTimeoutContinue();
							}
						});
					} else if (mNbConnect < 7) {
						new Handler().post(new Runnable() {
							public void run() {
								bleTimeoutContinue();
							}
						});
					} else {
						showMsgBleTimeout2(new Runnable() {
							public void run() {
								bleTimeoutStop();
							}
						});
					}
					break;
				}
				default:
					break;
				}
			}
		}
	};

	/**
	 * Passing false drops the reference without calling endConnection.
	 */
	private void stopBleManager(Boolean withEndConnection) {
		if (mBleManager != null) {
			if (withEndConnection) mBleManager.endConnection();
			mBleManager = null;
		}
	}

	private void bleTimeoutContinue() {
		// The old manager is dropped without endConnection before a new one is built with the same
		// device and handler.
		stopBleManager(false);
		mBleManager = new BleManager(this, mBleHandler, mOrgProduct.mCD.getBluetoothDevice(), 4000);
	}

	private void bleTimeoutStop() {
		showBusy(false);
		stopBleManager(false);
		mSoundPlayer.playSound(false);
	}

	/**
	 * Row holder for CycleAdapter, holding the single text1 view.
	 */
	static class Holder{
		TextView cycleTextView;
	}
	
}
