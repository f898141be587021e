/*
 * Holds eight slots, numbered 0 to 7, in four parallel tables: a type code, an output count, a
 * serial string and a name. Accessors, reset, copy and JSON all address a slot by its index.
 * Indices outside 0..7 are ignored by setters and read back as 0 or "" from getters. The JSON form
 * is one array of per-slot objects under a single key, and a slot's position in that array is its
 * index.
 */
package fr.welmevio.wfblbases;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBTableauAssociation  {

	final static private String JSON_CTES_MTYPE = "mtype";
	final static private String JSON_CTES_MNBOUT = "mnbout";
	final static private String JSON_CTES_MSN = "msn";
	final static private String JSON_CTES_NAME = "name";
	final static private String JSON_CTES_WFXPX = "wfxpx";

	private int[] mTblType = new int[8];
	private int[] mTblNbOut = new int[8];
	private String[] mTblSN = new String[8];
	private String[] mTblNom = new String[8];

	public int getType(int iIP) { return (iIP >= 0 && iIP < 8) ? mTblType[iIP] : 0; }
	public void setType(int iIP, int type) { if (iIP >= 0 && iIP < 8) mTblType[iIP] = type; }
	public int getNbOut(int iIP) { return (iIP >= 0 && iIP < 8) ? mTblNbOut[iIP] : 0; }
	public void setNbOut(int iIP, int nbOut) { if (iIP >= 0 && iIP < 8) mTblNbOut[iIP] = nbOut; }
	public String getSN(int iIP) { return (iIP >= 0 && iIP < 8) ? mTblSN[iIP] : "";}
	public void setSN(int iIP, String msn) { if (iIP >= 0 && iIP < 8) mTblSN[iIP] = msn;}
	public String getNom(int iIP) { return (iIP >= 0 && iIP < 8) ? mTblNom[iIP] : "";}
	public void setNom(int iIP, String nom) { if (iIP >= 0 && iIP < 8) mTblNom[iIP] = nom; }

	public MBTableauAssociation() {
		this.doReset();
	}

	public void doReset() {
		for (int i = 0; i < 8; ++i) {
			// Every slot resets to type 242 with zero outputs and empty strings; the constructor
			// depends on this so that no slot starts with a null string.
			mTblType[i] = 242;
			mTblNbOut[i] = 0;
			mTblSN[i] = "";
			mTblNom[i] = "";
		}
	}

	/**
	 * Copies element by element into the target's own arrays, so the two instances never share an
	 * array; only the immutable String references are shared.
	 */
	public void copyFieldsTo(MBTableauAssociation to) {
		for (int i = 0; i < 8; ++i) {
			to.mTblType[i] = mTblType[i];
			to.mTblNbOut[i] = mTblNbOut[i];
			to.mTblSN[i] = mTblSN[i];
			to.mTblNom[i] = mTblNom[i];
		}
	}

	public void jsonEncode(final JSONObject jo) {
		try {
	    	JSONArray TblWFXIP = new JSONArray();

			// Writes slots in index order, because jsonDecode maps each array position straight
			// back to the slot with that index.
			for (int i = 0; i < 8; ++i) {
				JSONObject joUnIP = new JSONObject();
				joUnIP.put(JSON_CTES_MTYPE, mTblType[i]);
				joUnIP.put(JSON_CTES_MNBOUT, mTblNbOut[i]);
				joUnIP.put(JSON_CTES_MSN, mTblSN[i]);
				joUnIP.put(JSON_CTES_NAME, mTblNom[i]);
		    	TblWFXIP.put(joUnIP);
				}

	        jo.put(JSON_CTES_WFXPX, TblWFXIP);
		} catch (JSONException e) {
		}
	}

	public void jsonDecode(final JSONObject jo) {
		try {
	        final JSONArray jsonST = jo.getJSONArray(JSON_CTES_WFXPX);
	        if (jsonST != null) {
	            for (int i = 0; i < jsonST.length(); ++i) {
		            JSONObject joIP = (JSONObject) jsonST.get(i);
	            	// Entries past the eighth are read but ignored, and a shorter array leaves the
	            	// remaining slots untouched; a missing key throws JSONException, which ends
	            	// decoding with the earlier slots already overwritten.
	            	if (i < 8) {
						mTblType[i] = joIP.getInt(JSON_CTES_MTYPE);
						mTblNbOut[i] = joIP.getInt(JSON_CTES_MNBOUT);
						mTblSN[i] = joIP.getString(JSON_CTES_MSN);
						mTblNom[i] = joIP.getString(JSON_CTES_NAME);
		            }
	            }
	           }
		} catch (JSONException e) {
		}
	}

};
