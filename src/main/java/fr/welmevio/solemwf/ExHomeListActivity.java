/*
 * Shows the saved products as an expandable list grouped under the preferred site, and opens the
 * matching control screen when a product row is tapped. onCreate converts stored files and wires
 * up the list. Each onResume then either rebuilds everything through listRefresh, or only redraws
 * the existing adapter if a product was opened. listRefresh reloads products and sites from
 * DataManager, attaches links and cached addresses, and creates a new adapter. Taps go through
 * handleListClick, which picks the target activity from the product type code and software version
 * and may first run a Bluetooth update check. The shared product list lives in mApp.mProductArray,
 * which removeProduct and the click handlers index into.
 */
package fr.welmevio.solemwf;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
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

/**
 * mApp and restartApplication come from the superclass chain; the empty protected methods below
 * are hooks a subclass can override.
 */
public class ExHomeListActivity extends BaseActivity
{
    //----------------------------------------------------------------------------------------------
    //             STATIC
    //----------------------------------------------------------------------------------------------

    static final int HOMELIST_ACTIVITY = 0x484F4D;


    //----------------------------------------------------------------------------------------------
    //             ANDROID
    //----------------------------------------------------------------------------------------------
    Product productSelected;
    protected TextView          mEnteteTextView;
    protected ExpandableListView mHomeListView;
    /**
     * Recreated by every listRefresh; the fast path in onResume and removeProduct both use
     * whichever adapter was built last.
     */
    protected ExHomeListAdapter mHomeListAdapter;
    /**
     * Item ids for the long-press menu built in onCreateContextMenu and matched in
     * onContextItemSelected.
     */
    final static int CONTEXT_MENU_REMOVE_ITEM = 101;
    final static int CONTEXT_MENU_CANCEL = 102;

    //----------------------------------------------------------------------------------------------
    //             ONLINE DATA
    //----------------------------------------------------------------------------------------------
    protected int mIndexProductArray                    = 0;

    //----------------------------------------------------------------------------------------------
    //             HANDLERS
    //----------------------------------------------------------------------------------------------
    protected InfoManager mInfoMgr                      = new InfoManager(this);

    //----------------------------------------------------------------------------------------------
    //        Misc
    //----------------------------------------------------------------------------------------------
    protected boolean           mInForeground;
    /**
     * Set true whenever handleListClick picks a target; nothing in this class clears it after
     * onCreate, so from then on onResume redraws instead of reloading.
     */
    protected boolean           mbFromHandleClick;
    /**
     * Index into mApp.mProductArray of the last tapped child, kept so the update-check callback
     * can repeat the same click; stays -1 until a child is tapped.
     */
    private int mPosition = -1;
        private boolean mSkipOnResume = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {




        // Set before super.onCreate so the application-wide context and package name are already
        // in place for anything the superclass does during creation.
        ApplicationStringSingleton.setContextApp(this);
        ApplicationStringSingleton.setPackageNameApp(getPackageName());
        mbFromHandleClick    = false;

        super.onCreate(savedInstanceState);


        setContentView(R.layout.exhome_list_activity);

        // The bar is hidden while the custom toolbar layout replaces the default display options,
        // then shown again once the header text view has been looked up.
        getActionBar().hide();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.toolbar_home_list);

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        getActionBar().show();



        // Convertir les fichiers du format V3 vers le format V4
        DataManager d = new DataManager();
        // Runs on each creation, before the listRefresh called from onResume reads the products,
        // so the list loads files already in the newer format.
        d.convertAllFileV3toV4();


        mHomeListView = (ExpandableListView)findViewById(R.id.homelist);
        mHomeListView.setLongClickable(true);
        mHomeListView.setGroupIndicator(null);
        // A long-press on the list opens the menu built in onCreateContextMenu; the registration
        // is undone in onDestroy.
        registerForContextMenu(mHomeListView);

