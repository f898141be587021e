/*
 * Stores one misting range as two minute counts, both -1 while unset. Values entered through
 * setTime or copyFieldsToStartEnd are range-checked, while the single-field setters, jsonDecode
 * and the Parcel constructor store what they receive. JSON and Parcel carry the same two ints,
 * from first.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One misting start/end range, in minutes from midnight (0 to 1439). -1 marks an unset time.
 */
public class IrrigationStartEnd implements Parcelable {

	final static private String JSON_CTES_FROMTIME = "FromTime";
	final static private String JSON_CTES_UPTOTIME = "UptoTime";

	private int mFromTime;
	private int mUptoTime;

	public IrrigationStartEnd() {
		doReset();
	}

	public void doReset() {
		mFromTime = -1;
		mUptoTime = -1;
	}

	/**
	 * A time outside 0 to 1439 resets both times.
	 */
	public void setTime(int from, int upto) {
		// 24 * 60 = 1440, so 1439 (23:59) is the last valid minute. setTime(600, 1440) resets both
		// times to -1. No check makes upto later than from.
		if (from < 0 || from >= 24 * 60 || upto < 0 || upto >= 24 * 60)
			doReset();
		else {
			mFromTime = from;
			mUptoTime = upto;
		}
	}

	public void getTime(int[] from, int[] upto) {
		from[0] = mFromTime;
		upto[0] = mUptoTime;
	}

	public int getFromTime() { return mFromTime; }
	public int getUptoTime() { return mUptoTime; }

	/**
	 * These store the value without the 0..1439 check that setTime applies.
	 */
	public void setFromTime(int time) { mFromTime = time; }
	public void setUptoTime(int time) { mUptoTime = time; }

	public void copyFieldsToStartEnd(IrrigationStartEnd dstStartEnd) {
		// The copy goes through setTime, so a source with one time at -1 produces a destination
		// with both at -1.
		dstStartEnd.setTime(mFromTime, mUptoTime);
	}

	public boolean isDifferent(IrrigationStartEnd orgStartEnd) {
		int[] tFrom = new int[1];
		int[] tUpto = new int[1];
		orgStartEnd.getTime(tFrom, tUpto);
		// Compares raw values, so two unset ranges (-1/-1) count as equal.
		return tFrom[0] != mFromTime || tUpto[0] != mUptoTime;
	}

	//JSON
	public JSONObject jsonEncode() {
		JSONObject jo = new JSONObject();
		try {
			jo.put(JSON_CTES_FROMTIME, mFromTime);
			jo.put(JSON_CTES_UPTOTIME, mUptoTime);
			return jo;
		} catch (JSONException je) {
			throw new RuntimeException(je);
		}
	}

	/**
	 * A missing key is thrown to MistingData.jsonDecode, which stops decoding there.
	 */
	public void jsonDecode(JSONObject jo) throws JSONException {
		mFromTime = jo.getInt(JSON_CTES_FROMTIME);
		mUptoTime = jo.getInt(JSON_CTES_UPTOTIME);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mFromTime);
		dest.writeInt(mUptoTime);
	}

	public static final Parcelable.Creator<IrrigationStartEnd> CREATOR
	= new Parcelable.Creator<IrrigationStartEnd>() {

		@Override
		public IrrigationStartEnd createFromParcel(Parcel in) {
			return new IrrigationStartEnd(in);
		}

		@Override
		public IrrigationStartEnd[] newArray(int size) {
			return new IrrigationStartEnd[size];
		}
	};

	/**
	 * Reads in the same order that writeToParcel writes; the two methods must change together.
	 */
	private IrrigationStartEnd(Parcel in) {
		mFromTime = in.readInt();
		mUptoTime = in.readInt();
	}
}
