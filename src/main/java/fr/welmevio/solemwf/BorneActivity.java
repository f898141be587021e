/*
 * Screen for one product that lets the user add modules (detect, pick, associate) or drop already
 * associated ones, with at most eight known modules. onCreate takes the product from the
 * application object, hides or greys controls by connection mode, then runs the inventory hook
 * when online or locks the controls when offline. The radio group picks the mode, and
 * onClickFunction fills the list. Row clicks toggle a "selected" flag inside each Bundle, and
 * updateDetectButton relabels the action button from those flags. onClickDetect gathers the
 * selected serial numbers and calls the association, dissociation or detection hooks, which are
 * empty here, as is the inventory hook.
 */
package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class BorneActivity extends WFBLActivity
{
    protected ListView mDeviceListView;

    protected ProgressBar mDetectBar;
    protected RadioButton mAddRadioButton;
    protected RadioButton mDropRadioButton;
    protected RadioGroup mFunctionRadioGroup;
    protected Button mDetectButton;
    protected TextView mDeviceTextView;

    /**
     * Serial numbers ("numeroserie") of the flagged rows, rebuilt from scratch on each click of
     * the detect button.
     */
    protected ArrayList<String> mSelectedArray;
    /**
     * Rows shown by the adapter; each Bundle carries a boolean "selected" flag read by
     * updateDetectButton and onClickDetect.
     */
    protected ArrayList<Bundle> mProductsArray;
    /**
     * Modules already associated; its size is checked against eight before add mode opens, and
     * drop mode lists these entries.
     */
    protected ArrayList<Bundle> mKnownArray;
    protected BorneListAdapter mListAdapter;
    /**
     * Chooses between stopping and starting detection in onClickDetect and keeps the "associate"
     * label off the button while a detection runs.
     */
    protected boolean mIsDetecting;
    public static final int RESULT_LIST_ASSO_CHANGE = RESULT_FIRST_USER;
    static final int BORNE_ACTIVITY = 16961;
    protected String mNewName;
    protected final static int TEMPO_REFRESH_STATUS_DETECT = 5000;
    /**
     * Set by enableTxtAndBtn(false) so the back key is swallowed while an operation is running.
     */
    private boolean mNoGoingBack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.borne_activity);
        // Demande a notre activite d'enlever la barre de titre
        getActionBar().hide();

        mNoGoingBack = false;
        // Recup du produit passe par l'activite appelante
        mOrgProduct = mApp.getOrgProduct();
        // The copy slot is emptied so only the original product is used from here on.
        mApp.setCpyProduct(null);
        // The working name starts as the product's current name.
        mNewName = mOrgProduct.mGD.getName();
        mProductsArray = new ArrayList<Bundle>(8);
        mKnownArray = new ArrayList<Bundle>(8);
        // Recup du layout
        mFunctionRadioGroup = (RadioGroup)findViewById(R.id.functionRadioGroup);
        // check(-1) leaves neither mode selected, so updateDetectButton falls into its last branch
        // and keeps the detection controls hidden.
        mFunctionRadioGroup.check(-1);
        mAddRadioButton = (RadioButton)findViewById(R.id.addRadioButton);
        mDropRadioButton = (RadioButton)findViewById(R.id.dropRadioButton);
        mDetectButton = (Button)findViewById(R.id.detectButton);
        mDetectButton.setVisibility(View.INVISIBLE);
        mDeviceTextView = (TextView)findViewById(R.id.deviceTextView);
        mDeviceTextView.setVisibility(View.INVISIBLE);
        mDetectBar = (ProgressBar)findViewById(R.id.detectBar);
        mDetectBar.setVisibility(View.INVISIBLE);
        initGUID();

        // The internet button is shown only when the running class is BorneHTTPActivity.
        InternetButtonVisibility(this.getClass().equals(BorneHTTPActivity.class), mOrgProduct);
        // HTTP product reached only through the web server: no module association
        if(this.getClass().equals(BorneHTTPActivity.class) && (!mOrgProduct.mCD.isByNet()) && mOrgProduct.mCD.isByWebSrv())
        {
            mFunctionRadioGroup.setVisibility(View.GONE);
            findViewById(R.id.maxWFIPTextView).setVisibility(View.GONE);

            // With this exact software version string, the name cannot be edited in
            // web-server-only mode.
            if(mOrgProduct.mMD.getVSoftString().equals("4.1.3") == true) {

                mNameButton.setEnabled(false);
                mNameButton.setTextColor(Color.LTGRAY);
            }
        }
        mDeviceListView = (ListView)findViewById(R.id.deviceListView);
        mDeviceListView.setVisibility(View.INVISIBLE);
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                handleListClick(position);
            }
        });
        // The adapter starts on the empty mProductsArray; later lists reach it through setDevices.
        mListAdapter = new BorneListAdapter(this, R.layout.borne_listitem, mProductsArray);
        mDeviceListView.setAdapter(mListAdapter);
        mIsDetecting = false;
        // Prepares mStatusDetectRunnable, which onClickDetect removes from mStatusDetectHandler
        // when a detection is stopped.
        initRunnableStatusDetect();
        // Online products get an inventory; offline ones get every editing control greyed out.
        if(mOrgProduct.mCD.isOnline()) 
            FaisInventaire();
        else
            offLine();
        // The update message is offered only online, not through the web server, and only for the
        // HTTP or TCP screen classes.
        if((mOrgProduct.mCD.isOnline()) && (mOrgProduct.mCD.isByWebSrv() == false) && ((this.getClass().equals(BorneHTTPActivity.class)) || (this.getClass().equals(BorneTcpActivity.class))))
            showMsgUpdate(mOrgProduct);
    }

    /**
     * Disables and greys the name, add and drop controls; the internet button is checked for null
     * before it is touched.
     */
    protected void offLine()
    {

        mNameButton.setTextColor(Color.LTGRAY);
        mNameButton.setEnabled(false);
        mAddRadioButton.setTextColor(Color.LTGRAY);
        mAddRadioButton.setEnabled(false);
        mDropRadioButton.setTextColor(Color.LTGRAY);
        mDropRadioButton.setEnabled(false);
        if (mInternetButton != null) {
            mInternetButton.setTextColor(Color.LTGRAY);
            mInternetButton.setEnabled(false);
        }
    }

    protected void FaisInventaire()
    {
    }

    @Override
    public void onResume()
    {
        mInForeground = true;
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the back key, so the activity cannot be left until
        // enableTxtAndBtn(true) clears the flag.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mNoGoingBack)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }


    /**
     * false locks the info, transmit, mode and internet controls and blocks the back key; true
     * undoes both. The two radio buttons are toggled directly, without enableView.
     */
    protected void enableTxtAndBtn(boolean doEnable)
    {
        mNoGoingBack = !doEnable;
        enableView(mInfoButton, doEnable);
        enableView(mTransmitButton, doEnable);
        enableView(mFunctionRadioGroup, doEnable);
        if (mInternetButton != null)
            enableView(mInternetButton, doEnable);
        mAddRadioButton.setEnabled(doEnable);
        mDropRadioButton.setEnabled(doEnable);
    }

    @Override
    protected void ecritLeNom()
    {

    }

    @Override
    protected void ecritParametresInternet()
    {

    }

    @Override
    protected void trtApresEcritureNom(Message msg)
    {
        // End of the name write
        if(msg.what == NameDialog.NAME_OK)
        {
            ecritLeNom();
            mEnteteTextView.setText(mOrgProduct.mGD.getName());
        }
    }

    public void onClickInfo(View v)
    {
        clickInfo();
    }

    public void onClickTransmit(View v)
    {
        // The internet-settings flag is cleared before the name is written.
        setNewInternetSetting(false);
        ecritLeNom();
    }

    /**
     * Rebuilds the list for the mode just picked. Example: with eight known modules, picking add
     * shows an alert, unchecks add and hides the button, label and list; with three, the list is
     * hidden and emptied, ready for a detection.
     */
    public void onClickFunction(View v)
    {
        boolean dectetVisible = true;
        if(mFunctionRadioGroup.getCheckedRadioButtonId() == R.id.addRadioButton)
        {
            // Eight is the ceiling on associated modules.
            if(mKnownArray.size() >= 8)
            {
                dectetVisible = false;
                AlertDialog.Builder adb=new AlertDialog.Builder(this);
                adb.setTitle(R.string.titre8piles);
                adb.setMessage(getString(R.string.deja8piles));
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                });
                adb.show();
            }
            else
            {
                mDeviceTextView.setText(R.string.moduledetecte);
                mDeviceTextView.setVisibility(View.INVISIBLE);
                mDeviceListView.setVisibility(View.INVISIBLE);
                mDeviceListView.setClickable(false);
                mProductsArray = new ArrayList<Bundle>(8);
                mDetectButton.setEnabled(true);
            }
        }
        else if(mFunctionRadioGroup.getCheckedRadioButtonId() == R.id.dropRadioButton)
        {
            mDeviceTextView.setVisibility(View.VISIBLE);
            if(mKnownArray.size() > 0)
            {
                mDeviceTextView.setText(R.string.modulesassocies);
                mDeviceListView.setVisibility(View.VISIBLE);
                mDeviceListView.setClickable(true);
                mProductsArray = new ArrayList<Bundle>(8);
                for (int i=0; i < mKnownArray.size(); i++)
                {
                    // The same Bundle objects are added, so clearing "selected" here also clears
                    // it in mKnownArray's entries.
                    Bundle prBundle = (Bundle)mKnownArray.get(i);
                    prBundle.putBoolean("selected", false);
                    mProductsArray.add(prBundle);
                }
                mListAdapter.setDevices(mProductsArray);
            }
            else
            {
                mDeviceTextView.setText(R.string.aucunmoduleassocie);
                mDeviceListView.setVisibility(View.INVISIBLE);
                mDeviceListView.setClickable(false);
            }
        }
        // The button is relabelled and shown only when the mode stayed valid.
        if(dectetVisible)
        {
            updateDetectButton();
            mDeviceListView.invalidateViews();
            mDetectButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mAddRadioButton.setChecked(false);
            mDetectButton.setVisibility(View.INVISIBLE);
            mDeviceTextView.setVisibility(View.INVISIBLE);
            mDeviceListView.setVisibility(View.INVISIBLE);
        }
    }

    protected void LanceDetection()
    {
    }

    protected void EtatDetection()
    {
    }

    protected void Associe()
    {
    }

    protected void Dissocie()
    {
    }

    protected void StoppeDetection()
    {
    }

    /**
     * Does nothing offline. Otherwise the controls are locked first, then the mode and the
     * detection state decide the action.
     */
    public void onClickDetect(View v)
    {
        if(mOrgProduct.mCD.isOnline()) 
        {
            enableTxtAndBtn(false);
            if(mFunctionRadioGroup.getCheckedRadioButtonId() == R.id.addRadioButton)
            {
                // A second press during a detection cancels the pending status poll before
                // stopping it.
                if(mIsDetecting)
                {
                    mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
                    StoppeDetection();
                }
                else
                {
                    // Example: three detected rows with two flagged give two serial numbers, and
                    // Associe runs instead of a new detection.
                    mSelectedArray = new ArrayList<String>(8);
                    for (int i=0; i < mProductsArray.size(); i++)
                    {
                        Bundle prBundle = (Bundle)mProductsArray.get(i);
                        if(prBundle.getBoolean("selected", false) == true)
                        {
                            String sn = new String(prBundle.getString("numeroserie"));
                            mSelectedArray.add(sn);
                        }
                    }
                    if(mSelectedArray.size() > 0)
                    {
                        mInfoMgr.showTransmit(this);
                        Associe();
                    }
                    else
                    {
                        // With nothing flagged, the list is emptied and the progress bar shown
                        // before a fresh detection starts.
                        mProductsArray = new ArrayList<Bundle>(1);;
                        mListAdapter.setDevices(mProductsArray);
                        mDeviceListView.invalidateViews();
                        mDetectBar.setVisibility(View.VISIBLE);
                        LanceDetection();
                    }

                }
            }
            else if(mFunctionRadioGroup.getCheckedRadioButtonId() == R.id.dropRadioButton)
            {
                // Drop mode acts only when at least one associated module is flagged.
                mSelectedArray = new ArrayList<String>(8);
                for (int i=0; i < mProductsArray.size(); i++)
                {
                    Bundle prBundle = (Bundle)mProductsArray.get(i);
                    if(prBundle.getBoolean("selected", false) == true)
                    {
                        String sn = new String(prBundle.getString("numeroserie"));
                        mSelectedArray.add(sn);
                    }
                }
                if(mSelectedArray.size() > 0)
                {
                    mInfoMgr.showTransmit(this);
                    Dissocie();
                }
            }
        }
    }

    /**
     * Flips the flag of the tapped row, redraws the list and relabels the button to match.
     */
    public void handleListClick(int position)
    {
        Bundle prBundle = (Bundle)mProductsArray.get(position);
        prBundle.putBoolean("selected", !prBundle.getBoolean("selected", false));
        mDeviceListView.invalidateViews();
        updateDetectButton();
    }

    /**
     * The overlay text and checkbox follow the transmit button only when the overlay preference is
     * on and the visibility really changed.
     */
    private void updateTransmitButton(int newVisiblility)
    {
        int oldVisibility = mTransmitButton.getVisibility();
        mTransmitButton.setVisibility(newVisiblility);
        if(mApp.getOverlayPreferenceTransmit() && (oldVisibility != mTransmitButton.getVisibility()))
        {
            mOverlayTextView.setVisibility(mTransmitButton.getVisibility());
            mOverlayCheckBox.setVisibility(mTransmitButton.getVisibility());
        }
    }

    /**
     * Sets the button from the mode and from whether any row is flagged.
     */
    protected void updateDetectButton()
    {
        boolean selected = false;
        Iterator<Bundle> iterator = mProductsArray.iterator();

        while(iterator.hasNext())
        {
            // The loop stops at the first flagged row, so selected stays true; on an empty list it
            // stays false.
            selected = ((Bundle)iterator.next()).getBoolean("selected", false);
            if(selected == true) break;
        }
        if(mFunctionRadioGroup.getCheckedRadioButtonId() == R.id.addRadioButton)
        {
            // Example: one row flagged and no detection running gives "associate"; otherwise the
            // label stays "detect".
            if((mIsDetecting == false) && (selected == true))
            {
                mDetectButton.setText(R.string.associermodule);
                mDetectButton.setTextColor(getResources().getColor(R.color.welmevio_green));
                mDetectButton.setBackgroundResource(R.drawable.button_white);
            }
            else
            {
                mDetectButton.setText(R.string.detectermodule);
                mDetectButton.setTextColor(getResources().getColor(R.color.welmevio_green));
                mDetectButton.setBackgroundResource(R.drawable.button_white);
            }
        }
        else if(mFunctionRadioGroup.getCheckedRadioButtonId() == R.id.dropRadioButton)
        {
            mDetectButton.setText(R.string.retirermodules);
            mDetectButton.setTextColor(getResources().getColor(R.color.redcolor));
            // Drop mode always uses the red style; the button is enabled only when some row is
            // flagged.
            if(selected == true)
            {
                mDetectButton.setBackgroundResource(R.drawable.button_red);
                enableView(mDetectButton, true);

            }
            else
            {
                mDetectButton.setBackgroundResource(R.drawable.button_red);
                enableView(mDetectButton, false);
            }
        }
        else
        {
            mDetectButton.setVisibility(View.INVISIBLE);
            mDeviceTextView.setVisibility(View.INVISIBLE);
            mDeviceListView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Each status tick asks the detection state hook for progress.
     */
    @Override
    protected void fonctionRunnableStatusDetect()
    {
        EtatDetection();
    }
}
