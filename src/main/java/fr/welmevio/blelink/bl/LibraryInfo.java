package fr.welmevio.blelink.bl;

import fr.welmevio.blelink.bl.dfu.BLDFU;

/**
 * Nom et version de la bibliothèque BLE, affichés par ParmDialog.
 */
public class LibraryInfo {

	public static String getName()
	{
		return "WelmevioBLELink";
	}

	public static String getversion()
	{
		return BLDFU.donneVersionWelmevioBLELink();
	}
}
