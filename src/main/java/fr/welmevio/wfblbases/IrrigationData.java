/*
 * Holds the whole irrigation setup of one controller: an array of stations sized at construction
 * and exactly three programs, with each station pointing at a program by index 0 to 2. The
 * constructor builds every object once, and resetAll returns them to defaults, giving each station
 * a numbered default name. isReset checks for that same state, names included. copyFieldsTo and
 * isProgramDifferent walk both arrays pairwise against another instance, while jsonEncode and
 * jsonDecode map the arrays onto "valves" and "programs" JSON arrays. CheckConsistency reads the
 * stations to find programs that are in use but cannot run.
 */
package fr.welmevio.wfblbases;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationData
{
    /**
     * Stations in index order; a station's position gives its default name, e.g. index 0 gets the
     * "station" resource string followed by " 1".
     */
    public IrrigationStation[]	mStations;
    /**
     * Always three entries once constructed; several loops below hard-code 3 instead of using the
     * length.
     */
    public IrrigationProgram[]	mPrograms;


    public IrrigationData(int nbStations_)
    {
        mStations = new IrrigationStation[nbStations_];

        for(int i = 0; i < mStations.length; ++i)
            mStations[i] = new IrrigationStation();

        mPrograms = new IrrigationProgram[3];

        for(int i = 0; i < 3; ++i)
            mPrograms[i] = new IrrigationProgram();

        // Called last so that the names, which depend on each index, are set only after every
        // station object exists.
        resetAll();
    }

    public void resetAll()
    {
        for(int i = 0; i < 3; ++i)
        {
            mPrograms[i].resetAll();
        }

        for(int i = 0; i < mStations.length; ++i)
        {
            mStations[i].resetAll();
            // Default name is the string for resource name "station" followed by the 1-based
            // index, e.g. index 2 gives that word plus " 3".
            String sDefaultName = String.format("%s %d", ApplicationStringSingleton.getStringResourceByName("station"),i+1);
            mStations[i].setName(sDefaultName);
        }
    }


    public boolean isReset()
    {
        for(int i = 0; i < 3; ++i)
        {
            if(!mPrograms[i].isReset())
                return false;
        }

        for(int i = 0; i < mStations.length; ++i)
        {
            if(!mStations[i].isReset())
                return false;
            // A renamed station counts as changed even when its program and duration are defaults,
            // because its name must equal this same formatted default.
            String sDefaultName = String.format("%s %d", ApplicationStringSingleton.getStringResourceByName("station"),i+1);
            if(!sDefaultName.equals(mStations[i].getName()))
                return false;
        }

        return true;
    }


    /**
     * dest_ must have at least as many stations as this instance; stations are copied through the
     * destination's setters, programs field by field.
     */
    public void copyFieldsTo(IrrigationData dest_)
    {
        for(int i = 0; i < mStations.length; ++i)
        {
            mStations[i].copyFieldsToValve(dest_.mStations[i]);
        }
        for(int i = 0; i < 3; ++i)
        {
            mPrograms[i].copyFieldsToProgram(dest_.mPrograms[i]);
        }
    }


    /**
     * Returns an empty string when the data is in its reset state or when no problem is found;
     * otherwise the messages are appended one after another.
     */
    public String CheckConsistency(Context ctx_)
    {
        String Errors="";
        // Bit n is set when program n (0 to 2) is used by a station with a positive duration and
        // has no start time; mask_Programs_No_Day does the same for a personalised cycle with no
        // weekday bit.
        int mask_Programs_No_StartTime = 0;
        int mask_Programs_No_Day = 0;

        if(!this.isReset())
        {
            int total_durations=0;
            for(int i=0;i<this.mStations.length;i++)
            {
                IrrigationStation valve=this.mStations[i];
                int duration=valve.getDuration();
                if(duration>0)
                {
                    IrrigationProgram pgm=this.mPrograms[valve.getPgm()];
                    // Start times stay sorted with empty slots (-1) at the end, so an empty first
                    // slot means the program has no start time at all.
                    if(pgm.getStartTimeAtIndex(0)<0)
                    {
                        mask_Programs_No_StartTime|=(1<<valve.getPgm());
                    }
                    if(pgm.getCycle()==IrrigationProgram.EPGMCYCLEPERSONNALISE
                       &&pgm.getWeekDays()==0)
                    {

                        mask_Programs_No_Day|=(1<<valve.getPgm());
                    }
                }
                // Durations are summed over all stations, so the no-duration message appears only
                // when every station has 0.
                total_durations+=duration;
            }
            if(total_durations==0)
            {
                Errors+="Aucune dur\u00e9e";// no_duration_defined
            }

            for(int i=0;i<this.mPrograms.length;i++)
            {
                if(((1<<i)&mask_Programs_No_StartTime)!=0)
                {
                    // 65+i turns the program index into a letter: program 0 is 'A' and program 2
                    // is 'C'. Example: one station with duration 10 on program 1 whose first start
                    // time is -1 sets mask bit 2, and this adds the message ending in 'B'.
                    Errors+=String.format("Ce programme n'a aucun start-times %c",65+i);
                }
                if(((1<<i)&mask_Programs_No_Day)!=0)
                {
                    Errors+=String.format("Ce programme n'a aucun jour d\u00e9fini: %c",65+i);
                }
             }
        }
        return Errors;
    }


    public boolean isProgramDifferent(IrrigationData cmp_)
    {
        // A different station count alone makes the data different; the program arrays are not
        // length-checked because both hold three.
        if(this.mStations.length != cmp_.mStations.length)
            return true;

        for(int i = 0; i < this.mStations.length; ++i)
        {
            if(this.mStations[i].isDifferent((cmp_.mStations[i])))
                return true;
        }
        for(int i = 0; i < this.mPrograms.length; ++i)
        {
            if(this.mPrograms[i].isDifferent((cmp_.mPrograms[i])))
                return true;
        }
        return false;
    }


    public void jsonEncode(JSONObject jo)
    {
        try {
            JSONObject j;
            JSONArray valvesArray = new JSONArray();
            for (int i = 0; i < mStations.length; ++i) {
                j = mStations[i].jsonEncode();
                valvesArray.put(j);
            }
            jo.put(JSON_CTES_VALVES, valvesArray);

            JSONArray programsArray = new JSONArray();
            for (int i = 0; i < 3; ++i) {
                j = mPrograms[i].jsonEncode();
                programsArray.put(j);
            }
            jo.put(JSON_CTES_PROGRAMS, programsArray);

        }
        catch(JSONException je)
        {
            throw new RuntimeException(je); //jamais
        }
    }


    /**
     * A missing "valves" key throws before anything is touched, leaving this object unchanged. A
     * missing "programs" key leaves the stations decoded and the programs as they were. Exceptions
     * are swallowed, so the caller gets no signal of a partial decode.
     */
    public void jsonDecode(JSONObject jo)
    {
        try {
            JSONObject j;
            JSONArray valvesArray = jo.getJSONArray(JSON_CTES_VALVES);

            // Stations are reset first, so a station absent from a shorter JSON array ends at
            // defaults with an empty name rather than keeping older values; JSON entries beyond
            // the array length are ignored.
            for (int i = 0; i < mStations.length; ++i)
                mStations[i].resetAll(); //sinon recycle du précédent inter....

            for (int i = 0; i < valvesArray.length() && i<mStations.length; ++i) {
                j = valvesArray.getJSONObject(i);
                mStations[i].jsonDecode(j);
            }

            JSONArray programsArray = jo.getJSONArray(JSON_CTES_PROGRAMS);
            for (int i = 0; i < 3; ++i) //sinon recycle du précédent inter....
                mPrograms[i].resetAll();

            for (int i = 0; i < programsArray.length() && i<3; ++i) {
                j = programsArray.getJSONObject(i);
                mPrograms[i].jsonDecode(j);
            }

        } catch (JSONException je) {

        }
    }

    private static final String JSON_CTES_VALVES="valves";
    private static final String JSON_CTES_PROGRAMS="programs";
}
