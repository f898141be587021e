/*
 * Shows the saved products as the home list and routes a tap to a detail activity chosen by
 * product type and software version. onCreate wires the list, action bar and context menu, and
 * onResume calls listRefresh, which reloads products and sites from DataManager, attaches HTTP or
 * XML links and restores addresses saved per serial number and current SSID. List positions index
 * mApp.mProductArray directly, so the click, context-menu and remove paths all rely on that array
 * matching the adapter. A long press removes a product with its stored files and, for two product
 * classes, the entries naming it as parent.
 */
package fr.welmevio.solemwf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class HomeListActivity extends BaseActivity {
	
	/**
	 * Item ids for the long-press menu, checked in onContextItemSelected.
	 */
	static final int CONTEXT_MENU_REMOVE_ITEM = 101;
	static final int CONTEXT_MENU_CANCEL		 = 102;
	static final int HOMELIST_ACTIVITY		 	= 0x484F4D;
	
	protected boolean	 mBleFeature;
	protected boolean	 mBleAllowed;
	/**
	 * Set when a tap launches most detail activities, so onResume does not rebuild the list on
	 * return; only onCreate clears it, and the branch for types 9 and 1 leaves it unchanged.
	 */
	protected boolean	 mbFromHandleClick;
	protected ListView mHomeListView;
	protected TextView mEnteteTextView;
	protected HomeListAdapter 	mHomeListAdapter;
	protected int      			mIndexProductArray = 0;
	protected boolean	 			    mInForeground;
	protected InfoManager 	mInfoMgr = new InfoManager(this);
	/**
	 * Last tapped row, kept so the update callback and the mode dialog can replay handleListClick
	 * on the same product.
	 */
	protected int mPosition = -1;
	/**
	 * Set only by the update callback in handleListClick; while true, onResume skips the header,
	 * preference and list refresh entirely.
	 */
	protected boolean mSkipOnResume = false;  // Flag to skip onResume after starting activity after DFU.

	protected void onCreate(Bundle savedInstanceState) {
		// The singleton gets the context and package name before super.onCreate runs.
		ApplicationStringSingleton.setContextApp(this);
		ApplicationStringSingleton.setPackageNameApp(this.getPackageName());
		mbFromHandleClick = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_list_activity);
		// The bar is hidden while its custom view is swapped in, then shown again once the header
		// text view is found.
		getActionBar().hide();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.toolbar_home_list);
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		getActionBar().show();
		DataManager dataManager = new DataManager();
		// Stored files are converted before listRefresh reads them in onResume.
		dataManager.convertAllFileV3toV4();

		mHomeListView = (ListView) findViewById(R.id.homelist);
		
		mHomeListView.setLongClickable(true);
		
        // Paired with unregisterForContextMenu in onDestroy.
        registerForContextMenu(mHomeListView);
	    
        mHomeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored before the click is handled so later callbacks can replay it.
				mPosition = position;
				handleListClick(position);
			}
        });
	    // Passed on to ParmDialog in onClickSettings.
	    mBleFeature =  getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	    askBleActivation();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// The sites entry is removed when the package name contains this text.
		if (mApp.getPackageName().contains("krain")) {
			menu.removeItem(R.id.action_sites);
		}
		
		return true;
	}
	
	/**
	 * onMenuOpened : permet d'afficher les icones pour chaque item du menu.
	 * 
	 * @param featureId int
	 * @param menu Menu
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
	    if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
	        // Reflection turns on icons in the overflow menu; a missing method is ignored so the
	        // menu shows without icons, while any other failure is rethrown unchecked.
	        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
	            try {
	                Method m = menu.getClass().getDeclaredMethod( "setOptionalIconsVisible", Boolean.TYPE);
	                m.setAccessible(true);
	                m.invoke(menu, true);
	            }
	            catch (NoSuchMethodException e) {
	            }
	            catch (Exception e) {
	                throw new RuntimeException(e);
	            }
	        }
	    }
	    return super.onMenuOpened(featureId, menu);
	}	

	/**
	 * {@inheritDoc}
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Menu/Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean bRlt;
		// Each known item is handled here and reported as consumed; other ids go to the
		// superclass.
		switch (item.getItemId()) {
		    case R.id.action_ajouter:
				onClickAddProduct(item);
	            bRlt = true;
				break;
		    case R.id.action_reglages:
		    		onClickSettings(item);
		            bRlt = true;
		    		break;
		    case R.id.action_sites:
		    		onClickSites(item);
		            bRlt = true;
		    		break;
		    case R.id.action_actualiser:
		    	    onClickRefresh(item);
		            bRlt = true;
		    		break;
		    default:
		    	    bRlt = super.onOptionsItemSelected(item);
		}
		return bRlt;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		if (!mSkipOnResume) {
			updateEntete();
			mInForeground = true;
			mBleAllowed   = mApp.getBleAllowedPreference();
			// A list rebuild here would replace the adapter after returning from a detail screen,
			// so it is skipped when a tap started that screen.
			if (!mbFromHandleClick)
				listRefresh();
		}
	}
	
	@Override
	protected void onPause() {
		mInForeground = false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		unregisterForContextMenu(mHomeListView);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// The task goes to the background instead of the activity finishing.
		moveTaskToBack(true);
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int viewId = v.getId();
        if (viewId == R.id.homelist) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    	  	// info.position indexes mProductArray directly because the list adapter is built
	    	  	// from that same array.
	    	  	Product product = mApp.mProductArray.get(info.position);
	      	menu.setHeaderTitle(product.mGD.getName());
	      	menu.add(0, CONTEXT_MENU_REMOVE_ITEM , 0 , R.string.enlever);
	      	menu.add(0, CONTEXT_MENU_CANCEL 		 , 0 , R.string.annuler);
        }
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (item.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
    	  		removeProduct(info.position);
        } else
        if (item.getItemId() == CONTEXT_MENU_CANCEL) {
        } else {
			return super.onOptionsItemSelected(item);
		}

        return true;
    }
    
    /**
     * Finds the entries that name this product as parent (for the two WFMB classes only), then
     * drops every stored item and file tied to them before removing them from the shared array and
     * redrawing the list.
     */
    public void removeProduct(int position) {
        Product product = mApp.mProductArray.get(position);
        ArrayList<Product> toSuppress = new ArrayList<Product>();
    	  	if (product.getClass().equals(WFMB_EU.class) || product.getClass().equals(WFMB_US.class)) {
    	  		// Children are searched only after position, scanning from the end; with [A, B, C]
    	  		// and position 0, B and C are checked, and B is kept if its parent serial matches
    	  		// A's serial ignoring case.
    	  		for (int i=mApp.mProductArray.size()-1;i>position;i--) {
    	  			Product child = mApp.mProductArray.get(i);
    	  			if (child.mGD.getParentSN().equalsIgnoreCase(product.mMD.getSN())) {
    	  				toSuppress.add(child);
    	  				DataManager.dropProduct(child);
    	  			}
    	  		}
    	  	}
        // Same serial-plus-SSID key that listRefresh uses to restore addresses.
        String snssid = product.mMD.getSN() + mApp.getPresentSsid();
        DataManager.snSsidIpDropKey(snssid);
    	  	toSuppress.add(product);
        DataManager.dropProduct(product);
        DataManager.dropDfuFile(product.mMD.getAddress());
        mApp.mProductArray.removeAll(toSuppress);
        // The adapter holds the same array, so a redraw is enough to show the removal.
        mHomeListView.invalidateViews();
	}

    /**
     * Recherche et mise a jour des modules bleutooth.
     * return void.
     */
    protected void relanceRefreshListe() {
    }

	
	/**
	 * onClickRefresh : relance le rafraichissement de la liste.
	 */
	public void onClickRefresh(MenuItem item) {
	   relanceRefreshListe();
	}
	
    public void onClickSettings(MenuItem item) {
		// Any message the dialog sends to this handler restarts the application.
		ParmDialog prmDlg = new ParmDialog(this, mParmDialogHandler, mBleFeature);
		prmDlg.show();
    }

	public void onClickAddProduct(MenuItem item) {
        // With the marker in the package name, the Bluetooth preference is forced on and a help
        // screen opens with a fixed type extra and request code; otherwise the welcome screen
        // opens with its help message turned off.
        if (mApp.getPackageName().contains("krain")) {
				mApp.setBleAllowedPreference(true);
				Intent intent = new Intent(this, HelpBlActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("fr.welmevio.solemwf.type", 226);
				startActivityForResult(intent, 18497);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		} else {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle hBundle = new Bundle(1);
			hBundle.putBoolean("fr.welmevio.solemwf.showmsginhelp", false);
			intent.putExtras(hBundle);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	    }
	}
	
	/**
	 * Messages sent here are ignored.
	 */
	protected Handler mSitesDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	protected Handler mParmDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			restartApplication();
		}
	};	
	
	private void updateEntete() {
		// The header shows the site matching the stored group id, or the generic modules label
		// when none matches.
		Site site = mApp.mSites.getSiteFromGID(mApp.GetPreferenceGID());
		if (site == null) {
			mEnteteTextView.setText(R.string.Modules);
		} else {
			mEnteteTextView.setText(String.format("%s : %s", getString(R.string.site),site.getName()));
		}
	}

	/**
	 * Sites are reloaded from file, completed from the products, and saved only when the count
	 * changed; for example, 2 sites from file plus 1 found in products gives 3, so the file is
	 * rewritten.
	 */
	protected void gereFichierSite() {
		 mApp.mSites.mList = DataManager.getAllSites().mList;
		 int nbSitesFromFile = mApp.mSites.mList.size();
	    DataManager.updateSitesFromProducts(mApp.mSites);
	    if (nbSitesFromFile != mApp.mSites.mList.size())
	    	DataManager.saveAllSites(mApp.mSites);
	}
	
	protected void listRefresh() {
		mIndexProductArray = 0x10000;
		// The shared array is replaced, so positions and the adapter both refer to this new list.
		mApp.mProductArray = DataManager.getAllProductsInOrder();
		gereFichierSite();
	    if (mApp.mSites.mList.size() != 0) {
		    // With no stored group id, the first site becomes the default.
		    if (mApp.GetPreferenceGID().isEmpty())
		    	mApp.SetPreferenceGID(mApp.mSites.mList.get(0).getGID());
			updateEntete();
	    }
		for (Product trt: mApp.mProductArray) { 
			if (null != trt) {
				if (!WFBLUtils.isBluetooth(trt.mMD.getType())) {
					// Non-Bluetooth products on major version 4 or later get the HTTP link, older
					// ones the XML link, and all of them are marked as queried.
					if (trt.mMD.getMajorVSoft() >= 4) {
						trt.SetHTTPLink(mApp.mHTTPLink);
					} else {
						trt.SetXMLLink(mApp.mXMLLink);
					}
					trt.mCD.setIsQueried(true);
				}
			}
		}
	
	    Bundle snSsidIpBundle = DataManager.snSsidIpLoad(mApp.getPresentSsid());
	    for (Product p: mApp.mProductArray) {
		    // Addresses saved for the current SSID overwrite each product's connection address.
		    String snSsidKey = String.format("%s%s", p.mMD.getSN(), mApp.getPresentSsid());
		    if (snSsidIpBundle.containsKey(snSsidKey))
    			p.mCD.setAddress(snSsidIpBundle.getString(snSsidKey));
	    }
		mHomeListAdapter = new HomeListAdapter(this, R.layout.home_list_activity, mApp.mProductArray);
		mHomeListView.setAdapter(mHomeListAdapter);
		// An empty list sends the user straight to the add-product flow.
		if(mApp.mProductArray.size() == 0) {
			onClickAddProduct(null);
		}
	}
	
	private void handleListClick(int position) {
		
	    cancelBleScanner();
	    // The list is disabled before launching so a second tap cannot start another screen; in
	    // the shown code only ModifieUICheckON(false) enables it again.
	    mHomeListView.setEnabled(false);

	    Product product = mApp.mProductArray.get(position);
	    mApp.setOrgProduct(product);
	    Intent intent = null;
	    int requestCode = 0;
	    // Type codes choose the target; for the networked types, major version 4 or more picks the
	    // HTTP activity with its link and lower versions the TCP one, e.g. type 67 at version 5
	    // opens LightHTTPActivity.
	    if (product.mMD.getType() == 66) {
	      intent = new Intent 	       (this, LightBleActivity.class);
	      requestCode =	LightActivity.LIGHT_ACTIVITY;
	      mbFromHandleClick = true;	
		} else
	    if (product.mMD.getType() == 67) {
	    	if (product.mMD.getMajorVSoft() >= 4) {
	    		product.SetHTTPLink(mApp.mHTTPLink);
	    		intent = new Intent (this, LightHTTPActivity.class);
	    	} else
	    		intent = new Intent (this, LightTcpActivity.class);
		      requestCode =	LightActivity.LIGHT_ACTIVITY;
		      mbFromHandleClick = true;	
		} else
	    if (product.mMD.getType() == 9 || product.mMD.getType() == 1) {
			if (product.mMD.getMajorVSoft() >= 4) {
				product.SetHTTPLink(mApp.mHTTPLink);
				intent = new Intent (this, BorneHTTPActivity.class);
			} else
				intent = new Intent (this, BorneTcpActivity.class);
		      requestCode =	BorneActivity.BORNE_ACTIVITY;
		} else
		if (product.mMD.getType() == 82) {
			// Type 82 products are cast to BLNR, whose misting flag picks between its two
			// activities.
			BLNR blnr = (BLNR) product;
			if (blnr.mMiD.isMisting()) {
			      intent = new Intent 	       (this, MistingNrActivity.class);
			      requestCode =	MistingNrActivity.MISTINGNR_ACTIVITY;
			} else {
			      intent = new Intent 	       (this, ModuleNrActivity.class);
			      requestCode =	ModuleNrActivity.MODULENR_ACTIVITY;
			}
			
	  		mbFromHandleClick = true;	
		} else
		if (product.mMD.getType() == 226 || product.mMD.getType() == 34) {
		      intent = new Intent 	       (this, ModuleBleActivity.class);
		      requestCode =	ModuleActivity.MODULE_ACTIVITY;
	  		mbFromHandleClick = true;	
		} else
		if (product.mMD.getType() == 242 || product.mMD.getType() == 250) {
			// Types 242 and 250 choose HTTP or TCP from the parent's major version instead of
			// their own.
			if (product.mGD.getParentMajorVSoft() >= 4) {
				product.SetHTTPLink(mApp.mHTTPLink);
				intent = new Intent (this, ModuleHttpActivity.class);
			} else
				intent = new Intent (this, ModuleTcpActivity.class);
		      requestCode =	ModuleActivity.MODULE_ACTIVITY;
	  		mbFromHandleClick = true;	
		} else {
			if (product.mMD.getMajorVSoft() >= 4) {
				product.SetHTTPLink(mApp.mHTTPLink);
				intent = new Intent (this, ModuleHttpActivity.class);
			} else
				intent = new Intent (this, ModuleTcpActivity.class);
		      requestCode =	ModuleActivity.MODULE_ACTIVITY;
	  		mbFromHandleClick = true;	
		}
		
		final HomeListActivity hla=this;
		boolean updateAvailable = false;
		// For Bluetooth products online, the cached DFU file is dropped and the update check may
		// take over with a callback that sets the skip flag and replays this tap; an offline
		// product still in DFU goes straight to the DFU screen.
		if (WFBLUtils.isBluetooth(product.mMD.getType())) {
			if (product.mCD.isOnline()) {
				DataManager.dropDfuFile(product.mMD.getAddress());
			}
			if (product.mCD.isOnline()) {
				updateAvailable = isBleUpdateAvailable(product, new Runnable() {
					@Override
					public void run() {
						mSkipOnResume = true;
						hla.handleListClick(mPosition);
					}
				});
			} else if (product.mCD.inBleDfu()) {
				updateAvailable = true;
				launchBleDfuActivity(product);
			}
		}
		// The detail screen starts only when no update path took over.
		if (!updateAvailable) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, requestCode);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}
	
    /**
     * True shows progress and locks the list; false hides it and unlocks the list.
     */
    void ModifieUICheckON(boolean bCheckOn) {
    		if (bCheckOn) {
    			mInfoMgr.showProgress(this);
    			mHomeListView.setEnabled(false);
    		} else {
           		this.mInfoMgr.hide();
        		mHomeListView.setEnabled(true); 			
    		}
    		
    }

  	protected void showModeDialog(int requestCode) {
        AlertDialog.Builder adb= new AlertDialog.Builder(this);
    	// The message names one of two modes depending on which activity returned the request
    	// code.
    	if (requestCode == MistingNrActivity.MISTINGNR_ACTIVITY)
      	adb.setMessage(String.format(getString(R.string.changementmode), getString(R.string.arrosage)));
    	else
      	adb.setMessage(String.format(getString(R.string.changementmode), getString(R.string.brumisation)));
      	
      	adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
              // OK replays the last tap so the product opens again.
              handleListClick(mPosition);
          }
        });
      	// setCancelable(false) on the shown dialog keeps the back key from dismissing it, so only
      	// OK closes it.
      	adb.show().setCancelable(false);
	}
  	
	protected void askBleActivation() {
	}

	protected void cancelBleScanner() {
	}

}
