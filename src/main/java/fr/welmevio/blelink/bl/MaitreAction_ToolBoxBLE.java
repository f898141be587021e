/*
 * Concrete subclass of BLE_BaseMaitreActions that passes the context up and sets mCodeSsAction to
 * 0.
 */
package fr.welmevio.blelink.bl;

import android.content.Context;

import fr.welmevio.blelink.bl.bases.BLE_BaseMaitreActions;

public class MaitreAction_ToolBoxBLE extends BLE_BaseMaitreActions {
	
	public String TAG = MaitreAction_ToolBoxBLE.class.getSimpleName();

	public MaitreAction_ToolBoxBLE(Context usrContext) 
	{
		super(usrContext);
		mCodeSsAction = 0 ;
	}

}
