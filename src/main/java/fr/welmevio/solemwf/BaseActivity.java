/*
 * Base Activity that gives the app's screens shared setup, dialogs and view helpers. onCreate
 * takes the App object and its sound player. The overridden startActivity sets the app's starting
 * flag, and onPostResume clears it. Input filters reject edits whose resulting text holds
 * forbidden characters or goes past a byte or character limit. Dialogs cover BLE timeouts,
 * firmware updates, site choice and site deletion, and most post their follow-up work through a
 * new Handler. The open timeout dialog is kept in mContinueCancelAlertDialog so that onPause can
 * dismiss it.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.blelink.bl.dfu.BLDFU;
import fr.welmevio.wfblshared.Product;

import java.io.UnsupportedEncodingException;

//-----------------------------------------------------------------------
public class BaseActivity extends Activity
{
	/**
	 * Alias to this activity, used where a Context is needed from inside listener classes, as in
	 * confirmSiteDel.
	 */
	protected  Activity 	mThisActivity;
    protected App			mApp;
    /**
     * Only read by checkSsidSame, to decide whether to add the return-to-home text. onCreate sets
     * it to false, so a subclass that wants the text must set it after super.onCreate.
     */
    protected boolean		mSwitch2RootActivityWhenAPChanges;
    /**
     * Holds the dialog from showMsgBleTimeout1 or showMsgBleTimeout2 while it is open. Its button
     * handlers clear it, and onPause dismisses and clears it, so a paused activity keeps no
     * reference to a shown dialog.
     */
    protected AlertDialog	mContinueCancelAlertDialog;
    /**
     * Byte limit checked by mNameInputFilter. As an int field it starts at 0, and with 0 that
     * filter rejects any edit that leaves non-empty text, so it must be set before the filter is
     * attached.
     */
    protected int  			mMaxLenghtInputFilter;
	protected SoundPlayer mSoundPlayer;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);        
		mThisActivity			= this;
        // The cast requires the manifest's application class to be App; any other class throws
        // ClassCastException here.
        mApp					= (App)getApplication();
		mSoundPlayer			= mApp.getSoundPlayer();
        mSwitch2RootActivityWhenAPChanges=false;        
	}
	
	/**
	 * Sets the application's starting flag before switching to another Activity.
	 */
    @Override
	public void startActivity(Intent intent)
	{
	    // The flag is set before the switch begins and stays set until the next activity's
	    // onPostResume clears it. Calls that use startActivityForResult directly, such as
	    // launchBleDfuActivity, do not go through this override.
	    mApp.setStarting();
	    super.startActivity(intent);
	}
	
    /**
     * Clears the application's starting flag once this activity is resumed.
     */
	@Override
	protected void onPostResume() 
	{
	    super.onPostResume();        
	    mApp.clrStarting();
	}

	@Override
	protected void onPause()
	{	
	    // The dialog is dismissed before super.onPause and the field is cleared, so a later
	    // onPause does not dismiss it twice.
	    if (mContinueCancelAlertDialog!=null)
	    {
    	       mContinueCancelAlertDialog.dismiss();
    	       mContinueCancelAlertDialog=null; 
	    }
	    super.onPause();	    
	}
	
	//-------------------------------------------------------------------
	// Acces New InternetSetting flag
	//-------------------------------------------------------------------
	private boolean mNewInternetSetting = false;
	
	public boolean getNewInternetSetting()
	{
		return mNewInternetSetting;
	}
	
	public void setNewInternetSetting(boolean value)
	{
		mNewInternetSetting = value;
	}
	
	//-------------------------------------------------------------------
    protected void giveupChanges()
    {
        // Confirmation before leaving with unsaved edits. The No listener is empty because a
        // button press already closes the dialog. Yes finishes the activity and drops the edits.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.renoncermodifs);
        adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
            }
        });         
  
        adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                finish();
            }
        });
        centerAlertDlg(adb.show());
    }

    protected boolean checkSsidSame()
    {
        // Copied first so that the message below reflects the setting at the time of the check.
        boolean go2Root = mSwitch2RootActivityWhenAPChanges;
        boolean apSame = true;
        
        String apName = mApp.getPresentSsid();
        
        // An empty present SSID counts as "same", so only a non-empty name that differs from the
        // stored one warns. Example: present "A", stored "B" gives false and shows the dialog;
        // present "" gives true with no dialog.
        if (apName.length()>0 && 
        	!apName.equals(mApp.getStoredSsid()))  
        {          
            apSame=false;
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            // The etesconnecte format string gets the present SSID, and the retouraccueil text is
            // appended only when go2Root is set.
            adb.setMessage(
            		String.format("%s%s",
            				String.format(getString(R.string.etesconnecte), apName), 
            				(go2Root)?getString(R.string.retouraccueil):""));
                        
            adb.setTitle(getString(R.string.autrepointacces));            
            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int id) 
                {
                }
            });
            centerAlertDlg(adb.show());  
        }
        // The dialog does not block, so false comes back while it is still on screen, and the
        // caller decides what to do next.
        return apSame;
        
    }
    
    
    /**
     * Counts encoded bytes, not characters. For example "é" is one char but 2 UTF-8 bytes, so the
     * byte-based filters below reach their limits sooner with accented text.
     */
    protected int utf8Length(String s)
    {
        byte[] utf8Bytes =  {0}; 
        try
        {
            utf8Bytes = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            utf8Bytes[0] = 0; 
        }
        return utf8Bytes.length;
    }
    //-----------------------------------------------------------------------    
    protected InputFilter mPwdInputFilter = new InputFilter() 
    {        
        // Android calls filter when source[start,end) is about to replace dest[dstart,dend). The
        // end>start test lets pure deletions through whatever the length, so text already over the
        // limit can still be shortened.
        @Override
        public CharSequence filter(CharSequence source, int start, int end, 
                Spanned dest, int dstart, int dend) 
        {
            // Returning "" rejects the edit and null accepts it. The limit counts the UTF-8 bytes
            // of the text as it would read after the edit; 63 matches the Wi-Fi passphrase
            // limit.
            return (end>start && 
                    utf8Length(dest.subSequence(0,dstart).toString() + source.subSequence(start,end).toString() + dest.subSequence(dend,dest.length()).toString()) > 63)?"":null;
        }
    };    
    //-----------------------------------------------------------------------    
    protected InputFilter mSsidInputFilter = new InputFilter() 
    {        
        @Override
        public CharSequence filter(CharSequence source, int start, int end, 
                Spanned dest, int dstart, int dend) 
        {
            // If any one of these characters is in the inserted range, the whole edit is rejected,
            // so a pasted string with one such character is dropped entirely.
            String ssidInvalidChars = new String( "\\/:*?\"<>|&" );
                        
            for (int i=start; i<end; i++)
            {                
                if (ssidInvalidChars.indexOf(source.charAt(i))>=0)
                {
                    return "";
                }                
            }
            // The limit is 32 bytes of the text as it would read after the edit. Example: 30 ASCII
            // characters plus typed "éé" makes 34 bytes, so the edit is rejected.
            return (end>start && 
            		utf8Length(dest.subSequence(0,dstart).toString()+source.subSequence(start,end).toString()+dest.subSequence(dend,dest.length()).toString())>32)?"":null;            
        }
    };
    
    //-----------------------------------------------------------------------    
    protected InputFilter mKeyInputFilter = new InputFilter() 
    {        
        @Override
        public CharSequence filter(CharSequence source, int start, int end, 
                Spanned dest, int dstart, int dend) 
        {
            String src    = source.toString();
            String dst    = dest.toString();
            // Builds the text as it would read after the edit and counts UTF-16 chars, not bytes,
            // with 7 as the maximum. Example: with 7 characters present, typing an eighth gives
            // length 8 and the edit is rejected. A deletion only shortens the text, so it always
            // passes.
            String tst = ((dst.substring(0,dstart))+(src.substring(start,end)))+(dst.substring(dend,dst.length()));
            return (tst.length()>7)?"":null;
        }
    };    
    //-----------------------------------------------------------------------    
    protected InputFilter mNameInputFilter = new InputFilter() 
    {        
        @Override
        public CharSequence filter(CharSequence source, int start, int end, 
                Spanned dest, int dstart, int dend) 
        {
       	String src    = source.toString();
        	String dst    = dest.toString();
        	// Tests the whole source string, not only source[start,end), for the three characters
        	// before any length check.
        	if (src.contains("&") || src.contains("<") || src.contains(">"))
            return "";
        	
            // Same post-edit byte count as the SSID filter, but against mMaxLenghtInputFilter
            // instead of a fixed limit.
            return (utf8Length((dst.substring(0,dstart)+src.substring(start,end)+dst.substring(dend,dst.length())))>mMaxLenghtInputFilter)?"":null;
        }
    };
    
    //-----------------------------------------------------------------------
    protected int dpScreenHeight()
    {
        // Converts pixels to dp by dividing by density and truncating. Example: 1920 px at density
        // 3.0 gives 640 dp.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (getResources().getDisplayMetrics().heightPixels/scale);
    }
    //-----------------------------------------------------------------------
    protected int dpScreenWidth()
    {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (getResources().getDisplayMetrics().widthPixels/scale);
    }
