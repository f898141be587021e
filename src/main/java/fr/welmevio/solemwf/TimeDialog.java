/*
 * Edits one entry of an IrrigationProgram's start times, in minutes since midnight with -1 meaning
 * none, through a TimePicker. OK writes the picker's time into the program at the given index, and
 * the neutral button stores -1 there. Cancel leaves the program unchanged. All three buttons post
 * TIME_END to the owner's Handler, so the owner has to re-read the program to see what changed.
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
import android.widget.TimePicker;

import fr.welmevio.wfblbases.IrrigationProgram;

import java.util.ArrayList;

public class TimeDialog extends AlertDialog {

    /**
     * The one Message.what code this dialog sends, whichever button closed it.
     */
    public static final int TIME_END = 0x54494D; 			// Sent when the dialog is closed

    private Context    			mContext;
    private Handler				mOwnerHandler;
    private IrrigationProgram 	mProgram;

    private TimePicker mTimePicker;
    /**
     * Start times copied by reference from the program; only the entry at mNumTimeStart is read,
     * in the constructor.
     */
    private int[] mTimeStarts;
    // Position de mCurrentStartTime dans mTimeStarts
    private int mNumTimeStart;
    // Heure de départ courante sélectionnée
    private int mCurrentStartTime = -1;

    /**
     * numTimeStart must be a valid index into the program's start times.
     */
    public TimeDialog(Context context, Handler ownerHandler, IrrigationProgram program, int numTimeStart) {
        super(context);
        mContext = context;
        mOwnerHandler = ownerHandler;
        mProgram = program;
        mTimeStarts = program.getStartTimes();
        mNumTimeStart = numTimeStart;
        mCurrentStartTime = mTimeStarts[mNumTimeStart];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Creation du layout
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View timeView = inflater.inflate(R.layout.time_dialog, null);

        mTimePicker = (TimePicker) timeView.findViewById(R.id.timePicker);

        if (DateFormat.is24HourFormat(mContext))
            mTimePicker.setIs24HourView(true);
        else {
            mTimePicker.setIs24HourView(false);
        }

        // An empty entry (-1) shows 00:00 and becomes 0, so OK without changes stores midnight.
        if (mCurrentStartTime == -1) {
            // Heure par défaut
            mCurrentStartTime = 0;
            mTimePicker.setCurrentHour(0);
            mTimePicker.setCurrentMinute(0);
        } else {
            // Heure courante
            mTimePicker.setCurrentHour(mCurrentStartTime / 60);
            mTimePicker.setCurrentMinute(mCurrentStartTime % 60);
        }

        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Recomputed from the picker itself, which gives the same minutes as hourOfDay *
                // 60 + minute.
                mCurrentStartTime = (mTimePicker.getCurrentHour() * 60)+mTimePicker.getCurrentMinute();
            }
        });

        setInverseBackgroundForced(true);
        setIcon(0);
        timeView.setPadding(0,50,0,50);
        // The title numbers entries from 1, so index 0 shows as the label followed by 1.
        setTitle(String.format("%s %d", mContext.getString(R.string.depart), mNumTimeStart + 1));
        setView(timeView);

        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Writes straight into the program object shared with the owner before
                    // notifying it.
                    mProgram.setStartTimeAtIndex(mNumTimeStart, mCurrentStartTime);
                    Message parmMsg = Message.obtain(mOwnerHandler);
                    parmMsg.what=TimeDialog.TIME_END;
                    parmMsg.sendToTarget();
                    }
            });

        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Message parmMsg = Message.obtain(mOwnerHandler);
                    parmMsg.what=TimeDialog.TIME_END;
                    parmMsg.sendToTarget();
                    }
            });

        setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getResources().getString(R.string.enlever),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the entry using the same -1 marker the constructor treats as empty.
                    mProgram.setStartTimeAtIndex(mNumTimeStart, -1);
                    Message parmMsg = Message.obtain(mOwnerHandler);
                    parmMsg.what = TimeDialog.TIME_END;
                    parmMsg.sendToTarget();
                }
            });

        setCancelable(false);

        super.onCreate(savedInstanceState);
    }

    /**
     * Linear case-insensitive search for the first match; it returns 0 both for a match at 0 and
     * for no match.
     */
    private int getPosition(ArrayList<String> array, String arg) {
        for (int idx = 0; idx < array.size(); idx++) {
            if (array.get(idx).equalsIgnoreCase(arg)) {
                return idx;
            }
        }

        return 0;
    }

}
