package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 *         Utility class with the common methods which will be used
 *         across the component.
 */
public class OtafuUtils {

	/* Empty constructor */

	public OtafuUtils() {
	}

	/**
	 * Hide the view from the user
	 * 
	 * @param views
	 *            - Instance of the view(s).
	 */
	public static void hide(final View... views) {
		// Null entries are skipped, so callers may pass views that a given layout does not
		// contain. The same holds for enable, disable and show.
		for (final View v : views)
			if (v != null)
				v.setVisibility(View.GONE);
	}

	/**
	 * Enable the view.
	 * 
	 * @param views
	 *            - Instance of the view(s).
	 */
	public static void enable(final View... views) {
		for (final View v : views)
			if (v != null)
				v.setEnabled(true);
	}

	/**
	 * Disable the view.
	 * 
	 * @param views
	 *            - Instance of the view(s)
	 */
	public static void disable(final View... views) {

		for (final View v : views)
			if (v != null)
				v.setEnabled(false);

	}

	/**
	 * Show the Views to the user.
	 * 
	 * @param views
	 *            - Instance of the view(s).
	 */
	public static void show(final View... views) {
		for (final View v : views)
			if (v != null)
				v.setVisibility(View.VISIBLE);
	}

	/**
	 * Get the parent path of the requested path.
	 * 
	 * @param p_path
	 *            - Tre requested Path.
	 * 
	 * @return String - parent path
	 */
	public static String getParentPath(String p_path) {
		// Splits on "/" and rebuilds all but the last part, keeping a trailing "/". For example,
		// "a/b/c.txt" gives "a/b/" and "/x" gives "/". A path with no "/" comes back unchanged.
		// Because split drops trailing empty parts, "a/b/" gives "a/".
		String resultString = "";
		final String[] tempString = p_path.split("/");
		if (tempString.length > 1) {
			for (int i = 0; i < tempString.length - 1; i++) {
				resultString += tempString[i];
				resultString += "/";
			}
			p_path = resultString;

		}
		return p_path;
	}

	/**
	 * Get all the Files from specified path.
	 * 
	 * @param p_path
	 *            - Path where to look for files.
	 * @return List<String> list of files in the given path.
	 */
	public static ArrayList<String> getFiles(final String p_path) {

		// Only bare names are listed, not full paths. Directory names end with "/" so that
		// filterFilesWithExtension keeps them. The list is empty when the path is not a directory
		// or cannot be listed.
		final ArrayList<String> list = new ArrayList<String>();
		final File filePath = new File(p_path);
		if (filePath.isDirectory()) {
			final File[] files = filePath.listFiles();

			// Add a check for null value for files as each time listFiles()
			// will return array of files and it may return null value.
			// If null is received then for loop will come for null
			// exception.
			if (files != null && files.length > 0) {
				for (final File file : files) {
					final StringBuilder name = new StringBuilder(
							file.getName());
					if (file.isDirectory())
						name.append("/");
					list.add(name.toString());
				}
			}
		}
		return list;

	}

	/**
	 * Check whether the given source file exists in the sd card or not
	 * 
	 * @param p_fileName
	 *            - name of the file.
	 * @param p_filePath
	 *            - path of the file.
	 * 
	 * @return boolean - boolean value whether requested file exist in sd card
	 *         or not.
	 * 
	 */

