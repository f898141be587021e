/*
 * Answers three questions about firmware updates for a product: is a newer version available, is
 * updating mandatory, and should the user be asked again. isUpdateAvailable routes Bluetooth types
 * to isBleUpdateAvailable, which compares major and minor against the "major.minor" string from
 * BLDFU.donneVersions. All other types go to isWfUpdateAvailable, which compares major, minor and
 * build against the triple from getWFVersionAvailableForType. All methods are static and keep no
 * state, and the four comparison methods catch any exception and answer false.
 */
package fr.welmevio.solemwf;

import android.content.Context;

import fr.welmevio.blelink.bl.dfu.BLDFU;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

public class VersionManager {

    // Renvoie true si l'utilisateur n'a jamais refusé cette mise à jour dans l'appli
    protected static boolean mustAskForUpdate(Context theContext, Product theProduct){
        // Stays false unless a branch below sets it, so any version string that does not split
        // into exactly two parts also gives false.
        boolean bReturned = false;
        String[] tabVersionBin;
        String[] tabVersionLastAsk;
        try {
            // Cas où on n'a jamais refusé cette mise à jour
            if (theProduct.mCD.getLastVersionAskedForUpdate().isEmpty()) bReturned = true;
            else {
                // The available version is fetched only when a previously asked version exists to
                // compare against.
                String versionBin = BLDFU.donneVersions(theContext, theProduct.mMD.getType());
                tabVersionLastAsk = theProduct.mCD.getLastVersionAskedForUpdate().split("\\.");
                tabVersionBin = versionBin.split("\\.");
                // Both strings must split into exactly major and minor. A value such as "2.7.1"
                // gives three parts, so the method returns false.
                if ((tabVersionLastAsk.length == 2) && (tabVersionBin.length == 2)) {
                    // The parts are compared as numbers, not as text, so "2.07" and "2.7" count as
                    // the same version. A non-numeric part throws and is caught as false.
                    int versionLastAskMaj = Integer.valueOf(tabVersionLastAsk[0]);
                    int versionLastAskMin = Integer.valueOf(tabVersionLastAsk[1]);
                    int versionBinMaj = Integer.valueOf(tabVersionBin[0]);
                    int versionBinMin = Integer.valueOf(tabVersionBin[1]);

                    // For example, last asked "2.7" with available "2.8" gives true (ask again),
                    // while "2.7" with "2.7" gives false.
                    if ((versionLastAskMaj != versionBinMaj) || (versionLastAskMin != versionBinMin))
                        bReturned = true;
                    else // Si version identique a celle déjà demandée, on laisse l'utilisateur tranquille
                        bReturned = false;
                }
            }
        } catch (Exception e) { bReturned = false; }
        return bReturned;
    }

