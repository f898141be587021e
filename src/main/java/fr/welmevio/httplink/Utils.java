package fr.welmevio.httplink;

import org.json.JSONObject;

/**
 * Lecture des reponses JSON des modules.
 */
public class Utils
{
    /**
     * Retourne vrai si la cle existe ; sa valeur est alors rangee en texte dans valeur[0] (un
     * nombre y est ecrit en chiffres, un tableau en texte JSON).
     */
    public static boolean getJSONValue(JSONObject jsonObj, String cle, String[] valeur)
    {
        boolean bRlt = false;

        try
        {
            if ( jsonObj.has(cle) )
            {
                valeur[0] = jsonObj.get(cle).toString();
                bRlt = true;
            }
        }
        catch(Exception ignored)
        {
        }

        return bRlt;
    }

    /**
     * Reponse d'une requete sans donnees a lire : 200, ou le code N de {"error":N} ; 19 si la
     * reponse n'est pas du JSON.
     */
    public static int litErreur(String Resultat)
    {
        int errorCode = 200;

        try
        {
            String readTab[] = new String[1];

            if ( getJSONValue(new JSONObject(Resultat), "error", readTab) )
                errorCode = Integer.parseInt(readTab[0]);
        }
        catch(Exception ignored)
        {
            errorCode = 19;
        }

        return errorCode;
    }
}
