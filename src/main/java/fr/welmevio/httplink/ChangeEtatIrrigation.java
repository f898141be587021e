package fr.welmevio.httplink;

/**
 * Mise en marche ou arret d'un module d'irrigation (POST de URLIrriState).
 */
public class ChangeEtatIrrigation
{
    public boolean mbON;
    // A l'arret : 255 = arret permanent, sinon nombre de jours (1 a 15)
    public int     mRainDelay;

    public ChangeEtatIrrigation()
    {
        mbON       = true;
        mRainDelay = 255;
    }
}
