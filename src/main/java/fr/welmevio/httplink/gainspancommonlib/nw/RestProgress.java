package fr.welmevio.httplink.gainspancommonlib.nw;

/**
 * Progress of a REST call as published by a task: the HTTP status reached so far (-1 for none)
 * and the throwable caught, if any.
 */
public class RestProgress {

	private int mResponseCode;
	private Throwable mThrowable;

	public RestProgress(int responseCode, Throwable throwable) {
		mResponseCode = responseCode;
		mThrowable = throwable;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public Throwable getThrowable() {
		return mThrowable;
	}
}
