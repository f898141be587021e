/*
 * Edits one relay slot, meaning its start and end times in minutes since midnight and its day
 * bitmask, received as intent extras and returned with setResult. onCreate rebuilds the slot in a
 * RelaySlot, keeps both the values it opened with and editable copies, and seeds two TimePickers
 * and seven day checkboxes. Every picker or checkbox change updates the editable copies,
 * recomputes the displayed duration through the RelaySlot and re-evaluates whether the Done button
 * shows. A time of 1440 marks an unset time, and the remove action returns 1440, 1440 and no days.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.welmevio.wfblbases.RelaySlot;

public class SlotActivity extends BaseActivity {

    /**
     * Slot index received from the caller and echoed back unchanged in both results, so the caller
     * can tell which slot was edited.
     */
    private int			mNumSlot;

    private TimePicker	mDebutTimePicker;
    private TimePicker	mFinTimePicker;
    private TextView	mdDureeTextView;
    private Button		mDoneButton;

    /**
     * Working RelaySlot built from the extras; ShowDuree later overwrites its times with the
     * edited ones only to compute the duration.
     */
    private RelaySlot	mCpySlot;
    /**
     * Values as opened: times in minutes since midnight (1440 means unset) and the day bitmask;
     * updateDoneButton compares the edited values against these.
     */
    private int			mDebut;
    private int			mFin;
    private int			mDays;

    /**
     * Edited values, changed by the picker listeners and onClickDay and returned by onClickDone.
     */
    private int			mDebutNew;
    private int			mFinNew;
    private int			mDaysNew;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slot_activity);
        this.getActionBar().hide();

        // Récupération des paramètres transmis
        Bundle  parms;
        parms = getIntent().getExtras();
        // getInt returns 0 for a key the extras do not carry.
        mNumSlot = parms.getInt("fr.welmevio.solemwf.numSlot");

        // Constitution du Slot copie
        mCpySlot = new RelaySlot();
        // The times are read back from the RelaySlot below, so the pickers show whatever RelaySlot
        // stores rather than the raw extras.
        mCpySlot.setTime(parms.getInt("fr.welmevio.solemwf.fromTime"), parms.getInt("fr.welmevio.solemwf.uptoTime"));
        mCpySlot.setDays(parms.getInt("fr.welmevio.solemwf.runningDays"));

        // The first argument is a bit position: bit 0 (mask 1) is the lu checkbox and bit 6 (mask
        // 64) the di checkbox, matching the masks in onClickDay.
        setDayCheckBox(0, R.id.luCheckBox, R.id.luTextView);
        setDayCheckBox(1, R.id.maCheckBox, R.id.maTextView);
        setDayCheckBox(2, R.id.meCheckBox, R.id.meTextView);
        setDayCheckBox(3, R.id.jeCheckBox, R.id.jeTextView);
        setDayCheckBox(4, R.id.veCheckBox, R.id.veTextView);
        setDayCheckBox(5, R.id.saCheckBox, R.id.saTextView);
        setDayCheckBox(6, R.id.diCheckBox, R.id.diTextView);

        mDebutTimePicker = (TimePicker) findViewById(R.id.debutTimePicker);
        mFinTimePicker = (TimePicker) findViewById(R.id.finTimePicker);
        mdDureeTextView = (TextView) findViewById(R.id.dureeTextView);
        mDoneButton = (Button) findViewById(R.id.doneButton);

        // One-element arrays serve as out-parameters that getTime fills.
        int[] debutInMinutes = new int[1];
        int[] finInMinutes = new int[1];
        mCpySlot.getTime(debutInMinutes, finInMinutes);

        mDebut = debutInMinutes[0];
        mFin = finInMinutes[0];
        mDebutNew = mDebut;
        mFinNew = mFin;
        mDays = mCpySlot.getDays();
        mDaysNew = mDays;

        // Must run after the pickers are looked up, since it configures them.
        setViews();

        // 1440 cannot be shown by a picker, so an unset time displays as 00:00 while mDebut stays
        // 1440; otherwise 570 shows as 9:30 (570 / 60 = 9, 570 % 60 = 30).
        if (mDebut == 1440)	{
            mDebutTimePicker.setCurrentHour(0);
            mDebutTimePicker.setCurrentMinute(0);
        }
        else {
            mDebutTimePicker.setCurrentHour(mDebut / 60);
            mDebutTimePicker.setCurrentMinute(mDebut % 60);
        }
        if (mFin == 1440) {
            mFinTimePicker.setCurrentHour(0);
            mFinTimePicker.setCurrentMinute(0);
        }
        else {
            mFinTimePicker.setCurrentHour(mFin / 60);
            mFinTimePicker.setCurrentMinute(mFin % 60);
        }

        // Registered after the pickers are seeded, so the seeding does not alter the edited
        // values. If the end is still unset, touching the start also adopts the end picker's
        // displayed time, so both become real times together.
        mDebutTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
            @Override
            public void onTimeChanged ( TimePicker view, int hourOfDay, int minute ) {
                mDebutNew = hourOfDay * 60 + minute;
                if ( mFinNew == 1440 ) {
                    mFinNew =   (mFinTimePicker.getCurrentHour() * 60) +
                            mFinTimePicker.getCurrentMinute();
                }
                ShowDuree();
                updateDoneButton();
            }
        });

        // Mirror of the start listener: touching the end also turns an unset start into the start
        // picker's displayed time.
        mFinTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mFinNew = hourOfDay * 60 + minute;
                if (mDebutNew == 1440) mDebutNew =  (mDebutTimePicker.getCurrentHour() * 60) +
                        mDebutTimePicker.getCurrentMinute();
                ShowDuree();
                updateDoneButton();
            }
        });

        // Initial pass so the duration and button state are right before any user change.
        ShowDuree();
        updateDoneButton();
    }

    /**
     * Re-applies the 24-hour setting so a change made to the system format while the activity was
     * paused is reflected.
     */
    protected void onResume() {
        super.onResume();

        setViews();
    }

    /**
     * Maps the clicked checkbox to its day bit, sets or clears that bit in mDaysNew and recolours
     * the matching label. An unrecognised id falls back to the lu bit.
     */
    public void onClickDay(View view) {
        int mask;
        int rid;

        switch(view.getId()) {
            case R.id.luCheckBox : mask = 1; rid = R.id.luTextView; break;
            case R.id.maCheckBox : mask = 2; rid = R.id.maTextView; break;
            case R.id.meCheckBox : mask = 4; rid = R.id.meTextView; break;
            case R.id.jeCheckBox : mask = 8; rid = R.id.jeTextView; break;
            case R.id.veCheckBox : mask = 16; rid = R.id.veTextView; break;
            case R.id.saCheckBox : mask = 32; rid = R.id.saTextView; break;
            case R.id.diCheckBox : mask = 64; rid = R.id.diTextView; break;
            default : mask = 1; rid = R.id.luTextView; break;
        }

        CheckBox checkBox = (CheckBox) view;
        int color;
        if (checkBox.isChecked()) {
            mDaysNew |= mask;
            // Green marks a selected day and black an unselected one, the same colours
            // setDayCheckBox uses.
            color = Color.argb(255, 0, 204, 77);
        }
        else {
            mDaysNew &= ~mask;
            color = Color.BLACK;
        }
        TextView textView = (TextView) findViewById(rid);
        textView.setTextColor(color);

        updateDoneButton();
    }

    /**
     * Reads the opened day mask from mCpySlot, which still holds the initial days because
     * ShowDuree only changes its times.
     */
    private void setDayCheckBox(int rshft, int cbres, int txres) {
        int mask = 1 << rshft;
        int chk = mCpySlot.getDays() & mask;
        CheckBox checkBox = (CheckBox) findViewById(cbres);
        TextView textView = (TextView) findViewById(txres);
        if (chk != 0) {
            textView.setTextColor(Color.argb(255, 0, 204, 77));
            checkBox.setChecked(true);
        }
        else {
            textView.setTextColor(Color.BLACK);
            checkBox.setChecked(false);
        }
    }

    /**
     * Follows the device's 12/24-hour preference for both pickers.
     */
    private void setViews() {
        if (DateFormat.is24HourFormat(this)) {
            mDebutTimePicker.setIs24HourView(true);
            mFinTimePicker.setIs24HourView(true);
        }
        else {
            mDebutTimePicker.setIs24HourView(false);
            mFinTimePicker.setIs24HourView(false);
        }
    }

    /**
     * Stores the edited times in mCpySlot and lets RelaySlot compute the span. For example, a
     * duration of 90 is shown as the label, " :" and "01:30".
     */
    private void ShowDuree() {
        mCpySlot.setTime(mDebutNew, mFinNew);
        int duree = mCpySlot.getDuration();
        mdDureeTextView.setText(
                String.format("%s %02d:%02d", getString(R.string.duree) + " :", duree / 60,duree % 60));
    }

    /**
     * Hidden by default and shown in two cases only. The first is a fully cleared slot (both times
     * 1440 and no days), so opening an empty slot shows it at once. The second is a fully set slot
     * with at least one day that differs from the opened values. A partly set slot never shows it.
     */
    private void updateDoneButton() {
        mDoneButton.setVisibility( Button.INVISIBLE);
        if ( (mDebutNew == 1440) && (mFinNew == 1440) && (mDaysNew == 0) ) {
            // Bouton 'Enlever'
            mDoneButton.setVisibility(Button.VISIBLE);
        }
        else {
            if ( (mDebutNew != 1440) && (mFinNew != 1440) && (mDaysNew != 0) ) {
                if ( (mDebutNew != mDebut) || (mFinNew != mFin) || (mDaysNew != mDays) ) {
                    mDoneButton.setVisibility( Button.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns the cleared form of the slot regardless of the edited values.
     */
    public void onClickEnlever(View view) {
        Intent returnIntent;
        returnIntent = new Intent();

        returnIntent.putExtra("fr.welmevio.solemwf.numSlot", mNumSlot);
        returnIntent.putExtra("fr.welmevio.solemwf.fromTime", 1440);
        returnIntent.putExtra("fr.welmevio.solemwf.uptoTime", 1440);
        returnIntent.putExtra("fr.welmevio.solemwf.runningDays", 0);

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Returns the edited values as they stand, under the same keys the activity received.
     */
    public void onClickDone(View view) {
        Intent returnIntent;
        returnIntent = new Intent();

        returnIntent.putExtra("fr.welmevio.solemwf.numSlot", mNumSlot);
        returnIntent.putExtra("fr.welmevio.solemwf.fromTime", mDebutNew);
        returnIntent.putExtra("fr.welmevio.solemwf.uptoTime", mFinNew);
        returnIntent.putExtra("fr.welmevio.solemwf.runningDays", mDaysNew);

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
