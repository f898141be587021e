/*
 * Drives a manual-control screen with four mutually exclusive actions: run one station for a
 * chosen duration, start program A, B or C, stop, or test the valves for a chosen duration. Each
 * choice calls resetAllBut to clear the others, and resetAllBut then calls updateSendButton, which
 * shows the send button once something is chosen and enables it only while the product reports
 * itself online. The valve and test choices share the single mDuration counter, which is changed
 * by taps that wrap around or by long presses that repeat and speed up. mCurrentDurationTextView
 * records which text view shows the counter. onClickSend hands the active choice to one of four
 * request hooks, which do nothing here and are overridden by a subclass.
 */
package fr.welmevio.solemwf;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

public class ManualActivity extends BaseActivity {
    protected App mApp;
    /**
     * Product read from the application in onCreate; its station list, output count and online
     * flag drive the spinner, the valve duration and whether sending is enabled.
     */
    protected Product mOrgProduct;

    private TextView mOverlayTextView; // affiche texte d'aide
    private CheckBox mOverlayCheckBox; // cacher/afficher le texte

    private RadioGroup mPgmGroup;           // radio bouton selection programme
    /**
     * 0, 1 or 2 for A, B or C, set in onClickPgm and passed to manualRunProgramRequest.
     */
    private int mPgmSelection;              // selection pour lancer un programme
    private RadioGroup mStopRadioGroup;     // radio bouton selection d'arret
    private Button mSendButton;   // bouton envoi
    private RadioGroup mTestRadioGroup;     // radio bouton lancer test des vannes
    private FastButton mMinusTestButton;    // bouton duree menu test moins
    private FastButton mPlusTestButton;     // bouton duree menu test plus
    private TextView mDurationTestTextView; // durée menu test

    protected InfoManager mInfoMgr = new InfoManager(this);

