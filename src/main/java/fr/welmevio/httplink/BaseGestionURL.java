/*
 * Runs one HTTP exchange with a JSON endpoint on its own thread and reports the outcome to a
 * client Handler. lecture or ecriture records the server URL, the gid and the server flag, then
 * asks the overridable constitueGET or constituePOST to prepare the request, and starts the thread
 * only when that returns true. run calls gereTransmission, which builds the GET or POST from
 * donneURL and mPostRequest and hands the first line of a 200 reply to litReponseGET or
 * litReponsePOST. The litReponsePOSTGET helpers parse irrigation and relay status replies into the
 * objects held by mParent.
 */
package fr.welmevio.httplink;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblbases.WFBLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a Thread, an instance can be started only once; a second start throws
 * IllegalThreadStateException, so each successful lecture or ecriture needs a fresh instance.
 */
public class BaseGestionURL extends Thread {

    public      String              mTAG = BaseGestionURL.class.getSimpleName();
    // Data
    protected HTTP_BaseLink mParent;
    protected Context              mUsrContext;
    protected Handler              mClientNotificationHandler;
    protected String               mPostRequest;
    protected String               mGIDStr;
    protected String               mURLServeurStr;
    protected int                  mResultatAction;
    protected boolean              mbIsGET;
    protected boolean              mbUseServeur;
    protected int                  mCodeURL;


    //##################################
    //#                                #
    //#           CONSTRUCTEUR         #
    //#                                #
    //##################################
    public BaseGestionURL(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        mParent   = Parent;
        mUsrContext  = Parent.mContext;
        mClientNotificationHandler    = clientNotificationHandler;

        mPostRequest     = "";
        mGIDStr          = "";
        mURLServeurStr   = "";
        mbIsGET          = true;
        mbUseServeur     = false;
        // mCodeURL defaults to 2 and is sent as the first field of the end notification.
        mCodeURL         = 2;

        // logi is empty in this class, so this call produces nothing unless a subclass overrides
        // it.
        logi(mTAG);
    }

    /**
     * Returns false and starts nothing when constitueGET returns false, which the base
     * implementation does. The GET itself runs later on the new thread, so true only means the
     * thread was started.
     */
    public boolean lecture(boolean useServeur, String urlServeur, String gid)
    {
        boolean bRlt = false;

        mURLServeurStr = urlServeur;
        mGIDStr        = gid;
        mbUseServeur   = useServeur;
        mbIsGET        = true;

        if ( constitueGET() )
        {
            demandeDemarrage();
            bRlt = true;
        }

        return bRlt;
    }

    /**
     * Works like lecture but for a POST. commande goes only to constituePOST, and gereTransmission
     * sends mPostRequest as the body, so whatever constituePOST stores there is what goes out.
     */
    public boolean ecriture(boolean useServeur, String urlServeur, String gid, Object commande)
    {
        boolean bRlt = false;

        mURLServeurStr = urlServeur;
        mGIDStr        = gid;
        mbUseServeur   = useServeur;
        mbIsGET        = false;

        if ( constituePOST(commande) )
        {
            demandeDemarrage();
            bRlt = true;
        }

        return bRlt;
    }

    protected void demandeDemarrage()
    {
        start();
    }

    /**
     * The default hooks refuse to build a request, donneURL gives an empty URL, and both reply
     * readers return 0. With only these defaults, no exchange is started.
     */
    protected boolean constitueGET()  { return false; }

    protected boolean constituePOST(Object commande)  {return false;}

    protected String donneURL()
    {
        return "";
    }

    /**
     * Whatever a reader returns replaces the HTTP status, and run treats only 200 as success, so a
     * reader signals a good reply by returning 200.
     */
    protected int litReponseGET(String Resultat) { return 0; }

    protected int litReponsePOST(String Resultat)  {return 0;}

