package fr.welmevio.httplink;

/**
 * Cles des fichiers de mise a jour choisis par l'utilisateur (OtafuListActivity vers
 * OtafuActivity).
 */
public class CtesHTTPWF
{
    public static final String APP1FILE_IDENTIFIER    = "fr.welmevio.httplink.app1file";
    public static final String APP2FILE_IDENTIFIER    = "fr.welmevio.httplink.app2file";
    public static final String WLANFILE_IDENTIFIER    = "fr.welmevio.httplink.wlanfile";
    public static final String WEBPACKAGE_IDENTIFIER  = "fr.welmevio.httplink.webpackage";
}
