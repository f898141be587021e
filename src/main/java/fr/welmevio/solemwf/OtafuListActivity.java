/*
 * A file picker over external storage that returns a chosen binary path to OtafuActivity. It reads
 * its mode from the request code stored on the App and starts from the file list passed in the
 * ListOfFiles extra. Names ending in "/" are folders: clicking one appends it to the current path
 * and relists, and back climbs one level until the storage root, where the activity finishes. A
 * file click is checked against the mode and returned as a full path under the extra key
 * OtafuActivity reads for that code.
 */
package fr.welmevio.solemwf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.httplink.CtesHTTPWF;

import java.util.ArrayList;

public class OtafuListActivity extends ListActivity{

	private OtafuListAdapter adapter;
	private ArrayList<String> mFiles;
	private String mTitreStr;
	private TextView tvTitleText;
	private boolean customTitleSupported;
	/**
	 * Copied from the App, where OtafuActivity stores it before launching; it selects the filter
	 * below and the branch in onItemSelected.
	 */
	private int requestcode;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.otafu_listview);

		mFiles = getIntent().getStringArrayListExtra("ListOfFiles");
		
		requestcode = ((App) getApplication()).getOtafuRequestCode();

		
		// Filtering applies only to the initial list; lists loaded after moving between folders
		// come straight from getFiles.
		if(requestcode == 1)
			mFiles = OtafuUtils.filterFilesWithExtension(mFiles, ".bin");
		else if(requestcode == 2)
			mFiles = OtafuUtils.filterFilesWithExtension(mFiles, ".bin");
		else if(requestcode == 3)
			mFiles = OtafuUtils.filterFilesWithExtension(mFiles, ".bin");
		
		tvTitleText = (TextView) findViewById(R.id.titleText);

		// Create the adapter for the list of file names
		adapter = new OtafuListAdapter(this, mFiles);

		// Current directory path, always ending in "/"; it serves as the title and as the prefix
		// of the returned path.
		mTitreStr = Environment.getExternalStorageDirectory().getPath() + "/";
		// set the title
		setTitle(mTitreStr);
		
		
		// Bind to our new adapter.
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String item = (String) getListAdapter().getItem(position);

		if (item.contains("/")) {
			Log.i("", "Folder clicked");
			// For example, at "<root>/" a click on "fw/" moves to "<root>/fw/".
			mTitreStr += item;
			setTitle(mTitreStr);

			mFiles = OtafuUtils.getFiles(mTitreStr);
			adapter = new OtafuListAdapter(this, mFiles);
			setListAdapter(adapter);

		} else {
			onItemSelected(item, v);
		}

		Log.i("", "Item clicked");
	}

	@Override
	public void onBackPressed() {
		String temp = OtafuUtils.getParentPath(mTitreStr);
		// At the storage root, back closes the picker with no result.
		if (mTitreStr.equals(Environment.getExternalStorageDirectory().getPath() + "/")) {
			finish();
			return;
		}
		mTitreStr = temp;
		mFiles = OtafuUtils.getFiles(temp);
		tvTitleText.setText(temp);
		adapter = new OtafuListAdapter(this, mFiles);
		setListAdapter(adapter);
		
	}

	/**
	 * For code 1 the name must contain app1 and end in .bin; its partner name replaces app1 with
	 * app2, e.g. x_app1.bin gives x_app2.bin, which is looked up in the current folder. For codes
	 * 2 and 3 the chosen name itself is looked up. Each path is the current folder plus the name
	 * returned by the lookup, or an empty string if that name is empty.
	 */
	public void onItemSelected(String item, View v) {
		String mApp2FilePath = "";
		String tempFilePath = "";
		String temp = mTitreStr;

		Intent resultIntent = new Intent();
		if (requestcode == 1) {

			if (item.contains("app1") && item.endsWith(".bin")) {
				mApp2FilePath = OtafuUtils.checkFileExistsWithPath(OtafuUtils.replaceString(item, "app1", "app2"), temp);
				if(OtafuUtils.isNotNullOREmpty(mApp2FilePath))
					tempFilePath += temp + mApp2FilePath;
				temp += item;
				resultIntent.putExtra(CtesHTTPWF.APP1FILE_IDENTIFIER, temp);
				resultIntent.putExtra(CtesHTTPWF.APP2FILE_IDENTIFIER, tempFilePath);
				setResult(RESULT_OK, resultIntent);
				finish();
			} else
				OtafuUtils.showToast(this, "Please select the right binaries");
		} else if (requestcode == 2) {

			// A wlan pick must contain wlan, WFW or wfw and end in .bin.
			if (item.contains("wlan") || item.contains("WFW") || item.contains("wfw")) {
				if(item.endsWith(".bin")) {
						mApp2FilePath = OtafuUtils.checkFileExistsWithPath(item, temp);
						if(OtafuUtils.isNotNullOREmpty(mApp2FilePath))
							tempFilePath += temp + mApp2FilePath;
					resultIntent.putExtra(CtesHTTPWF.WLANFILE_IDENTIFIER, tempFilePath);
					setResult(RESULT_OK, resultIntent);
					finish();
				} else
					OtafuUtils.showToast(this, "Please select the right binaries");
			}
			else
				OtafuUtils.showToast(this, "Please select the right binaries");
		} else if (requestcode == 3 && item.endsWith(".bin")) {
			if (item.endsWith(".bin")) {
				mApp2FilePath = OtafuUtils.checkFileExistsWithPath(item, temp);
				if(OtafuUtils.isNotNullOREmpty(mApp2FilePath))
					tempFilePath += temp + mApp2FilePath;
				
				resultIntent.putExtra(CtesHTTPWF.WEBPACKAGE_IDENTIFIER, tempFilePath);
				setResult(RESULT_OK, resultIntent);
				finish();
			} else
				OtafuUtils.showToast(this, "Please select the right binaries");
		} else
			OtafuUtils.showToast(this, "Please select the right binaries");

	}


}
