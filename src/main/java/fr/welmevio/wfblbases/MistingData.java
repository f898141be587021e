/*
 * Holds a misting program: an on/off flag, span, interval, running days, a state from 1 to 3, and
 * eight start/end events. The program can be reset to defaults, copied into another instance,
 * compared with one, have its events sorted and be checked for missing settings. It travels
 * through a Parcel and through JSON. The Parcel writer and the private Parcel constructor must
 * handle fields in the same order, and copy and compare pair events by array position.
 */
package fr.welmevio.wfblbases;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MistingData implements Parcelable {

	final static private String JSON_CTES_MISTING = "Misting";
	final static private String JSON_CTES_SPAN = "Span";
	final static private String JSON_CTES_INTERVAL = "Interval";
	final static private String JSON_CTES_RUNNINGDAYS = "RunningDays";
	final static private String JSON_CTES_MISTINGSTATE = "MistingState";
	final static private String JSON_CTES_STARTENDS = "StartEnds";

	private boolean mMisting; // start/stop
	private int mSpan; // span
	private int mInterval;
	private int mRunningDays; // running days
	private int mMistingState; // misting state
	/**
	 * Both constructors size this array at eight, and copy and compare index the other instance's
	 * array by the same positions.
	 */
	public IrrigationStartEnd []mStartEnds;


	//accessors
	public void setMisting(boolean misting) { mMisting = misting; }
	public boolean isMisting() { return mMisting; }

	/**
	 * Values outside 1..3 are ignored, so the previous state is kept.
	 */
	public void setMistingState(int state)
		{ if (1 <= state && state <= 3) mMistingState = state; }
	public int getMistingState()
		{ return mMistingState; }

	public int getSpan() { return mSpan; }
	public void setSpan(int span) { mSpan = span; }

	public int getInterval() { return mInterval; }
	public void setInterval(int interval) { mInterval = interval; }

	public int getRunningDays() { return mRunningDays; }
	public void setRunningDays(int runningDays) { mRunningDays = runningDays; }


	//canonical constructor
	public MistingData() {

		// build array of start/end event
		mStartEnds = new IrrigationStartEnd[8];
		for (int i = 0; i < mStartEnds.length; ++i)
			mStartEnds[i] = new IrrigationStartEnd();

		doReset();
	}


	public void doReset() {
		mMisting = false;
		resetAll();
	}

	/**
	 * Restores the program defaults (span 5, interval 30, running days 127, state 2) and resets
	 * each event, but leaves the mMisting flag alone; doReset also clears that flag.
	 */
	public void resetAll() {
		mSpan = 5;
		mInterval = 30;
		mRunningDays = 127;
		mMistingState = 2;

		for (IrrigationStartEnd s : mStartEnds)
			s.doReset();
	}


	//clone
	public void copyFieldsToMisting(MistingData dstMisting, boolean withState) {
		// Events are copied into the destination's existing objects rather than replacing them.
		// The state is copied only when withState is true, and then through the setter, so an
		// out-of-range value is dropped.
		dstMisting.setMisting(mMisting);
		dstMisting.setSpan(mSpan);
		dstMisting.setInterval(mInterval);
		dstMisting.setRunningDays(mRunningDays);
		
		if (withState)
			dstMisting.setMistingState(mMistingState);

		for (int i = 0; i < mStartEnds.length; ++i) {
			IrrigationStartEnd srcStartEnd = mStartEnds[i];
			IrrigationStartEnd dstStartEnd = dstMisting.mStartEnds[i];

			srcStartEnd.copyFieldsToStartEnd(dstStartEnd);
		}
	}


	public boolean isDifferent(MistingData orgMisting) {
		boolean different = true;

		// The do/while(false) acts as a breakable block: the first mismatch breaks out with
		// different still true, and only reaching the end sets it to false. The mMisting flag is
		// not compared.
		do {
			// params
			if (mSpan != orgMisting.getSpan())
				break;

			if (mInterval != orgMisting.getInterval())
				break;

			if (mMistingState != orgMisting.getMistingState())
				break;

			if (mRunningDays != orgMisting.getRunningDays())
				break;

			// starts / ends - compared index by index
			boolean eventsDifferent = false;

			// Stops at the first pair of events at the same index that differ.
			for (int i = 0; !eventsDifferent && i < mStartEnds.length; ++i) {
				IrrigationStartEnd srcStartEnd = mStartEnds[i];
				IrrigationStartEnd orgStartEnd = orgMisting.mStartEnds[i];

				if (srcStartEnd.isDifferent(orgStartEnd))
					eventsDifferent = true;
				}

			if (eventsDifferent == true)
				break;

			different = false;
		} while (false);

		return different;
	}


	//order starts / ends
	public void sortStartEnds() {
		// get events in a container that can be sorted
		ArrayList<IrrigationStartEnd> toSort = new ArrayList<IrrigationStartEnd>();

		int i = 0;
		for (i = 0; i < mStartEnds.length; ++i)
			toSort.add(mStartEnds[i]);

		// sort them, put unused events at end
		Collections.sort(toSort, new Comparator<Object> () {
			public int compare(Object o1, Object o2) {
				int rc;
				int[] f1 = new int[1];
				int[] u1 = new int[1];
				int[] f2 = new int[1];
				int[] u2 = new int[1];

				((IrrigationStartEnd)o1).getTime(f1, u1);
				((IrrigationStartEnd)o2).getTime(f2, u2);

				if (( f1[0] == -1) && ( u1[0] == -1) && ( f2[0] == -1) && ( u2[0] == -1))
					rc = 0;
				else if ((f1[0] == -1) && (u1[0] == -1))
					rc = 1;
				else if ((f2[0] == -1) && (u2[0] == -1))
					rc = -1;
				else if (f1[0] < f2[0])
					rc = -1;
				else if (f1[0] == f2[0])
					rc = 0;
				else
					rc = 1;

				return rc;
			}
		});

		// restore ordered misting events
		for (i = 0; i < mStartEnds.length; ++i)
			mStartEnds[i] = (IrrigationStartEnd) toSort.get(i);
	}


	// check consistency
	public String checkConsistency(Context context, int state) {
		String mErrors = "";

		// Checks run only when state is 3; any other state returns an empty string. Messages are
		// looked up by resource name and joined with no separator.
		do {
			if (state == 3) {
				// 1 events minimum check
				int n = 0;
				// Stops at the first event with both times set, since one is enough to pass the
				// check.
				for (int s = 0; s < mStartEnds.length && n == 0; ++s)
					if ((mStartEnds[s].getFromTime() != -1) && (mStartEnds[s].getUptoTime() != -1))
						++n;
				if (n == 0)
					mErrors += ApplicationStringSingleton.getStringResourceByName("sansdemarrage");

				// any days check
				if ( mRunningDays == 0)
					mErrors += ApplicationStringSingleton.getStringResourceByName("aucunjour");
			}
		} while(false);

		return mErrors;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The private constructor reads these values back in exactly this order; the boolean
		// travels as 1 or 0.
		dest.writeInt(mMisting ? 1 : 0);
		dest.writeInt(mSpan);
		dest.writeInt(mInterval);
		dest.writeInt(mRunningDays);
		dest.writeInt(mMistingState);
		dest.writeTypedArray(mStartEnds, flags);
	}

	public static final Parcelable.Creator<MistingData> CREATOR
	= new Parcelable.Creator<MistingData>() {

		@Override
		public MistingData createFromParcel(Parcel in) {
			return new MistingData(in);
		}

		@Override
		public MistingData[] newArray(int size) {
			return new MistingData[size];
		}
	};

	private MistingData(Parcel in){;
		mMisting = in.readInt() == 1;
		mSpan = in.readInt();
		mInterval = in.readInt();
		mRunningDays = in.readInt();
		mMistingState = in.readInt();
		// The array is sized before readTypedArray, which needs the length to match the eight
		// entries that were written.
		mStartEnds = new IrrigationStartEnd[8];
		in.readTypedArray(mStartEnds, IrrigationStartEnd.CREATOR);
	}

	//JSON
	public JSONObject jsonEncode(JSONObject jo)
		{
		try {	
			// A JSONException is rethrown wrapped in a RuntimeException, unlike jsonDecode, which
			// swallows it. The same object is returned.
			jo.put(JSON_CTES_MISTING, mMisting ? 1 : 0);
			jo.put(JSON_CTES_SPAN, mSpan);
			jo.put(JSON_CTES_INTERVAL, mInterval);			
			jo.put(JSON_CTES_RUNNINGDAYS, mRunningDays);	
			jo.put(JSON_CTES_MISTINGSTATE, mMistingState);	

			JSONArray ja = new JSONArray();

			for (int i = 0; i < mStartEnds.length; ++i) {
				ja.put(mStartEnds[i].jsonEncode());
			}
			jo.put(JSON_CTES_STARTENDS, ja);
			return jo;
		} catch (JSONException je) {
			throw new RuntimeException(je);
		}
	}
	
	public void jsonDecode(JSONObject jo)
		{
		try {
			// Any nonzero value counts as on. Events decode into the existing objects by position,
			// so the array needs at least eight entries; a shorter one throws, is caught, and
			// leaves the later events unchanged.
			mMisting = ((jo.getInt(JSON_CTES_MISTING) != 0) ? true : false);
			mSpan = jo.getInt(JSON_CTES_SPAN);
			mInterval = jo.getInt(JSON_CTES_INTERVAL);
			mRunningDays = jo.getInt(JSON_CTES_RUNNINGDAYS);
			mMistingState = jo.getInt(JSON_CTES_MISTINGSTATE);
			JSONArray ja = jo.getJSONArray(JSON_CTES_STARTENDS);
			for (int i = 0; i < mStartEnds.length; ++i) {
				final IrrigationStartEnd startEnd = mStartEnds[i];
				startEnd.jsonDecode((JSONObject)ja.get(i));
			}
		} catch (JSONException e) {
		}
		}
}