    /**
     * Returns one of the following: the HTTP status, a reader's value after a 200, 118 when the
     * server sends no response, or 0 when the request failed before any status was known.
     */
    public int gereTransmission()
    {
        HttpEntity httpEntity;

        int Result = 0;

        try
        {
            String urlToUse = donneURL();
            if ( mbIsGET )
            {
               HttpGet  httpGet  = new HttpGet(urlToUse);
               HttpParams httpParameters = new BasicHttpParams();

               // With a server, the gid header goes with the request. Without one, Connection:
               // close asks the peer to drop the connection after this reply.
               if (mbUseServeur)
                   httpGet.addHeader("gid", mGIDStr );
               else
                   httpGet.setHeader("Connection","close");

               httpGet.setHeader("Content-Type","application/json");
               // The Date header is the device's local time, formatted by donneDateHeure.
               httpGet.setHeader("Date",donneDateHeure());

               // Set the timeout in milliseconds until a connection is established.
               HttpConnectionParams.setConnectionTimeout( httpParameters, 5000);

               // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
               HttpConnectionParams.setSoTimeout(httpParameters, 20000);

               DefaultHttpClient httpClient = new DefaultHttpClient( httpParameters );
               try
               {
               HttpResponse      response   = httpClient.execute(httpGet);

               Result = response.getStatusLine().getStatusCode();

               // For any status other than 200, the body is not read and the status itself is
               // returned, for example 404.
               if ( Result == 200 )
               {
                  httpEntity = response.getEntity();

                  // Only the first line is read, so a JSON reply spread over several lines reaches
                  // litReponseGET cut at the first line break. An empty body gives null.
                  BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));

                  Result = litReponseGET(reader.readLine());
               }
               }
               finally
               {
                  // Shutting down the connection manager in finally releases the connection even
                  // when execute or the read throws.
                  httpClient.getConnectionManager().shutdown();
               }
            }
            else
            {
                HttpPost httppost        = new HttpPost( urlToUse );
                HttpParams httpParameters = new BasicHttpParams();
                // The body is mPostRequest, encoded as UTF-8.
                httppost.setEntity(new StringEntity(mPostRequest, "UTF-8"));

                if (mbUseServeur)
                    httppost.addHeader("gid", mGIDStr );
                else
                    httppost.setHeader("Connection","close");

                httppost.setHeader("Content-Type","application/json");
                httppost.setHeader("Date",donneDateHeure());

                HttpConnectionParams.setConnectionTimeout( httpParameters, 5000);
                
                // mCodeURL 3 gets a 5-second read timeout; every other code gets 20 seconds.
                if ( mCodeURL == 3 )
                    HttpConnectionParams.setSoTimeout(httpParameters, 5000);
                else
                    HttpConnectionParams.setSoTimeout(httpParameters, 20000);

                DefaultHttpClient httpClient = new DefaultHttpClient( httpParameters );
                try
                {
                HttpResponse httpResponse    = httpClient.execute( httppost );

                Result = httpResponse.getStatusLine().getStatusCode();
                

                if ( Result == 200 ) {
                    httpEntity = httpResponse.getEntity();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));

                    Result = litReponsePOST(reader.readLine());

                }
                }
                finally
                {
                    httpClient.getConnectionManager().shutdown();
                }
            }

        }
        catch (ClientProtocolException httpException)
        {
        }
        catch ( IOException e )
        {
            // The class test is exact, so only NoHttpResponseException itself maps to 118. Other
            // I/O errors keep the current Result, so one thrown while reading a 200 body still
            // returns 200.
            if ( e.getClass().equals(NoHttpResponseException.class ) )
            {
                Result = 118;
            }
        }

        return Result;
    }

    /**
     * This Handler is created on the thread that constructs the object, and the no-argument
     * Handler constructor needs that thread to have a Looper.
     */
    protected Handler mHrsTpsHandler = new Handler() {};

    //##################################
    //#                                #
    //#           PROCESSES            #
    //#                                #
    //##################################
    @Override
    public void run()
    {
        int cptTransmission;
        int retourTransmission;

        try
        {
            cptTransmission = 0;

            logi("run - start");
            // The condition cptTransmission < 1 makes exactly one attempt, whatever the outcome.
            do
            {
               retourTransmission = gereTransmission();
               cptTransmission++;
            } while ( (cptTransmission < 1 ) && (retourTransmission != 200) );

            // A 200, either from the status or from a reply reader, gives result 1. Anything else
            // gives 13 with the returned value as the parameter, for example 118 when there is no
            // response.
            if ( retourTransmission == 200 )
                notifieFinTraitementURL( mbIsGET, 1, retourTransmission );
            else
                notifieFinTraitementURL( mbIsGET, 13, retourTransmission);

            logi("run - end");
        }
        catch (Exception ex)
        {
            ex.getMessage();
            // An unexpected exception is reported as result 13 with parameter 202.
            notifieFinTraitementURL( mbIsGET, 13, 202 );
        }
    }


    /**
     * Sends a message with what 12 to mClientNotificationHandler, carrying the Bundle from
     * WFBLUtils.BundleNotification built from mCodeURL, the GET flag, the result and the
     * parameter. Any failure here is swallowed, and the client then receives no notification.
     */
    private void notifieFinTraitementURL(boolean bGET, int resultat, int parametre)
    {
        Bundle      ValeurRetour;
        Message     msg;

        try
        {
            //Constitue l'event
            msg = Message.obtain(mClientNotificationHandler);

            //Composer le resultat
            ValeurRetour = WFBLUtils.BundleNotification( mCodeURL, bGET, resultat, parametre, "");


            msg.what = 12;
            msg.setData(ValeurRetour);
            msg.sendToTarget();
        }
        catch (Exception ignored){}
    }

    /**
     * The pattern uses kk, whose hours run from 1 to 24, so a quarter past midnight is written as
     * 24:15:00. The default time zone and locale apply.
     */
    private String donneDateHeure()
    {
        Date aujourdhui = new Date();
        SimpleDateFormat formater = null;

        formater = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss");

        return(formater.format(aujourdhui));
    }

    //##################################################################
    //#                                                                #
    //#   DECOMPOSITION DU RESULTAT CTL/ETAT/DUREE RESTANTE/PROGRAMME  #
    //#  ET STATION EN COURS, BATTERY , RSSI                           #
    //#                                                                #
    //#  SI ERREUR JSON ALORS RETOURNE LE CODE DE L'ERREUR SINON       #
    //#  RETOURNE 200                                                  #
    //#                                                                #
    //##################################################################
    protected int litReponsePOSTGETIrriState(String Resultat)
    {
        // Returns 200 on success and the reply's own value when it has an error key. It returns 10
        // when mParent.mISDToUse is null, and 19 when there is no state key or any value fails to
        // parse.
        int    errorCode = 19;
        String readTab[] ;

        try
        {
            boolean bON = false;

            // readTab is a one-slot holder: the code reads readTab[0] right after each lookup that
            // returns true, so each value is used before the next lookup reuses the slot.
            readTab   = new String[1];
            errorCode = 200;

            JSONObject jsonObj = new JSONObject(Resultat);

            //================================
            // Decompose les differents elements
            //================================
            if ( !Utils.getJSONValue(jsonObj, "error", readTab) )
            {
                if ( mParent.mISDToUse != null  )
                {
                    // =================================================================
                    //     RST EN COURS
                    // =================================================================
                    if ( Utils.getJSONValue(jsonObj, "state", readTab) )
                    {
                        // resetEnCours and setAlarmeHeure(false) run before any field is applied,
                        // so the hour alarm ends up true only if this reply contains houralarm.
                        mParent.mISDToUse.resetEnCours();
                        mParent.mGDToUse.setAlarmeHeure(false);

                        // State 1 means on with off state 0. Any other value sets 0xFF, which
                        // raindelay may replace below.
                        if ( Integer.parseInt(readTab[0]) == 1 )
                        {
                            mParent.mISDToUse.setOffState(0);
                            bON = true;
                        } else
                        {
                            mParent.mISDToUse.setOffState(0xFF);
                        }

                        // =================================================================
                        //     ORIGINE
                        // =================================================================
                        if ( Utils.getJSONValue(jsonObj, "origin", readTab)  )
                        {
                            // Origin 1 maps to setOrgManuel(false), and any other value maps to
                            // true.
                            if ( Integer.parseInt(readTab[0]) == 1 )
                                mParent.mISDToUse.setOrgManuel(false);
                            else
                                mParent.mISDToUse.setOrgManuel(true);
                        }

                        // =================================================================
                        //     RAINDELAY
                        // =================================================================
                        if ( Utils.getJSONValue(jsonObj, "raindelay", readTab) )
                        {
                            // The rain delay sets the off state only when state was not 1. For
                            // example, state 0 with raindelay 3 leaves off state 3, while state 1
                            // keeps off state 0.
                            if ( !bON )
                            {
                                mParent.mISDToUse.setOffState(Integer.parseInt(readTab[0]));
                            }
                        } else if (!bON)
                        {
                            mParent.mISDToUse.setOffState(0xFF);
                        }

                        // =================================================================
                        //     DUREE RESTANTE ET PROGRAMME EN COURS ET STATION EN COURS
                        // =================================================================
                        if (Utils.getJSONValue(jsonObj, "program", readTab))
                        {
                            mParent.mISDToUse.setEncoursPgm(Integer.parseInt(readTab[0]));
                        }

                        if (Utils.getJSONValue(jsonObj, "station", readTab))
                        {
                            mParent.mISDToUse.setEncoursStation(Integer.parseInt(readTab[0]));
                        }

                        if (Utils.getJSONValue(jsonObj, "time", readTab))
                        {
                            // time is read as HH:MM, with characters 0 and 1 as hours and
                            // everything from index 3 as minutes. So 01:30 gives 1 * 60 + 30 = 90
                            // minutes.
                            int Heure = Integer.parseInt(readTab[0].substring(0, 2));
                            int Minutes = Integer.parseInt(readTab[0].substring(3));

                            mParent.mISDToUse.setDureeRestante((Heure * 60 + Minutes));
                        }

                        // =================================================================
                        //     BATTERIE RSSI
                        // =================================================================
                        if (Utils.getJSONValue(jsonObj, "battery", readTab))
                        {
                            mParent.mGDToUse.setBatterie(Integer.parseInt(readTab[0]));
                        }

                        if (Utils.getJSONValue(jsonObj, "rssi", readTab))
                        {
                            mParent.mGDToUse.setRssi(Integer.parseInt(readTab[0]));
                        }

                        // =================================================================
                        //     CAPTEUR
                        // =================================================================
                        if (Utils.getJSONValue(jsonObj, "sensor", readTab))
                        {
                            if (mParent.mISDToUse != null)
                            {
                                mParent.mISDToUse.setSensorAlert(true);
                            }
                        }

                        // =================================================================
                        //     MISE A JOUR DEFAULTS
                        // =================================================================
                        if (Utils.getJSONValue(jsonObj, "default", readTab))
                        {
                            // getJSONArray throws when default is not an array. That ends in the
                            // catch with 19, after the earlier fields have already been applied.
                            JSONArray jsonST = jsonObj.getJSONArray("default");

                            if (jsonST != null)
                            {
                                // Anomalies are cleared before the list is applied, so this
                                // reply's list replaces the previous set.
                                if ( mParent.mISDToUse != null )
                                    mParent.mISDToUse.ResetStationAnomaly();

                                for (int i = 0; i < jsonST.length(); i++)
                                {
                                    int station = jsonST.getInt(i);
                                    // Station numbers in the reply start at 1 and are stored
                                    // 0-based, so [2, 5] marks stations 1 and 4.
                                    station--;

                                    if (mParent.mISDToUse != null)
                                    {
                                        mParent.mISDToUse.setStationAnomaly(station, true);
                                    }
                                }
                            }
                        }

                        // =================================================================
                        //     ALARME HEURE
                        // =================================================================
                        if (Utils.getJSONValue(jsonObj, "houralarm", readTab))
                        {
                            mParent.mGDToUse.setAlarmeHeure(true);
                        }
                    } else
                    {
                        // Without a state key, nothing is updated and 19 is returned.
                        errorCode = 19;
                    }
                } else
                {
                    errorCode = 10;
                }
            } else
            {
                // The error key's value becomes the return code. A non-numeric value ends in the
                // catch and gives 19.
                errorCode = Integer.parseInt(readTab[0]);
            }

        }
        catch(Exception ignored)
        {
            // A parse failure can happen after some setters have run, so the status objects may
            // hold part of this reply.
            errorCode = 19;
        }

        return errorCode;
    }

    // Lit une ligne { "n", "state", "origin", "time" } et la range dans rsd
    protected boolean litReponsePOSTGETRelayStateUneLigne(JSONObject jsonObj,
                                                          RelayStatusData rsd)
    {
        String    readTab[]   ;
        boolean bRlt      = true;


        try
        {
            readTab = new String[1];

            // Returns false without touching rsd when n is missing, outside 1 to 4, or any value
            // read fails to parse. A state outside 0 to 2 or an origin outside 0 to 1 falls back
            // to 0, and missing keys stay 0.
            bRlt = Utils.getJSONValue(jsonObj, "n", readTab);
            if ( bRlt )
            {
                int indLine  = Integer.parseInt(readTab[0]);
                int state    = 0;
                int timeLeft = 0;
                int origin   = 0;

                if ((indLine >= 1) && (indLine <= 4))
                {
                    // n is 1-based, so setState receives 0 to 3. For example, n 2, state 5, origin
                    // 1 and time 30 call setState(1, 0, 1, 30).
                    indLine--;
                    if ( Utils.getJSONValue(jsonObj, "state", readTab) )
                    {
                        int value = Integer.parseInt(readTab[0]);

                        if ( (value == 0) || (value == 1) || (value == 2) )
                            state = value;
                    }

                    if ( Utils.getJSONValue(jsonObj, "origin", readTab) )
                    {
                        int value = Integer.parseInt(readTab[0]);

                        if ( (value == 0) || (value == 1) )
                            origin = value;
                    }

                    // time is taken as a plain number, unlike the HH:MM form read by
                    // litReponsePOSTGETIrriState.
                    if ( Utils.getJSONValue(jsonObj, "time", readTab) )
                        timeLeft = Integer.parseInt(readTab[0]);

                    rsd.setState(indLine, state, origin, timeLeft);
                    bRlt = true;
                } else
                {
                    bRlt = false;
                }
            } else
            {
                bRlt = false;
            }
        }
        catch(Exception ignored)
        {
            bRlt = false;
        }

        return bRlt;
    }

    /**
     * Returns 200 when every line is stored and 19 when a line is rejected or the reply fails to
     * parse. It returns 10 when mParent.mRSDToUse is null, and the reply's own value when it has
     * an error key.
     */
    protected int litReponsePOSTGETRelayState(String Resultat)
    {
        int        errorCode = 19;
        JSONObject jsonObj     ;
        String    readTab[]   ;
        boolean bRlt      = true;

        try
        {
            errorCode = 200;

            jsonObj = new JSONObject(Resultat);

            readTab   = new String[1];

            //================================
            // Decompose les differents elements
            //================================
            if ( !Utils.getJSONValue(jsonObj, "error", readTab) )
            {

                if ( mParent.mRSDToUse != null )
                {
                    // getJSONArray throws when lines is missing, giving 19 before the hour alarm
                    // is touched.
                    JSONArray jsonLignes = jsonObj.getJSONArray("lines");

                    if ( jsonLignes != null )
                    {
                        int i = 0;

                        // Stops at the first rejected line; earlier lines stay stored in mRSDToUse
                        // and later ones are skipped. An element that is not a JSON object makes
                        // the cast throw, which is caught as 19.
                        while ((i < jsonLignes.length()) && bRlt) {
                            bRlt = litReponsePOSTGETRelayStateUneLigne((JSONObject) jsonLignes.get(i),
                                    mParent.mRSDToUse);
                            i++;
                        }
                    }

                    // Recupere alarme heure
                    mParent.mGDToUse.setAlarmeHeure(false);

                    // The alarm is cleared just before this check, so it ends true only when this
                    // reply contains houralarm. This runs even when a line was rejected.
                    if ( Utils.getJSONValue(jsonObj, "houralarm", readTab) )
                        mParent.mGDToUse.setAlarmeHeure(true);

                    if ( !bRlt )
                        errorCode = 19;
                } else
                    errorCode = 10;

            } else
            {
                errorCode = Integer.parseInt(readTab[0]);
            }

        }
        catch(Exception ignored)
        {
            errorCode = 19;
        }

        return errorCode;
    }


    /**
     * The body is empty, so the logging calls from the constructor and run have no effect unless a
     * subclass overrides this method.
     */
    public void logi(String Msg)
    {
    }
}
