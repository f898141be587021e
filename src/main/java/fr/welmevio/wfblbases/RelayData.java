/*
 * Groups four relay lines, numbered 1 to 4 at construction, and forwards reset, copy, comparison
 * and JSON operations to each line by index. The JSON form is an array of per-line objects under
 * one key, in index order.
 */
package fr.welmevio.wfblbases;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused, WeakerAccess")
public class RelayData {

    // JSON corpus
    final static private String JSON_CTES_WIRES = "lines";

    // Relay lines of a field
    public RelayLine []mLines;

    // Ctor
    public RelayData() {
        mLines = new RelayLine[4];

        for (int i = 0; i < 4; ++i) {
            // Each line receives a 1-based number derived from its index.
            mLines[i] = new RelayLine(i + 1);
            }
        }

    public void resetAll() {
        for (int i = 0; i < 4; ++i) {
            mLines[i].doReset();
            }
        }

    public boolean isReset() {
        boolean reset = true;
        
        // Returns true only when every line reports reset; the loop stops at the first line that
        // does not.
        for (int i = 0; i < 4; ++i) {
            if (!mLines[i].isReset()) {
                reset = false;
                break;
            }
        }

        return reset;
        }

    public void copyFieldsTo(RelayData to) {
        for (int i = 0; i < 4; ++i) {
            mLines[i].copyFieldsTo(to.mLines[i]);
            }
        }

    public RelayData buildCopy() {
        RelayData relays = null;
        return relays;
    }

    public boolean isProgramDifferent(RelayData toCmp) {
        boolean different = true;

        // Arrays of different lengths count as different; otherwise the method returns true at the
        // first line whose isDifferent reports true.
        if (mLines.length == toCmp.mLines.length) {
            for (int i = 0; i < mLines.length; i++) {
                if (mLines[i].isDifferent(toCmp.mLines[i])) {
                    return different;
                }
            }

            different = false;
        }

        return different;
    }

    public void jsonEncode(final JSONObject jo) {

        try {
            JSONArray ja = new JSONArray();

            // Each line writes into a fresh object, appended in index order so jsonDecode can map
            // positions back to lines.
            for (int i = 0; i < 4; ++i) {
                JSONObject jl = new JSONObject();
                mLines[i].jsonEncode(jl);
                ja.put(jl);
            }

            jo.put(JSON_CTES_WIRES, ja);
        } catch (JSONException e) {
        }
        }

    public void jsonDecode(JSONObject jo) {

        try {
            JSONArray ja = jo.getJSONArray(JSON_CTES_WIRES);

            // Decodes into the existing lines by position, so an array shorter than four leaves
            // the remaining lines unchanged; a JSONException stops the loop at that entry.
            for (int i = 0; i < ja.length(); ++i) {
                JSONObject j = ja.getJSONObject(i);
                mLines[i].jsonDecode(j);
            }
        } catch (JSONException e) {
        }
        }
    }
