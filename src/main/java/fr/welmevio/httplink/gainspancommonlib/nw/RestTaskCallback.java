package fr.welmevio.httplink.gainspancommonlib.nw;

/**
 * Receives the steps of a REST task on the UI thread. Subclasses give the call start, the failures
 * and the completion; the base failure on a status code and the progress do nothing.
 */
public abstract class RestTaskCallback {

	public abstract void onPreRestCall();

	public void onTaskFailure(int responseCode) {
	}

	public abstract void onTaskFailure(Throwable throwable);

	public abstract void onTaskComplete(RestResult result);

	public void onTaskProgress(RestProgress progress) {
	}
}
