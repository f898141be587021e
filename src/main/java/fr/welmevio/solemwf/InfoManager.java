/*
 * Shows one overlay dialog at a time over an activity: a progress spinner with or without text, a
 * transmit animation, or a short message. Every show method first hides the current dialog and
 * then builds a new one for the given activity. The progress and transmit dialogs keep the screen
 * on, and hide() clears that flag again. The dialog state and the target activity are shared by
 * all calls. Exceptions are caught and dropped, so a failed show leaves nothing visible and
 * reports nothing.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

public class InfoManager {
	/**
	 * The dialog now shown, or null when none is.
	 */
	private Dialog mDlg;
	private Activity mActivity;
	/**
	 * Set by the progress and transmit methods; hide() uses it to clear keep-screen-on on the
	 * activity's content view.
	 */
	private boolean mKeepScreenOn = false;
	/**
	 * Tells hide() to stop the frame animation before dismissing.
	 */
	private boolean mTransmit;

	public InfoManager(Activity act) {
		mActivity = act;
	}

	/**
	 * Builds a translucent, untitled dialog sized to its content and centred; with no activity,
	 * mDlg stays null.
	 */
	private void buildDlg() {
		try {
			if (mActivity != null) {
				mDlg = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
				Window wnd = mDlg.getWindow();
				wnd.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				wnd.setGravity(Gravity.CENTER);
				mDlg.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Consumes only the back key, so the user cannot dismiss the overlay with
						// it.
						return keyCode == KeyEvent.KEYCODE_BACK;
					}
				});
			}
		} catch (Exception e) {
		}
	}

	public void hide() {
		try {
			if (mDlg != null) {
				if (mActivity != null && mKeepScreenOn) {
					View view = mActivity.findViewById(android.R.id.content);
					if (view != null)
						view.setKeepScreenOn(false);
				}
				if (mTransmit) {
					final ImageView iv = (ImageView) mDlg.findViewById(R.id.transmitView);
					final AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
					frameAnimation.stop();
				}
				mDlg.hide();
				mDlg.dismiss();
				// Clearing the reference lets the next show build a fresh dialog and makes the
				// delayed check in showMessage fail.
				mDlg = null;
			}
		} catch (Exception e) {
		}
	}

	public void showProgress(Activity act, String msg) {
		try {
			// hide() runs before mActivity is replaced, so the keep-screen-on flag is cleared on
			// the previous activity's content view.
			hide();
			mActivity = act;
			if (mDlg == null) {
				buildDlg();
				if (mActivity != null) {
					// Keeps the display on while the spinner is up; hide() turns this off.
					mActivity.findViewById(android.R.id.content).setKeepScreenOn(true);
					mKeepScreenOn = true;
					mTransmit = false;
					mDlg.setContentView(R.layout.progress_large_dialog);
					TextView tv = (TextView) mDlg.findViewById(R.id.messageTextView);
					tv.setText(msg);
					mDlg.show();
				}
			}
		} catch (Exception e) {
		}
	}

	public void showProgress(Activity act) {
		try {
			hide();
			mActivity = act;
			if (mDlg == null) {
				buildDlg();
				if (mActivity != null) {
					mActivity.findViewById(android.R.id.content).setKeepScreenOn(true);
					mKeepScreenOn = true;
					mTransmit = false;
					mDlg.setContentView(R.layout.progress_large_dialog);
					mDlg.show();
				}
			}
		} catch (Exception e) {
		}
	}

	public void showTransmit(Activity act) {
		try {
			hide();
			mActivity = act;
			if (mDlg == null) {
				buildDlg();
				mTransmit = true;
				if (mActivity != null) {
					mActivity.findViewById(android.R.id.content).setKeepScreenOn(true);
					mKeepScreenOn = true;
					mDlg.setContentView(R.layout.transmit_dialog);
					final ImageView iv = (ImageView) mDlg.findViewById(R.id.transmitView);

					iv.setBackgroundResource(R.drawable.transmit_animation);
					final AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
					// The start call is queued through the view instead of being made directly, so
					// it runs later on the UI thread.
					iv.post(new Runnable() {
						public void run() {
							frameAnimation.start();
						}
					});
					mDlg.show();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sets no keep-screen-on. The delayed hide closes the message dialog 3000 ms later, only if
	 * it is still the one showing.
	 */
	public void showMessage(Activity act, String msg) {
		try {
			hide();
			mActivity = act;
			if (mDlg == null) {
				buildDlg();
				mTransmit = false;
				mDlg.setContentView(R.layout.message_dialog);
				TextView tv = (TextView) mDlg.findViewById(R.id.messageView);
				tv.setText(msg);
				mDlg.show();
				// Captured so the delayed task closes only this dialog, not a later one that
				// replaced it.
				final Dialog msgDlg = mDlg;
				// A no-argument Handler binds to the calling thread's looper, so this must be
				// called on a looper thread such as the UI thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mDlg == msgDlg)
							hide();
					}
				}, 3000);
			}
		} catch (Exception e) {
		}
	}

	public void showMessage(Activity act, int stringId) {
		try {
			// mActivity is replaced before the delegate calls hide(), so keep-screen-on is cleared
			// on this activity rather than the previous one.
			mActivity = act;
			String txt = mActivity.getString(stringId);
			showMessage(act, txt);
		} catch (Exception e) {
		}
	}
}
