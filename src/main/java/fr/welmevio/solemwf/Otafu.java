/*
 * Uploads firmware images to the module in one multipart HTTP POST. Start shows a progress dialog
 * and asks getFilesName for three image paths chosen by product type. getFilesName copies those
 * raw resources into the app's files directory under names built from the serial number.
 * firmwareUpdate wraps each path as a file part and doMultipartPost sends them. A 200 reply is
 * reported to the parent handler as a message with what = -1, and failures close the dialog and
 * show an alert.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.gainspancommonlib.nw.MultipartPostTask;
import fr.welmevio.httplink.gainspancommonlib.nw.RestResult;
import fr.welmevio.httplink.gainspancommonlib.nw.RestTaskCallback;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import fr.welmevio.wfblshared.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Otafu 
{
	private Product mProduct = null;
	private Activity mParentActivity;
	private Handler mParentHandler;
	private ProgressDialog mProgressDialog;

	public Otafu(Activity activity, Handler handler, Product product)
	{
		mProduct = product;
		mParentActivity = activity;
		mParentHandler = handler;
	}

	private void doMultipartPost(MultipartEntity multipartMessage)
	{
		String macid = mProduct.mMD.getIDWeb();
		String strPostUrl;

		// Major software version 1 posts to a fixed path; any other version posts to a path that
		// embeds the module's web ID.
		if (mProduct.mMD.getMajorVSoft() == 1)
		{
			strPostUrl = "http://192.168.240.1/gainspan/system/fwuploc";
		}
		else
		{
			String macaddr = macid;
			strPostUrl = "http://192.168.240.1/v1/module/" + macaddr + "/otafu";
		}

		MultipartPostTask multipartPost = new MultipartPostTask(strPostUrl,
				new RestTaskCallback() {
					public void onPreRestCall() {
					};

					public void onTaskFailure(int responseCode) {
						super.onTaskFailure(responseCode);
						OtafuUtils.dismissProgressDialog(mProgressDialog);
						OtafuUtils.showAlertDialog(mParentActivity, "", mParentActivity.getString(R.string.majechouee));
					}

					public void onTaskFailure(Throwable error) 
					{
						OtafuUtils.dismissProgressDialog(mProgressDialog);
						if (error instanceof SocketException)
							OtafuUtils.showAlertDialog(mParentActivity, "", mParentActivity.getString(R.string.connectperdue));
						else
							OtafuUtils.showAlertDialog(mParentActivity, "", mParentActivity.getString(R.string.majechouee));
					};

					public void onTaskComplete(RestResult result) 
					{	
						OtafuUtils.dismissProgressDialog(mProgressDialog);

						// Only a 200 notifies the parent; any other completed response just closes
						// the dialog.
						if (result.getResponseCode() == 200)
						{
							// Signale au parent que la mise à jour a réussi
							Message msg = Message.obtain(mParentHandler);
							msg.what = -1;
							msg.sendToTarget();
						}
					};
				}, multipartMessage);

		// Credentials are attached only for major version 1, the same case that selects the fixed
		// path.
		if (mProduct.mMD.getMajorVSoft() == 1)
			multipartPost.setHttpCredentials("USERNAME", "PASSWORD");

		multipartPost.execute();
	}


	private void firmwareUpdate(Map<String, String> parts) {
		try {
			MultipartEntity multipartMessage = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			// Each entry becomes a file part named by its key; the LinkedHashMap built in Start
			// keeps the order app1, app2, wlan.
			for (Map.Entry<String, String> entry : parts.entrySet()) {
				String name = entry.getKey();
				String file = entry.getValue();

				multipartMessage.addPart(name,
						new FileBody(new File(file)));
			}

			doMultipartPost(multipartMessage);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	// On initialise la valeur String[] filesname
	public static String[] getFilesName(Context c, Product product)
	{
		// Slots 0 and 1 hold the two application images for the product type and slot 2 the shared
		// wlan image; types 1, 9, 67 and 18 each pick their own application pair.
		String ret[] = new String[3];

		if (product.mMD.getType() == 1)
		{
			ret[0] = String.format("/res/raw/%s.bin",c.getResources().getResourceEntryName(R.raw.wf_mb_4_2_4_eu_app1));
			ret[1] = String.format("/res/raw/%s.bin",c.getResources().getResourceEntryName(R.raw.wf_mb_4_2_4_eu_app2));
			ret[2] = String.format("/res/raw/%s.bin",c.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));
		}
		else if (product.mMD.getType() == 9)
		{
			ret[0] = String.format("/res/raw/%s.bin",c.getResources().getResourceEntryName(R.raw.wf_mb_4_2_4_us_app1));
			ret[1] = String.format("/res/raw/%s.bin",c.getResources().getResourceEntryName(R.raw.wf_mb_4_2_4_us_app2));
			ret[2] = String.format("/res/raw/%s.bin",c.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));
		}
		else if (product.mMD.getType() == 67)
		{
			ret[0] = String.format("/res/raw/%s.bin",c.getResources().getResourceEntryName(R.raw.wf_ol_4_2_4_app1));
			ret[1] = String.format("/res/raw/%s.bin",c.getResources().getResourceEntryName(R.raw.wf_ol_4_2_4_app2));
			ret[2] = String.format("/res/raw/%s.bin",c.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));
		}
		else if (product.mMD.getType() == 18)
		{
			// Type 18 is supported only with at most 6 outputs; more returns null, which Start
			// reports as a failed update.
			if (product.mMD.getNbOut() <= 6)
			{
				// 6 sorties ou moins
				ret[0] = String.format("/res/raw/%s.bin",c.getResources().getResourceEntryName(R.raw.wf_is_4_2_4_app1));
				ret[1] = String.format("/res/raw/%s.bin",c.getResources().getResourceEntryName(R.raw.wf_is_4_2_4_app2));
				ret[2] = String.format("/res/raw/%s.bin",c.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));
			}
			else
				ret = null;
		}

		// Each path is replaced by the copied file's path, named from the serial number, e.g. slot
		// 0 becomes "<SN>_app1.bin" and slot 2 "<SN>_app3.bin".
		if (ret != null)
		{
			for (int i = 0 ; i < ret.length; i++)
				ret[i] = RawCopyToDataApp(ret[i],String.format("%s_app%d.bin",product.mMD.getSN(),i+1));			

			if (ret.length == 3)
			{
				// On vérifie que les fichiers ont bien été copiés
				for (int i = 0; i < ret.length; i++)
				{
					// An empty path means that copy failed, and any single failure makes the whole
					// result null.
					if (ret[i].isEmpty()) 
						return null;
				}				
			}
		}

		return ret;
	}


	protected static String RawCopyToDataApp(String rawname, String filename)
	{
		String ret = "";

		try
		{
			// The image is read from the class path with an absolute "/res/raw/…" name, through
			// HTTP_BaseLink's class.
			InputStream is = HTTP_BaseLink.class.getResourceAsStream(rawname);
			FileOutputStream out = new FileOutputStream(App.context().getFileStreamPath(filename));

			byte buffer[] = new byte[1024];

			try
			{
				int count = 0;

				// Copies in 1024-byte chunks until read returns no more bytes; the finally block
				// closes both streams even if a write throws.
				while ((count = is.read(buffer)) > 0)
					out.write(buffer, 0, count);
			}
			finally
			{
				is.close();
				out.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ret;
		}
		// On success the result is the absolute path of the file in the app's private files
		// directory; any exception returns "" instead.
		ret=(App.context().getFileStreamPath(filename)).toString();
		return ret;
	}


	protected void Start()
	{
		mProgressDialog= ProgressDialog.show(mParentActivity,"",mParentActivity.getString(R.string.majencours));

		// Insertion order here fixes the order of parts in the request.
		Map<String, String> requiredParts = new LinkedHashMap<String, String>();
		String[] filesName = getFilesName(mParentActivity, mProduct);

		if (filesName != null)
		{
			try
			{
				// Fichiers FW sous forme de chemin
				requiredParts.put("app1", filesName[0]);

				requiredParts.put("app2", filesName[1]);

				requiredParts.put("wlan", filesName[2]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
		else
		{
			// No image set is available for this product, so the dialog is closed and the failure
			// shown before anything is sent.
			OtafuUtils.dismissProgressDialog(mProgressDialog);
			OtafuUtils.showAlertDialog(mParentActivity, "", mParentActivity.getString(R.string.majechouee));
			return;
		}
		firmwareUpdate(requiredParts);
	}
}
