package fr.welmevio.solemwf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

//
// SiteList :
//
// Les sites connus, enregistres par DataManager dans sitegid.txt
// sous la forme {"sites":[{"name":..,"gid":..},..]}
//
public class SiteList {

	private static final String JSON_CTES_SITES = "sites";
	private static final String JSON_CTES_NAME = "name";
	private static final String JSON_CTES_GID = "gid";

	public ArrayList<Site> mList;

	public SiteList() {
		mList = new ArrayList<Site>();
	}

	/**
	 * First site with this GID, or null.
	 */
	public Site getSiteFromGID(String gid) {
		for (Site s : mList)
			if (s.getGID().equals(gid))
				return s;
		return null;
	}

	/**
	 * First site with this name, or null.
	 */
	public Site getSiteFromName(String name) {
		for (Site s : mList)
			if (s.getName().equals(name))
				return s;
		return null;
	}

	public boolean isGIDExist(String gid) {
		return getSiteFromGID(gid) != null;
	}

	public void jsonEncode(JSONObject jo) {
		try {
			JSONArray ja = new JSONArray();
			for (Site s : mList) {
				JSONObject js = new JSONObject();
				js.put(JSON_CTES_NAME, s.getName());
				js.put(JSON_CTES_GID, s.getGID());
				ja.put(js);
			}
			jo.put(JSON_CTES_SITES, ja);
		} catch (JSONException je) {
			// Unchecked, so that saveAllSites needs no JSON catch.
			throw new RuntimeException(je);
		}
	}

	/**
	 * Replaces the list with the sites of jo.
	 */
	public void jsonDecode(JSONObject jo) throws JSONException {
		JSONArray ja = jo.getJSONArray(JSON_CTES_SITES);
		mList = new ArrayList<Site>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject js = ja.getJSONObject(i);
			mList.add(new Site(js.getString(JSON_CTES_NAME), js.getString(JSON_CTES_GID)));
		}
	}
}