//-----------------------------------------------------------------------
    public void restartApplication() 
    {
        // Gets this package's launcher intent. CLEAR_TOP together with NEW_TASK restarts at that
        // activity and clears activities above it. Starting it through the overridden
        // startActivity also sets the starting flag.
        Intent i = getApplicationContext().getPackageManager().getLaunchIntentForPackage(
        		   getApplicationContext().getPackageName());
        
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
    
    //-----------------------------------------------------------------------
    protected int pxScreenHeight()
    {        
        return (int) getResources().getDisplayMetrics().heightPixels;
    }
    //-----------------------------------------------------------------------
    protected int pxScreenWidth()
    {        
        return (int) getResources().getDisplayMetrics().widthPixels;
    }
    
    //-----------------------------------------------------------------------
    protected void enableView(View v, boolean enable)
    {
        Drawable d;
        String n = null;
        v.setEnabled(enable);
        
        // A disabled view's background is drawn at alpha 96 of 255, and an enabled one is restored
        // to fully opaque.
        if ((d = v.getBackground())!=null)
        {
            d.setAlpha( enable?255:96);
        }
        // Compares exact class names, so a subclass of Button with another name keeps its text
        // colours. RadioButton is listed explicitly and can be cast to Button because it extends
        // it.
        n=v.getClass().getName();
        
        if (n.equals("android.widget.Button") || n.equals("android.widget.RadioButton"))
        {
            Button b = (Button)v;
            ColorStateList csl = b.getTextColors();
            int c = 0xFF;
            // withAlpha replaces the alpha of every colour in the state list: 0xFF when enabled,
            // 96 when disabled.
            b.setTextColor(csl.withAlpha(enable?c:96));
        }
    }
    
    

    //-----------------------------------------------------------------------    
    protected void centerAlertDlg(AlertDialog alertDlg)
    {
        // The dialog title's framework id is looked up by name at run time. Both null checks cover
        // a dialog that lacks the view, and the method must be given a dialog that has already
        // been shown so that its views exist.
        int tvID = getResources().getIdentifier("alertTitle", "id", "android");
        
        TextView text1 = (TextView)alertDlg.findViewById( tvID );
        if (text1!=null)
        {
            text1.setGravity(Gravity.CENTER);
        }
        
        text1 = (TextView)alertDlg.findViewById(android.R.id.message);
        if (text1!=null)
        {
            text1.setGravity(Gravity.CENTER);
        }
        
    }
    //-----------------------------------------------------------------------    
    protected void showMsgBleTimeout1(final Runnable runNegative, final Runnable runPositive)
    {        
        // Two-button variant. Each button clears mContinueCancelAlertDialog and posts its Runnable
        // on a new Handler for the calling thread, so the Runnable runs after the click callback
        // returns and the dialog has closed.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);        
        
        alert.setTitle(R.string.connexionimpossible);                
        alert.setMessage(String.format("%s %s", getString(R.string.horsdeportee), getString(R.string.appuyercontinuer)));
                
        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int id) 
            {
                mContinueCancelAlertDialog = null;    
                new Handler().post(runNegative);                
            }

        });
                
        alert.setPositiveButton(R.string.continuer, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id) 
            {
                mContinueCancelAlertDialog = null;
                new Handler().post(runPositive);                                                
            }

        }); 
        
        // Not cancelable, so back or an outside tap cannot close it. Only a button or onPause
        // dismisses it.
        alert.setCancelable(false);   
        mContinueCancelAlertDialog = alert.show();
        centerAlertDlg(mContinueCancelAlertDialog);            
    }
    /**
     * One-button variant of showMsgBleTimeout1 with the same field handling. Only runPositive is
     * ever posted.
     */
    protected void showMsgBleTimeout2(final Runnable runPositive)
    {        
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);        
        
        alert.setTitle(R.string.connexionimpossible);                
        alert.setMessage(R.string.horsdeportee);
                      
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id) 
            {
                mContinueCancelAlertDialog = null;
                new Handler().post(runPositive);                                                
            }

        }); 
        
        alert.setCancelable(false);   
        mContinueCancelAlertDialog = alert.show();
        centerAlertDlg(mContinueCancelAlertDialog);            
    }

    /**
     * Returns true when it has either scheduled the DFU screen or shown an update dialog, so the
     * caller can hold back its own next step. A DFU file already stored for the product's address
     * wins over the version check, and DFU then starts with no dialog.
     */
    protected boolean isBleUpdateAvailable(Product product, Runnable onLater)
    {
		boolean showDialog = false;
		
	    if (DataManager.isDfuFileExist(product.mMD.getAddress()))
	    {
	    	showDialog = true;
	        new Handler().post(new Runnable()
	        {
	        	@Override
	        	public void run() 
	        	{
	        		launchBleDfuActivity(product);                                                
	        	}
	        });
	    }	
		else if (VersionManager.mustAskForUpdate(this, product))
		{
			// An update dialog is built only when mustAskForUpdate and an available update both
			// hold. Otherwise showDialog stays false and nothing is shown.
			boolean updateAvailable = VersionManager.isBleUpdateAvailable(this, product);										
			if (updateAvailable)
			{
				showDialog = true;
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(product.mGD.getName());
				
				if (!VersionManager.isUpdateObligatory(this, product))
				{
					// For an optional update, the offered version is written to the product and
					// saved before the user answers, whatever they then choose.
					product.mCD.setLastVersionAskedForUpdate(BLDFU.donneVersions(this, product.mMD.getType()));
					DataManager.saveProduct(product, true);
					adb.setMessage(String.format("%s \n %s",
									getString(R.string.miseajourtitre),
									getString(R.string.miseajourtext)));

					adb.setNegativeButton(R.string.plustard, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
                            // onLater is posted only when given, so callers may pass null when
                            // there is nothing to resume after Later.
                            if (onLater != null)
                                new Handler().post(onLater);
						}

					});
				}
				else
				{
					// A required update gets no negative button, and with setCancelable(false)
					// below the only way out is the update button.
					adb.setMessage(String.format("%s. \n %s",
									getString(R.string.majrequisetitre),
									getString(R.string.majrequisetext)));
				}

				adb.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						new Handler().post(new Runnable()
						{
							@Override
							public void run()
							{
								launchBleDfuActivity(product);
							}
						});
					}
				});

				adb.setCancelable(false);
				// Only the message is centred here. The title is left unchanged, unlike with
				// centerAlertDlg.
				TextView  msgTxt = (TextView)adb.show().findViewById(android.R.id.message);
				msgTxt.setGravity(Gravity.CENTER);
			}
		}
		return showDialog;
	}

	protected void launchBleDfuActivity(Object object)
	{
		// Object overload for callers that hold the product untyped. Any other type throws
		// ClassCastException.
		launchBleDfuActivity((Product)object);
	}

	protected void launchBleDfuActivity(Product product)
	{
		if (product != null)
			DataManager.saveProduct(product, true);

		launchBleDfuActivity(product.mGD.getName(),
							 product.mMD.getAddress(),
				 			 product.mMD.getType(),
							 product.mGD.getBluetoothKey(),
							 false);
	}
	
	/**
	 * Starts the DFU screen for a result, with the product's name, MAC address, type and key code
	 * as extras under package-prefixed keys. The fixed request code lets onActivityResult tell
	 * this result apart.
	 */
	protected void launchBleDfuActivity(String name, String macAdr, int type, int keyCode, boolean recovery)
	{
		Intent intent = new Intent(this, BleDfuActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("fr.welmevio.solemwf.name", 		name);		
		intent.putExtra("fr.welmevio.solemwf.macadress",	macAdr);
		intent.putExtra("fr.welmevio.solemwf.type",		type);
		intent.putExtra("fr.welmevio.solemwf.keycode", 	keyCode); 
		startActivityForResult(intent, 1146439233);
		// overridePendingTransition applies the slide animations to the start just requested.
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);       // Transition d'ouverture
	}
	
	//-----------------------------------------------------------------------------------------
	// updateRSSIImage (...)
	//-----------------------------------------------------------------------------------------
	protected void updateRssiImage(Product product, ImageView rssiImageView)
	{		
		// An offline product always shows rssi_0. Online, the value picks the drawable by name;
		// for example an RSSI of 3 gives "rssi_3". getIdentifier returns 0 when no drawable has
		// that name.
		int rssi = 0;
		if (product.mCD.isOnline())
		{			
			rssi = product.mGD.getRssi();
		}
		
        String drawableName = String.format("rssi_%d", rssi);
        int rId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        rssiImageView.setImageResource(rId);
    }
	//-----------------------------------------------------------------------------------------
	// updateBatteryImage (...)
	//-----------------------------------------------------------------------------------------
	protected void updateBatteryImage(Product product, ImageView batteryImageView)
    {
		int rId;
		if (product.mCD.isOnline())
		{
			// A battery level of 0 while online uses the alert animation instead of battery_N.
			// Offline always uses battery_0.
			if (product.mGD.getBatterie() == 0)
			{
				batteryImageView.setVisibility(View.INVISIBLE);
				rId = R.drawable.batteryalert_animation;
			}
			else
			{
				String drawableName = String.format("battery_%d", product.mGD.getBatterie());
				rId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
			}
		}
		else
			rId = getResources().getIdentifier("battery_0", "drawable", getPackageName()); 
		


        // Set as the background rather than the image, so the animation drawables can be used. The
        // view is made visible in every case.
        batteryImageView.setBackgroundResource(rId);
        batteryImageView.setVisibility(View.VISIBLE);
    }
	
	//-----------------------------------------------------------------------------------------
	// updateValveSensorTimeAlert (...)
	//-----------------------------------------------------------------------------------------
	protected void updateValveSensorTimeAlert(Product product, ImageView alerteImageView)
	{
		// Order of priority: time alarm, then valve anomaly, then sensor alert. When the product
		// is online and none of them is set, the view stays invisible.
		int drawableResource = 0;
		
		
		if (product.mCD.isOnline())
		{
			
			alerteImageView.setVisibility(View.INVISIBLE);

			// The view was made invisible on the line above, so this branch depends only on
			// getAlarmeHeure.
			if (	(alerteImageView.getVisibility() == View.INVISIBLE) && (product.mGD.getAlarmeHeure())	)
			{
				drawableResource = R.drawable.timealert_animation;
				alerteImageView.setBackgroundResource(drawableResource);
				alerteImageView.setVisibility(View.VISIBLE);
			}
			else
			{
    			if (product.mISD.hasAnomaly())
    			{
    				drawableResource = R.drawable.valveanomaly_animation;
    				alerteImageView.setBackgroundResource(drawableResource);                                      
    				alerteImageView.setVisibility(View.VISIBLE);
    			}	            			
    			else if (product.mISD.getSensorAlert())
    			{
    				drawableResource = R.drawable.sensoralert_animation;
    				alerteImageView.setBackgroundResource(drawableResource);                                      
    				alerteImageView.setVisibility(View.VISIBLE);
    			}   			
			}
		}
		else
		{
			alerteImageView.setVisibility(View.INVISIBLE);
		}
	}

	//-----------------------------
	public void InternetButtonVisibility(boolean isHTTP, Product product)
	{
		// Hides the internet layout when not on HTTP, for product types 250 and 242, or when the
		// product is reached by web server but not by net. Nothing here makes it visible again, so
		// its shown state comes from the layout.
		if (!isHTTP)
			findViewById(R.id.internetRelativeLayout).setVisibility(View.GONE);

		else if (	product.mMD.getType() == 250 ||
				product.mMD.getType() == 242    )
		{
			findViewById(R.id.internetRelativeLayout).setVisibility(View.GONE);
		}

		else if (!product.mCD.isByNet() && product.mCD.isByWebSrv())
		{
			findViewById(R.id.internetRelativeLayout).setVisibility(View.GONE);
		}
		
		// This check runs on its own, after the chain above and whether or not any branch there
		// matched.
		if (product.mCD.getAddress().equals("192.168.240.1"))
		{
			findViewById(R.id.internetRelativeLayout).setVisibility(View.GONE);
		}
	}
		
	/**
	 * A required update always gets a dialog. An optional one is skipped for the listed type and
	 * software-version pairs, and otherwise records the current software version as the one last
	 * asked about. With no update, nothing is shown.
	 */
	protected void showMsgUpdate(final Product product)
    {
    	
    	        
        boolean isUpdateObligatory = VersionManager.isUpdateObligatory(this,product);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        
        if (isUpdateObligatory)
        {
            adb.setTitle(R.string.majrequisetitre);  
        }
        else if (VersionManager.isUpdateAvailable(this, product))
        {
            adb.setTitle(R.string.majdispo);  
            
            if ((product.mMD.getType() == 18 && (product.mMD.getVSoftString().equals("4.0.18") || product.mMD.getVSoftString().equals("4.0.19")))
            		||(product.mMD.getType() == 67 && (product.mMD.getVSoftString().equals("4.0.12") || product.mMD.getVSoftString().equals("4.0.13")))
		            || ((product.mMD.getType() == 1 || product.mMD.getType() == 9) && (product.mMD.getVSoftString().equals("4.1.3")))
		            )		            
            {

            	return;
            }
            
            if (!product.mCD.getLastVersionAskedForUpdate().equals(product.mMD.getVSoftString()))
            {
            	 product.mCD.setLastVersionAskedForUpdate(product.mMD.getVSoftString());
                 DataManager.saveProduct(product, true); 
            }            
        }
        else
        {
            return;
        }
        adb.setMessage(R.string.effetuermaj);
            
        // The button only dismisses the dialog; the posted Runnable does nothing.
        adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {   
                dialog.dismiss();
                new Handler().post(new Runnable() 
                {
                    public void run() 
                    {                        
                    }
                });
            }   
        });
                   
        adb.setCancelable(false);   
        adb.show();
        
    }
    
    //-----------------------------------------------------------------------    
    public void onClickSites(MenuItem item)
    {
        // With no sites stored, no dialog is shown.
        if(mApp.mSites.mList.size() == 0)
            return;
     
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.sites);
        int selected = 0;
        // The GID in preferences when the dialog opened. Select compares against it to decide on a
        // restart, and the No button of the deletion dialog restores it.
        final String gidSelectedOld = mApp.GetPreferenceGID();
        final String items[] = new String[mApp.mSites.mList.size()];
        for(int i=0 ; i<mApp.mSites.mList.size() ; i++)
        {
            items[i] = mApp.mSites.mList.get(i).getName();
            if(mApp.mSites.mList.get(i).getGID().equals(gidSelectedOld))
                selected = i;
        }

        // Tapping an item writes that site's GID to preferences straight away, before Select is
        // pressed. The initial check mark is on the site whose GID matches, or on the first item
        // if none does.
        adb.setSingleChoiceItems(
                items, selected, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        String test = mApp.mSites.mList.get(whichButton).getGID();
                        mApp.SetPreferenceGID(test);
                                                
                    }
                }
           );

        adb.setCancelable(false);
        
        adb.setPositiveButton(R.string.selectionner, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
                // Restarts only if the preferred GID differs from the one at opening, so choosing
                // the same site again just closes the dialog.
                if (!mApp.GetPreferenceGID().equals(gidSelectedOld))
                {
                	restartApplication();
                }
            }
         });
        // Delete acts on the site whose GID is in preferences now, which may be one just tapped
        // rather than the one selected at opening.
        adb.setNegativeButton(R.string.supprimer, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                final Site s = mApp.mSites.getSiteFromGID(mApp.GetPreferenceGID());
                if(s != null)
                    confirmSiteDel(s, gidSelectedOld);
            }
        });
        adb.show();            
    }
    
    //-----------------------------------------------------------------------
    private void confirmSiteDel(final Site siteToDel, final String gidSelectedOld)
    {
        AlertDialog.Builder conf = new AlertDialog.Builder(mThisActivity);
        conf.setTitle(R.string.supprimersite);
        conf.setMessage(R.string.attentionsupressionsite);
        conf.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() 
        {
        	
            public void onClick(DialogInterface dialog, int id) 
            {
                // Removes the site, saves the whole list, clears the preferred GID and restarts,
                // so the app comes back up with no site selected.
                mApp.mSites.mList.remove(siteToDel);
                DataManager.saveAllSites(mApp.mSites);
                mApp.SetPreferenceGID("");
                restartApplication();                
            }
        });
        conf.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() 
        {
        	
            public void onClick(DialogInterface dialog, int id) 
            {
                // Restores the GID that was selected when the sites dialog opened.
                mApp.SetPreferenceGID(gidSelectedOld);
            }
        });

        // setCancelable is applied to the dialog that show() returns, so back or an outside tap
        // cannot close the confirmation.
        conf.show().setCancelable(false);
    }
}
//-----------------------------------------------------------------------
