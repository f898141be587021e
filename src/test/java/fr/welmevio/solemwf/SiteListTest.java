/*
 * Checks the three lookups of SiteList on a list filled directly through its mList field: by GID,
 * by name, and whether a GID is present. Each lookup matches on its own key only, so a name given
 * as a GID finds nothing.
 */
package fr.welmevio.solemwf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SiteListTest {

    @Test
    public void lookupsByGidAndName() {
        SiteList sites = new SiteList();
        Site home = new Site("Maison", "0A1B");
        Site garden = new Site("Jardin", "2C3D");
        // Filled in this order, so row order plays no part in which site comes back.
        sites.mList.add(home);
        sites.mList.add(garden);

        assertSame(garden, sites.getSiteFromGID("2C3D"));
        assertSame(home, sites.getSiteFromName("Maison"));
        assertTrue(sites.isGIDExist("0A1B"));
        // a name is not a GID, and unknown keys give null / false
        assertNull(sites.getSiteFromGID("Maison"));
        assertNull(sites.getSiteFromName("Verger"));
        assertFalse(sites.isGIDExist("FFFF"));
    }
}
