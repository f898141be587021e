/*
 * Lets the user pick a duration in minutes with an hour button and a minute button, each opening a
 * list dialog. Hours run from 0 to 24 for the light variant and from 0 to 12 otherwise, and at the
 * top hour minutes are forced to 00. For the light variant a 0-hour span is kept at 1 minute at
 * least by removing "00" from the shared minute adapter and shifting picked positions by one. OK
 * posts SPAN_OK to the owner's Handler with the span in minutes under "span_result", and Cancel
 * posts SPAN_CANCEL.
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

public class SpanDialog extends AlertDialog {

    /**
     * Message.what codes the owner's Handler receives.
     */
    public static final int SPAN_OK = 0x5350414F; 			// Span validated
    public static final int SPAN_CANCEL = 0x53504143;     // Span picker cancelled

    /**
     * Same literal as the key used when posting the result.
     */
    public static final String SPAN_RESULT_KEY = "span_result";

    private Context             mContext;
    private Handler             mOwnerHandler;

    private Button              mHourButton;
    private Button              mMinuteButton;
    private ArrayList<String>   mHourArrayList;
    private ArrayList<String>   mMinuteArrayList;
    private ArrayAdapter<String> mHourAdapter;
    private ArrayAdapter<String> mMinuteAdapter;

    private boolean             mForLight;

    /**
     * Span in minutes; hours are mCurrentSpan / 60 and minutes mCurrentSpan % 60.
     */
    private int                 mCurrentSpan;
    private int                 mMaxSpan;

    public SpanDialog(Context context, Handler ownerHandler, int currentValue, boolean forLight) {
        super(context);
        mContext = context;
        mOwnerHandler = ownerHandler;
        mCurrentSpan = currentValue;
        mForLight = forLight;
        if (mForLight) mMaxSpan = 24; else mMaxSpan = 12;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Creation du layout
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View spanView = inflater.inflate(R.layout.span_dialog, null);

        // Préparation de l'affichage des heures
        mHourArrayList = new ArrayList<>();
        // Includes mMaxSpan itself, so a list position equals its hour value.
        for (int h = 0; h < mMaxSpan + 1; h++) {
            mHourArrayList.add(String.format("%02d", h));
        }
        mHourAdapter = new ArrayAdapter<>(mContext,
                R.layout.solemwf_dropdown_item, mHourArrayList);

        mHourButton = (Button) spanView.findViewById(R.id.hourButton);
        mHourButton.setText(String.format("%02d", mCurrentSpan / 60));
        mHourButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog dlg = new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.heure))
                        .setAdapter(mHourAdapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The list position is the hour, since the list starts at "00".
                                int hours = which;
                                int minutes = 0;
                                // Keeps the current minutes unless the top hour is picked. For
                                // example, a light span of 2:30 with 24 picked becomes 24:00.
                                if (hours != mMaxSpan) minutes = mCurrentSpan % 60;
                                // For the light variant a 0-hour pick forces 1 minute, so 5:00
                                // with 0 picked becomes 0:01 and 0:00 cannot be reached.
                                if (mForLight && (hours == 0)) {
                                    minutes = 1;
                                    mMinuteButton.setText("01");
                                }
                                mCurrentSpan = hours * 60 + minutes;
                                mHourButton.setText(String.format("%02d", mCurrentSpan / 60));
                                if (hours == mMaxSpan)  mMinuteButton.setText("00");
                                dialog.dismiss();
                            }
                        })
                        .create();
                dlg.show();
                // Sizes the list dialog to half the screen in each direction.
                dlg.getWindow().setLayout(mContext.getResources().getDisplayMetrics().widthPixels / 2,
                        mContext.getResources().getDisplayMetrics().heightPixels / 2);
            }
        });
        // Préparation de l'affichage des minutes
        mMinuteArrayList = new ArrayList<>();
        for (int h = 0; h < 60; h++) {
            mMinuteArrayList.add(String.format("%02d", h));
        }
        mMinuteAdapter = new ArrayAdapter<>(mContext,
                R.layout.solemwf_dropdown_item, mMinuteArrayList);

        mMinuteButton = (Button) spanView.findViewById(R.id.minuteButton);
        mMinuteButton.setText(String.format("%02d", mCurrentSpan % 60));
        mMinuteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // At the top hour the minute list does not open, leaving the minutes at 00.
                int hours = mCurrentSpan / 60;
                if (hours < mMaxSpan) {
                    // The adapter is shared between openings, so the light variant removes "00" at
                    // 0 hours (the list shows 01 to 59) and puts it back at position 0 once the
                    // hour is nonzero and the list has fewer than 60 entries.
                    if (mForLight) {
                        if (hours == 0)
                            mMinuteAdapter.remove("00");
                        else {
                            if (mMinuteAdapter.getCount() < 60)
                                mMinuteAdapter.insert("00", 0);
                        }
                    }
                    AlertDialog dlg = new AlertDialog.Builder(mContext)
                            .setTitle(mContext.getString(R.string.minute))
                            .setAdapter(mMinuteAdapter, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    int hours = mCurrentSpan / 60;
                                    int minu = which;
                                    if (hours == mMaxSpan)
                                        minu = 0;
                                    if (mForLight) {
                                        if (hours == 24)
                                            minu = 0;
                                        else {
                                            // With "00" removed, position 0 holds "01", so a pick
                                            // at position 4 means 5 minutes.
                                            if (mMinuteAdapter.getCount() < 60) minu = which + 1;
                                        }
                                    }
                                    mCurrentSpan = hours * 60 + minu;
                                    mMinuteButton.setText(String.format("%02d", mCurrentSpan % 60));
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dlg.show();
                    dlg.getWindow().setLayout(mContext.getResources().getDisplayMetrics().widthPixels / 2,
                            mContext.getResources().getDisplayMetrics().heightPixels / 2);
                }
            }
        });

        // The layout and buttons are set before super.onCreate, which is where AlertDialog builds
        // its content from them.
        setInverseBackgroundForced(true);
        setIcon(0);
        spanView.setPadding(0, 50, 0, 50);
        setTitle(R.string.duree);
        setView(spanView);

        // Sends the current span to the owner in a one-entry Bundle.
        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Message parmMsg = Message.obtain(mOwnerHandler);
                        Bundle  resultBundle = new Bundle(1);
                        resultBundle.putInt("span_result", mCurrentSpan);
                        parmMsg.what = SpanDialog.SPAN_OK;
                        parmMsg.setData( resultBundle );
                        parmMsg.sendToTarget();
                    }
                });

        // Sends only the cancel code, without data.
        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Message parmMsg = Message.obtain(mOwnerHandler);
                        parmMsg.what = SpanDialog.SPAN_CANCEL;
                        parmMsg.sendToTarget();
                    }
                });

        // Not cancelable, so only the buttons close the dialog and the owner always receives one
        // of the two codes.
        setCancelable(false);

        super.onCreate(savedInstanceState);
    }


}
