package fr.welmevio.blelink.bl.bases;

/**
 * Passé à ListeTraitements.commandeUnTraitement : mbFinTraitements passe à true quand la liste
 * demande d'arrêter l'enchaînement des traitements.
 */
public class SuiviExecutionTraitement {

	public boolean mbFinTraitements = false;
}