    // Fct booleenne : true si la mise a jour doit etre obligatoire
    protected static boolean isUpdateObligatory(Context theContext, Product theProduct){
        boolean bReturned = false;
        try {
            // Only types 82, 18, 67, 1 and 9 can be mandatory. Any other type falls through and
            // keeps false.
            if(theProduct.mMD.getType() == 82) {
                if (theProduct.mMD.getMajorVSoft() < 1) bReturned = true;
                else if ((theProduct.mMD.getMajorVSoft() == 1) && (theProduct.mMD.getMinorVSoft() <= 1)) bReturned = true;
            }
            else if(theProduct.mMD.getType() == 18) {
                // A type 18 with more than six outputs is never forced, whatever its version. The
                // branches below match exact versions, so 4.0.18 is mandatory but 4.0.20 is not.
                if(theProduct.mMD.getNbOut() > 6) bReturned = false; // pas de MAJ obligatoire sur 6out
                else if ((theProduct.mMD.getMajorVSoft() == 1) && (theProduct.mMD.getMinorVSoft() == 12)) bReturned = true;
                else if ((theProduct.mMD.getMajorVSoft() == 1) && (theProduct.mMD.getMinorVSoft() == 13)) bReturned = true;
                else if ((theProduct.mMD.getMajorVSoft() == 4) && (theProduct.mMD.getMinorVSoft() == 0) && (theProduct.mMD.getBuildVSoft() == 18)) bReturned = true;
                else if ((theProduct.mMD.getMajorVSoft() == 4) && (theProduct.mMD.getMinorVSoft() == 0) && (theProduct.mMD.getBuildVSoft() == 19)) bReturned = true;
            }
            else if(theProduct.mMD.getType() == 67) {
                // Like type 18, type 67 lists exact versions: 1.13, 1.14, 4.0.12 and 4.0.13.
                if ((theProduct.mMD.getMajorVSoft() == 1) && (theProduct.mMD.getMinorVSoft() == 13)) bReturned = true;
                else if ((theProduct.mMD.getMajorVSoft() == 1) && (theProduct.mMD.getMinorVSoft() == 14)) bReturned = true;
                else if ((theProduct.mMD.getMajorVSoft() == 4) && (theProduct.mMD.getMinorVSoft() == 0) && (theProduct.mMD.getBuildVSoft() == 12)) bReturned = true;
                else if ((theProduct.mMD.getMajorVSoft() == 4) && (theProduct.mMD.getMinorVSoft() == 0) && (theProduct.mMD.getBuildVSoft() == 13)) bReturned = true;
            }
            else if(theProduct.mMD.getType() == 1) {
                // Types 1 and 9 share the same two mandatory versions, 1.17 and 4.1.3.
                if ((theProduct.mMD.getMajorVSoft() == 1) && (theProduct.mMD.getMinorVSoft() == 17)) bReturned = true;
                else if ((theProduct.mMD.getMajorVSoft() == 4) && (theProduct.mMD.getMinorVSoft() == 1) && (theProduct.mMD.getBuildVSoft() == 3)) bReturned = true;
            }

            else if(theProduct.mMD.getType() == 9) {
                if ((theProduct.mMD.getMajorVSoft() == 1) && (theProduct.mMD.getMinorVSoft() == 17)) bReturned = true;
                else if ((theProduct.mMD.getMajorVSoft() == 4) && (theProduct.mMD.getMinorVSoft() == 1) && (theProduct.mMD.getBuildVSoft() == 3)) bReturned = true;
            }
        }catch (Exception e){
            bReturned = false;
        }
        return bReturned;
    }

    // Renvoie true si une mise a jour est disponible pour ce produit
	protected static boolean isUpdateAvailable(Context theContext, Product theProduct) {
		boolean bReturned = false;
        // The choice of path depends only on the type, not on the version the product reports.
        if(WFBLUtils.isBluetooth(theProduct.mMD.getType()))
            bReturned = isBleUpdateAvailable(theContext, theProduct);
        else bReturned = isWfUpdateAvailable(theContext, theProduct);
		return bReturned;
	}

    // Renvoie true si une mise a jour est disponible
    protected static boolean isBleUpdateAvailable(Context theContext, Product theProduct){
        boolean bReturned = false;
        String[] tabVersionBin;
        try {
            // The available version is a "major.minor" string. It is split on literal dots, which
            // is why the dot is escaped in the regex.
            String versionBin = BLDFU.donneVersions(theContext, theProduct.mMD.getType());
            tabVersionBin = versionBin.split("\\.");
            if(tabVersionBin.length == 2) {
                int versionBinMaj = Integer.valueOf(tabVersionBin[0]);
                // For example, with available "2.7", product 1.9 gives true because its major is
                // lower. Product 3.0 gives false because no branch sets the result.
                if (theProduct.mMD.getMajorVSoft() < versionBinMaj) bReturned = true;
                else if (theProduct.mMD.getMajorVSoft() == versionBinMaj){
                    // The minor part is parsed only when the majors are equal, so a bad minor does
                    // not matter when the majors differ.
                    int versionBinMin = Integer.valueOf(tabVersionBin[1]);
                    if (theProduct.mMD.getMinorVSoft() < versionBinMin) bReturned = true;
                    else bReturned = false;
                }
            }
        } catch (Exception e) { bReturned = false; }
        return bReturned;
	}

