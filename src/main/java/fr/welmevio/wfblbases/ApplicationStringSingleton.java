package fr.welmevio.wfblbases;

import android.content.Context;

/**
 * Gives the data classes the application's string resources by name. Until setContextApp has run
 * (a product built early, e.g. while loading the saved ones), or when the name has no resource,
 * the name itself is returned.
 */
public class ApplicationStringSingleton {

	private static Context mContext = null;
	private static String mPackageName = null;

	public static void setContextApp(Context context) {
		mContext = context.getApplicationContext();
	}

	public static void setPackageNameApp(String packageName) {
		mPackageName = packageName;
	}

	public static String getStringResourceByName(String name) {
		if (mContext == null)
			return name;
		String packageName = (mPackageName != null) ? mPackageName : mContext.getPackageName();
		int resId = mContext.getResources().getIdentifier(name, "string", packageName);
		if (resId == 0)
			return name;
		return mContext.getString(resId);
	}
}
