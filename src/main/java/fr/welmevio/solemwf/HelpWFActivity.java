/*
 * Finds modules on the local network and lets the user pick one to add. Two discovery paths run
 * side by side: the HTTP link reports to mDecouverteHandler, and the XML link reports to
 * TcpScanHandler in two passes, first an install-only pass and then a full one. Both paths turn
 * each module into a Bundle through ajouteDansListeAffichage, and updateBundleArray keeps one
 * entry per MAC address. onResume clears the list and restarts discovery, and onPause stops it. A
 * click on a module either opens InstallActivity or builds a Product. Modules with a major
 * software version of 4 or more are identified first through mHttpHandler; the product is then
 * saved and the activity finishes with RESULT_OK.
 */
package fr.welmevio.solemwf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;
import fr.welmevio.wfblshared.blwfproducts.WFOL;
import fr.welmevio.xmllink.XML_BaseLink;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class HelpWFActivity extends BaseActivity
{
	public String TAG = HelpWFActivity.class.getSimpleName();

	private ListView mHelpListView;
	private HelpWFAdapter mHelpAdapter;
	private String mAlertDlgTitle;
	private App mApp;
	private InfoManager mInfoMgr;

	private ArrayList<Bundle> mBundleArray;
	private Context mThisContext;
	private int mCurrentPosition;

	private Product mProduitTraite;
	private String mProductName, mMAdresse;
	/**
	 * A fair single-permit semaphore held around each insertion into mBundleArray by the discovery
	 * handlers.
	 */
	private Semaphore mHandlerLock = new Semaphore(1, true);

	private HTTP_BaseLink mForLANScanHTTP;
	private XML_BaseLink mForLANScanXML;

	/**
	 * True while the next XML scan should probe only the install address. It is set false once
	 * that pass ends or finds modules.
	 */
	private boolean mScanOnlyInstallIPXML;
	private Handler mHandlerForScanXML;
	private Runnable mRunnableForScanXML;
	static final int HELP_WF_ACTIVITY = 1464223809;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help_activity);

		//singletons
		mApp = (App) getApplication();
		mInfoMgr = new InfoManager(this);
		mThisContext = this;

		//liste
		mHelpListView = (ListView) findViewById(R.id.helpListView);
		mBundleArray = new ArrayList<>(2);
		mHelpAdapter = new HelpWFAdapter(this, R.layout.help_listitem, mBundleArray);
		mHelpListView.setAdapter(mHelpAdapter);

		mHelpListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				handleListClick(position);
			}
		});

		((TextView) findViewById(R.id.okTextView)).setVisibility(View.INVISIBLE);

		//recherche installation Ip si nécessaire
		mScanOnlyInstallIPXML = true;
		// Handler and runnable used to start the full XML scan 500 ms after the install-only pass
		// ends.
		mHandlerForScanXML = new Handler();
		mRunnableForScanXML = new Runnable()
		{
			public void run()
			{
				startCheckXMLInRunnable();
			}
		};
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		//reset
		mBundleArray.clear();
		mHelpAdapter.setShowSearch(true);
		mHelpAdapter.notifyDataSetChanged();

		startLANCheck();
	}

	@Override
	protected void onPause()
	{
		mInfoMgr.hide();
		super.onPause();

		stoppeAllScans();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
	}

	private void stoppeAllScans()
	{
		try
		{
			// Drops any pending delayed XML scan so it cannot start again after the activity
			// pauses.
			mHandlerForScanXML.removeCallbacks(mRunnableForScanXML);

			mForLANScanHTTP = mApp.mHTTPLink;
			mForLANScanXML = mApp.mXMLLink;

			if(mForLANScanHTTP != null)
			{
				mForLANScanHTTP.stoppeDecouverteLAN();
			}
			if(mForLANScanXML != null)
			{
				mForLANScanXML.stoppeDecouverteLAN();
				// Only the XML reference is cleared; TcpScanHandler tests it for null before
				// stopping that scan.
				mForLANScanXML = null;
			}

			mHelpAdapter.setShowSearch(false);
			mHelpAdapter.notifyDataSetChanged();
		}
		catch(Exception ignored)
		{
		}
	}

	private void handleListClick(int position)
	{
		// Positions below 5 are not module rows and are ignored. Module rows map to index position
		// - 5, so position 7 reads mBundleArray entry 2.
		if(position >= 5)
		{
			int type, nbOut;
			char cIHard = 'A';
			String mSN, vSoft, iHardStr, adresseIP, mIDStr;
			Bundle wfBundle;

			stoppeAllScans();
			mCurrentPosition = position - 5;

			wfBundle = mBundleArray.get(mCurrentPosition);
			mSN = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.msn");
			type = wfBundle.getInt("fr.welmevio.wfblbases.cteswfbl.type");
			nbOut = wfBundle.getInt("fr.welmevio.wfblbases.cteswfbl.nbout");
			vSoft = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.vsoft");
			iHardStr = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.ihard");
			// An empty hardware string keeps the default 'A'.
			if(iHardStr.length() > 0)
			{
				cIHard = iHardStr.charAt(0);
			}
			mProductName = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.name");
			adresseIP = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.adresseip");
			mIDStr = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.mid");
			mMAdresse = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse");

			//install spécial ?
			if(wfBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall"))
			{
				Intent installIntent = new Intent(this, InstallActivity.class);
				installIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//que lui !!!
				installIntent.putExtra("fr.welmevio.solemwf.type", type);
				installIntent.putExtra("fr.welmevio.solemwf.nbout", nbOut);
				installIntent.putExtra("fr.welmevio.solemwf.mid", mIDStr);
				installIntent.putExtra("fr.welmevio.solemwf.vsoft", vSoft);

				startActivity(installIntent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
			else
			{
				// The type code picks the Product subclass; any code other than 18, 67 or 1 gives
				// WFMB_US.
				if(type == 18)
				{
					mProduitTraite = new WFIS(mApp.mHTTPLink);
				}
				else if(type == 67)
				{
					mProduitTraite = new WFOL(mApp.mHTTPLink);
				}
				else if(type == 1)
				{
					mProduitTraite = new WFMB_EU(mApp.mHTTPLink);
				}
				else
				{
					mProduitTraite = new WFMB_US(mApp.mHTTPLink);
				}

				mProduitTraite.mMD.setNbOut(nbOut);
				mProduitTraite.mMD.setVSoft(vSoft);
				mProduitTraite.mMD.setIHard(cIHard);
				mProduitTraite.mMD.setAddress(mMAdresse);
				mProduitTraite.mMD.setSN(mSN);
				mProduitTraite.mMD.setIDWeb(mIDStr);

				mProduitTraite.mCD.setByNet(true);
				mProduitTraite.mCD.setByWebSrv(false);
				mProduitTraite.mCD.setAddress(adresseIP);

				// Major version 4 or more is identified asynchronously, and the reply comes back
				// to mHttpHandler. The list stays disabled and progress stays shown until
				// TraiteFinIdentification runs. Older modules take their name from the Bundle and
				// are saved at once.
				if(mProduitTraite.mMD.getMajorVSoft() >= 4)
				{
					mProduitTraite.Identifie(mHttpHandler, false, "", "");
					mHelpListView.setEnabled(false);
					mInfoMgr.showProgress(this);
				}
				else
				{
					mProduitTraite.mGD.setName(mProductName);
					traiteAjoutOK();
				}
			}
		}
	}

	/**
	 * Restores the list and hides progress, saves the product, records the visit and closes with
	 * RESULT_OK. On an exception the error is logged and the activity stays open.
	 */
	private void traiteAjoutOK()
	{
		try
		{
			//C'est fini !
			mHelpListView.setEnabled(true);
			mInfoMgr.hide();

			DataManager.saveProduct(mProduitTraite, true);//ajoute dans DataManager
			DataManager.setBeenHere();

			setResult(RESULT_OK);
			finish();
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "traiteAjoutOK", ex, 0);
		}
	}

	/**
	 * Acts only on message 12 whose action is 2, the end of identification; every other message is
	 * ignored.
	 */
	protected Handler mHttpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 12:
					int action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction");
					int result = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat");

					if(action == 2)
					{
						TraiteFinIdentification(result);
					}//identification
			}
		}
	};

	private void TraiteFinIdentification(int result)
	{
		try
		{
			// A result of 1 means identification succeeded. Any other value plays the failure
			// sound, re-enables the list and restarts discovery, while the modules already listed
			// stay in place.
			if(result == 1)
			{
				traiteAjoutOK();
			}
			else
			{
				mSoundPlayer.playSound(false);
				mInfoMgr.hide();
				mHelpListView.setEnabled(true);
				mHelpAdapter.setShowSearch(true);
				mHelpAdapter.notifyDataSetChanged();
				startLANCheck();
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "TraiteFinIdentification", ex, 0);
		}
	}

	/**
	 * Message 10 pulls the whole list gathered by the HTTP link, while message 9 carries a single
	 * module in msg.obj. Finding any module in installation mode hides the search indicator.
	 */
	protected Handler mDecouverteHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 10)
			{
				ArrayList<UnWFForAdd> resultList;
				Boolean bWFV4Trouve;

				bWFV4Trouve = false;
				mForLANScanHTTP = mApp.mHTTPLink;

				if(mForLANScanHTTP != null)
				{
					resultList = mForLANScanHTTP.getListeWFToAdd();

					if(resultList.size() > 0)
					{
						for(UnWFForAdd wfTrouve2 : resultList)
						{
							//synchronisation
							try
							{
								mHandlerLock.acquire();
							}
							catch(InterruptedException e)
							{
								e.printStackTrace();
							}

							ajouteDansListeAffichage(wfTrouve2);

							//synchronisation
							mHandlerLock.release();
							if(wfTrouve2.mbInstallation)
							{
								bWFV4Trouve = true;
							}
						}
					}
					if(bWFV4Trouve)
					{
						mHelpAdapter.setShowSearch(false);
					}
				}
			}
			else if(msg.what == 9)
			{
				UnWFForAdd wfTrouve = (UnWFForAdd) msg.obj;

				//synchronisation
				try
				{
					mHandlerLock.acquire();
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}

				if(wfTrouve.mbInstallation)
				{
					mHelpAdapter.setShowSearch(false);
				}
				ajouteDansListeAffichage(wfTrouve);

				//synchronisation
				mHandlerLock.release();
			}
		}
	};

	/**
	 * msg.obj may hold a Boolean stop flag and defaults to true when absent; with true, the XML
	 * discovery is halted first. The data Bundle then tells which case applies: an error, a module
	 * at the install address, or a list to read from the XML link.
	 */
	protected Handler TcpScanHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle resultBundle;
			Boolean stop = true;
			UnWFForAdd wfTrouve;

			if(msg.obj != null)
			{
				stop = (Boolean) msg.obj;
			}
			if(mForLANScanXML != null && stop)
			{
				mForLANScanXML.stoppeDecouverteLAN();
			}
			resultBundle = msg.getData();

			if(!resultBundle.getBoolean("iserror"))
			{
				if(resultBundle.getBoolean("isinstall"))
				{
					//bien traité
					mHelpAdapter.setShowSearch(false);
					wfTrouve = new UnWFForAdd();

					//extraction donnée
					Bundle infoBundle = resultBundle.getBundle("informations");
					wfTrouve.mMSN = infoBundle.getString("numeroserie");
					wfTrouve.mMType = WFBLUtils.getWFMTypeFromMSN(wfTrouve.mMSN);
					wfTrouve.mNbVoies = WFBLUtils.getWFNbOutFromMSN(wfTrouve.mMSN);
					wfTrouve.mVSoft = infoBundle.getString("software");
					wfTrouve.mVSoft = wfTrouve.mVSoft + ".0";//pour signaler que c est une 4D -> Major = 4
					wfTrouve.mIHard = infoBundle.getString("hardware");
					wfTrouve.mNom = infoBundle.getString("nom");
					wfTrouve.mAdIP = "192.168.240.1";
					wfTrouve.mMID = "";
					String adM = infoBundle.getString("adressemac");
					// The 12-character MAC is split into pairs joined by colons, so "A1B2C3D4E5F6"
					// becomes "A1:B2:C3:D4:E5:F6". A shorter string makes substring throw.
					wfTrouve.mMacAddr = String.format("%s:%s:%s:%s:%s:%s", adM.substring(0, 2), adM.substring(2, 4), adM.substring(4, 6), adM.substring(6, 8), adM.substring(8, 10), adM.substring(10, 12));

					wfTrouve.mbInstallation = true;

					//synchronisation
					try
					{
						mHandlerLock.acquire();
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}

					ajouteDansListeAffichage(wfTrouve);

					//synchronisation
					mHandlerLock.release();
				}
				else
				{
					// The indicator is hidden here only after the full pass, when the stop flag is
					// set.
					if(!mScanOnlyInstallIPXML && stop)
					{
						mHelpAdapter.setShowSearch(false);
						mHelpAdapter.notifyDataSetChanged();
					}
					mForLANScanXML = mApp.mXMLLink;

					if(mForLANScanXML != null)
					{
						ArrayList<UnWFForAdd> resultList = mForLANScanXML.getListeWFToAdd();

						if(resultList.size() > 0)
						{
							for(UnWFForAdd wfTrouve2 : resultList)
							{
								//synchronisation
								try
								{
									mHandlerLock.acquire();
								}
								catch(InterruptedException e)
								{
									e.printStackTrace();
								}

								ajouteDansListeAffichage(wfTrouve2);

								//synchronisation
								mHandlerLock.release();
								mScanOnlyInstallIPXML = false;
							}
						}
					}

					// If the install-only pass found nothing, the next scan switches to the full
					// pass and starts after 500 ms.
					if(mScanOnlyInstallIPXML)
					{
						mScanOnlyInstallIPXML = false;
						mHandlerForScanXML.postDelayed(mRunnableForScanXML, 500);
					}
				}
			}
			else
			{
				//Fin de XML avec erreur -> rien trouvé de 4D

				if(mScanOnlyInstallIPXML)
				{
					mScanOnlyInstallIPXML = false;
					mHandlerForScanXML.postDelayed(mRunnableForScanXML, 500);
				}
				else
				{
					mHelpAdapter.setShowSearch(false);
					mHelpAdapter.notifyDataSetChanged();
					mSoundPlayer.playSound(false);
				}
			}
		}
	};

	/**
	 * A Bundle with the same MAC address replaces the old entry in place, so its row keeps its
	 * position; an unknown MAC is appended. For example, with [A,B], B' gives [A,B'] and the loop
	 * stops at b=1, so nothing is appended; C runs the loop to b=2 and is appended. Only the
	 * append calls notifyDataSetChanged.
	 */
	protected void updateBundleArray(Bundle advBundle)
	{
		int b;
		String advMacAdr, macAdr;

		advMacAdr = advBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
		Bundle macBundle;

		for(b = 0; b < mBundleArray.size(); b++)
		{
			macBundle = mBundleArray.get(b);
			macAdr = macBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse");

			if(advMacAdr.equals(macAdr))
			{
				mBundleArray.remove(b);
				mBundleArray.add(b, advBundle);
				break;
			}
		}

		if(b >= mBundleArray.size())
		{
			mBundleArray.add(advBundle);
			mHelpAdapter.notifyDataSetChanged();
		}
	}

	private void startLANCheck()
	{
		try
		{
			startCheckmDNS();
			// The mDNS scan always runs. The XML scan is skipped when the package name contains
			// the given marker string.
			if(!mApp.getPackageName().contains("jardibric"))
			{
				startCheckXMLInRunnable();
			}
		}
		catch(Exception ex)
		{
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void startCheckmDNS()
	{
		try
		{
			mForLANScanHTTP = mApp.mHTTPLink;

			if(mForLANScanHTTP != null)
			{
				mForLANScanHTTP.decouvreLAN(mDecouverteHandler);
			}
		}
		catch(Exception ex)
		{
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void startCheckXMLInRunnable()
	{
		try
		{
			mForLANScanXML = mApp.mXMLLink;

			if(mForLANScanXML != null)
			{
				// The current mScanOnlyInstallIPXML is passed on, so the first call probes only
				// the install address and later calls run the full scan.
				mForLANScanXML.decouvreLAN(TcpScanHandler, mScanOnlyInstallIPXML);
			}
		}
		catch(Exception ex)
		{
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void ajouteDansListeAffichage(UnWFForAdd wfTrouve)
	{
		try
		{
			// The keys written here are the ones handleListClick reads back. indfu is always false
			// for modules found over the network, and the timestamp records when the module was
			// seen.
			Bundle result = new Bundle(14);

			result.putString("fr.welmevio.wfblbases.cteswfbl.msn", wfTrouve.mMSN);
			result.putInt("fr.welmevio.wfblbases.cteswfbl.type", wfTrouve.mMType);
			result.putInt("fr.welmevio.wfblbases.cteswfbl.nbout", wfTrouve.mNbVoies);
			result.putString("fr.welmevio.wfblbases.cteswfbl.vsoft", wfTrouve.mVSoft);
			result.putString("fr.welmevio.wfblbases.cteswfbl.ihard", wfTrouve.mIHard);
			result.putString("fr.welmevio.wfblbases.cteswfbl.name", wfTrouve.mNom);
			result.putString("fr.welmevio.wfblbases.cteswfbl.adresseip", wfTrouve.mAdIP);
			result.putString("fr.welmevio.wfblbases.cteswfbl.mid", wfTrouve.mMID);
			result.putString("fr.welmevio.wfblbases.cteswfbl.madresse", wfTrouve.mMacAddr);
			result.putBoolean("fr.welmevio.wfblbases.cteswfbl.indfu", false);
			result.putBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall", wfTrouve.mbInstallation);
			result.putInt("fr.welmevio.wfblbases.cteswfbl.rssi", 1);//rssi fixe pour un module trouvé en wifi
			result.putLong("fr.welmevio.wfblbases.cteswfbl.advertised", System.currentTimeMillis());

			updateBundleArray(result);
		}
		catch(Exception ex)
		{
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