	public static boolean checkFileExists(final String p_fileName,
			final String p_filePath) {
		final File file = new File(p_filePath);
		if (file.isDirectory()) {
			final File[] files = file.listFiles();

			// The match is by substring and stops at the first hit, so "abc" also matches
			// "xabc.bin".
			for (final File tFile : files) {
				final String tempFile = new String(tFile.getName());
				if (tempFile.contains(p_fileName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Look for a file whose name contains the given name in the directory.
	 * 
	 * @param p_fileName
	 *            - name of the file.
	 * @param p_filePath
	 *            - path of the directory.
	 * 
	 * @return String - name of the matching file, otherwise an empty string.
	 */
	public static String checkFileExistsWithPath(final String p_fileName,
			final String p_filePath) {
		final File file = new File(p_filePath);
		String tempFile = "";
		if (file.isDirectory()) {
			final File[] files = file.listFiles();

			for (final File tFile : files) {
				tempFile = new String(tFile.getName());
				if (tempFile.contains(p_fileName)) {
					return tempFile;
				}
			}
		}
		return "";
	}

	/** Check whether the given CheckBox button is checked or not. */
	public static boolean isChecked(final CheckBox... checkboxes) {

		// A null array gives false. No arguments gives true, because the loop never clears the
		// flag. The loop does not stop early, so the result is the AND of all boxes.
		boolean checked = false;
		if (checkboxes != null) {
			checked = true;
			for (CheckBox checkbox : checkboxes) {
				if (!checkbox.isChecked()) {
					checked = false;
				}
			}
		}
		return checked;

	}

	/**
	 * Keep only the files of the list which have the specified extension,
	 * plus the directories.
	 * 
	 * @return ArrayList containing all the file names with the selected
	 *         extension.
	 */
	public static ArrayList<String> filterFilesWithExtension(
			final ArrayList<String> p_files, String extension) {

		final ArrayList<String> fileList = new ArrayList<String>();

		for (final String file : p_files) {

			// This is a plain suffix test, so "bin" also matches "cabin", while ".bin" does not.
			// Entries ending in "/" are the directories marked by getFiles.
			if (file.endsWith(extension) || file.endsWith("/")) {
				fileList.add(file);
			}
		}

		return fileList;
	}

	/**
	 * String replace function
	 * 
	 * @return the replaced string, or an empty string if any argument is null
	 *         or empty.
	 */
	public static String replaceString(String strSource,
			String strToBeReplaced, String strReplacementString) {

		String resultString = "";

		// Any empty argument, including the replacement, yields "" rather than the source.
		if (isNotNullOREmpty(strSource, strToBeReplaced, strReplacementString)) {
			resultString = strSource.replace(strToBeReplaced,
					strReplacementString);
		}

		return resultString;
	}

	/**
	 * Check whether the given string is null or empty.
	 * 
	 * @return Returns {@link false} if any of the string is null or empty.
	 *         Otherwise it returns {@link true}.
	 */
	public static boolean isNotNullOREmpty(String... params) {

		// With no arguments the result is true. With a null array it is false.
		boolean checked = false;
		if (params != null) {
			checked = true;
			for (String arg : params) {
				if (arg == null || arg.equals("")) {
					checked = false;
				}
			}
		}
		return checked;

	}
	
	/**
	 * Display the Toast to the user.
	 * 
	 * @param context - context of the activity.
	 * @param strMessage - message to be displayed.
	 */
	public static void showToast(final Context context, final String strMessage) {
		Toast mToast;
		mToast = Toast.makeText(context, strMessage, Toast.LENGTH_SHORT);
		mToast.show();
	}

	public static String constructUrlPrefix(final String ipAddress,
			final String port) {

		final StringBuilder sb = new StringBuilder();
		if (!ipAddress.startsWith("http://")) {
			sb.append("http://");
		}
		sb.append(ipAddress);
		// A port made only of spaces is treated as absent, so no ":" is added. A non-blank port is
		// appended untrimmed.
		if (port != null && !("".equals(port.trim()))) {
			sb.append(":").append(port);
		}

		return new String(sb);

	}

	public static void dismissProgressDialog(final ProgressDialog progress) {
		// A null dialog or one that is no longer showing is left alone.
		if (progress != null) {
			if (progress.isShowing()) {
				progress.dismiss();

			}
		}
	}

	/** Show the Alert Dialog to the user. */
	public static AlertDialog getAlertDialog(final Context context,
			final String titleMessage, final String bodyText, final AlertDialog parentDialog) {

		final AlertDialog alertDialog = new AlertDialog.Builder(context)
				.create();
		alertDialog.setTitle(titleMessage);
		alertDialog.setMessage(bodyText);
		// The parent is hidden while this alert is up and shown again only from OK. The alert is
		// cancelable, so Back closes it without reshowing the parent. parentDialog must not be
		// null.
		parentDialog.cancel();
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					
						/* return to the parent dialog */
						dialog.dismiss();
						parentDialog.show();
					}
				});
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * Show the dialog for getting the username and password.
	 * 
	 * @param context
	 *            - Instance of the activity.
	 * @param callback
	 *            - custom callback interface which will be used to callback the
	 *            activity.
	 */

	public static void showCredentialsDialog(final Context context,
			final OtafuCredentialsCallback callback) {
		final LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View credView = factory.inflate(R.layout.otafu_cred, null);
		final EditText usernameEditText;
		final EditText passwordEditText;

		// Back is routed to the callback and super is not called, so the dialog stays open unless
		// the callback closes it.
		AlertDialog credDialog = new AlertDialog(context) {
			@Override
			public void onBackPressed() {
				callback.onBackKeyPressed();
			}
		};
		credDialog.setView(credView);

		usernameEditText = (EditText) credView.findViewById(R.id.edUsername);
		passwordEditText = (EditText) credView.findViewById(R.id.edPwd);

		credDialog.setMessage(context.getString(R.string.credDialogMsg));
		credDialog.show();
	
	}

	/**
	 * Show the alert dialog which informs user of a failure.
	 * 
	 * @param activity
	 *            - the calling activity
	 * @param message
	 *            - message to be displayed
	 * @param exitApp
	 *            - if true app will return to home screen else it will just
	 *            go back to the previous screen.
	 * 
	 */

	public static void showFailureDialog(final Activity activity,
			final String message, final boolean exitApp) {

		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setMessage(message);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				// The activity is finished only when exitApp is false. backToHomeScreen has an
				// empty body.
				if (exitApp) {
					OtafuUtils.backToHomeScreen(activity);
				} else {
					activity.finish();
				}
				
			}
		});
		dialog.show();

	}

	/**
	 * Return to the Home screen; currently does nothing.
	 * 
	 * @param packageContext
	 *            - Instance of Activity calling this method.
	 */
	public static void backToHomeScreen(final Context packageContext) {
	}
	
	/**
	 * Display an alert dialog with specified message.
	 */
	public static void showAlertDialog(final Activity currentActivity,
			final String strTitleMessage, final String strStatusMessage) {

		final AlertDialog alertDialog = new AlertDialog.Builder(currentActivity)
				.create();
		alertDialog.setTitle(strTitleMessage);
		alertDialog.setMessage(strStatusMessage);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					
						dialog.dismiss();
						// OK also finishes the calling activity, so use this only where the status
						// ends the screen.
						currentActivity.finish();
					}
				});
		alertDialog.show();
	}
	
	/**
	 * Extract the message from the server response
	 * @param body
	 * @return
	 * @throws Exception
	 */
	public static  String extractMessage(final String body) throws Exception{
		
		
		
			// This returns the text between the first fwupmsg div and the next "</div>". For
			// example, "<div id=\"fwupmsg\">Done</div>" gives "Done". A nested div cuts the
			// message at its first closing tag. Callers should pass bodies that contain the
			// marker.
			final String start =  "<div id=\"fwupmsg\">";
			final String end ="</div>"; 
            int startMessage = body.indexOf(start); 
            int endMessage = body.indexOf(end,startMessage);
            return body.substring(startMessage+start.length(), endMessage);
       
	}


}
