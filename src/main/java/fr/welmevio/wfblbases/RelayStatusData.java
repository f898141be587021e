/*
 * Tracks the status of four relay lines in parallel arrays indexed 0 to 3: state, time left, ON
 * time and origin. For an index outside that range, getters return 0 and setters do nothing, so a
 * 0 result can also mean a bad index.
 */
package fr.welmevio.wfblbases;

public class RelayStatusData
{
    public int[] mLineState;
    public int[] mTimeLeft;
    public int[] mONTime;
    public int[] mOrigine;
    private static final String JSON_CTES_WIRESTATE  = "WireState";
    private static final String JSON_CTES_TIMELEFT  = "TimeLeft";
    private static final String JSON_CTES_ONDURATION  = "OnDuration";

    public RelayStatusData()
    {
        mLineState = new int[4];
        mTimeLeft = new int[4];
        mONTime = new int[4];
        mOrigine = new int[4];
        for (int i = 0; i < 4;i++)
        {
            mLineState[i] = 0;
            mTimeLeft[i] = 0;
            mONTime[i] = 0 ;
            mOrigine[i]=0;
        }
    }
    /**
     * Only state and time left are cleared; ON time and origin survive. isReset checks the same
     * two arrays.
     */
    public void doReset()
    {
        for (int i = 0; i < 4;i++)
        {
            mLineState[i]=0;
            mTimeLeft[i]=0;
        }
    }
    public boolean isReset()
    {
        // Test state and TIMELEFT
        for (int i = 0; i < 4;i++)
        {
            if(mLineState[i]!=0 || mTimeLeft[i]!=0)
                return false;
        }

        return true;

    }
    public int getState(int index)
    {
        if (index<0 ||index>3)
            return 0;

        return mLineState[index];
    }
    /*
    ** pour setter le status d'une ligne de relaise
    ** en lui passant en parametre tous ce qu'il lui faut pour determiner son role
    */
    public void setState(int index, int state, int origin, int timeleft)
    {
        // Only states 0, 1 and 2 are stored, and any other state leaves both state and time left
        // unchanged. State 0 forces time left to 0: setState(2, 0, 1, 30) stores state 0, time
        // left 0 and origin 1. Origin is checked on its own, so a rejected state can still update
        // it.
        if (index<0 ||index>3)
            return;

        // gestion de status de la ligne du relais
        if (state == 0 || state == 1 || state == 2)
        {
            mLineState[index] = state;
            if (state==0)
                mTimeLeft[index] = 0;
            else
                mTimeLeft[index] = timeleft;

        }

        // d'ou vien l'action ?
        if (origin == 0 || origin == 1)
            mOrigine[index] = origin;

    }
    public int getTimeLeft(int index)
    {
        if (index<0 ||index>3)
            return 0;

        return mTimeLeft[index];

    }
    public int getOrigin(int index)
    {
        if (index<0 ||index>3)
            return 0;

        return mOrigine[index];

    }
    public void setONTime(int index,int onTime)
    {
        if (index<0 ||index>3)
            return;

        // Values above 24*60 = 1440 are ignored, and the previous ON time is kept.
        if(onTime<=(24)*(60))
            mONTime[index]=onTime;
    }
    public int getONTime(int index)
    {
        if (index<0 ||index>3)
            return 0;

        return mONTime[index];
    }
    /**
     * Compares every state, but ON times only where this object's state is 1. Time left and origin
     * never count, so two lines in state 2 with different ON times are not different.
     */
    public boolean isProgramDifferent(RelayStatusData toCmp)
    {
        if(mLineState.length!=toCmp.mLineState.length)
            return true;

        if(mONTime.length!=toCmp.mONTime.length)
            return true;

        for(int i=0;i<mLineState.length;i++)
            if(mLineState[i]!=toCmp.mLineState[i])
                return true;

        for(int i=0;i<mONTime.length;i++)
            if(mLineState[i]==1)
                if(mONTime[i]!=toCmp.mONTime[i])
                    return true;

        return false;

    }
}
