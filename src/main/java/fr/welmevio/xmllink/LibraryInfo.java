package fr.welmevio.xmllink;

/**
 * Name and version of this library, shown in the about box.
 */
public class LibraryInfo {
	public static String getName() { return "xmllink"; }
	public static String getVersion() { return "1.0"; }
}
