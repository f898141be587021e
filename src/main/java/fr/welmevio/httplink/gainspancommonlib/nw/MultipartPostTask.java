/*
 * Posts a caller-supplied multipart body to the rewritten URL on a background thread, then packs
 * the status, body, content type and any exception into a RestResult for BaseRestTask's
 * onPostExecute.
 */
package fr.welmevio.httplink.gainspancommonlib.nw;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;

public class MultipartPostTask extends BaseRestTask {

	private HttpPost mHttpPost;
	private MultipartEntity mMultipartEntity;
	
	public MultipartPostTask(String restUrl, RestTaskCallback callback,
			MultipartEntity multipart) {
		this(restUrl, callback, multipart, null, null);
	}
	
	public MultipartPostTask(String restUrl, RestTaskCallback callback,
			MultipartEntity multipart, String userName, String password) {
		super(restUrl, callback, userName, password);
		mMultipartEntity = multipart;
	
		if (mHttpPost == null) {
			// Built from mRestUrl after super() has rewritten the host, so the POST goes to the
			// rewritten address.
			mHttpPost = new HttpPost(mRestUrl);
		}
		mHttpPost.setEntity(mMultipartEntity);
	}

	/**
	 * params is ignored. Any exception from execute is kept rather than thrown, which leaves
	 * responseCode at -1, so the callback gets onTaskFailure(throwable).
	 */
	@Override
	protected RestResult doInBackground(String... params) {
		HttpResponse ajaxResponse = null;
		Throwable throwable = null;
		// Execute POST
		try {
			ajaxResponse = mHttpClient.execute(mHttpPost);
		} catch (ClientProtocolException e) {
			throwable = e;
		} catch (IOException e) {
			throwable = e;
		} catch (Exception e) {
			throwable = e;
		}
		int responseCode = -1;
		String mime = null;
		String responseBody = null;
		if (ajaxResponse != null) {
			HttpEntity responseEntity = ajaxResponse.getEntity();
			if (responseEntity != null) {
				if (responseEntity.getContentType() != null)
					mime = responseEntity.getContentType().getValue();
			}
			StatusLine responseStatus = ajaxResponse.getStatusLine();
			responseCode = responseStatus.getStatusCode();
			// These statuses carry no body, so the handler is not asked to read one.
			if (HttpStatus.SC_NO_CONTENT == responseCode || 
				HttpStatus.SC_NOT_MODIFIED == responseCode || 
				HttpStatus.SC_CONTINUE == responseCode || 
				HttpStatus.SC_SWITCHING_PROTOCOLS == responseCode) {
				// no content
			} else {
				try {
					// BasicResponseHandler returns the body as text for statuses below 300 and
					// throws HttpResponseException otherwise. For a 404 the result holds 404, a
					// null body and that exception, and BaseRestTask reports onTaskFailure(404).
					responseBody = mResponseHandler.handleResponse(ajaxResponse);
				} catch (ClientProtocolException e) {
					throwable = e;
				} catch (IOException e) {
					throwable = e;
				}
			}
		}
		return new RestResult(responseCode, responseBody, mime, throwable);
	}

}
