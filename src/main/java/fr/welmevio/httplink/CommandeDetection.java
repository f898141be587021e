package fr.welmevio.httplink;

/**
 * Marche ou arret de la detection d'un produit radio par un maitre radio WF-MB (POST de
 * URLDetection).
 */
public class CommandeDetection
{
    public boolean mbActiveDetection;
    // Categorie recherchee : CtesWFBL.MB_DETECTE_*
    public int     mCategorie;

    public CommandeDetection()
    {
        mbActiveDetection = false;
        mCategorie        = 1;
    }
}
