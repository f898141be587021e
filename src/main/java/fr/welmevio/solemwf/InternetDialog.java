/*
 * Edits a product's internet service in a non-cancelable dialog: a checkbox turns the service on
 * or off, and an auto-complete field picks a site name from the application's shared site list,
 * with a button that drops the whole list down. The dialog changes the product's mGD fields in
 * place and saves them through DataManager, and it also saves the site list when the service is
 * turned on. The outcome reaches the owner as a Message on the owner's Handler, carrying one of
 * the two codes below.
 */
package fr.welmevio.solemwf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filterable;

import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;
import java.util.UUID;

public class InternetDialog extends AlertDialog {
	
	// dialog Buttons
	
	public static final int PMTS_INTERNET_CANCEL =  0;
	/**
	 * Values put in Message.what for the owner Handler: 0 from Cancel, and 1 from OK whether the
	 * service was switched on or off.
	 */
	public static final int PMTS_INTERNET_OK     =  1;

	// variables membres
	private BaseActivity  mOwnerActivity; // caller Activity
	private Handler mOwnerHandler;        // caller Handler
	private Product mOrgProduct;
	private App mApp;
	
	private AutoCompleteTextView mSiteAutoTextView;
	private Button mInternetButton;
	private CheckBox mInternetCheckBox;
	
