/*
 * Prepares and reports asynchronous REST calls. The constructor rewrites the URL's host through
 * WFBLUtils.adresseLocale, creates the client, and stores timeouts and optional credentials; a
 * subclass's doInBackground then performs the request. Progress values and the final RestResult
 * are sorted the same way on the UI thread into a status failure, an exception failure or a
 * success on the RestTaskCallback, which must not be null.
 */
package fr.welmevio.httplink.gainspancommonlib.nw;

import android.os.AsyncTask;

import fr.welmevio.wfblbases.WFBLUtils;

import java.net.URI;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

abstract class BaseRestTask extends AsyncTask<String, RestProgress, RestResult> {
	
	protected HttpClient mHttpClient;
	protected HttpParams mHttpParams;
	protected AuthScope mAuthScope;
	protected URI mUri;
	protected String mRestUrl;
	protected ResponseHandler<String> mResponseHandler;
	protected RestTaskCallback mCallback;
		
	public static final int DEFAULT_CONNECTION_TIMEOUT = 3000; // 3 s
	public static final int DEFAULT_RESPONSE_TIMEOUT = 3000; // 3 s 
	
	BaseRestTask(String restUrl, RestTaskCallback callback) {
		this(restUrl, callback, null, null);
	}
	
	BaseRestTask(String restUrl, RestTaskCallback callback,
			String userName, String password) {
		mRestUrl = restUrl;
		mCallback = callback;
		
		// prepare the client object
		if (mHttpClient == null) {
			mHttpClient = new DefaultHttpClient();
		}
		
		// create the URI; the host that the caller names goes through WFBLUtils.adresseLocale
		mUri = URI.create(restUrl);
		mRestUrl = restUrl.replace("//" + mUri.getHost(), "//" + WFBLUtils.adresseLocale(mUri.getHost()));
		mUri = URI.create(mRestUrl);
		
		// HTTP parameters
		if (mHttpParams == null) {
			mHttpParams = new BasicHttpParams();
			setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
			setResponseTimeout(DEFAULT_RESPONSE_TIMEOUT);					
		}
		
		// Must follow the rebuild of mUri, since the AuthScope copies its host and port.
		setHttpCredentials(userName, password);
		
		// prepare the response handler
		mResponseHandler = new BasicResponseHandler();
	}
	
	public void setConnectionTimeout(int connectionTimeout) {
		HttpConnectionParams.setConnectionTimeout(mHttpParams, connectionTimeout);
	}
	
	public void setResponseTimeout(int responseTimeout) {
		HttpConnectionParams.setSoTimeout(mHttpParams, responseTimeout);
	}
	
	/**
	 * Nothing happens unless both values are non-null. The scope is built once from mUri, and a
	 * URL without a port gives -1, which HttpClient treats as any port; later calls reuse that
	 * scope and replace its credentials.
	 */
	public void setHttpCredentials(String userName, String password) {
		// setup credentials if any
		if (userName != null && password != null) {
			UsernamePasswordCredentials creds = 
				new UsernamePasswordCredentials(userName, password);
			if (mAuthScope == null) {
				mAuthScope = new AuthScope(mUri.getHost(), mUri.getPort());
			}
			((DefaultHttpClient) mHttpClient).getCredentialsProvider()
				.setCredentials(mAuthScope, creds);
		}
	}
	
	@Override
	protected void onPreExecute() {
		mCallback.onPreRestCall();
		super.onPreExecute();
	}

	/**
	 * Only values[0] is read. A status other than 200 and -1 wins over any throwable, so 404 gives
	 * onTaskFailure(404). With -1 or 200, a throwable gives onTaskFailure(throwable). Only 200
	 * with no throwable reaches onTaskProgress, so -1 without a throwable calls nothing.
	 */
	@Override
	protected void onProgressUpdate(RestProgress... values) {
		RestProgress progress = values[0];
		int responseCode = progress.getResponseCode();
		Throwable throwable = progress.getThrowable();
		if (HttpStatus.SC_OK != responseCode && -1 != responseCode) {
			mCallback.onTaskFailure(responseCode);
		} else {
			if (throwable != null) {
				mCallback.onTaskFailure(throwable);
			} else {
				if (HttpStatus.SC_OK == responseCode)
					mCallback.onTaskProgress(progress);
			}
		}
		
		super.onProgressUpdate(values);
	}

	/**
	 * Uses the same decision order as onProgressUpdate, ending in onTaskComplete for 200 with no
	 * throwable; result must not be null.
	 */
	@Override
	protected void onPostExecute(RestResult result) {
		int responseCode = result.getResponseCode();
		Throwable throwable = result.getThrowable();
		if (HttpStatus.SC_OK != responseCode && -1 != responseCode) {
			mCallback.onTaskFailure(responseCode);
		} else {
			if (throwable != null) {
				mCallback.onTaskFailure(throwable);
			} else {
				if (HttpStatus.SC_OK == responseCode)
					mCallback.onTaskComplete(result);
			}
		}
	}
}
