/*
 * Screen that edits the name, program (A, B or C) and duration of irrigation stations on working
 * copies. onCreate copies every station of the app's copy product into mCpyStations, and the
 * spinner switches mCurrentStation among them. Each edit is written into mCurrentStation and then
 * setDoneButton compares all copies with the product's stations. Done writes every copy back into
 * the product and closes the screen; leaving any other way discards the edits.
 */
package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

public class ValvesActivity extends BaseActivity {
    private Product mCpyProduct;
    private IrrigationStation mCurrentStation;
    /**
     * Working copies in the same order and count as mCpyProduct.mID.mStations; edits stay here
     * until Done.
     */
    private IrrigationStation[] mCpyStations;

    private int mSelectedValve;

    private TimePicker mTimeStation;
    private RadioGroup mPgmGroup;
    private Button mDoneButton;
    private Spinner mValveSpinner;
    private TextView mEnteteTextView;
    private ArrayList<String> mValvesArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valves_activity);
        getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.toolbarwithdone);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        // Index of the station shown first; it must be a valid index into the stations.
        mSelectedValve = getIntent().getExtras().getInt("fr.welmevio.solemwf.station");

        mCpyProduct = mApp.getCpyProduct();
        mCpyStations = new IrrigationStation[mCpyProduct.mID.mStations.length];
        int i;
        // Copies are made so that edits do not reach the product until Done is pressed.
        for (i = 0; i < mCpyProduct.mID.mStations.length; i++) {
            mCpyStations[i] = new IrrigationStation();
            mCpyProduct.mID.mStations[i].copyFieldsToValve(mCpyStations[i]);
        }

        mCurrentStation = mCpyStations[mSelectedValve];

        mDoneButton = (Button) findViewById(R.id.doneButton);
        // Hidden until setDoneButton finds a change with every name filled in.
        mDoneButton.setVisibility(View.INVISIBLE);
        mDoneButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                onClickDone(v);
            }
        });
        mValveSpinner = (Spinner) findViewById(R.id.valveSpinner);
        mValveSpinner.setPromptId(R.string.station);
        mValvesArrayList = new ArrayList<String>();
        // One 1-based label per output from getNbOut; the chosen spinner position is used directly
        // as an index into mCpyStations.
        for (i = 0; i < mCpyProduct.mMD.getNbOut(); i++) {
            mValvesArrayList.add(String.format("%s %d", getString(R.string.station), i + 1));
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.solemwf_spinner_item, mValvesArrayList);
        spinnerAdapter.setDropDownViewResource(R.layout.solemwf_dropdown_item);
        mValveSpinner.setAdapter(spinnerAdapter);

        mValveSpinner.setSelection(mSelectedValve);
        mValveSpinner.setOnItemSelectedListener(mValveSelectedListener);

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        ((RadioButton) findViewById(R.id.aRadioButton)).setText("A");
        ((RadioButton) findViewById(R.id.bRadioButton)).setText("B");
        ((RadioButton) findViewById(R.id.cRadioButton)).setText("C");

        mPgmGroup = (RadioGroup) findViewById(R.id.pgmRadioGroup);
        setPgmCheck();

        mTimeStation = (TimePicker) findViewById(R.id.timeStation);
        mTimeStation.setIs24HourView(true);
        // Duration in minutes is split into picker hours and minutes, e.g. 90 shows as 1:30.
        mTimeStation.setCurrentHour(mCurrentStation.getDuration() / 60);
        mTimeStation.setCurrentMinute(mCurrentStation.getDuration() % 60);
        mTimeStation.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                // Durations are capped at 720 minutes; a larger picker value puts the picker back
                // to 0:00 instead of marking a change.
                if (((hourOfDay * 60) + minute) <= 720)
                    setDoneButton();
                else {
                    mTimeStation.setCurrentHour(0);
                    mTimeStation.setCurrentMinute(0);
                }

            }
        });
    }

    /**
     * The picker value is stored into the current station first, so the comparison below sees the
     * latest duration.
     */
    private void setDoneButton() {
        int i;
        boolean bName = true;
        boolean bChanged = false;

        mCurrentStation.setDuration(mTimeStation.getCurrentHour() * 60 + mTimeStation.getCurrentMinute());
        // Every station is checked for an empty name and for changes. Done appears only when
        // something changed and no name is empty.
        for (i = 0; i < mCpyStations.length; i++) {
            IrrigationStation oldStation = mCpyProduct.mID.mStations[i];
            IrrigationStation newStation = mCpyStations[i];
            if (newStation.getName().length() == 0)
                bName = false;
            if (newStation.isDifferent(oldStation))
                bChanged = true;
        }
        if (bChanged && bName)
            mDoneButton.setVisibility(View.VISIBLE);
        else
            mDoneButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Program index 0 selects A, 1 selects B and any other value selects C.
     */
    private void setPgmCheck() {
        if (mCurrentStation.getPgm() == 0)
            mPgmGroup.check(R.id.aRadioButton);
        else if (mCurrentStation.getPgm() == 1)
            mPgmGroup.check(R.id.bRadioButton);
        else
            mPgmGroup.check(R.id.cRadioButton);
    }

    /**
     * Writes all working copies back into the product's stations, including ones never shown, then
     * closes.
     */
    public void onClickDone(View v) {
        for (int i = 0; i < mCpyStations.length; i++)
            mCpyStations[i].copyFieldsToValve(mCpyProduct.mID.mStations[i]);
        finish();
    }

    /**
     * Maps the clicked radio button to a program index, with C (2) as the fallback.
     */
    public void onClickPgm(View v) {
        int p;

        int i = v.getId();

        if (i == R.id.aRadioButton)
            p = 0;
        else if (i == R.id.bRadioButton)
            p = 1;
        else
            p = 2;
        mCurrentStation.setPgm(p);
        setDoneButton();
    }

    /**
     * Opens a rename dialog for the current station. Cancel only hides the keyboard; Valider
     * stores the name, shows it in the header and recomputes the Done button.
     */
    public void onClickName(View v) {
        final EditText nomEditText = new EditText(this);

        nomEditText.setFocusable(true);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.ChangerNom);
        alert.setMessage(R.string.changerlenommessage);

        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        nomEditText.setText(mCurrentStation.getName());

        nomEditText.setSelection(nomEditText.length());

        alert.setView(nomEditText);

        // The length limit is set to 12 before the name filter is attached to the field.
        mMaxLenghtInputFilter = 12;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = nomEditText.getText().toString();
                mCurrentStation.setName(value);
                mEnteteTextView.setText(mCurrentStation.getName());
                setDoneButton();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        // The dialog returned by show() is kept so the focus listener can force the keyboard
        // visible on the dialog's window.
        final AlertDialog dlg = alert.show();
        nomEditText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
    }

    /**
     * On a spinner choice, switches the current station and refreshes the header, program radio
     * and duration picker from it.
     */
    protected AdapterView.OnItemSelectedListener mValveSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> av, View arg1, int pos, long arg3) {

            mSelectedValve = pos;
            mCurrentStation = mCpyStations[mSelectedValve];
            mEnteteTextView.setText(mCurrentStation.getName());
            setPgmCheck();

            // Each picker change stores the picker's value into mCurrentStation, so the duration
            // is read first.
            int duration = mCurrentStation.getDuration();
            // Minutes are zeroed before the hour is set so that no in-between value goes over 720.
            // For example, going from 0:59 to a 720-minute station without this would pass through
            // 12:59 and reset the picker.
            mTimeStation.setCurrentMinute(0);
            mTimeStation.setCurrentHour(duration / 60);
            mTimeStation.setCurrentMinute(duration % 60);
            // Recomputed because the picker changes above may have altered the current station's
            // stored duration.
            setDoneButton();
        }

        @Override
        public void onNothingSelected(AdapterView<?> av) {
        }
    };
}
