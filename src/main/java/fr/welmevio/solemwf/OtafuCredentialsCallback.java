package fr.welmevio.solemwf;

/**
 * Callback interface which can be used together with the credentials dialog.
 * 
 */
public interface OtafuCredentialsCallback {
	/**
	 * This method will be called when the user has entered some credentials and
	 * presses login
	 */
	public void onCredentialsObtained();

	/**
	 * Called when the dialog is left with the back key. OtafuActivity then closes its progress
	 * dialog and does not retry.
	 */
	public void onBackKeyPressed();

}
