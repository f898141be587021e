/*
 * Tracks the live running state reported for a controller: an off-state code, whether the current
 * run is manual, which program and station are running, the remaining duration, a sensor alert,
 * and one anomaly flag per station. The anomaly array is sized once in the constructor, and every
 * per-station method checks its index against that size. Two reset methods clear the running
 * fields, one of them also clearing the alert and anomalies. copyFieldsTo pushes everything into
 * another instance through its setters.
 */
package fr.welmevio.wfblbases;

public class IrrigationStatusData
{
    /**
     * Starts at 255, the only value outside 0 to 15 that setOffState accepts.
     */
    private int         mOffState               = 255;
    private boolean     mOrgManuel                  = false;
    /**
     * -1 while no program is running; both resetEnCours methods restore it.
     */
    private int         mEncoursPgm                = -1;
    private int         mEncoursStation             = 0;
    private int         mDureeRestante             = 0;
    private boolean     mSensorAlert               = false;
    private boolean []  mStationAnomaly;


    public int getOffState()
    {
        return mOffState;
    }


    /**
     * Other values are ignored, and the previous state is kept.
     */
    public void setOffState(int offState)
    {
        if((offState >= 0 && offState <= 15) || offState == 255)
        {
            mOffState = offState;
        }
    }


    public boolean getOrgManuel()
    {
        return mOrgManuel;
    }


    public void setOrgManuel(boolean bOrgManuel)
    {
        mOrgManuel = bOrgManuel;
    }


    public int getEncoursPgm()
    {
        return mEncoursPgm;
    }


    public void setEncoursPgm(int encoursPgm)
    {
        mEncoursPgm = encoursPgm;
    }


    public int getEncoursStation()
    {
        return mEncoursStation;
    }


    public void setEncoursStation(int encoursStation)
    {
        mEncoursStation = encoursStation;
    }


    public int getDureeRestante()
    {
        return mDureeRestante;
    }


    public void setDureeRestante(int dureeRestante)
    {
        mDureeRestante = dureeRestante;
    }


    public boolean getSensorAlert()
    {
        return mSensorAlert;
    }


    public void setSensorAlert(boolean sensorAlert)
    {
        mSensorAlert = sensorAlert;
    }


    public boolean hasAnomaly()
    {
        boolean bAnomaly = false;
        for(int i = 0; i < mStationAnomaly.length; ++i)
        {
            if(mStationAnomaly[i])
            {
                bAnomaly = true;
                break;
            }
        }
        return bAnomaly;
    }


    /**
     * An index at or past the station count reads as false instead of throwing.
     */
    public boolean getStationAnomaly(int iStation)
    {
        if(iStation < mStationAnomaly.length)
            return mStationAnomaly[iStation];
        return false;
    }


    public void setStationAnomaly(int iStation, boolean anomaly)
    {
        if(iStation < mStationAnomaly.length)
            mStationAnomaly[iStation] = anomaly;
    }

    public IrrigationStatusData(int nbStations_)
    {
        mStationAnomaly         = new boolean[nbStations_];
        for(int i = 0; i < mStationAnomaly.length; ++i)
        {
            mStationAnomaly[i]  = false;
        }
    }


    /**
     * Clears only the running fields; the sensor alert, station anomalies and off state are kept.
     */
    public void resetEnCoursSansAlarme()
    {
        mOrgManuel         = false;
        mEncoursPgm        = -1;
        mEncoursStation    = 0;
        mDureeRestante     = 0;
    }


    /**
     * Same as resetEnCoursSansAlarme, plus clearing the sensor alert and every anomaly; the off
     * state is still kept.
     */
    public void resetEnCours()
    {
        mOrgManuel              = false;
        mEncoursPgm             = -1;
        mEncoursStation         = 0;
        mDureeRestante          = 0;
        mSensorAlert            = false;

        for(int i = 0; i < mStationAnomaly.length; ++i)
            mStationAnomaly[i]  = false;
    }

    public void ResetStationAnomaly()
    {
        for(int i = 0; i < mStationAnomaly.length; ++i)
            mStationAnomaly[i]  = false;
    }

    /**
     * Goes through dest_'s setters, so when dest_ has fewer stations the extra flags are dropped,
     * and when it has more its extra flags keep their old values.
     */
    public void copyFieldsTo(IrrigationStatusData dest_)
    {
        dest_.setOffState(mOffState);
        dest_.setOrgManuel(mOrgManuel);
        dest_.setEncoursPgm(mEncoursPgm);
        dest_.setEncoursStation(mEncoursStation);
        dest_.setDureeRestante(mDureeRestante);
        dest_.setSensorAlert(mSensorAlert);

        for(int i = 0; i < mStationAnomaly.length; ++i)
        {
            dest_.setStationAnomaly(i, mStationAnomaly[i]);
        }
    }
}
