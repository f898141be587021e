package fr.welmevio.blelink.bl.bases;

import fr.welmevio.blelink.bl.CtesBLEWFV4;

/**
 * Réglages de la liaison portés par chaque traitement : la clé de sécurité et le nombre d'emissions
 * d'une trame (SNBREEMISSIONS par défaut). Chaque traitement travaille sur sa propre copie.
 */
public class PiloteLiaison {

	public int mCleSecurite;
	public short msNbReemissions;

	public PiloteLiaison()
	{
		mCleSecurite		= 0;
		msNbReemissions		= CtesBLEWFV4.SNBREEMISSIONS;
	}

	// copie d'un pilote existant
	//
	public PiloteLiaison(PiloteLiaison Pilote)
	{
		mCleSecurite		= Pilote.mCleSecurite;
		msNbReemissions		= Pilote.msNbReemissions;
	}
}
