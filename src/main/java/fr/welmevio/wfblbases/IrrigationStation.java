/*
 * Holds one station's name, the index of the program it follows, and its watering duration. The
 * setters turn out-of-range values into 0, and copyFieldsToValve copies through them, while
 * jsonDecode and the Parcel constructor assign what they read directly. resetAll defines the
 * default that isReset checks, and isReset ignores the name.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationStation implements Parcelable
{
    private String              mName;
    /**
     * Program index from 0 to 2 when set through setPgm.
     */
    private int                 mPgm;
    private int                 mDuration;


    public String getName()
    {
        return mName ;
    }
    public void setName(String _sName)
    {
        mName =_sName ;
    }

    public int getPgm()
    {
        return mPgm;
    }

    /**
     * Values of 3 or more fall back to program 0 rather than being ignored.
     */
    public void setPgm(int value)
    {
        if(value < 3)
            this.mPgm = value;
        else
            mPgm = 0;
    }

    public int getDuration()
    {
        return mDuration;
    }

    /**
     * Accepts 0 to 720; any other value, e.g. 900 or -5, sets 0.
     */
    public void setDuration(int value)
    {
        if(value >= 0 && value <= 720)
            this.mDuration = value;
        else
            mDuration = 0;
    }


    public IrrigationStation()
    {
        resetAll();
    }


    public void resetAll()
    {
        mName         = "";
        mPgm          = 0;
        mDuration     = 0;
    }


    /**
     * The name is not checked here; IrrigationData.isReset tests it separately against the default
     * name.
     */
    public boolean isReset()
    {
        return (    mPgm == 0
                && mDuration == 0);
    }


    public void copyFieldsToValve(IrrigationStation v)
    {
        // Pgm and duration go through the target's setters, so a value decoded out of range is
        // normalised in the copy, e.g. duration 900 arrives as 0.
        v.mName         = new String(mName);
        v.setPgm(mPgm);
        v.setDuration(mDuration);
    }


    /**
     * Name comparison is exact and case-sensitive.
     */
    public boolean isDifferent(IrrigationStation v)
    {
        if(    !mName.equals(v.mName)
                || v.mPgm != mPgm
                || v.mDuration != mDuration)
        {
            return true;
        }
        return false;
    }


    public JSONObject jsonEncode()
    {
        JSONObject jo=new JSONObject();
        try {
            jo.put(JSON_CTES_NAME,mName);
            jo.put(JSON_CTES_PGM,mPgm);
            jo.put(JSON_CTES_DURATION,mDuration);
        }
        catch(JSONException je)
        {
            //jamais
        }
        return jo;
    }

    /**
     * A missing key throws and is swallowed, so fields after it keep their values; no range checks
     * are applied.
     */
    public void jsonDecode(JSONObject jo)
    {
            try {
                mName=jo.getString(JSON_CTES_NAME);
                mPgm=jo.getInt(JSON_CTES_PGM);
                mDuration=jo.getInt(JSON_CTES_DURATION);
            }
            catch(JSONException je)
            {
            }
    }

    //JSON Fields
    private static final String JSON_CTES_NAME="Name";
    private static final String JSON_CTES_PGM="Pgm";
    private static final String JSON_CTES_DURATION="Duration";


    //Parcelable management
    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeString(mName);
        out.writeInt(mPgm);
        out.writeInt(mDuration);
    }


    public static final Parcelable.Creator<IrrigationStation> CREATOR
            = new Parcelable.Creator<IrrigationStation>()
    {
        public IrrigationStation createFromParcel(Parcel in) {
            return new IrrigationStation(in);
        }

        public IrrigationStation[] newArray(int size) {
            return new IrrigationStation[size];
        }
    };


    private IrrigationStation(Parcel in)
    {
        mName = in.readString();
        mPgm = in.readInt();
        mDuration = in.readInt();
    }
}