        // Gestion du click sur chaque item de la liste
        mHomeListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Product p = (Product)mHomeListAdapter.getChild(groupPosition,childPosition);
                // The adapter's group/child position is mapped back to the flat product array that
                // handleListClick indexes; indexOf gives -1 if the product is not found.
                mPosition = mApp.mProductArray.indexOf(p);
                handleListClick(mPosition);
                return false;
            }
        });


        //Gestion du click sur chaque site de la liste
        mHomeListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // always return true so the group is neither expanded nor collapsed
                return true;
            }
        });

        // Stored here and passed to ParmDialog in onClickSettings.
        mBleFeature          = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

    }



    // Creation du menu ActionBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Only the action bar overflow is touched. The class-name check limits the reflection to
        // the platform's MenuBuilder, whose non-public setOptionalIconsVisible makes item icons
        // appear in the overflow.
        if(featureId == Window.FEATURE_ACTION_BAR && menu != null){
            if(menu.getClass().getSimpleName().equals("MenuBuilder")){
                try{
                    Method m = menu.getClass().getDeclaredMethod( "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch(NoSuchMethodException e){
                }
                catch(Exception e){
                    // A missing method is silently ignored above, but any other reflection failure
                    // ends the call with an unchecked exception.
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }


    //Gestion de contenu de l'ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRlt;

        // The four toolbar actions are consumed and return true; any other id goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_ajouter:
                onClickAddProduct(item);
                bRlt=true;
                break;
            case R.id.action_reglages:
                onClickSettings(item);
                bRlt=true;
                break;
            case R.id.action_sites:
                onClickSites(item);
                bRlt=true;
                break;
            case R.id.action_actualiser:
                onClickRefresh(item);
                bRlt=true;
                break;
            default:
                bRlt=super.onOptionsItemSelected(item);
                break;
        }
        return bRlt;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mInForeground           = true;

        // Re-read on every resume so a change made in settings is picked up.
        mBleAllowed = mApp.getBleAllowedPreference();
        if (!mbFromHandleClick) {
            // cas où la liste n'a pas été ouverte depuis un clic sur un produit:
            // il faut la mettre à jour
            listRefresh();
        } else {
            // cas d'un retour vers home list à partir d'une autre activité:
            // methode beaucoup plus rapide
            mHomeListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause()
    {
        // mInForeground tracks the resumed state: true from onResume until onPause.
        mInForeground           = false;

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        unregisterForContextMenu(mHomeListView);
        super.onDestroy();
    }

    protected boolean mBleAllowed;
    protected boolean mBleFeature;

    protected void cancelBleScanner()
    {
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so the list and its state
        // survive the back press.
        moveTaskToBack(true);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        int type =ExpandableListView.getPackedPositionType(info.packedPosition);
        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int child =ExpandableListView.getPackedPositionChild(info.packedPosition);
        // A long-press on a site header adds no items, and productSelected then keeps its previous
        // value.
        if (type != ExpandableListView.PACKED_POSITION_TYPE_GROUP)
        {
            // Remembered for onContextItemSelected, which runs after the menu closes and gets no
            // list position of its own.
            productSelected = (Product) mHomeListAdapter.getChild(group,child);
            menu.setHeaderTitle(productSelected.mGD.getName());
            menu.add(0, CONTEXT_MENU_REMOVE_ITEM, 0, R.string.enlever);
            menu.add(0, CONTEXT_MENU_CANCEL, 0, R.string.annuler);
        }
    }

    /**
     * Gestion des selection es items du menu contextuel
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean res = true;
        // Remove deletes the product stored by onCreateContextMenu; Cancel just closes and returns
        // true; other ids go to the superclass options handler.
        if (item.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
            removeProduct(productSelected);
        } else if (item.getItemId() != CONTEXT_MENU_CANCEL) {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    /**
     * Supprimer un produit de la liste
     */
    public void removeProduct(Product product){
        int index = mApp.mProductArray.indexOf(product);
        ArrayList<Product> toSuppress = new ArrayList<Product>();

        // Only these two classes, matched exactly and not as subclasses, get their children
        // removed. Their children are the later entries whose parent serial equals this product's
        // serial.
        if (product.getClass().equals(WFMB_EU.class) || product.getClass().equals(WFMB_US.class) )
        {
            // Scans from the end down to just after the parent, so only children stored after
            // their parent are found. Example: [A, B child of A, C] with index 0 visits i=2 then
            // i=1, so only B is dropped. If the product is not in the list, index is -1 and the
            // whole list is scanned.
            for (int i = mApp.mProductArray.size()-1; i>index ; i--)
            {
                Product child = mApp.mProductArray.get(i);
                if (child.mGD.getParentSN().equalsIgnoreCase(product.mMD.getSN())) {
                    toSuppress.add(child);
                    DataManager.dropProduct(child);
                }
            }
        }

        // The cached-address key is the serial followed by the current SSID, the same form
        // listRefresh looks up, so dropping it keeps that address from being reapplied.
        String snssid = product.mMD.getSN()+mApp.getPresentSsid();
        DataManager.snSsidIpDropKey(snssid);
        toSuppress.add(product);
        DataManager.dropProduct(product);
        DataManager.dropDfuFile(product.mMD.getAddress());
        // Entries are removed in one pass after the loop, so the index-based scan above never
        // works on a shrinking list.
        mApp.mProductArray.removeAll(toSuppress);
        mHomeListAdapter.notifyDataSetChanged();
    }


    // A redefinir dans les classes filles
    protected void relanceRefreshListe() {
    }

    public void onClickRefresh(MenuItem item) {
        relanceRefreshListe();
    }


    public void onClickSettings(MenuItem item) {
        // The dialog reports back through mParmDialogHandler.
        ParmDialog prmDlg = new ParmDialog(this, mParmDialogHandler, mBleFeature);
        prmDlg.show();
    }

    protected Handler mParmDialogHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            // Any message, whatever its what code, restarts the application.
            restartApplication();
        }
    };

    void ModifieUICheckON(boolean bCheckOn){
    }

    protected void askBTActivation() {}


    protected Handler mSitesDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    public void onClickAddProduct(MenuItem item)
    {
        // CLEAR_TOP reuses a WelcomeActivity already in the task and drops the activities above
        // it; the boolean extra is passed as false here.
        Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
        welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle hBundle = new Bundle(1);
        hBundle.putBoolean("fr.welmevio.solemwf.showmsginhelp", false);
        welcomeIntent.putExtras(hBundle);

        startActivity(welcomeIntent);

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    protected void gereFichierSite() {
        // Loads the sites file, then lets the products update the list. A write happens only when
        // the count changed: 2 sites read and 3 after the update triggers saveAllSites, while an
        // equal count skips the write.
        mApp.mSites.mList   = DataManager.getAllSites().mList;
        int nbSitesFromFile = mApp.mSites.mList.size();
        DataManager.updateSitesFromProducts(mApp.mSites);
        if (nbSitesFromFile != mApp.mSites.mList.size()) {
            DataManager.saveAllSites(mApp.mSites);
        }
    }

    protected void listRefresh()
    {
        mIndexProductArray = 64*1024;


        mApp.mProductArray  = DataManager.getAllProductsInOrder();
        gereFichierSite();
        if(mApp.mSites.mList.size() != 0 && mApp.GetPreferenceGID().isEmpty()) {
            // no preferred site defined, use the first one
            mApp.SetPreferenceGID(mApp.mSites.mList.get(0).getGID());
        }

        // Parcourir tous les produits afin de rajouter les données communes (xmllink httplink et isQueried)
        for (Iterator<Product> productIterator = mApp.mProductArray.iterator(); productIterator.hasNext(); ) {
            Product trt = productIterator.next();
            // Bluetooth products and null entries are skipped. Network products with a major
            // software version of 4 or more get the HTTP link and older ones the XML link; for
            // example, version 3 gets XML.
            if ((trt != null) && !WFBLUtils.isBluetooth(trt.mMD.getType())) {
                if( trt.mMD.getMajorVSoft() >= 4) {
                    trt.SetHTTPLink(mApp.mHTTPLink);
                } else {
                    trt.SetXMLLink(mApp.mXMLLink);
                }
                trt.mCD.setIsQueried(true);
            }
        }

        // Récuperer toutes les addresses en partant de SSID
        Bundle snSsidIpBundle = DataManager.snSsidIpLoad(mApp.getPresentSsid());
        String snSsidKey;
        for (Iterator<Product> productIterator = mApp.mProductArray.iterator(); productIterator.hasNext();)
        {
            Product p = productIterator.next();
            // The key is the serial followed by the current SSID, so an address cached while on
            // another network is not applied.
            snSsidKey = String.format("%s%s",p.mMD.getSN(),mApp.getPresentSsid());
            if (snSsidIpBundle.containsKey(snSsidKey)) {
                p.mCD.setAddress(snSsidIpBundle.getString(snSsidKey));
            }
        }
        String name="";

        // An unknown or empty preferred GID leaves the header as the site label followed by an
        // empty name.
        Site s = mApp.mSites.getSiteFromGID(mApp.GetPreferenceGID());
        if(s != null) {
            name = s.getName();
        }

        // A new adapter is built on each refresh, so expansion state is lost; every group is
        // expanded again below, and blocked group clicks keep them open.
        mHomeListAdapter    = new ExHomeListAdapter(this, mApp.mProductArray, String.format("%s : %s",getString(R.string.site),name));
        mHomeListView.setAdapter(mHomeListAdapter);
        for(int i = 0; i < mHomeListAdapter.getGroupCount(); i++) {
            mHomeListView.expandGroup(i);
        }
        // With no products the add-product screen opens directly; item is passed as null, which
        // onClickAddProduct does not read.
        if(mApp.mProductArray.size() == 0) {
            // by default go to the add product activity
            onClickAddProduct(null);
        }
    }

    private void handleListClick(int position)
    {

        Intent          intent;
        int             intentResultCode    = -1;
        // caneler le scanner s'il est lancé (en cas de recherche WFBL sans choix de site)

        cancelBleScanner();
        // position comes from indexOf in the child-click listener. The product is also recorded in
        // the application through setOrgProduct before the target activity is chosen.
        Product product                     = mApp.mProductArray.get(position);
        Log.e("Product" , product.mGD.getName());
        Log.e("Position" , String.valueOf(position));
        Log.e("serial" , product.mMD.getSN());
        mApp.setOrgProduct(product);

        // The target is chosen by exact type code. For the network variants, a major software
        // version of 4 or more sets the HTTP link and selects the HTTP screen, otherwise the TCP
        // screen; for example, type 67 with version 3 opens LightTcpActivity.
        if (product.mMD.getType() == 66) {
            intent              = new Intent(this, LightBleActivity.class);
            intentResultCode    = LightActivity.LIGHT_ACTIVITY;
            mbFromHandleClick   = true;
        } else if (product.mMD.getType() == 67) {
            if (product.mMD.getMajorVSoft() >= 4) {
                product.SetHTTPLink(mApp.mHTTPLink);
                intent = new Intent(this, LightHTTPActivity.class);
            } else {
                intent = new Intent(this, LightTcpActivity.class);
            }
            intentResultCode = LightActivity.LIGHT_ACTIVITY;
            mbFromHandleClick = true;
        } else if ((product.mMD.getType() == 9) || (product.mMD.getType() == 1)) {
            if (product.mMD.getMajorVSoft() >= 4) {
                product.SetHTTPLink(mApp.mHTTPLink);
                intent = new Intent(this, BorneHTTPActivity.class);
            } else {
                intent = new Intent(this, BorneTcpActivity.class);
            }
            intentResultCode    = BorneActivity.BORNE_ACTIVITY;
            mbFromHandleClick   = true;
        } else if (product.mMD.getType() == 82) {
            // Type 82 is cast to BLNR, and its misting flag picks between the misting and module
            // screens.
            BLNR blnr = (BLNR) product;
            if (blnr.mMiD.isMisting()) {
                intent              = new Intent(this, MistingNrActivity.class);
                intentResultCode    = MistingNrActivity.MISTINGNR_ACTIVITY;
            } else {
                intent              = new Intent(this, ModuleNrActivity.class);
                intentResultCode    = ModuleNrActivity.MODULENR_ACTIVITY;
            }
            mbFromHandleClick = true;
        }  else if (product.mMD.getType() == 226 || product.mMD.getType() == 34) {
            intent              = new Intent(this, ModuleBleActivity.class);
            intentResultCode    = ModuleActivity.MODULE_ACTIVITY;
            mbFromHandleClick   = true;

        } else if (product.mMD.getType() == 242 || product.mMD.getType() == 250) {
            // la version logicielle à prendre en compte est celle du produit parent
            if( product.mGD.getParentMajorVSoft() >= 4) {
                // For these two codes the parent's version decides: a child under a parent at
                // version 4 uses HTTP whatever its own version.
                product.SetHTTPLink(mApp.mHTTPLink);
                intent = new Intent(this, ModuleHttpActivity.class);
            } else {
                intent = new Intent(this, ModuleTcpActivity.class);
            }
            intentResultCode    = ModuleActivity.MODULE_ACTIVITY;
            mbFromHandleClick   = true;
        } else {
            // Every other type code falls here and is handled as a module with the same version
            // rule.
            if( product.mMD.getMajorVSoft() >= 4) {
                product.SetHTTPLink(mApp.mHTTPLink);
                intent = new Intent(this, ModuleHttpActivity.class);
            } else {
                intent = new Intent(this, ModuleTcpActivity.class);
            }
            intentResultCode    = ModuleActivity.MODULE_ACTIVITY;
            mbFromHandleClick   = true;
        }

        boolean updateAvailable = false;

        // Vérification pour les produits BLE s'il y a une mise à jour
        if (WFBLUtils.isBluetooth(product.mMD.getType())) {
            // For an online Bluetooth product, any stored DFU file for its address is deleted
            // before the update check.
            if (product.mCD.isOnline()) {
                DataManager.dropDfuFile(product.mMD.getAddress());
            }



            if (product.mCD.isOnline()) {
                // If the check reports an update, no screen opens now, and the callback repeats
                // this click with the saved mPosition once the check completes. A false result
                // lets the normal screen open immediately.
                updateAvailable = isBleUpdateAvailable(product, new Runnable() {
                    @Override
                    public void run() {
                        // relancer le clic sur le produit une fois la vérification terminée
                        mSkipOnResume = true;
                        handleListClick(mPosition);
                    }
                });
            } else if (product.mCD.inBleDfu()) {
                // A product already in DFU mode goes straight to the DFU screen instead of its
                // normal one.
                updateAvailable = true;
                launchBleDfuActivity(product);
            }
        }


        if (!updateAvailable) {
            // cas d'une navigation entre les activités: creation d'une nouvelle
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Started for result with the request code of the chosen screen family; CLEAR_TOP
            // above reuses an existing instance in the task.
            startActivityForResult(intent, intentResultCode);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

}
