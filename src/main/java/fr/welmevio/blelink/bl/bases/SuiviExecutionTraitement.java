package fr.welmevio.blelink.bl.bases;

/**
 * Passe a ListeTraitements.commandeUnTraitement : mbFinTraitements passe a true quand la liste
 * demande d'arreter l'enchainement des traitements.
 */
public class SuiviExecutionTraitement {

	public boolean mbFinTraitements = false;
}