    /**
     * Given to all four FastButtons through setHandler, and also used to repost mIncDecRunnable,
     * so removing callbacks here cancels a running repeat.
     */
    protected Handler mButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Received message
            switch (msg.what) {
                // Both direction flags drop and the pending repeat is removed, so the counter
                // stays at its current value.
                case 16777217: // fin d'appui long sur un FastButton
                    mIsIncrementing = mIsDecrementing = false;
                    removeCallbacks(mIncDecRunnable);
                    break;

                default:
            }
        }
    };

    private Spinner mValveSpinner;       // selection vanne a piloter
    private ArrayList<String> mValvesArrayList;
    /**
     * Spinner position: 0 is the placeholder entry, n selects station n-1.
     */
    private int mSpinnerSelection;       // selection pour lancer une vanne
    protected AdapterView.OnItemSelectedListener mValveSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Selection de vanne
                    mSpinnerSelection = pos;
                    // Picking a real station raises the maximum to 720 minutes, loads that
                    // station's stored duration and clears the program, stop and test choices so
                    // only the valve stays active.
                    if (mSpinnerSelection > 0) {
                        mDurationTextView.setTextColor(Color.BLACK);
                        mMinusButton.setEnabled(true);
                        mPlusButton.setEnabled(true);

                        mMaxDuration = 720;

                        // Zero-based station array, so e.g. spinner position 3 reads mStations[2].
                        IrrigationStation s = mOrgProduct.mID.mStations[mSpinnerSelection - 1];
                        mDuration = s.getDuration();

                        // The shared counter must target the valve view before showDuration,
                        // otherwise it would write into whichever view was used last.
                        mCurrentDurationTextView = mDurationTextView;
                        showDuration();
                        // reset all
                        resetAllBut(mValveSpinner);
                    } else {
                        // The placeholder leaves mDuration unchanged but greys and locks its
                        // buttons.
                        mDurationTextView.setTextColor(Color.DKGRAY);
                        mMinusButton.setEnabled(false);
                        mPlusButton.setEnabled(false);
                    }
                    updateSendButton();
                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            };

    private FastButton mMinusButton;  // bouton duree menu marche a clef -
    private FastButton mPlusButton;   // bouton duree menu marche a clef +
    private TextView mDurationTextView; // durée menu marche a clef
    private TextView mCurrentDurationTextView;  // pointer sur le textView en cours d'utilisation

    /**
     * Shared by the valve and the test settings; whichever choice was made last loaded its value
     * (a station duration or the test default of 2).
     */
    private int mDuration;  // Durée ouverture vanne en minutes
    private int mMinDuration; // Durée ouverture vanne minimale en minutes
    private int mMaxDuration; // Durée ouverture vanne maximale en minutes

    private int mDurationStep; // pas d'incrementation en minutes
    /**
     * Counts repeat ticks since the long press began; after 20 ticks the step can jump from 1 to
     * 15.
     */
    private int mDurationLaps; // tour de boucle de l'automate

    /**
     * Gate checked by mIncDecRunnable; the repeat is actually stopped through the direction flags
     * and removeCallbacks.
     */
    private boolean mIsDuration;         // flag incrementation / decrementation vanne
    private boolean mIsIncrementing;     // flag en cours d'incrementation
    private boolean mIsDecrementing;     // flag en cours de decrementation

    /**
     * Resets lap count and step, picks the target view by which button fired (anything other than
     * mMinusButton means the test view) and starts the repeat; returning true consumes the press
     * so no ordinary click follows.
     */
    View.OnLongClickListener mMinusLongListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            mIsDuration = true;
            mIsDecrementing = true;
            mDurationLaps = 0;
            mDurationStep = 1;

            if (v == mMinusButton) {
                mCurrentDurationTextView = mDurationTextView;
            } else {
                mCurrentDurationTextView = mDurationTestTextView;
            }

            mButtonHandler.post(mIncDecRunnable);

            return true;
        }
    };

    /**
     * Same as the minus listener but sets the incrementing flag; any view other than mPlusButton
     * targets the test view.
     */
    View.OnLongClickListener mPlusLongListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            mIsDuration = true;
            mIsIncrementing = true;
            mDurationLaps = 0;
            mDurationStep = 1;

            if (v == mPlusButton) {
                mCurrentDurationTextView = mDurationTextView;
            } else {
                mCurrentDurationTextView = mDurationTestTextView;
            }

            mButtonHandler.post(mIncDecRunnable);

            return true;
        }
    };

    /**
     * Long-press loop that reschedules itself every 100 ms while the next step stays within
     * mMinDuration..mMaxDuration.
     */
    protected Runnable mIncDecRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsDuration) {
                mDurationLaps++;
                // Speed-up needs 60 minutes of room; e.g. from 2 with maximum 720, twenty 1-minute
                // ticks reach 22, then 22+60 ≤ 720 so the step becomes 15: 37, 52 … 712.
                if (mDurationLaps > 20 && mDurationStep == 1) {
                    if (mIsDecrementing && (mDuration - 60) >= mMinDuration) {
                        mDurationStep = 15;
                    } else if (mIsIncrementing && (mDuration + 60) <= mMaxDuration) {
                        mDurationStep = 15;
                    }
                }

                // Nothing is clamped: when a full step would overshoot, no change and no repost
                // happen, so the repeat ends short of the limit, e.g. at 712 when 712+15 exceeds
                // 720.
                if (mIsDecrementing && (mDuration - mDurationStep) >= mMinDuration) {
                    mDuration -= mDurationStep;
                    showDuration();
                    mButtonHandler.postDelayed(this, 100);
                } else if (mIsIncrementing && (mDuration + mDurationStep) <= mMaxDuration) {
                    mDuration += mDurationStep;
                    showDuration();
                    mButtonHandler.postDelayed(this, 100);
                }
            }
        }
    };

    @Override
    // Called when the activity is first created.
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manual_activity);

        // recuperer application
        mApp = (App) getApplication();
        // Needed before the spinner is built, since the station count comes from it.
        mOrgProduct = mApp.getOrgProduct();

        // affichage de texte d'aide
        Typeface comicTypeface = Typeface.createFromAsset(getAssets(), "comicbd.ttf");

        mOverlayTextView = (TextView) findViewById(R.id.overlayTextView);
        mOverlayTextView.setTypeface(comicTypeface);
        mOverlayCheckBox = (CheckBox) findViewById(R.id.overlayCheckBox);

        mOverlayTextView.setVisibility(View.INVISIBLE);
        mOverlayCheckBox.setVisibility(View.INVISIBLE);

        // bouton envoi
        mSendButton = (Button) findViewById(R.id.sendButton);

        // Selection vanne
        mValveSpinner = (Spinner) findViewById(R.id.valveSpinner);
        if (mValveSpinner != null) {
            mValvesArrayList = new ArrayList<String>();
            // The placeholder takes entry 0, so with 6 outputs the list holds 7 entries and
            // positions are station numbers offset by one.
            mValvesArrayList.add(getString(R.string.choisirstation));
            for (int i = 0; i < mOrgProduct.mMD.getNbOut(); i++) {
                mValvesArrayList.add(String.format("%s %d", getString(R.string.station), i + 1));
            }

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.solemwf_spinner_item, mValvesArrayList);
            spinnerAdapter.setDropDownViewResource(R.layout.solemwf_dropdown_item);
            mValveSpinner.setAdapter(spinnerAdapter);
            mValveSpinner.setSelection(0, true);  // Pre-selectionne "Choisir une station"

            mValveSpinner.setOnItemSelectedListener(mValveSelectedListener);
        }

        // bouton duree menu marche a clef -
        mMinusButton = (FastButton) findViewById(R.id.minusButton);

        // duree mode marche a clef
        mDurationTextView = (TextView) findViewById(R.id.durationTextView);

        // bouton duree menu marche a clef +
        mPlusButton = (FastButton) findViewById(R.id.plusButton);

        // reglage duree mode marche a clef
        mDurationStep = 1;   // 1 minute
        // Initial range for the test duration and the taps; picking a station later raises the
        // maximum to 720.
        mMinDuration = 1;     // 1 minute
        mMaxDuration = 10;    // 10 minutes
        // 2 minutes, which both duration views show as 00:02.
        mDuration = 2; // 2m

        // affichage de mDuration au format hh:mm
        mDurationTextView.setText(String.format("%02d:%02d", mDuration / 60, mDuration % 60));

        mIsIncrementing = mIsDecrementing = false;
        // Each FastButton gets the same handler so its end-of-press message reaches the stop case
        // above.
        mMinusButton.setHandler(mButtonHandler);
        mMinusButton.setOnLongClickListener(mMinusLongListener);
        mPlusButton.setHandler(mButtonHandler);
        mPlusButton.setOnLongClickListener(mPlusLongListener);

        // radio bouton selection programme
        mPgmGroup = (RadioGroup) findViewById(R.id.pgmRadioGroup);
        RadioButton aRadioButton = (RadioButton) findViewById(R.id.aRadioButton);
        // Labels are only set when the group holds exactly three buttons.
        if (mPgmGroup.getChildCount() == 3) {
            aRadioButton.setText("A");
            ((RadioButton) findViewById(R.id.bRadioButton)).setText("B");
            ((RadioButton) findViewById(R.id.cRadioButton)).setText("C");
        }

        // pre-selection
        mPgmSelection = 0;  // A

        // radio bouton selection arret
        mStopRadioGroup = (RadioGroup) findViewById(R.id.stopRadioGroup);

        // radio bouton selection test vannes
        mTestRadioGroup = (RadioGroup) findViewById(R.id.testRadioGroup);

        // bouton duree menu test
        mMinusTestButton = (FastButton) findViewById(R.id.minusTestButton);
        mPlusTestButton = (FastButton) findViewById(R.id.plusTestButton);
        mMinusTestButton.setHandler(mButtonHandler);
        mMinusTestButton.setOnLongClickListener(mMinusLongListener);
        mPlusTestButton.setHandler(mButtonHandler);
        mPlusTestButton.setOnLongClickListener(mPlusLongListener);

        // duree menu test
        mDurationTestTextView = (TextView) findViewById(R.id.durationTestTextView);
        mDurationTestTextView.setText(String.format("%02d:%02d", mDuration / 60, mDuration % 60));

        // Starts with nothing chosen: every control greyed and the send button hidden.
        resetAllBut(null);
    }

    // Méthodes de gestion de l'interface

    // mise a l'affichage du bouton envoi et enable/disable
    protected void updateSendButton() {
        // RadioGroup reports -1 when nothing is checked, so an id >= 0 means that choice is
        // active.
        final int oldVisibility = mSendButton.getVisibility();

        final int vsel = mSpinnerSelection;
        final int dval = mDuration;
        final int psel = mPgmGroup.getCheckedRadioButtonId();
        final int ssel = mStopRadioGroup.getCheckedRadioButtonId();
        final int tsel = mTestRadioGroup.getCheckedRadioButtonId();

        // Greys the controls of inactive choices without touching mDuration.
        if (vsel <= 0) {
            mDurationTextView.setTextColor(Color.DKGRAY);
            mMinusButton.setEnabled(false);
            mPlusButton.setEnabled(false);
        }

        if (tsel <= 0) {
            mDurationTestTextView.setTextColor(Color.DKGRAY);
            mMinusTestButton.setEnabled(false);
            mPlusTestButton.setEnabled(false);
        }

        int visibity = View.INVISIBLE;
        // Visible when a station is picked with a positive duration or any group has a check; e.g.
        // a station at 00:00 alone keeps it hidden.
        if ((vsel > 0 && dval > 0) || psel >= 0 || ssel >= 0 || tsel >= 0) {
            visibity = View.VISIBLE;
        }

        mSendButton.setVisibility(visibity);
        // While visible it is clickable only if the product is online; hiding it leaves its
        // enabled state as it was.
        if (visibity == View.VISIBLE) {
            if (mOrgProduct.mCD.isOnline()) {
                enableView(mSendButton, true); // bouton
            } else {
                enableView(mSendButton, false); // bouton
            }
        }

        // The help overlay follows the send button only when its visibility changes and the
        // preference is on, so repeated updates do not re-show a dismissed overlay.
        if (mApp.getOverlayPreferenceTransmit()) {
            if (oldVisibility != mSendButton.getVisibility()) {
                mOverlayTextView.setVisibility(mSendButton.getVisibility());
                mOverlayCheckBox.setVisibility(mSendButton.getVisibility());
            }
        }
    }

    /**
     * Clears every choice except the one whose view is passed; null clears them all.
     */
    protected void resetAllBut(View v) {
        if (v != mValveSpinner) {
            mValveSpinner.setSelection(0, false);
            mDurationTextView.setTextColor(Color.DKGRAY);
            mMinusButton.setEnabled(false);
            mPlusButton.setEnabled(false);
        }

        if (v != mPgmGroup) {
            mPgmGroup.clearCheck();
        }

        if (v != mStopRadioGroup) {
            mStopRadioGroup.clearCheck();
        }

        if (v != mTestRadioGroup) {
            mTestRadioGroup.clearCheck();
            mDurationTestTextView.setTextColor(Color.DKGRAY);
            mMinusTestButton.setEnabled(false);
            mPlusTestButton.setEnabled(false);
        }

        updateSendButton();
    }

    // affichage de mDuration au format heures:minutes
    private void showDuration() {
        // Zero is shown in red; the text is hours:minutes, e.g. 75 becomes 01:15.
        if (mDuration == 0) {
            mCurrentDurationTextView.setTextColor(Color.RED);
        } else {
            mCurrentDurationTextView.setTextColor(Color.BLACK);
        }
        mCurrentDurationTextView.setText(String.format("%02d:%02d", mDuration / 60, mDuration % 60));
    }

    /**
     * Hides the help; if the box was ticked, the overlay preference is switched off for later
     * updates.
     */
    public void onClickOverlay(View v) {
        mOverlayTextView.setVisibility(View.INVISIBLE);
        mOverlayCheckBox.setVisibility(View.INVISIBLE);

        if (mOverlayCheckBox.isChecked()) {
            mApp.setOverlayPreferenceTransmit(false);
        }
    }

    // Reception du bouton Envoi
    public void onClickSend(View v) {
        // Disabled before dispatch so a second tap cannot send again until a later
        // updateSendButton enables it.
        mInfoMgr.showTransmit(this);
        enableView(mSendButton, false); // bouton

        // Checked in the fixed order valve, program, stop, test; resetAllBut normally leaves only
        // one active. The station is passed zero-based.
        if (mSpinnerSelection > 0) {
            manualRunValveRequest(mSpinnerSelection - 1, mDuration);
        } else if (mPgmGroup.getCheckedRadioButtonId() >= 0) {
            manualRunProgramRequest(mPgmSelection);
        } else if (mStopRadioGroup.getCheckedRadioButtonId() >= 0) {
            manualStopRequest();
        } else if (mTestRadioGroup.getCheckedRadioButtonId() >= 0) {
            manualTestValvesRequest(mDuration);
        }
    }

    // Les boutons de duree decrementent
    public void onClickMinus(View v) {
        // Wraps around: with range 1–10, minus at 1 jumps to 10.
        if (mDuration > mMinDuration) {
            mDuration--;
        } else {
            mDuration = mMaxDuration; // boucle
        }

        // Only the valve buttons target the valve view; any other view is taken as a test button.
        if (v == mMinusButton || v == mPlusButton) {
            mCurrentDurationTextView = mDurationTextView;
        } else {
            mCurrentDurationTextView = mDurationTestTextView;
        }
        showDuration();
        updateSendButton();
    }

    // Les boutons de duree incrementent
    public void onClickPlus(View v) {
        // Wraps around: with range 1–10, plus at 10 jumps back to 1.
        if (mDuration < mMaxDuration) {
            mDuration++;
        } else {
            mDuration = mMinDuration; // boucle
        }

        if (v == mMinusButton || v == mPlusButton) {
            mCurrentDurationTextView = mDurationTextView;
        } else {
            mCurrentDurationTextView = mDurationTestTextView;
        }
        showDuration();
        updateSendButton();
    }

    public void onClickPgm(View v) {
        resetAllBut(mPgmGroup);

        int i = v.getId();
        // Any id other than A or B counts as C.
        if (i == R.id.aRadioButton) {
            mPgmSelection = 0;
        } else if (i == R.id.bRadioButton) {
            mPgmSelection = 1;
        } else {
            mPgmSelection = 2;
        }
    }

    public void onClickStop(View v) {
        resetAllBut(mStopRadioGroup);
    }

    /**
     * Reloads the shared counter to 2 minutes within 1–10, replacing any station duration loaded
     * before, then clears the other choices.
     */
    public void onClickTest(View v) {
        mDurationTestTextView.setTextColor(Color.BLACK);
        mMinusTestButton.setEnabled(true);
        mPlusTestButton.setEnabled(true);

        mMaxDuration = 10;
        mDuration = 2;
        mCurrentDurationTextView = mDurationTestTextView;

        showDuration();
        resetAllBut(mTestRadioGroup);
    }

    /**
     * Hooks called from onClickSend; numValve is zero-based and durations are in minutes.
     */
    protected void manualRunValveRequest(int numValve, int duration) {
    }

    protected void manualRunProgramRequest(int pgmSelection) {
    }

    protected void manualStopRequest() {
    }

    protected void manualTestValvesRequest(int duration) {
    }
}