    // Renvoie true si une mise a jour est disponible
    protected static boolean isWfUpdateAvailable(Context theContext, Product theProduct){
        boolean bReturned = false;
        int[] versionAvailable = null;
        try {
            // A product is offered a version only from a minimum version per type (1.12, 1.13 or
            // 1.17, or any major above 1). Below that, versionAvailable stays null and the result
            // is false.
            if(theProduct.mMD.getType() == 18) {
                if(theProduct.mMD.getNbOut() > 6) versionAvailable = null;
                else if ((theProduct.mMD.getMajorVSoft() == 1) && (theProduct.mMD.getMinorVSoft() >= 12))
                    versionAvailable = getWFVersionAvailableForType(theContext, theProduct.mMD.getType(), theProduct.mMD.getNbOut());
                else if (theProduct.mMD.getMajorVSoft() > 1)
                    versionAvailable = getWFVersionAvailableForType(theContext, theProduct.mMD.getType(), theProduct.mMD.getNbOut());
            }
            else if(theProduct.mMD.getType() == 67) {
                if ((theProduct.mMD.getMajorVSoft() == 1) && (theProduct.mMD.getMinorVSoft() >= 13))
                    versionAvailable = getWFVersionAvailableForType(theContext, theProduct.mMD.getType(), theProduct.mMD.getNbOut());
                else if (theProduct.mMD.getMajorVSoft() > 1)
                    versionAvailable = getWFVersionAvailableForType(theContext, theProduct.mMD.getType(), theProduct.mMD.getNbOut());
            }
            else if(theProduct.mMD.getType() == 1) {
                if ((theProduct.mMD.getMajorVSoft() == 1) && (theProduct.mMD.getMinorVSoft() >= 17))
                    versionAvailable = getWFVersionAvailableForType(theContext, theProduct.mMD.getType(), theProduct.mMD.getNbOut());
                else if (theProduct.mMD.getMajorVSoft() > 1)
                    versionAvailable = getWFVersionAvailableForType(theContext, theProduct.mMD.getType(), theProduct.mMD.getNbOut());
            }
            else if(theProduct.mMD.getType() == 9) {
                if ((theProduct.mMD.getMajorVSoft() == 1) && (theProduct.mMD.getMinorVSoft() >= 17))
                    versionAvailable = getWFVersionAvailableForType(theContext, theProduct.mMD.getType(), theProduct.mMD.getNbOut());
                else if (theProduct.mMD.getMajorVSoft() > 1)
                    versionAvailable = getWFVersionAvailableForType(theContext, theProduct.mMD.getType(), theProduct.mMD.getNbOut());
            }

            // The triple is compared as major, then minor, then build. For example, product 4.2.3
            // against {4, 2, 4} has equal major and minor and a lower build, so the result is
            // true. Product 4.3.0 gives false.
            if(versionAvailable != null) {
                if (theProduct.mMD.getMajorVSoft() < versionAvailable[0])
                    bReturned = true;
                else if ((theProduct.mMD.getMajorVSoft() == versionAvailable[0]) && (theProduct.mMD.getMinorVSoft() < versionAvailable[1]))
                    bReturned = true;
                else if ((theProduct.mMD.getMajorVSoft() == versionAvailable[0]) && (theProduct.mMD.getMinorVSoft() == versionAvailable[1])
                        && (theProduct.mMD.getBuildVSoft() < versionAvailable[2]))
                    bReturned = true;
                else bReturned = false;
            }
        } catch (Exception e) { bReturned = false; }
        return bReturned;
    }

    /**
     * Returns a {major, minor, build} triple, or null when the type is not 18, 67, 1 or 9, or when
     * a type 18 has more than six outputs.
     */
    public static int[] getWFVersionAvailableForType(Context theContext, int theType, int theNbOut){
        int[] bReturned = null;
        if(theType == 18) {
            if (theNbOut > 6) // pas de MAJ sur 6out
                bReturned = null;
            else if (!theContext.getResources().getResourceEntryName(R.raw.wf_is_4_2_4_app1).isEmpty()) {
                // Set only when the raw resource for this type has a non-empty entry name. The
                // same triple is returned for all four types.
                bReturned = new int[]{4, 2, 4};
            }
        }
        else if(theType == 67) {
            if (!theContext.getResources().getResourceEntryName(R.raw.wf_ol_4_2_4_app1).isEmpty()) {
                bReturned = new int[]{4, 2, 4};
            }
        }
        else if(theType == 1) {
            if (!theContext.getResources().getResourceEntryName(R.raw.wf_mb_4_2_4_eu_app1).isEmpty()) {
                bReturned = new int[]{4, 2, 4};
            }
        }
        else if(theType == 9) {
            if (!theContext.getResources().getResourceEntryName(R.raw.wf_mb_4_2_4_us_app1).isEmpty()) {
                bReturned = new int[]{4, 2, 4};
            }
        }

        return bReturned;
    }
}
