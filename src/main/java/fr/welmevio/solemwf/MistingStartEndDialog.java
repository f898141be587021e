/*
 * Shows a modal editor for one start/end pair of times, identified by a rank, and reports the
 * result to an owner Handler. Times travel as minutes since midnight, and a negative input is
 * shown as 00:00. OK sends both picker times under MISTING_STARTEND_OK, and Remove sends the same
 * code with -1 for both start and end. Both of these bundles also carry the rank, so the owner
 * knows which pair changed. Cancel sends MISTING_STARTEND_CANCEL with no data.
 */
package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

public class MistingStartEndDialog
extends AlertDialog
{
	private TextView mDebutTextView;
	private TextView mFinTextView;
	private TimePicker mDebutTimePicker;
	private TimePicker mFinTimePicker;
	private int mFin;
	private int mFinHH;
	private int mDebutHH;

	/**
	 * Start time as minutes since midnight, or negative when unset; the end time uses the same
	 * form.
	 */
	private int mDebut;
	/**
	 * Zero-based position of the pair; it is echoed back in results and shown plus one in the
	 * title.
	 */
	private int mRank;
	private Context mContext;
	/**
	 * Message.what codes that the owner Handler receives; Remove also uses the OK code.
	 */
	public static final int MISTING_STARTEND_OK = 1397051211; 
	public static final int MISTING_STARTEND_CANCEL = 1397048129; 
	public static final String MISTING_START_RESULT_KEY = "misting_start_result";
	public static final String MISTING_END_RESULT_KEY = "misting_end_result";
	public static final String MISTING_RANK_RESULT_KEY = "misting_rank_result";
	private Handler mOwnerHandler; 
	public MistingStartEndDialog(Context parmContext, Handler parmHandler, int parmRank, int parmDebut, int parmFin)
	{
		super(parmContext);
		this.mContext = parmContext;
		this.mRank = parmRank;
		this.mDebut = parmDebut;
		this.mFin = parmFin;
		this.mOwnerHandler = parmHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		View startendDialogLayout;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		startendDialogLayout = inflater.inflate(R.layout.misting_startend_dialog, null);
		this.setInverseBackgroundForced(true);
		this.setIcon(0);
		startendDialogLayout.setPadding(0, 50, 0, 50);
		// For rank 2 the title reads the start label, a slash, the end label and 3.
		this.setTitle(String.format("%s / %s %d", mContext.getString(R.string.debut), mContext.getString(R.string.fin), this.mRank + 1));
		this.setView(startendDialogLayout);
		this.setButton(DialogInterface.BUTTON_POSITIVE, this.mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Bundle resultBundle = new Bundle(1);
				resultBundle.putInt(MISTING_RANK_RESULT_KEY, MistingStartEndDialog.this.mRank);
				// Converts each picker to minutes since midnight, e.g. 07:30 gives 7*60+30 = 450,
				// so results range from 0 to 1439.
				resultBundle.putInt(MISTING_START_RESULT_KEY, (MistingStartEndDialog.this.mDebutTimePicker.getCurrentHour() * 60) + MistingStartEndDialog.this.mDebutTimePicker.getCurrentMinute());
				resultBundle.putInt(MISTING_END_RESULT_KEY, (MistingStartEndDialog.this.mFinTimePicker.getCurrentHour() * 60) + MistingStartEndDialog.this.mFinTimePicker.getCurrentMinute());
				// Communicate outcome to parent
				Message parmMsg = Message.obtain(MistingStartEndDialog.this.mOwnerHandler);
				parmMsg.what = MISTING_STARTEND_OK;
				parmMsg.setData(resultBundle);
				parmMsg.sendToTarget();
			}
		});
		this.setButton(DialogInterface.BUTTON_NEGATIVE, this.mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Communicate outcome to parent
				Message parmMsg = Message.obtain(MistingStartEndDialog.this.mOwnerHandler);
				parmMsg.what = MISTING_STARTEND_CANCEL;
				parmMsg.sendToTarget();
			}
		});
		// Remove reuses the OK code, and the owner tells the two apart by the -1 start and end
		// values.
		this.setButton(DialogInterface.BUTTON_NEUTRAL, this.mContext.getResources().getString(R.string.enlever), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Bundle resultBundle = new Bundle(1);
				resultBundle.putInt(MISTING_RANK_RESULT_KEY, MistingStartEndDialog.this.mRank);
				resultBundle.putInt(MISTING_START_RESULT_KEY, -1);  // Flag for plage suppression
				resultBundle.putInt(MISTING_END_RESULT_KEY, -1);    // Flag for plage suppression
				// Communicate outcome to parent
				Message parmMsg = Message.obtain(MistingStartEndDialog.this.mOwnerHandler);
				parmMsg.what = MISTING_STARTEND_OK;
				parmMsg.setData(resultBundle);
				parmMsg.sendToTarget();
			}
		});
		// Back press cannot dismiss the dialog; each of its three buttons posts a message to the
		// owner.
		this.setCancelable(false);
		mDebutTimePicker = (TimePicker) startendDialogLayout.findViewById(R.id.debutTimePicker);
		mFinTimePicker = (TimePicker) startendDialogLayout.findViewById(R.id.finTimePicker);
		mDebutTextView = (TextView) startendDialogLayout.findViewById(R.id.debutTextView);
		mFinTextView = (TextView) startendDialogLayout.findViewById(R.id.finTextView);
		mDebutTextView.setText(String.format("%s :", mContext.getString(R.string.debut)));
		mFinTextView.setText(String.format("%s :", mContext.getString(R.string.fin)));
		mDebutTimePicker.setIs24HourView(true);
		mFinTimePicker.setIs24HourView(true);
		// A stored 450 restores as hour 450/60 = 7 and minute 450%60 = 30; a negative value falls
		// back to midnight.
		if (this.mDebut >= 0)
		{
			mDebutTimePicker.setCurrentHour(this.mDebut / 60);
			mDebutTimePicker.setCurrentMinute(this.mDebut % 60);
		}
		else
		{
			mDebutTimePicker.setCurrentHour(0);
			mDebutTimePicker.setCurrentMinute(0);
		}
		if (this.mFin >= 0)
		{
			mFinTimePicker.setCurrentHour(this.mFin / 60);
			mFinTimePicker.setCurrentMinute(this.mFin % 60);
		}
		else
		{
			mFinTimePicker.setCurrentHour(0);
			mFinTimePicker.setCurrentMinute(0);
		}
		// Once the times are set, the display mode switches to follow the device's 24-hour
		// setting.
		mDebutTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
		mFinTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
		// Runs last, so the title, view and buttons set above are in place when the dialog content
		// is built.
		super.onCreate(savedInstanceState);
	}
}
