/*
 * Derives a client number from a package name by substring test: 2 or 3 for the two recognised
 * substrings, 1 otherwise, and the first test wins when both match.
 */
package fr.welmevio.solemwf;

public class Tools {

  public static int getClientID(String pkgName) {

    if (pkgName.contains("jardibric")) {
      return 2;
    } else if (pkgName.contains("krain")) {
      return 3;
    } else {
      // client par défaut
      return 1;
    }
  }

}
