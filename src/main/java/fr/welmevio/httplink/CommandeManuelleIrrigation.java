package fr.welmevio.httplink;

import fr.welmevio.wfblbases.CtesWFBL;

/**
 * Commande manuelle envoyee a un module d'irrigation par URLIrriControl : arret, test des voies,
 * lancement d'une station ou d'un programme, acquittement du defaut d'une station.
 */
public class CommandeManuelleIrrigation
{
    // Une des commandes CtesWFBL.IRRI_CMD_*
    public int mCommande;
    // Station de 0 a n-1
    public int mStation;
    // Programme de 0 a 2 (A a C)
    public int mProgramme;
    // Duree en minutes
    public int mDuree;

    public CommandeManuelleIrrigation()
    {
        arretDemande();
    }

    public void acquitDefautVoie(int station)
    {
        mCommande = CtesWFBL.IRRI_CMD_ACQUITTE_STATION;
        mStation  = station;
    }

    public void manuelStationDemande(int station, int duree)
    {
        mCommande = CtesWFBL.IRRI_CMD_MANUEL_STATION;
        mStation  = station;
        mDuree    = duree;
    }

    public void manuelProgrammeDemande(int programme)
    {
        mCommande  = CtesWFBL.IRRI_CMD_MANUEL_PROGRAMME;
        mProgramme = programme;
    }

    public void arretDemande()
    {
        mCommande = CtesWFBL.IRRI_CMD_STOP;
    }

    public void testDemande(int duree)
    {
        mCommande = CtesWFBL.IRRI_CMD_TEST;
        mDuree    = duree;
    }
}
