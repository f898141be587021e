/*
 * Subclass of OnOffActivity that sends the manual on and off commands as XML over TCP rather than
 * BLE. Each command builds a new TcpManager, picks a timeout list from the battery flag and runs
 * it on its own thread. Replies come back through mTcpHandler, which checks the serial number,
 * applies the returned status and refreshes the list and send button.
 */
package fr.welmevio.solemwf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlModule;

import java.util.ArrayList;

public class OnOffTcpActivity extends OnOffActivity {


	private TcpManager mTcpMgr;
	private XmlModule mXmlModule = new XmlModule();


	public void onPause()
	{
		super.onPause();
	}


	private void sendCommand(String command)
	{

		mTcpMgr = new TcpManager(mTcpHandler, mOrgProduct.mCD.getAddress());

		// Battery models get a single long timeout entry; the others get three increasing entries.
		if (WFBLUtils.isBattery(mOrgProduct.mMD.getType()))
		{
			int timeouts[] = {19000};
			mTcpMgr.setCommand(command, timeouts);
		}
		else
		{
			int timeouts[] = {1000,2000,4000};
			mTcpMgr.setCommand(command, timeouts);
		}

		// The manager runs off the UI thread; it reports back through mTcpHandler.
		Thread t = new Thread(mTcpMgr);
		t.start();
	}


	// On code le message manualOnRequest en XML
	protected void manualOnRequest()
	{
		sendCommand( mXmlModule.manualOnRequest(mOrgProduct.mMD.getSN()) );
	}


	// On code le message manualOffRequest en XML
	protected void manualOffRequest(int duration)
	{
		sendCommand( mXmlModule.manualOffRequest(mOrgProduct.mMD.getSN(),duration) );
	}


	protected Handler mTcpHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// The progress info is hidden for every message, including unhandled codes.
			mInfoMgr.hide();

			switch (msg.what)
			{
			case 5524737:
			{
				Bundle mBundle 	= new Bundle(1);
				Bundle diag 	= msg.getData();
				String reponse = diag.getString("answer");

				// Parse the message
				Bundle resultats = mXmlModule.parseXml(reponse);

				// A reply from a different serial number is ignored; if the SSID check fails, only
				// the send button is refreshed.
				if (! mXmlModule.getSernoString().equalsIgnoreCase(mOrgProduct.mMD.getSN()))
				{
					if (!checkSsidSame())
						updateSendButton();
					return;
				}

				ArrayList<String> errArray = resultats.getStringArrayList("erreurs");

				if (errArray != null)
				{
					// Il s'est produit un erreur lors de la communication avec le module
					mSoundPlayer.playSound(false);
				}
				else
				{
					// Pas d'erreur : sauvegarde des nvl valeurs
					Bundle statutbundle = resultats.getBundle("statut");
					if (statutbundle != null)
					{
						mSoundPlayer.playSound(true);
						Utilitaires.setStatusIrrigation(mOrgProduct,statutbundle);
						mOffStateNew = mOrgProduct.mISD.getOffState();
						setOnOff();
						updateSendButton();
					}
				}
				break;
			}

			// These codes play the failure sound, then either refresh the button or report a lost
			// connection, depending on checkSsidSame.
			case 5524738:
			case 5524753:
			case 5524754:
			{
				mSoundPlayer.playSound(false);

				if (!checkSsidSame())
					updateSendButton();
				else
					mInfoMgr.showMessage(mThisActivity,R.string.connectperdue);

				break;
			}
			default:
				break;
			}
		}
	};
}
