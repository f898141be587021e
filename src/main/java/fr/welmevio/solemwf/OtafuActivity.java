/*
 * Lets the user pick firmware binaries from external storage and uploads them to the product's
 * module as one multipart POST to its otafu endpoint. Checkboxes show or hide the path fields for
 * the app pair, the wlan binary and the web image. Each browse button stores a request code on the
 * App object and starts OtafuListActivity, and onActivityResult copies the returned paths into the
 * fields. The update button runs validateInputsAndSubmit, which builds an ordered part map, then
 * firmwareUpdate, which turns it into a MultipartEntity, then doMultipartPost, which sends it and
 * reports the outcome in dialogs.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.httplink.gainspancommonlib.nw.MultipartPostTask;
import fr.welmevio.httplink.gainspancommonlib.nw.RestResult;
import fr.welmevio.httplink.gainspancommonlib.nw.RestTaskCallback;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import fr.welmevio.wfblshared.Product;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class OtafuActivity extends Activity {

	/**
	 * Opened by doMultipartPost and dismissed from each callback of the post task, so it covers
	 * one upload attempt.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Read from the App in onCreate; its mCD address and mMD web id form the upload URL, so it
	 * must be set before an upload starts.
	 */
	private Product mProduct = null;
	private EditText mEditTextApp1, mEditTextApp2, mEditTextWebImage,
			mEditTextWlan;
	private CheckBox mCheckBoxApp1, mCheckBoxRestoreBackup, mCheckBoxWlan,
			mCheckBoxWebUpload;
	private AlertDialog mAlertDialogServices;
	
	private TextView tvApp1, tvApp2, tvWebImage, tvWlan;
	private AlertDialog alertDialog;
	private Context mContext;
	/**
	 * These three flags are only ever set to true, by validateInputsAndSubmit; nothing in this
	 * class resets them.
	 */
	public boolean mWLanChecked = false;
	public boolean mWebImageChecked = false;
	public boolean mApp1Checked = false;
	private File mFile = Environment.getExternalStorageDirectory();
	private Button btnBrowseWlan;
	private Button btnBrowseWebPageImage;
	private Button btnBrowseAppBins;
	private Button updateButton;
	/**
	 * Static, so it is shared by every instance; it is passed to the picker as the TitleText extra
	 * and, when non-empty, prefilled into the app1 field.
	 */
	private static String titleText = "";
	private App mApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.otafu_activity);
		// Get the product stored in the application
		mApp = (App) getApplication();
		mProduct = mApp.getOrgProduct();

		// The view fields are null until initGUI runs, so it must come before any of the setup
		// below.
		initGUI();
		
		// The box is ticked before its listener is attached further down, so this initial state
		// fires no listener and the app fields keep their layout visibility.
		mCheckBoxApp1.setChecked(true);
		OtafuUtils.hide(mEditTextWebImage, btnBrowseWebPageImage, tvWebImage);
		OtafuUtils.hide(mEditTextWlan, btnBrowseWlan, tvWlan);
		
		if(!titleText.equals("")) {
			mEditTextApp1.setText(titleText);
		}
		
		mCheckBoxWlan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					OtafuUtils.show(mEditTextWlan, btnBrowseWlan, tvWlan);
				} else {
					OtafuUtils.hide(mEditTextWlan, btnBrowseWlan, tvWlan);
				}

			}
		});

		mCheckBoxWebUpload
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							OtafuUtils.show(mEditTextWebImage, btnBrowseWebPageImage, tvWebImage);
						} else {
							OtafuUtils.hide(mEditTextWebImage, btnBrowseWebPageImage, tvWebImage);
						}
					}
				});

		mCheckBoxApp1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// when checked then show the edittext views and button
				if (isChecked) {
					OtafuUtils.show(mEditTextApp1, mEditTextApp2,
							btnBrowseAppBins, tvApp1, tvApp2);
				} else {
					// when unchecked then hide the edittext views and button
					OtafuUtils.hide(mEditTextApp1, mEditTextApp2,
							btnBrowseAppBins, tvApp1, tvApp2);
				}
			}
		});

		// Request code 3 is stored on the App as well as passed to startActivityForResult, because
		// OtafuListActivity reads it from the App to pick its filter and its result extra.
		btnBrowseWebPageImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCheckBoxWebUpload.isChecked()) {
					ArrayList<String> files = OtafuUtils
							.getFiles(Environment.getExternalStorageDirectory().getPath());
					Intent intent = new Intent(v.getContext(),
							OtafuListActivity.class);
					intent.putStringArrayListExtra("ListOfFiles", files);
					intent.putExtra("TitleText", OtafuActivity.titleText);
					intent.putExtra("Type", "WebImage");
					mApp.setOtafuRequestCode(3);
					startActivityForResult(intent, 3);
				} else
					OtafuUtils.showToast(mContext,
							getString(R.string.ErrorToastTextWebImage));
			}
		});

		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validateInputsAndSubmit();
			}
		});

		// Same flow as the web image button, with request code 1, whose result carries both the
		// app1 and app2 paths.
		btnBrowseAppBins.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// extract the all files list from /sdcard/
				if (OtafuUtils.isChecked(mCheckBoxApp1)) {
					ArrayList<String> files = OtafuUtils
							.getFiles(Environment.getExternalStorageDirectory().getPath());
					Intent intent = new Intent(v.getContext(),
							OtafuListActivity.class);
					intent.putStringArrayListExtra("ListOfFiles", files);
					intent.putExtra("TitleText", OtafuActivity.titleText);
					mApp.setOtafuRequestCode(1);
					startActivityForResult(intent, 1);
				} else
					OtafuUtils.showToast(mContext,
							"Please select the app binaries");
			}
		});

		// Unlike the other buttons, this one builds the list itself: directory names get a
		// trailing "/", which the picker and its adapter treat as the folder marker, e.g. a folder
		// fw becomes "fw/" while wlan.bin stays as is.
		btnBrowseWlan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCheckBoxWlan.isChecked()) {
					mFile = Environment.getExternalStorageDirectory();
					// If the storage root is not a directory, the click does nothing and no picker
					// opens.
					if (mFile.isDirectory()) {
						File[] files = mFile.listFiles();
						// listFiles returns null when the directory cannot be read, so an empty
						// array stands in and the picker opens with an empty list.
						if (files == null) {
							files = new File[0];
						}

						// Looping through all the files in the folder
						ArrayList<String> filePaths = new ArrayList<String>();
						for (File file : files) {
							StringBuilder displayName = new StringBuilder(
									file.getName());
							if (file.isDirectory()) {
								displayName.append("/");
							}
							filePaths.add(displayName.toString());
						}
						Intent intent = new Intent(v.getContext(),
								OtafuListActivity.class);
						intent.putStringArrayListExtra("ListOfFiles", filePaths);
						intent.putExtra("TitleText", OtafuActivity.titleText);

						mApp.setOtafuRequestCode(2);
						startActivityForResult(intent, 2);
					}
				} else
					OtafuUtils.showToast(mContext,
							"Please select the Wlan Binary");
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Each request code reads the extra key its picker branch writes; a result other than
	 * RESULT_OK leaves the fields unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				String strFileApp1 = data
						.getStringExtra(CtesHTTPWF.APP1FILE_IDENTIFIER);
				String strFileApp2 = data
						.getStringExtra(CtesHTTPWF.APP2FILE_IDENTIFIER);
				// The app2 extra can be an empty string when no matching app2 file was found,
				// which later fails the check in validateInputsAndSubmit.
				mEditTextApp1.setText(strFileApp1);
				mEditTextApp2.setText(strFileApp2);
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				String fileWlan = data
						.getStringExtra(CtesHTTPWF.WLANFILE_IDENTIFIER);
				mEditTextWlan.setText(fileWlan);
			}
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				String webPackage = data
						.getStringExtra(CtesHTTPWF.WEBPACKAGE_IDENTIFIER);
				mEditTextWebImage.setText(webPackage);
			}
			break;

		default:
			break;
		}
	}

	private void initGUI() {
		tvApp1 = ((TextView) findViewById(R.id.textViewApp1));
		tvApp2 = ((TextView) findViewById(R.id.textViewApp2));
		tvWlan = ((TextView) findViewById(R.id.textViewWlan));
		tvWebImage = ((TextView) findViewById(R.id.textViewWebUpload));

		mCheckBoxApp1 = ((CheckBox) findViewById(R.id.cbIrrigation));
		mCheckBoxRestoreBackup = ((CheckBox) findViewById(R.id.checkBoxRestoreBackup));
		mCheckBoxWlan = ((CheckBox) findViewById(R.id.checkBoxWLan));
		mCheckBoxWebUpload = ((CheckBox) findViewById(R.id.checkBoxWeb));

		mEditTextApp1 = ((EditText) findViewById(R.id.editTextPathApp1));
		mEditTextApp2 = ((EditText) findViewById(R.id.editTextPathApp2));
		mEditTextWebImage = ((EditText) findViewById(R.id.editTextPathWebUpload));
		mEditTextWlan = ((EditText) findViewById(R.id.editTextPathWlan));

		btnBrowseAppBins = ((Button) findViewById(R.id.buttonSelct));
		btnBrowseWebPageImage = ((Button) findViewById(R.id.buttonSelectWeb));
		btnBrowseWlan = ((Button) findViewById(R.id.buttonSelectWLan));
		updateButton = ((Button) findViewById(R.id.buttonUpLoad));
	}

	private void doMultipartPost(final MultipartEntity multipart) {

		// Each call opens a new progress dialog, including the retry after a 401.
		mProgressDialog = ProgressDialog.show(this, "File Update", "Updating");

		final String adStr = (mProduct.mCD.getAddress());
		final String midStr = (mProduct.mMD.getIDWeb());
		final String strPostUrl = "http://" + adStr + "/v1/module/" + midStr
				+ "/otafu";

		final MultipartPostTask multipartPost = new MultipartPostTask(
				strPostUrl, new RestTaskCallback() {

					@Override
					public void onPreRestCall() {
					}

					@Override
					public void onTaskFailure(int responseCode) {
						super.onTaskFailure(responseCode);
						OtafuUtils.dismissProgressDialog(mProgressDialog);
						// 401: ask for credentials and retry
						if (401 == responseCode){
							OtafuUtils.showCredentialsDialog(mContext,
									new OtafuCredentialsCallback() {

										@Override
										public void onCredentialsObtained() {
											doMultipartPost(multipart);
										}

										@Override
										public void onBackKeyPressed() {
											OtafuUtils.dismissProgressDialog(mProgressDialog);
										}
									});
						} else{
							super.onTaskFailure(responseCode);
							OtafuUtils.dismissProgressDialog(mProgressDialog);
							StringBuilder displayMessage = new StringBuilder(
									"There was a problem communicating with the node.");
							displayMessage.append(". Please try again later.");
							OtafuUtils.showFailureDialog(OtafuActivity.this,
									displayMessage.toString(), false);
						}
					}

					@Override
					public void onTaskFailure(Throwable throwable) {
						OtafuUtils.dismissProgressDialog(mProgressDialog);
						// A SocketException shows its own message; any other throwable gets the
						// generic failure text.
						if (throwable instanceof SocketException)
							OtafuUtils
									.showAlertDialog(
											OtafuActivity.this,
											"Status",
											String.format(
													"Connection Error.\n %s",
													throwable.getMessage()));
						else
							OtafuUtils.showAlertDialog(OtafuActivity.this,
									"Status", "Firmware Update Failed");
					}

					@Override
					public void onTaskComplete(RestResult result) {
						OtafuUtils.dismissProgressDialog(mProgressDialog);
						// Only a 200 reply produces a dialog; other completed codes just close the
						// progress dialog.
						if (200 == result
								.getResponseCode()) {
							String body = result.getResponseBody();
							String fwupdateMessage = body;
							// If extractMessage throws, the raw response body is shown instead.
							try {
								fwupdateMessage = OtafuUtils
										.extractMessage(body);
							} catch (Exception e) {
								e.printStackTrace();
							}
							OtafuUtils.showAlertDialog(OtafuActivity.this,
									"Status", fwupdateMessage);
						}
					}

				}, multipart);
		multipartPost.execute();
	}

	/*********************************************************************************************
	 * Builds a multipart entity with one file part per entry of partsMap
	 * and posts it to the module.
	 *********************************************************************************************/
	private void firmwareUpdate(Map<String, String> partsMap) {
		try {
			MultipartEntity multipart = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			// Each key becomes a part name and its value a file path; the LinkedHashMap from
			// validateInputsAndSubmit keeps the order app1, app2, wlan, webimage.
			for (Map.Entry<String, String> entry : partsMap.entrySet()) {

				String parameter = entry.getKey();
				String filePath = entry.getValue();
				multipart.addPart(parameter, new FileBody(new File(filePath)));
			}
			doMultipartPost(multipart);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*********************************************************************************************
	 * Checks the selected parts and their file paths, then starts the
	 * firmware update.
	 *********************************************************************************************/
	protected void validateInputsAndSubmit() {

		// A LinkedHashMap keeps the parts in insertion order in the request.
		Map<String, String> partsMap = new LinkedHashMap<String, String>();
		String strApp1FilePath = mEditTextApp1.getText().toString();
		String strApp2FilePath = mEditTextApp2.getText().toString();
		String strWLanFilePath = mEditTextWlan.getText().toString();
		String strWebImageFilePath = mEditTextWebImage.getText().toString();

		// If no box is ticked, only a toast is shown and nothing is sent.
		if (!(mCheckBoxWebUpload.isChecked() || mCheckBoxApp1.isChecked() || mCheckBoxWlan
				.isChecked()))
			OtafuUtils.showToast(OtafuActivity.this,
					getString(R.string.nothingSelected));
		else {
			try {
				if (OtafuUtils.isChecked(mCheckBoxApp1)) {
					mApp1Checked = true;

					// Both app paths are needed: with an app1 path but an empty app2 path this
					// shows a toast and returns without sending, though mApp1Checked has already
					// been set.
					if (!OtafuUtils.isNotNullOREmpty(strApp1FilePath,
							strApp2FilePath)) {
						OtafuUtils.showToast(mContext,
								getString(R.string.bothApp1App2));
						return;
					} else {

						partsMap.put("app1", strApp1FilePath);
						partsMap.put("app2", strApp2FilePath);
					}

				}

				// Each selected part returns at the first missing path, so a partial set of files
				// is never posted.
				if (OtafuUtils.isChecked(mCheckBoxWlan)) {
					mWLanChecked = true;

					if (!OtafuUtils.isNotNullOREmpty(strWLanFilePath)) {
						OtafuUtils.showToast(mContext,
								getString(R.string.chooseWlan));
						return;
					} else
						partsMap.put("wlan", strWLanFilePath);
				}

				if (OtafuUtils.isChecked(mCheckBoxWebUpload)) {

					if (!OtafuUtils.isNotNullOREmpty(strWebImageFilePath)) {
						OtafuUtils.showToast(mContext,
								getString(R.string.chooseWebPageImage));
						return;
					} else {
						mWebImageChecked = true;

						partsMap.put("webimage", strWebImageFilePath);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// Reached only when every ticked part has a non-empty path.
			firmwareUpdate(partsMap);
		}
	}
}
