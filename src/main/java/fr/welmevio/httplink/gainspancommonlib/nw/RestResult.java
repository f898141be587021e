package fr.welmevio.httplink.gainspancommonlib.nw;

/**
 * Outcome of one REST call: the HTTP status (-1 when no response came back), the body and its
 * content type, and the throwable caught, if any.
 */
public class RestResult {

	private int mResponseCode;
	private String mResponseBody;
	private String mMime;
	private Throwable mThrowable;

	public RestResult(int responseCode, String responseBody, String mime,
			Throwable throwable) {
		mResponseCode = responseCode;
		mResponseBody = responseBody;
		mMime = mime;
		mThrowable = throwable;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getResponseBody() {
		return mResponseBody;
	}

	public String getMime() {
		return mMime;
	}

	public Throwable getThrowable() {
		return mThrowable;
	}
}
