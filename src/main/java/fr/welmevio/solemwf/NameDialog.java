/*
 * Shows a modal rename dialog for a product. It prefills the current name, sets a length limit by
 * device type on the owner activity before attaching the owner's name filter, and disables OK
 * whenever an edit leaves the field empty. OK writes the text into mOrgProduct's name and posts
 * NAME_OK to the owner's handler. Cancel posts NAME_CANCEL and changes nothing. Both buttons then
 * hide the soft keyboard.
 */
package fr.welmevio.solemwf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

public class NameDialog extends AlertDialog
{
    /**
     * Values for Message.what; the owner's handler tells the two outcomes apart by these.
     */
    public static final int NAME_CANCEL = 5128513;
    public static final int NAME_OK = 5128523;

    private BaseActivity mOwnerActivity;
    private Handler mOwnerHandler;
    private Product mOrgProduct;
    private EditText mNameEditText;
    private AutoCompleteTextView mSiteAutoTextView;
    private App mApp;
    
    public NameDialog(BaseActivity ownerActivity, Handler ownerHandler, Product orgProduct)
    {
        super(ownerActivity);

        mOwnerActivity = ownerActivity;
        mOwnerHandler = ownerHandler;
        mOrgProduct = orgProduct;

        mApp = (App)mOwnerActivity.getApplication();
    }

    /**
     * Every setView and setButton call comes before super.onCreate, because AlertDialog builds its
     * layout from them there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LayoutInflater factory = LayoutInflater.from (mOwnerActivity);
        View RenameView = factory.inflate (R.layout.name_dialog, null);
        setInverseBackgroundForced(true);
        setIcon(0);
        setTitle(R.string.ChangerNom);
        setView(RenameView);
        RenameView.setPadding(0, 25, 0, 25);

        setButton(DialogInterface.BUTTON_POSITIVE, mOwnerActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) { onClickOk(); }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, mOwnerActivity.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) { onClickCancel(); }
        });

        // Back presses and outside touches do not dismiss the dialog, so it closes through its two
        // buttons, each of which posts a message.
        setCancelable(false);

        mNameEditText = (EditText)RenameView.findViewById(R.id.nameEditText);
        mNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // empêche les suggestions

        mNameEditText.setText(mOrgProduct.mGD.getName());
        // Puts the cursor after the prefilled name.
        mNameEditText.setSelection(mNameEditText.length()); // positionner a la fin du texte !
        
        // Types 250 and 242 and Bluetooth types get a limit of 15 characters, and all others get
        // 32. The value goes into the owner's mMaxLenghtInputFilter before its mNameInputFilter is
        // attached.
        if ((mOrgProduct.mMD.getType() == 250) || (mOrgProduct.mMD.getType() == 242))
        {
        	mOwnerActivity.mMaxLenghtInputFilter = 15;
        }
        else if (WFBLUtils.isBluetooth(mOrgProduct.mMD.getType()))
        {
        	mOwnerActivity.mMaxLenghtInputFilter = 15;
        }
        else
        {
        	mOwnerActivity.mMaxLenghtInputFilter = 32;
        }
        mNameEditText.setFilters(new InputFilter[] { mOwnerActivity.mNameInputFilter });
        
        mNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
			@Override
            public void onFocusChange(View view, boolean hasFocus)
            {
				if (hasFocus)
                {
					// Forces the soft keyboard to show whenever the name field gains focus.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        
        
        mNameEditText.addTextChangedListener(new TextWatcher()
        {
            // Empty Method - no need to implement
            public void beforeTextChanged(CharSequence s, int start, int count, int after) 
            {
            }

            // Empty Method - no need to implement
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
            }

            // OK's state changes only on edits, so an empty prefilled name leaves OK enabled until
            // the text changes. getButton works here because the dialog has been created by the
            // time the user types.
            public void afterTextChanged(Editable s)
            {
            	Button okButton = getButton(DialogInterface.BUTTON_POSITIVE);
            	
            	String nom = mNameEditText.getText().toString();
            	if (nom.length() == 0)
            	{
            		okButton.setEnabled(false);
            	}
            	else
            	{
            		okButton.setEnabled(true);
            	}
            }
        });
        
        super.onCreate(savedInstanceState);
    }

    private void onClickOk()
    {
        // obtain(handler) sets the target, so sendToTarget posts to the owner. The name is stored
        // before the post, so the owner sees the new name when NAME_OK arrives.
        Message parmMsg = Message.obtain(mOwnerHandler);

        mOrgProduct.mGD.setName(mNameEditText.getText().toString());
        
        parmMsg.what = NAME_OK;
        parmMsg.sendToTarget();
        hideKeyboard();
    }

    private void onClickCancel()
    {
        Message parmMsg = Message.obtain(mOwnerHandler);

        parmMsg.what = NAME_CANCEL;
        parmMsg.sendToTarget();
        hideKeyboard();
    }

    private void hideKeyboard()
    {
        // The keyboard is hidden through the focused view's window token; with no focused view,
        // nothing is done.
        InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // vérifier qu'une vue a le focus
        View focusView = getCurrentFocus();
        if (focusView != null)
        {
            inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
