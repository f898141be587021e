package fr.welmevio.solemwf;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A button whose long press repeats a step: when the finger is lifted after a long press,
 * what=16777217 goes to the handler so that the screen stops repeating.
 */
public class FastButton extends Button
{
	private Handler mHandler;
	private boolean mLongPress;

	public FastButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}

	@Override
	public boolean performLongClick()
	{
		mLongPress = true;
		return super.performLongClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mLongPress)
		{
			mLongPress = false;
			if (mHandler != null)
				mHandler.sendEmptyMessage(16777217);
		}
		return super.onTouchEvent(event);
	}
}
