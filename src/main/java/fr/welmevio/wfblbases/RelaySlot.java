/*
 * Holds one relay time slot. setTime and setDays check ranges, and copyFieldsTo goes through them.
 * jsonEncode puts its three keys into the caller's object instead of a new one. jsonDecode and the
 * Parcel constructor assign without any check. getDuration turns the two times into minutes,
 * wrapping past midnight.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One time slot of a relay line: from and until in minutes from midnight and the running days
 * (bit 0 = first day of the week). 1440 (CtesWFBL.REL_TIME_UNUSED) marks an unset time, and
 * 1440/1440 with no days is an empty slot.
 */
public class RelaySlot implements Parcelable
{
    private int mFromTime;
    private int mUptoTime;
    private int mRunningDays;
    private static final String JSON_CTES_FROMTIME = "FromTime";
    private static final String JSON_CTES_UPTOTIME = "UptoTime";
    private static final String JSON_CTES_RUNNINGDAYS = "RunningDays";

    public RelaySlot()
    {
        doReset();
    }
    public void doReset()
    {
        mFromTime = CtesWFBL.REL_TIME_UNUSED;
        mUptoTime = CtesWFBL.REL_TIME_UNUSED;
        mRunningDays = 0;
    }
    public boolean isReset()
    {
        // Either time being unset is enough, so 600/1440 with no days counts as reset.
        return (mFromTime == CtesWFBL.REL_TIME_UNUSED || mUptoTime == CtesWFBL.REL_TIME_UNUSED) && mRunningDays == 0;
    }
    /**
     * A time outside 0..1440 unsets both times.
     */
    public void setTime(int from, int upto)
    {
        // Each time may be 0 to 1440 inclusive, because 1440 is the unset marker. 1441 for either
        // one unsets both.
        if (from < 0 || from > CtesWFBL.REL_TIME_UNUSED || upto < 0 || upto > CtesWFBL.REL_TIME_UNUSED)
        {
            mFromTime = CtesWFBL.REL_TIME_UNUSED;
            mUptoTime = CtesWFBL.REL_TIME_UNUSED;
        }
        else
        {
            mFromTime = from;
            mUptoTime = upto;
        }
    }
    public void getTime(int[] from, int[] upto)
    {
        from[0] = mFromTime;
        upto[0] = mUptoTime;
    }
    /**
     * Minutes from "from" to "until"; an until at or before from runs across midnight, so 22:00 to
     * 02:00 gives 240. An unset time gives 0.
     */
    public int getDuration()
    {
        int d;
        // Equal times take the last branch: 480 to 480 gives 1440 - 0 = 1440, a full day.
        if (mFromTime == CtesWFBL.REL_TIME_UNUSED || mUptoTime == CtesWFBL.REL_TIME_UNUSED)
            d = 0;
        else if (mFromTime < mUptoTime)
            d = mUptoTime - mFromTime;
        else
            d = 24 * 60 - (mFromTime - mUptoTime);
        return d;
    }
    /**
     * A mask above the seven day bits is ignored.
     */
    public void setDays(int days)
    {
        // 1 << 7 = 128, and 127 sets all seven day bits. A mask of 128 or more leaves the current
        // days unchanged.
        if (days < (1 << 7))
            mRunningDays = days;
    }
    public int getDays() {return mRunningDays;}

    public void copyFieldsTo(RelaySlot to)
    {
        // Because the copy goes through the setters, a source mask of 128 or more is not copied,
        // and the destination keeps its previous days.
        to.setTime(mFromTime, mUptoTime);
        to.setDays(mRunningDays);
    }
    public boolean isDifferent(RelaySlot orgSlot)
    {
        int[] tFrom = new int[1];
        int[] tUpto = new int[1];
        orgSlot.getTime(tFrom, tUpto);
        // Compares the raw fields, so any two slots with the same times and days are equal,
        // including empty ones.
        return tFrom[0] != mFromTime || tUpto[0] != mUptoTime || orgSlot.getDays() != mRunningDays;
    }

    public void jsonEncode(JSONObject jo)
    {
        try
        {
            jo.put(JSON_CTES_FROMTIME, mFromTime);
            jo.put(JSON_CTES_UPTOTIME, mUptoTime);
            jo.put(JSON_CTES_RUNNINGDAYS, mRunningDays);
        }
        catch(JSONException je)
        {
            throw new RuntimeException(je);
        }
    }
    /**
     * A missing key throws RuntimeException partway through. Fields read before it keep their new
     * values, so FromTime may be updated while UptoTime is not.
     */
    public void jsonDecode(JSONObject jo)
    {
        try
        {
            mFromTime = jo.getInt(JSON_CTES_FROMTIME);
            mUptoTime = jo.getInt(JSON_CTES_UPTOTIME);
            mRunningDays = jo.getInt(JSON_CTES_RUNNINGDAYS);
        }
        catch(JSONException je)
        {
            throw new RuntimeException(je);
        }
    }

    public static final Parcelable.Creator<RelaySlot> CREATOR = new Parcelable.Creator<RelaySlot>()
    {
        public RelaySlot createFromParcel(Parcel in)
        {
            return new RelaySlot(in);
        }

        public RelaySlot[] newArray(int size)
        {
            return new RelaySlot[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mFromTime);
        dest.writeInt(mUptoTime);
        dest.writeInt(mRunningDays);
    }

    /**
     * The order must match writeToParcel: from, upto, then days.
     */
    private RelaySlot(Parcel in)
    {
        mFromTime = in.readInt();
        mUptoTime = in.readInt();
        mRunningDays = in.readInt();
    }
}
