/*
 * Models one watering program: a cycle code, a seven-bit weekday mask, period settings, a water
 * budget from 0 to 200, up to eight start times kept sorted with -1 in empty slots, and three
 * communication date fields. Three string lists hold per-cycle keys, per-cycle titles and per-day
 * titles; their indexes match the cycle constants and weekday bits. resetAll defines the default
 * state that isReset tests. copyFieldsToProgram, isDifferent, the JSON methods and the Parcelable
 * methods handle only the scheduling fields, not the communication date or the string lists.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationProgram implements Parcelable
{
    /**
     * Cycle codes double as indexes into mCycleTypes and mCycleTitles, so the list order in the
     * constructor must match them.
     */
    public static final int EPGMCYCLEPERSONNALISE  = 0;
    public static final int EPGMCYCLEJOURSPAIRS    = 1;
    public static final int EPGMCYCLEJOURSIMPAIRS  = 2;
    public static final int EPGMCYCLEJOURSIMPAIRS31= 3;
    public static final int EPGMCYCLEPERIODIQUE    = 4;

    private ArrayList<String>   mCycleTypes;
    private ArrayList<String>   mDayTitles;
    private ArrayList<String>   mCycleTitles;

    private int                 mCycle;
    /**
     * A set bit i means mDayTitles entry i is active: bit 0 is "Lu" and bit 6 is "Di"; 127 sets
     * all seven.
     */
    private int                 mWeekDays;
    private int                 mSynchroDay;
    private int                 mPeriodLength;
    private int                 mWaterBudget;
    /**
     * Eight slots, ascending, with filled slots first and -1 in every unused slot after them;
     * getNbStartTimes and the empty-first-slot test in IrrigationData rely on this layout.
     */
    private int                 mStartTimes[];
    private int                 mCommunicationJour;
    private int                 mCommunicationMois;
    private int                 mCommunicationAn;


    public IrrigationProgram()
    {
        mCycleTypes = new ArrayList<String>();
        mCycleTypes.add("perso");
        mCycleTypes.add("pairs");
        mCycleTypes.add("impairs");
        mCycleTypes.add("impairs 31");
        mCycleTypes.add("periodique");

        mDayTitles  = new ArrayList<String>();
        mDayTitles.add("Lu");
        mDayTitles.add("Ma");
        mDayTitles.add("Me");
        mDayTitles.add("Je");
        mDayTitles.add("Ve");
        mDayTitles.add("Sa");
        mDayTitles.add("Di");

        mCycleTitles= new ArrayList<>();
        mCycleTitles.add("perso");
        mCycleTitles.add("pairs");
        mCycleTitles.add("impairs");
        mCycleTitles.add("impairs31");
        mCycleTitles.add("periodique");

        // Allocated before resetAll, which fills every slot with -1.
        mStartTimes = new int[8];
        resetAll();
    }

    public void resetAll()
    {
        mCycle                  = 0;
        mWeekDays               = 127;
        mSynchroDay             = 0;
        mPeriodLength           = 1;
        mWaterBudget            = 100;

        for(int i=0;i<8;i++)
            mStartTimes[i] = -1;

        mCommunicationJour      = 1;
        mCommunicationMois      = 1;
        mCommunicationAn        = 14; //2014
    }


    /**
     * Ignores the communication date fields, so a program with only those changed still counts as
     * reset.
     */
    public boolean isReset()
    {
        if(    mCycle == 0
                && mWeekDays == 127
                && mSynchroDay == 0
                && mPeriodLength == 1
                && mWaterBudget == 100)
        {
            for(int i = 0; i < 8; ++i)
            {
                if(mStartTimes[i] != -1)
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the field itself, so changes a caller makes to the list alter this program's
     * lookups.
     */
    public ArrayList<String>
    getCycleTypes()
    {
        return mCycleTypes;
    }


    public ArrayList<String>
    getCycleTitles()
    {
        return mCycleTitles;
    }


    public ArrayList<String>
    getDayTitles()
    {
        return mDayTitles;
    }


    public void
    setCycleTypes(ArrayList<String> cycleTypes)
    {
        mCycleTypes = cycleTypes;
    }


    public void
    setCycleTitles(ArrayList<String> cycleTitles)
    {
        mCycleTitles = cycleTitles;
    }


    public void
    setDayTitles(ArrayList<String> dayTitles)
    {
        mDayTitles = dayTitles;
    }


    /**
     * Keys and titles differ only for code 3 ("impairs 31" against "impairs31"), so pick the list
     * that matches its consumer.
     */
    public String getCycleType()
    {
        return mCycleTypes.get(mCycle);
    }


    public String getCycleName()
    {
        return mCycleTitles.get(mCycle);
    }


    public int getCycle()
    {
        return mCycle;
    }


    /**
     * Codes at or above the title count are ignored, and the old cycle is kept.
     */
    public void setCycle(int cycle)
    {
        if(cycle < mCycleTitles.size())
        {
            mCycle = cycle;
        }
    }


    public int getWeekDays()
    {
        return mWeekDays;
    }


    public void setWeekDays(int weekDays)
    {
        mWeekDays = weekDays;
    }


    public int getSynchroDay()
    {
        return mSynchroDay;
    }


    public void setSynchroDay(int synchroDay)
    {
        mSynchroDay = synchroDay;
    }


    public int getPeriodLength()
    {
        return mPeriodLength;
    }


    public void setPeriodLength(int periodLength)
    {
        mPeriodLength = periodLength;
    }


    /**
     * Counts slots up to the first -1; this equals the number of start times only because entries
     * stay packed at the front. For example, {300, 450, -1, ...} gives 2 and a full array gives 8.
     */
    public int getNbStartTimes()
    {
        int nb;

        for(nb = 0; nb < 8; ++nb)
        {
            if(mStartTimes[nb] == -1)
                break;
        }
        return nb;
    }


    public int[] getStartTimes()
    {
        return mStartTimes;
    }


    /**
     * Stores the caller's array itself; other methods index it up to 7, so it needs at least eight
     * entries.
     */
    public void setStartTimes(int[] st)
    {
        mStartTimes = st;
    }


    /**
     * Ignores idx of 8 or more and st of 1440 or more. Passing -1 removes the slot at idx by
     * shifting later entries down one and clearing the last slot; any other value overwrites the
     * slot and then re-sorts the whole array.
     */
    public void setStartTimeAtIndex(int idx, int st)
    {
        if(idx < 8
                && st < 1440)
        {
            if(st == -1)
            {
                for(int i = idx; i < 8 - 1; ++i)
                {
                    mStartTimes[i] = mStartTimes[i+1];
                }

                mStartTimes[8 - 1] = -1;
            }
            else
            {
                mStartTimes[idx] = st;

                //Sort from end to begin for bubble sort
                for(int j = 8 - 1; j > 0; --j)
                {
                    for(int i = 0; i < j; ++i)
                    {
                        // Empty slots compare as 0xffff so they sort after every real time, then
                        // are written back as -1. Example: {300, 600, -1, ...} with idx 2 set to
                        // 450 becomes {300, 600, 450, -1, ...}, and the sort gives {300, 450, 600,
                        // -1, ...}.
                        int st1 = (mStartTimes[i] == -1) ? 0xffff : mStartTimes[i];
                        int st2 = (mStartTimes[i+1] == -1) ? 0xffff : mStartTimes[i+1];
                        if(st1 > st2)
                        {
                            mStartTimes[i] = (st2 == 0xffff) ? -1 : st2;
                            mStartTimes[i+1] = (st1 == 0xffff) ? -1 : st1;
                        }
                    }
                }
            }
        }
    }


    public int getStartTimeAtIndex(int idx)
    {
        // An out-of-range idx returns -1, the same value as an empty slot.
        int nNewStartTime = -1;

        if(idx < 8)
            nNewStartTime =  mStartTimes[idx];

        return nNewStartTime;
    }


    /**
     * Values outside 0 to 200 are ignored, keeping the previous budget.
     */
    public void setWaterBudget(int newWaterBudget)
    {
        if(newWaterBudget >= 0
                && newWaterBudget <= 200)
            mWaterBudget = newWaterBudget;
    }

    public int getWaterBudget()
    {
        return mWaterBudget;
    }


    /**
     * Exact, case-sensitive match against mCycleTypes; an unknown type leaves mCycle unchanged.
     */
    public void setCycleViaType(String type)
    {
        for(int i=0;i<mCycleTypes.size();i++)
        {
            if(type.equals(mCycleTypes.get(i)))
            {
                mCycle=i;
                break;
            }
        }
    }


    /**
     * Only adds a bit and never clears one, so after resetAll (all seven bits set) it changes
     * nothing until the mask is cleared, e.g. with setWeekDays(0). Matching ignores case: "ma"
     * sets bit 1 (value 2).
     */
    public void setWeekdayViaTitle(String wd)
    {
        int nMask = 1;
        for(int i = 0; i < mDayTitles.size(); ++i)
        {
            if(wd.equalsIgnoreCase(mDayTitles.get(i)))
            {
                mWeekDays |= nMask;
                break;
            }
            nMask <<= 1;
        }
    }


    public int getCommunicationJour()
    {
        return mCommunicationJour;
    }


    public void setCommunicationJour(int CommunicationJour)
    {
        mCommunicationJour = CommunicationJour;
    }


    public int getCommunicationMois()
    {
        return mCommunicationMois;
    }


    public void setCommunicationMois(int CommunicationMois)
    {
        mCommunicationMois = CommunicationMois;
    }


    public int getCommunicationAn()
    {
        return mCommunicationAn;
    }


    public void setCommunicationAn(int CommunicationAn)
    {
        mCommunicationAn = CommunicationAn;
    }


    /**
     * Copies the scheduling fields, and the start-time values into p's existing array; p keeps its
     * own communication date and string lists.
     */
    public void copyFieldsToProgram(IrrigationProgram p)
    {
        p.mCycle                = mCycle;
        p.mWeekDays             = mWeekDays;
        p.mSynchroDay           = mSynchroDay;
        p.mPeriodLength         = mPeriodLength;
        p.mWaterBudget          = mWaterBudget;

        for(int i = 0; i < 8; ++i)
            p.mStartTimes[i]    = mStartTimes[i];
    }


    /**
     * Weekdays are compared only when this program's cycle is personalised, and period length and
     * synchro day only when it is periodic, so two even-day programs with different masks count as
     * equal. Start times are compared slot by slot, which works because both arrays stay sorted.
     */
    public boolean isDifferent(IrrigationProgram p)
    {
        if(    p.mCycle == mCycle
                && p.mWaterBudget == mWaterBudget
                && (mCycle != IrrigationProgram.EPGMCYCLEPERSONNALISE || p.mWeekDays == mWeekDays)
                && (mCycle != IrrigationProgram.EPGMCYCLEPERIODIQUE || (p.mPeriodLength == mPeriodLength && p.mSynchroDay == mSynchroDay)))
        {
            for(int i = 0; i < 8; ++i)
            {
                if(p.mStartTimes[i] != mStartTimes[i])
                    return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Writes all eight start-time slots, including the -1 entries, so jsonDecode can read indexes
     * 0 to 7 back.
     */
    public JSONObject jsonEncode()
    {
        JSONObject jo=new JSONObject();
        try {
            jo.put(JSON_CTES_CYCLE,mCycle);
            jo.put(JSON_CTES_WEEKDAYS,mWeekDays);
            jo.put(JSON_CTES_SYNCHRODAY,mSynchroDay);
            jo.put(JSON_CTES_PERIODLENGTH,mPeriodLength);
            jo.put(JSON_CTES_WB,mWaterBudget);

            JSONArray ja=new JSONArray();
            for(int i=0;i<8;i++)
            {
               ja.put(mStartTimes[i]);
            }
            jo.put(JSON_CTES_ST,ja);
        }
        catch(JSONException je)
        {
            //jamais
        }
        return jo;
    }

    /**
     * Assigns fields in order without range checks. A missing key, or a start-time array shorter
     * than eight, throws; the exception is swallowed, leaving earlier fields decoded and later
     * ones as they were.
     */
    public void jsonDecode(JSONObject jo)
    {
            try {
                mCycle=jo.getInt(JSON_CTES_CYCLE);
                mWeekDays=jo.getInt(JSON_CTES_WEEKDAYS);
                mSynchroDay=jo.getInt(JSON_CTES_SYNCHRODAY);
                mPeriodLength=jo.getInt(JSON_CTES_PERIODLENGTH);
                mWaterBudget=jo.getInt(JSON_CTES_WB);
                JSONArray ja=jo.getJSONArray(JSON_CTES_ST);
                for(int i=0;i<8;i++)
                    mStartTimes[i]=ja.getInt(i);
            }
            catch(JSONException je)
            {
            }
    }

    //JSON Fields
    private static final String JSON_CTES_CYCLE="Cycle";
    private static final String JSON_CTES_WEEKDAYS="WeekDays";
    private static final String JSON_CTES_SYNCHRODAY="SynchroDay";
    private static final String JSON_CTES_PERIODLENGTH="PeriodLength";
    private static final String JSON_CTES_WB="WaterBudget";
    private static final String JSON_CTES_ST="StartTimes";


    //Parcelable management
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeInt(mCycle);
        out.writeInt(mWeekDays);
        out.writeInt(mSynchroDay);
        out.writeInt(mPeriodLength);
        out.writeInt(mWaterBudget);
        // The order of writes must match the reads in the Parcel constructor; the string lists and
        // communication date are not written.
        out.writeIntArray(mStartTimes);
    }

    public static final Parcelable.Creator<IrrigationProgram> CREATOR
            = new Parcelable.Creator<IrrigationProgram>()
    {
        public IrrigationProgram createFromParcel(Parcel in) {
            return new IrrigationProgram(in);
        }

        public IrrigationProgram[] newArray(int size) {
            return new IrrigationProgram[size];
        }
    };

    /**
     * Reads into an eight-slot array, so the array that was written must also have eight entries;
     * the string lists and communication fields are not read from the parcel.
     */
    private IrrigationProgram(Parcel in)
    {

        mCycle = in.readInt();
        mWeekDays = in.readInt();
        mSynchroDay = in.readInt();
        mPeriodLength = in.readInt();
        mWaterBudget = in.readInt();
        mStartTimes = new int[8];
        in.readIntArray(mStartTimes);
    }

}
