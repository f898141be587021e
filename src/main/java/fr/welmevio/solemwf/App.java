package fr.welmevio.solemwf;

import android.app.Application;
import android.content.Context;

/**
 * The application: shared state of the screens, links and persistent preferences.
 */
public class App extends Application
{
	private static Context sContext;

	public static Context context()
	{
		return sContext;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		sContext = getApplicationContext();
	}
}
