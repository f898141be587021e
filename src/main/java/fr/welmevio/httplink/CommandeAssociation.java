package fr.welmevio.httplink;

/**
 * Association (mbAssociation vrai) ou dissociation de produits radio a un maitre radio WF-MB
 * (POST de URLInventory). Les 8 cases portent un numero de serie, "" pour une case inutilisee.
 */
public class CommandeAssociation
{
    public boolean  mbAssociation;
    public String[] mTblAssocieDissocie;

    public CommandeAssociation()
    {
        mbAssociation       = true;
        mTblAssocieDissocie = new String[8];
        for (int i = 0; i < 8; i++)
            mTblAssocieDissocie[i] = "";
    }
}