	public InternetDialog(BaseActivity ownerActivity, Handler ownerHandler, Product orgProduct) {
		super(ownerActivity);
		mOwnerActivity = ownerActivity;
		mOwnerHandler = ownerHandler;
		mOrgProduct = orgProduct;
		mApp = (App) mOwnerActivity.getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		LayoutInflater li = LayoutInflater.from(mOwnerActivity);
        View view = li.inflate(R.layout.internet_dialog, null);
   
		setInverseBackgroundForced(true);
	
		setIcon(0);
		setTitle(R.string.accesinternet);
		setView(view);
		view.setPadding(0, 50, 0, 50);
		
		setButton(BUTTON_POSITIVE, mOwnerActivity.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					/**
					 * Doit verifier que le nom de site soit renseigne
					 */
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With the box checked, an empty name skips onClickOk entirely. The product
						// is not touched and no message is sent.
						if (!mInternetCheckBox.isChecked() || mSiteAutoTextView.getEditableText().toString().length() != 0) {	
							onClickOk();
						}
					}
				});
		
		setButton(BUTTON_NEGATIVE, mOwnerActivity.getResources().getString(R.string.annuler),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						onClickCancel();						
					}
				});
		// The back key and outside touches cannot close the dialog; only its two buttons can.
		this.setCancelable(false);
		
		mInternetButton = (Button) view.findViewById(R.id.internetButton);
		mInternetCheckBox = (CheckBox) view.findViewById(R.id.internetCheckBox);
		
		
		mSiteAutoTextView = (AutoCompleteTextView) view.findViewById(R.id.siteAutoTextView);
		
		/*
		 * Ajust the threshold to zero: permits to prompt the list when the user puts the field in focus without having type something
		 */
		mSiteAutoTextView.setThreshold(0);
		
		/*
		 * prepare the data for use wth an adapter
		 */
		ArrayList<String> data = new ArrayList<String>();
		for (int i=0; i < mApp.mSites.mList.size(); i++) {
			data.add(mApp.mSites.mList.get(i).getName());
		}
		
		// With no known site, no adapter or listeners are installed, so the list button does
		// nothing and the field takes free text only.
		if (data.size() != 0) {		
			/*
			 *  create an adapter with an internal source of suggestion: an array adapted to android
			 */
			ArrayAdapter<String> adapter = new  ArrayAdapter<String> (
				mOwnerActivity, 
				android.R.layout.simple_dropdown_item_1line, 
				data);		
			
			/*
			 *  declare the adapter to the auto completion textview
			 */ 
			mSiteAutoTextView.setAdapter(adapter);
			
			/*
			 * set a button to show  the list as a drop down
			 */
			mInternetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/*
					 * clear any filter
					 */
					if (mSiteAutoTextView.getEditableText().toString().length() != 0) {
						((Filterable) mSiteAutoTextView.getAdapter()).getFilter().filter(null);
					}
					mSiteAutoTextView.showDropDown();
				}});
			
			/*
			 *  when the user touches the field, the drop down is dismissed
			 */
			mSiteAutoTextView.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mSiteAutoTextView.dismissDropDown();
					return false;
				}});
		}
		
		// A product whose stored site name is no longer in the site list has its site, GID and
		// server flag reset and saved before the views are filled. For example, a stored name that
		// is absent from the list gives an empty field and, with the flag now 0, an unchecked box.
		Site existingSite = mApp.mSites.getSiteFromName(mOrgProduct.mGD.getWebSite());
		if (existingSite == null) {
			mOrgProduct.mGD.setWebSite("");
			mOrgProduct.mGD.setWebGID("");
			mOrgProduct.mGD.setWebSrv(0);
			DataManager.saveProduct(mOrgProduct, true);
		}
		
		mSiteAutoTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mOwnerActivity.mMaxLenghtInputFilter = 32;
		mSiteAutoTextView.setFilters(new InputFilter[] {mOwnerActivity.mNameInputFilter});
		
		if (mOrgProduct.mGD.getWebSrv() == 1) {
			mInternetCheckBox.setChecked(true);
		} else {
			mInternetCheckBox.setChecked(false);
		}
		mSiteAutoTextView.setText(mOrgProduct.mGD.getWebSite());
		// The listeners are attached after the initial check state and text are set, so those
		// first values do not touch the OK button. Checking the box while the field is empty
		// disables OK, and unchecking it always re-enables OK.
		mInternetCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateViews(isChecked);
				if (isChecked && (mSiteAutoTextView.getEditableText().toString().length() == 0)) {
					getButton(BUTTON_POSITIVE).setEnabled(false);
				} else {
					getButton(BUTTON_POSITIVE).setEnabled(true);
				}
			}});
	
		mSiteAutoTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}});

		mSiteAutoTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				Button okButton = getButton(BUTTON_POSITIVE);
				String nom = mSiteAutoTextView.getText().toString();
				if (nom.length() == 0) {
					okButton.setEnabled(false);
				} else {
					okButton.setEnabled(true);
				}
			}});
		
		mSiteAutoTextView.dismissDropDown();
		// Matches the field and the list button to the initial box state, because the check
		// listener only reacts to later changes.
		updateViews(mInternetCheckBox.isChecked());
		
		// Called last because the base AlertDialog builds its content from the title, view and
		// buttons set above, and getButton in the listeners returns the buttons only once this has
		// run.
		super.onCreate(savedInstanceState);
	}

	private void updateViews(boolean isChecked) {
		mSiteAutoTextView.setEnabled(isChecked);
		mInternetButton.setEnabled(isChecked);
	}
	
	/**
	 * With the box checked and a name entered, this reuses the GID of a known site with that name
	 * or creates a new site with a fresh GID. It then turns the service on, stores the server
	 * address, name and GID, and saves both the product and the site list. With the box unchecked,
	 * the four web fields are cleared on the product object. In both cases OK is reported to the
	 * owner.
	 */
	private void onClickOk() {
		
		if (mInternetCheckBox.isChecked()) {
			
			String gid; Site site;
			String siteName = mSiteAutoTextView.getEditableText().toString();
			if (siteName.length() != 0) {
			
				site = mApp.mSites.getSiteFromName(siteName);
				if (site != null) {
					
					gid = site.getGID();
				} else {
					
					// A new GID is a random UUID, uppercased with its dashes removed: its 36
					// characters lose 4 dashes, leaving 32 hexadecimal characters.
					gid = UUID.randomUUID().toString().toUpperCase().replace("-", "");
					// The new site joins the shared list so later dialogs offer it; saveAllSites
					// below writes it out.
					mApp.mSites.mList.add(new Site(siteName, gid));
				}
				
				mOrgProduct.mGD.setWebSrv(1);
				mOrgProduct.mGD.setWebURL("apiwf.welmevio.fr");
				mOrgProduct.mGD.setWebSite(siteName);
				mOrgProduct.mGD.setWebGID(gid);
				DataManager.saveProduct(mOrgProduct, true);
				DataManager.saveAllSites(mApp.mSites);
			}
		} else {
			
			mOrgProduct.mGD.setWebSrv(0);
			mOrgProduct.mGD.setWebURL("");
			mOrgProduct.mGD.setWebSite("");
			mOrgProduct.mGD.setWebGID("");
		}
		Message m = Message.obtain(mOwnerHandler);
		m.what = PMTS_INTERNET_OK;
		m.sendToTarget();
	}

	private void onClickCancel() {
		Message m = Message.obtain(mOwnerHandler);
		m.what = PMTS_INTERNET_CANCEL;
		m.sendToTarget();
	}

}
