/*
 * Builds the POST body for a manual irrigation command. Only the keys that the chosen command uses
 * are added next to "command". There is no read; the reply gives only a status code.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.CtesWFBL;

import org.json.JSONObject;

/**
 * Commande manuelle d'un module d'irrigation (ressource irricontrol, CommandeManuelleIrrigation).
 * Comme pour le lien XML, la station part de 1 et la duree s'ecrit HH:MM.
 */
public class URLIrriControl extends BaseGestionURL
{
    public URLIrriControl(HTTP_BaseLink Parent, Handler clientNotificationHandler)
    {
        super(Parent, clientNotificationHandler);
        mCodeURL = CtesWFBL.URL_IRRICONTROL;
    }

    @Override
    protected boolean constituePOST(Object commande)
    {
        boolean bRlt = true;

        try
        {
            CommandeManuelleIrrigation cmi = (CommandeManuelleIrrigation) commande;
            JSONObject jsonObj = new JSONObject();

            jsonObj.put("command", cmi.mCommande);

            // mStation counts from 0, so index 0 is sent as station 1; only the manual-station and
            // acknowledge-station commands carry a station.
            if ( cmi.mCommande == CtesWFBL.IRRI_CMD_MANUEL_STATION || cmi.mCommande == CtesWFBL.IRRI_CMD_ACQUITTE_STATION )
                jsonObj.put("station", cmi.mStation + 1);

            // mDuree is split by 60 into hours and minutes: 90 gives "01:30" and 1500 gives
            // "25:00"; since %02d is only a minimum width, 6000 or more gives three-digit hours.
            if ( cmi.mCommande == CtesWFBL.IRRI_CMD_MANUEL_STATION || cmi.mCommande == CtesWFBL.IRRI_CMD_TEST )
                jsonObj.put("time", String.format("%02d:%02d", cmi.mDuree / 60, cmi.mDuree % 60));

            // Only the manual-programme command carries a programme number, sent as stored.
            if ( cmi.mCommande == CtesWFBL.IRRI_CMD_MANUEL_PROGRAMME )
                jsonObj.put("program", cmi.mProgramme);

            mPostRequest = jsonObj.toString();
        }
        catch(Exception ignored)
        {
            bRlt = false;
        }

        return bRlt;
    }

    @Override
    protected String donneURL()
    {
        return mParent.donneURLModule(mbUseServeur, mURLServeurStr, "irricontrol");
    }

    @Override
    protected int litReponsePOST(String Resultat)
    {
        return Utils.litErreur(Resultat);
    }
}
