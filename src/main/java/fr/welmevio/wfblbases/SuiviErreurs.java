package fr.welmevio.wfblbases;

import android.util.Log;

/**
 * Error reporting: every caught exception is written to the log with the class, the method and a
 * caller's parameter (an index, a step, or 0).
 */
public class SuiviErreurs {

	// Erreur dans les couches de liaison et de donnees
	public static void traiteErreurClassique(String classe, String methode, Exception ex, int param) {
		Log.e(classe, String.format("%s (%d) : %s", methode, param, String.valueOf(ex)), ex);
	}

	// Erreur dans l'application (fichiers, JSON)
	public static void traiteErreurDsApplicatif(String classe, String methode, Exception ex, int param) {
		Log.e(classe, String.format("applicatif %s (%d) : %s", methode, param, String.valueOf(ex)), ex);
	}
}
