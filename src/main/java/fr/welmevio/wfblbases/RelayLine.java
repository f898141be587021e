/*
 * Holds one relay line: a number, an editable name, a random flag and eight RelaySlot entries.
 * Reset, copy and comparison walk the slots by index and hand each pair to the matching RelaySlot
 * method, so slot 0 meets slot 0 and so on. JSON and Android parcelling carry the same four
 * values, and each reader fills slot objects that already exist.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelayLine implements Parcelable
{
    private int  mNumber;
    private String mName;
    private boolean mRandom;
    /**
     * Created with eight entries. The JSON and copy code index 0 to 7 directly, while the
     * comparisons loop over this array's length against the other line's array.
     */
    public RelaySlot[] mSlots;
    private static final String JSON_CTES_NUMBER = "Number";
    private static final String JSON_CTES_RANDOM = "Random";
    private static final String JSON_CTES_NAME = "Name";
    private static final String JSON_CTES_SLOTS = "Slots";

    public RelayLine(int number)
    {
        mNumber = number;
        mName = defaultName();
        mRandom = false;
        mSlots = new RelaySlot[8];
        for(int i=0;i<8;i++)
        {
            mSlots[i] = new RelaySlot();
        }
    }
    /**
     * Yields the name of a fresh or reset line; for example, number 3 gives "ligne 3". isReset
     * compares against it, so changing the format changes which lines count as reset.
     */
    protected String defaultName()
    {
        return String.format("ligne %d",mNumber);
    }
    public void doReset()
    {
        mRandom = false;
        mName = defaultName();
        for(RelaySlot s : mSlots)
            s.doReset();

    }
    public boolean isReset()
    {
        if(mRandom || !(mName.equals(defaultName())))
            return false;
        for(RelaySlot s : mSlots)
            if(!s.isReset())
                return false;
        return true;
    }
    public int getNumber() {return mNumber;}
    public String getName() {return mName;}
    public void setName(String newName) {mName = newName;}
    public boolean isRandom() {return mRandom;}
    public void setRandom(boolean random) {mRandom = random;}

    /**
     * The target keeps its own number and slot objects and receives only their contents. An empty
     * name is skipped, so the target keeps its old name.
     */
    public void copyFieldsTo(RelayLine to)
    {
        to.setRandom(mRandom);
        if(!mName.isEmpty())
            to.setName(mName);
        for(int i=0;i<8;i++)
        {
            mSlots[i].copyFieldsTo(to.mSlots[i]);
        }
    }
    /**
     * Line numbers are not compared, so two lines with different numbers but equal flag, name and
     * slots are not different.
     */
    public boolean isDifferent(RelayLine orgWire)
    {
        if(mRandom!=orgWire.isRandom())
            return true;
        if(!mName.equals(orgWire.getName()))
            return true;
        for(int i=0;i<mSlots.length;i++)
            if(mSlots[i].isDifferent(orgWire.mSlots[i]))
                return true;
        return false;
    }
    public boolean isNameDifferent(RelayLine orgWire)
    {
        return !mName.equals(orgWire.getName());
    }
    public boolean areSlotsDifferent(RelayLine orgWire)
    {
        for(int i=0;i<mSlots.length;i++)
            if(mSlots[i].isDifferent(orgWire.mSlots[i]))
                return true;
        return false;
    }

    /**
     * Orders slots by their first time value and puts slots whose two values are both -1 last. For
     * example, first values 600, unset, 480 become 480, 600, unset. Collections.sort is stable, so
     * equal first values keep their relative order, and the second value only decides whether a
     * slot is unset.
     */
    public void sortSlots()
    {
        ArrayList<RelaySlot> toSort = new ArrayList<RelaySlot>();
        for(int i=0;i<mSlots.length;i++)
        {
            toSort.add(mSlots[i]);
        }
        Collections.sort(toSort, new Comparator<Object>() {
                    public int compare(Object o1, Object o2)
                    {
                        // These one-element arrays act as out-parameters: getTime writes its two
                        // values into index 0.
                        int[] f1 = new int[1];
                        int[] u1 = new int[1];
                        int[] f2 = new int[1];
                        int[] u2 = new int[1];
                        ((RelaySlot)o1).getTime(f1,u1);
                        ((RelaySlot)o2).getTime(f2,u2);
                        int rc=0;
                        // both unset
                        if( f1[0]==-1 && u1[0]==-1 && f2[0]==-1 && u2[0]==-1)
                            rc=0;
                        // unset slots go last
                        else if(f1[0]==-1 && u1[0]==-1)
                            rc=1;
                        // unset slots go last
                        else if(f2[0]==-1 && u2[0]==-1)
                            rc=-1;
                        // from
                        else if(f1[0]<f2[0])
                            rc=-1;
                        else if(f1[0]==f2[0])
                            rc=0;
                        else
                            rc=1;
                        return rc;
                    }
                });
        // The same slot objects are written back into this array, and only their positions change.
        for(int i=0;i<mSlots.length;i++)
        {
            mSlots[i] = toSort.get(i);
        }

    }
    public void jsonEncode(org.json.JSONObject jo)
    {
        try
        {
            jo.put(JSON_CTES_NUMBER, mNumber);
            jo.put(JSON_CTES_RANDOM, mRandom ? 1 : 0);
            jo.put(JSON_CTES_NAME, mName);
            JSONArray ja = new JSONArray();
            for (int i = 0; i < 8; i++) {
                JSONObject jSlot = new JSONObject();
                mSlots[i].jsonEncode(jSlot);
                ja.put(jSlot);
            }
            jo.put(JSON_CTES_SLOTS, ja);
        }
        catch(JSONException je)
        {
            throw new RuntimeException(je);
        }


    }
    /**
     * Decodes into the existing slot objects. A missing key or fewer than eight Slots entries
     * raises a JSONException, which is rethrown unchecked, and earlier fields may already have
     * been overwritten by then. An entry that is not an object fails the cast.
     */
    public void jsonDecode(org.json.JSONObject jo)
    {
        try
        {
            mNumber = jo.getInt(JSON_CTES_NUMBER);
            mRandom = jo.getInt(JSON_CTES_RANDOM)!= 0;
            mName = jo.getString(JSON_CTES_NAME);
            JSONArray ja = jo.getJSONArray(JSON_CTES_SLOTS);
            for(int i=0;i<8;i++)
            {
                RelaySlot mS = mSlots[i];
                mS.jsonDecode((JSONObject)ja.get(i));
            }
        }
        catch(JSONException je)
        {
            throw new RuntimeException(je);
        }

    }

    public static final Parcelable.Creator<RelayLine> CREATOR = new Parcelable.Creator<RelayLine>()
    {
        public RelayLine createFromParcel(Parcel in)
        {
            return new RelayLine(in);
        }

        public RelayLine[] newArray(int size)
        {
            return new RelayLine[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * A Parcel is read in sequence, so this order (flag, name, number, slots) must match the
     * private constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mRandom?1:0);
        dest.writeString(mName);
        dest.writeInt(mNumber);
        dest.writeTypedArray(mSlots, flags);
    }

    /**
     * Creates the eight slots before the call, so that readTypedArray has an array of the written
     * length to fill.
     */
    private RelayLine(Parcel in)
    {
        mRandom = in.readInt()==1;
        mName = in.readString();
        mNumber	 = in.readInt();
        mSlots = new RelaySlot[8];
        for(int i=0;i<8;i++)
        {
            mSlots[i] = new RelaySlot();
        }
        in.readTypedArray(mSlots, RelaySlot.CREATOR);
    }

}
