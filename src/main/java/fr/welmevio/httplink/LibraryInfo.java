package fr.welmevio.httplink;

import android.app.Activity;

/**
 * Nom et version de la bibliotheque HTTP, et version des logiciels WF embarques, affiches par
 * ParmDialog.
 */
public class LibraryInfo
{
    public static String getName()
    {
        return "WelmevioHTTPLink";
    }

    public static String getVersion()
    {
        return "1.0";
    }

    // Version des images res/raw/wf_*_4_2_4_* envoyees par Otafu
    public static String getFWversions(Activity usrActivity)
    {
        return "4.2.4";
    }
}
