/*
 * Lets the user edit a misting interval in seconds through four buttons for days, hours, minutes
 * and seconds, each of which opens a list picker. The starting interval is split into those parts.
 * Each pick reads the other buttons' texts back as numbers and recomputes mCurrentInterval, so the
 * button texts act as the shared state. Seconds offer only 00 and 30, and 00 is withdrawn while
 * days, hours and minutes are all zero. OK sends the interval to the owner handler with
 * MISTING_INTERVAL_OK, replacing zero with 30, and Cancel sends MISTING_INTERVAL_CANCEL.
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

public class MistingIntervalDialog extends AlertDialog {
	
	public static final int MISTING_INTERVAL_OK 	= 0x00494F4B;
	public static final int MISTING_INTERVAL_CANCEL = 0x00494341;
	
	public static final String MISTING_INTERVAL_RESULT_KEY ="misting_interval_result";
	
	private Context mContext;
	private Handler mOwnerHandler;

	private Button mDayButton;
	private Button mHourButton;
	private Button mMinuteButton;
	private Button mSecondButton;
	
	private ArrayList<String> mDayArrayList;
    private ArrayAdapter<String> mDayAdapter;
	
	private ArrayList<String> mHourArrayList;
    private ArrayAdapter<String> mHourAdapter;
	
	private ArrayList<String> mMinuteArrayList;
    private ArrayAdapter<String> mMinuteAdapter;
	
	private ArrayList<String> mSecondArrayList;
    private ArrayAdapter<String> mSecondAdapter;
	
	/**
	 * The interval in seconds, rewritten by every picker and read by the OK button.
	 */
	private int mCurrentInterval;

	public MistingIntervalDialog(Context context, Handler handler, int currentInterval) {
		super(context);

		mContext = context;
		mCurrentInterval = currentInterval;
		mOwnerHandler = handler;
	}

    @Override 
	protected void onCreate(Bundle state) {
    	
    	LayoutInflater factory = LayoutInflater.from(mContext);
		final View spanView = factory.inflate(R.layout.misting_interval_dialog, null);
		
		// Splits seconds into days, hours, minutes and seconds. For example, 90061 gives j = 1, h
		// = 1, m = 1 and s = 1.
		int j = mCurrentInterval / (24 * 3600);
		int h = (mCurrentInterval - (24 * 3600) * j) / 3600;
		int m = (mCurrentInterval - (24 * 3600) * j - (3600 * h)) / 60;
		// s keeps whatever remains, so a value such as 15 shows as 15 until the seconds picker is
		// used.
		int s = (mCurrentInterval - (24 * 3600) * j - (3600 * h) - (60 * m));

		//
		// Preparation des listes deroulantes de selection du jour/heure/minute/seconde
		//
		
		//
		// Jour
		//
        mDayArrayList = new ArrayList<String>();
        // Offers days 00 to 30; a position in the list equals its value, which lets the pick
        // handler use which directly.
        for (int i = 0; i < 31; i++) {
        	mDayArrayList.add(String.format("%02d", i));
        }
        mDayAdapter = new ArrayAdapter<String>(mContext, R.layout.solemwf_dropdown_item, mDayArrayList);
        //
        // Init du bouton de selection du jour
        //
        mDayButton = (Button) spanView.findViewById(R.id.dayButton);
        mDayButton.setText(String.format("%02d", j));
        
        mDayButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final AlertDialog dayDialog = new AlertDialog.Builder(mContext)
		    	.setTitle(mContext.getString(R.string.Jours))
		        .setAdapter(mDayAdapter, new DialogInterface.OnClickListener()  {
		        	
		        	public void onClick(DialogInterface dialog, int which) {
		        		int jj = which;
		        		// The other parts are parsed from button texts, which this dialog always
		        		// writes as two-digit numbers.
		        		int hh = Integer.parseInt((String) mHourButton.getText());
		        		int mm = Integer.parseInt((String) mMinuteButton.getText());
		        		int ss = Integer.parseInt((String) mSecondButton.getText());
		        		// For example, day 2 with 03:04:30 gives 2*86400 + 3*3600 + 4*60 + 30 =
		        		// 183870.
		        		mCurrentInterval = (24 * 3600) * jj + (hh * 3600) + (mm * 60) + ss;
		        		mDayButton.setText(String.format("%02d", jj));
		        		mHourButton.setText(String.format("%02d", hh));
		        		mMinuteButton.setText(String.format("%02d", mm));
		        		mSecondButton.setText(String.format("%02d", ss));
		                dialog.dismiss();
		        	}
		        }).create();
				dayDialog.show();

                // Resized after show, to half the screen width and height.
                dayDialog.getWindow().setLayout(mContext.getResources().getDisplayMetrics().widthPixels/2, mContext.getResources().getDisplayMetrics().heightPixels/2);
			}
        });
        
        //
        // Heure
        //
        mHourArrayList = new ArrayList<String>();
        // Offers hours 00 to 23; the position equals the value.
        for(int i = 0; i < 24; i++) {
        	mHourArrayList.add(String.format("%02d", i));
        }
        mHourAdapter = new ArrayAdapter<String>(mContext, R.layout.solemwf_dropdown_item, mHourArrayList);
        //
        // Init du bouton de selection des heures
        //
        mHourButton = (Button) spanView.findViewById(R.id.hourButton);
        mHourButton.setText(String.format("%02d", h));

        mHourButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final AlertDialog hourDialog = new AlertDialog.Builder(mContext)
		    	.setTitle(mContext.getString(R.string.heures))
		        .setAdapter(mHourAdapter, new DialogInterface.OnClickListener()  {
		        	
		        	public void onClick(DialogInterface dialog, int which) {
		        		int jj = Integer.parseInt((String) mDayButton.getText());
		        		int hh = which;
		        		int mm = Integer.parseInt((String) mMinuteButton.getText());
		        		int ss = Integer.parseInt((String) mSecondButton.getText());
		        		mCurrentInterval = (24 * 3600) * jj + (hh * 3600) + (mm * 60) + ss;
		        		mHourButton.setText(String.format("%02d", hh));
		        		mMinuteButton.setText(String.format("%02d", mm));
		        		mSecondButton.setText(String.format("%02d", ss));
		                dialog.dismiss();
		        	}
		        }).create();
		
				hourDialog.show();

                hourDialog.getWindow().setLayout(mContext.getResources().getDisplayMetrics().widthPixels/2, mContext.getResources().getDisplayMetrics().heightPixels/2);
			}
        });
        
        //
        // Minute
        //
        mMinuteArrayList = new ArrayList<String>();
        // Offers minutes 00 to 59; the position equals the value.
        for(int i = 0; i < 60; i++) {
        	mMinuteArrayList.add(String.format("%02d", i));
        }
        mMinuteAdapter = new ArrayAdapter<String>(mContext, R.layout.solemwf_dropdown_item, mMinuteArrayList);
        //
        // Init du bouton des minutes
        //
        mMinuteButton = (Button) spanView.findViewById(R.id.minuteButton);
        mMinuteButton.setText(String.format("%02d", m));
        
        mMinuteButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final AlertDialog minuteDialog = new AlertDialog.Builder(mContext)
		    	.setTitle(mContext.getString(R.string.minutes))
		        .setAdapter(mMinuteAdapter, new DialogInterface.OnClickListener()  {
		        	
		        	public void onClick(DialogInterface dialog, int which) {
		        		int jj = Integer.parseInt((String) mDayButton.getText());
		        		int hh = Integer.parseInt((String) mHourButton.getText());
		        		int mm = which;
		        		int ss = Integer.parseInt((String) mSecondButton.getText());
		        		mCurrentInterval = (24 * 3600) * jj + (hh * 3600) + (mm * 60) + ss;
		        		mMinuteButton.setText(String.format("%02d", mm));
		        		mSecondButton.setText(String.format("%02d", ss));
		                dialog.dismiss();
		        	}
		        }).create();
				minuteDialog.show();

				minuteDialog.getWindow().setLayout(mContext.getResources().getDisplayMetrics().widthPixels/2, mContext.getResources().getDisplayMetrics().heightPixels/2);
			}
        });

        //
        // Affichage du dialogue de gestion de l'intervalle de Misting
        //
		this.setInverseBackgroundForced(true);
		this.setIcon(0);
        spanView.setPadding(0, 50, 0, 50);
		this.setTitle(R.string.intervalle);
		this.setView(spanView);
		
		this.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
		    	Bundle result = new Bundle(1);
		    	
		        // This also covers a zero total reached through the day, hour or minute pickers,
		        // which do not check the total; 30 is the smallest nonzero total the pickers can
		        // produce.
		        if (mCurrentInterval == 0)
		        	mCurrentInterval = 30;
		        
		        result.putInt(MISTING_INTERVAL_RESULT_KEY, mCurrentInterval);
				
	            Message msg = Message.obtain(mOwnerHandler);
	            msg.what = MISTING_INTERVAL_OK;
	            msg.setData(result);
	            msg.sendToTarget();
			}

		});
		
		this.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
	            Message msg = Message.obtain(mOwnerHandler);
	            msg.what = MISTING_INTERVAL_CANCEL;
	            msg.sendToTarget();
			}

		});
		
		// The back key and outside touches cannot close the dialog, so the owner is told through
		// the OK or Cancel message.
		this.setCancelable(false);
		
        //
        // Seconde
        //
        mSecondArrayList = new ArrayList<String>();
        // Steps by 30, so the list holds only 00 and 30.
        for(int i = 0; i < 60; i += 30) {
        	mSecondArrayList.add(String.format("%02d", i));
        }
        mSecondAdapter = new ArrayAdapter<String>(mContext, R.layout.solemwf_dropdown_item, mSecondArrayList);
        //
        // Init du bouton de selection des secondes
        //
        mSecondButton = (Button) spanView.findViewById(R.id.secondButton);
        mSecondButton.setText(String.format("%02d", s));
        
        mSecondButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				int j = Integer.parseInt((String) mDayButton.getText());
				int h = Integer.parseInt((String) mHourButton.getText());
				int m = Integer.parseInt((String) mMinuteButton.getText());
				
				// When days, hours and minutes are all zero, removing 00 keeps the total from
				// being zero. Otherwise 00 is put back at index 0 if it is missing, which restores
				// position = value / 30.
				if (j+h+m == 0) {
					//
					// On retire les 00 secondes
					//
					mSecondAdapter.remove("00");
				} else {
					// A count of 1 means 00 was removed by an earlier click.
					if (mSecondAdapter.getCount() == 1) {
						mSecondAdapter.insert("00", 0);
					}
				}
				final AlertDialog secondDialog = new AlertDialog.Builder(mContext)
		    	.setTitle(mContext.getString(R.string.secondes))
		        .setAdapter(mSecondAdapter, new DialogInterface.OnClickListener()  {
		        	
		        	public void onClick(DialogInterface dialog, int which) {
		        		int jj = Integer.parseInt((String) mDayButton.getText());
		        		int hh = Integer.parseInt((String) mHourButton.getText());
		        		int mm = Integer.parseInt((String) mMinuteButton.getText());
		        		int ss;

		        		// With one entry only 30 is left and which is 0, so the value is set
		        		// directly; with two entries, which 0 or 1 maps to 0 or 30.
		        		if (mSecondAdapter.getCount() == 1)
		        			ss = 30;	// On l'a retire
		        		else
		        			ss = which * 30;
		        		mCurrentInterval = (24 * 3600) * jj + (hh * 3600) + (mm * 60) + ss;
		        		mSecondButton.setText(String.format("%02d", ss));
		                dialog.dismiss();
		        	}
		        }).create();
				secondDialog.show();

                secondDialog.getWindow().setLayout(mContext.getResources().getDisplayMetrics().widthPixels/2, mContext.getResources().getDisplayMetrics().heightPixels/2);
			}
        });

        // Called last so the AlertDialog builds its content from the view and buttons set above.
        super.onCreate(state);
	}
}
