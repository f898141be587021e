/*
 * Shows a modal hours/minutes/seconds duration editor and reports the chosen total, in seconds, to
 * an owner Handler. The constructor stores the starting duration, and onCreate splits it across
 * three buttons. Each button opens a list dialog backed by its own adapter of zero-padded values.
 * Picking a value rereads the other buttons' text, recomputes mCurrentDuration and updates the
 * labels, so the button texts and that field form the shared state. OK posts MISTING_SPAN_OK with
 * the seconds in a Bundle under MISTING_SPAN_RESULT_KEY, and Cancel posts MISTING_SPAN_CANCEL with
 * no data.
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
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.ArrayList;

public class MistingSpanDialog
extends AlertDialog
{
	// Member variables
	private int mCurrentDuration;
	private Context mContext;
	private Button mHourButton;
	private Button mMinuteButton;
	private Button mSecondButton;
	/**
	 * Message.what codes that the owner Handler receives for the OK and Cancel outcomes.
	 */
	public static final int MISTING_SPAN_OK = 5066571; 
	public static final int MISTING_SPAN_CANCEL = 5063489; 
	public static final String MISTING_SPAN_RESULT_KEY = "misting_span_result";
	/**
	 * Receiver of the outcome messages; Message.obtain targets this Handler, so sendToTarget
	 * delivers to it.
	 */
	private Handler mOwnerHandler; 
	private ArrayAdapter<String> mHourAdapter;
	private ArrayAdapter<String> mMinuteAdapter;
	private ArrayAdapter<String> mSecondAdapter;
	private ArrayList<String> mHourArrayList;
	private ArrayList<String> mMinuteArrayList;
	private ArrayList<String> mSecondArrayList;
	
	public MistingSpanDialog(Context parmContext, Handler parmHandler, int parmCurrentDur)
	{
		super(parmContext);
		this.mContext = parmContext;
		this.mCurrentDuration = parmCurrentDur;
		this.mOwnerHandler = parmHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		View spanDialogLayout;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		spanDialogLayout = inflater.inflate(R.layout.misting_span_dialog, null);
		// Splits the seconds into fields, e.g. 3725 gives hh 1, mm (3725-3600)/60 = 2 and ss
		// 3725-3600-120 = 5.
		int hh = this.mCurrentDuration / 3600;
		int mm = (this.mCurrentDuration - (hh * 3600)) / 60;
		int ss = (this.mCurrentDuration - (hh * 3600) - (mm * 60));

		this.mHourArrayList = new ArrayList<String>();
		// Hours 00 to 23; each list position equals its hour, so the selection index is used
		// directly as hh.
		for(int i=0;i<24;i++)
		{
			this.mHourArrayList.add(String.format("%02d", i));
		}
		this.mHourAdapter = new ArrayAdapter<String>(this.mContext, R.layout.solemwf_dropdown_item, this.mHourArrayList);
		this.mHourButton = (Button) spanDialogLayout.findViewById(R.id.hourButton);
		this.mHourButton.setText(String.format("%02d",hh));
		this.mHourButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				AlertDialog dlg = new AlertDialog.Builder(MistingSpanDialog.this.mContext)
				.setTitle(MistingSpanDialog.this.mContext.getString(R.string.heures))
				.setAdapter(MistingSpanDialog.this.mHourAdapter, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						int hh = which;
						// Button texts are two-digit numbers written by String.format, so parseInt
						// reads back the current minutes and seconds.
						int mm = Integer.parseInt((String) MistingSpanDialog.this.mMinuteButton.getText());
						int ss = Integer.parseInt((String) MistingSpanDialog.this.mSecondButton.getText());
						MistingSpanDialog.this.mCurrentDuration = (hh * 3600) + (mm * 60) + ss;
						MistingSpanDialog.this.mHourButton.setText(String.format("%02d", (MistingSpanDialog.this.mCurrentDuration / 3600)));
						MistingSpanDialog.this.mMinuteButton.setText(String.format("%02d", mm));
						dialog.dismiss();
					}
				}).create();
				dlg.show();
				// The size is applied after show(), giving the list window half the display's
				// width and height.
				dlg.getWindow().setLayout(MistingSpanDialog.this.mContext.getResources().getDisplayMetrics().widthPixels / 2, MistingSpanDialog.this.mContext.getResources().getDisplayMetrics().heightPixels / 2);
			}
		});
		this.mMinuteArrayList = new ArrayList<String>();
		// Minutes 00 to 59, indexed so that each position equals its value.
		for(int i=0;i<60;i++)
		{
			this.mMinuteArrayList.add(String.format("%02d", i));
		}
		this.mMinuteAdapter = new ArrayAdapter<String>(this.mContext, R.layout.solemwf_dropdown_item, this.mMinuteArrayList);
		this.mMinuteButton = (Button) spanDialogLayout.findViewById(R.id.minuteButton);
		this.mMinuteButton.setText(String.format("%02d",mm));
		this.mMinuteButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				AlertDialog dlg = new AlertDialog.Builder(MistingSpanDialog.this.mContext)
				.setTitle(MistingSpanDialog.this.mContext.getString(R.string.minutes))
				.setAdapter(MistingSpanDialog.this.mMinuteAdapter, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						int hh = Integer.parseInt((String) MistingSpanDialog.this.mHourButton.getText());
						int mm = which;
						int ss = Integer.parseInt((String) MistingSpanDialog.this.mSecondButton.getText());
						MistingSpanDialog.this.mCurrentDuration = (hh * 3600) + (mm * 60) + ss;
						MistingSpanDialog.this.mMinuteButton.setText(String.format("%02d", mm));
						MistingSpanDialog.this.mSecondButton.setText(String.format("%02d", ss));
						dialog.dismiss();
					}
				}).create();
				dlg.show();
				dlg.getWindow().setLayout(MistingSpanDialog.this.mContext.getResources().getDisplayMetrics().widthPixels / 2, MistingSpanDialog.this.mContext.getResources().getDisplayMetrics().heightPixels / 2);
			}
		});
		this.setInverseBackgroundForced(true);
		this.setIcon(0);
		spanDialogLayout.setPadding(0, 50, 0, 50);
		this.setTitle(R.string.duree);
		this.setView(spanDialogLayout);
		// The settings, view and buttons are given before super.onCreate at the end of this
		// method, which builds the dialog content from them.
		this.setButton(DialogInterface.BUTTON_POSITIVE, this.mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Bundle resultBundle = new Bundle(1);
				// A zero total is raised to 5 seconds before reporting, matching the 5-second
				// floor of the seconds list.
				if (MistingSpanDialog.this.mCurrentDuration == 0)
				{
					MistingSpanDialog.this.mCurrentDuration = 5;
				}
				resultBundle.putInt(MistingSpanDialog.MISTING_SPAN_RESULT_KEY, MistingSpanDialog.this.mCurrentDuration);
				// Communicate outcome to parent
				Message parmMsg = Message.obtain(MistingSpanDialog.this.mOwnerHandler);
				parmMsg.what = MISTING_SPAN_OK;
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
				Message parmMsg = Message.obtain(MistingSpanDialog.this.mOwnerHandler);
				parmMsg.what = MISTING_SPAN_CANCEL;
				parmMsg.sendToTarget();
			}
		});
		// Back press cannot dismiss the dialog; it closes through OK or Cancel, and each posts a
		// message to the owner.
		this.setCancelable(false);
		this.mSecondArrayList = new ArrayList<String>();
		// Seconds in 5-second steps, 00 to 55, which makes twelve entries.
		for(int i=0;i<60;i+=5)
		{
			this.mSecondArrayList.add(String.format("%02d", i));
		}
		this.mSecondAdapter = new ArrayAdapter<String>(this.mContext, R.layout.solemwf_dropdown_item, this.mSecondArrayList);
		this.mSecondButton = (Button) spanDialogLayout.findViewById(R.id.secondButton);
		this.mSecondButton.setText(String.format("%02d",ss));
		this.mSecondButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				int hh = Integer.parseInt((String) MistingSpanDialog.this.mHourButton.getText());
				int mm = Integer.parseInt((String) MistingSpanDialog.this.mMinuteButton.getText());
				// With zero hours and minutes the "00" entry is removed, so the shortest span is 5
				// seconds. Otherwise it is put back at index 0 when the list holds only the 11
				// remaining entries. Removing an item that is already absent leaves the list
				// unchanged.
				if ((hh == 0) && 
					(mm == 0))
				{
					// Prevent 0h 0m 0s (min = 5")
					// If adapter still has all values, remove first
					MistingSpanDialog.this.mSecondAdapter.remove("00");
				}
				else
				{
					// Values other than 00:00
					// Add 00 as first value if it has not been done
					if (MistingSpanDialog.this.mSecondAdapter.getCount() == 11)
					{
						MistingSpanDialog.this.mSecondAdapter.insert("00", 0);
					}
				}
				AlertDialog dlg = new AlertDialog.Builder(MistingSpanDialog.this.mContext)
				.setTitle(MistingSpanDialog.this.mContext.getString(R.string.secondes))
				.setAdapter(MistingSpanDialog.this.mSecondAdapter, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						int hh = Integer.parseInt((String) MistingSpanDialog.this.mHourButton.getText());
						int mm = Integer.parseInt((String) MistingSpanDialog.this.mMinuteButton.getText());
						int ss = 0;
						// The index maps to seconds by list size. With 11 entries index 0 is 05,
						// so ss = (0+1)*5 = 5. With 12 entries index 0 is 00, and index 3 gives
						// 15.
						if (MistingSpanDialog.this.mSecondAdapter.getCount() == 11)
						{
							ss = (which + 1) * 5;
						}
						else
						{
							ss = which * 5;
						}
						MistingSpanDialog.this.mCurrentDuration = (hh * 3600) + (mm * 60) + ss;
						MistingSpanDialog.this.mSecondButton.setText(String.format("%02d", ss));
						dialog.dismiss();
					}
				}).create();
				dlg.show();
				dlg.getWindow().setLayout(MistingSpanDialog.this.mContext.getResources().getDisplayMetrics().widthPixels / 2, MistingSpanDialog.this.mContext.getResources().getDisplayMetrics().heightPixels / 2);
			}
		});
		super.onCreate(savedInstanceState);
	}
}
