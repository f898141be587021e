package fr.welmevio.blelink.bl.bases;

import fr.welmevio.blelink.bl.CtesBLEWFV4;

/**
 * Reglages de la liaison portes par chaque traitement : la cle de securite et le nombre d'emissions
 * d'une trame (SNBREEMISSIONS par defaut). Chaque traitement travaille sur sa propre copie.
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
