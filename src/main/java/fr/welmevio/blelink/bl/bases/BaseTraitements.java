/*
 * Runs one device operation on a daemon thread as a three-step machine: step 1 starts, step 2
 * waits, step 3 finishes. It also converts byte frames to and from data objects held by the
 * parent. Each pass of the loop in run first calls the parent's noyau(); a positive result forces
 * step 3 with an error result code, then the current step runs. Step 1 tells the parent the
 * operation has begun. Step 3 clears the parent's data, reports the code and result, ends the loop
 * and signals completion. The decode and load methods move fields between received or outgoing
 * frames and the parent's mISDToUse, mGDToUse, mIDToUse and mMDToUse objects.
 */
package fr.welmevio.blelink.bl.bases;

import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.WFBLUtils;

public class BaseTraitements extends Thread
{
    // ====================================== Les champs
    public String TAG=BaseTraitements.class.getSimpleName();
    protected PiloteLiaison mPiloteLiaison;
    protected BLE_BaseMaitreActions mParent;
    protected int mCode;
    protected int mResultatCode;
    protected int mResultatParametre;
    /**
     * Keeps run looping; only etape3FinTraitement sets it to false.
     */
    private boolean mbControleBoucle;
    /**
     * Makes sure notifieDebutTraitement is sent at most once, even if step 1 is entered again.
     */
    private boolean mbFirstE1 = true;
    /**
     * Current step: 1 start, 2 wait, 3 finish; other values make a pass do nothing.
     */
    protected short msEtapeTraitement;
    protected int mVHrsTps;
    
    // ======================================
    // La propriete de l'interface de liaison
    public PiloteLiaison getPiloteLiaison() 
    {
		return mPiloteLiaison;
	}

	public void setPiloteLiaison(PiloteLiaison value) 
	{
		mPiloteLiaison = value;
	}
	// ======================================
	// Propriete du code de resultat final du traitment
	public int getCodeResultat() 
	{
		return mResultatCode;
	}

	public void setCodeResultat(int value) 
	{
		mResultatCode = value;
	}

	// ======================================
	// La propriete en lecture seule
	public int getCodeTraitement()
	{
		return mCode;
	}
    
    // ======================================
	// Le constructeur
	public BaseTraitements(BLE_BaseMaitreActions Parent, PiloteLiaison Pilote)
	{
		// As a daemon, this thread does not keep the process alive on its own.
		setDaemon(true);
		// Stores a new PiloteLiaison built from the given one rather than the caller's instance.
		mPiloteLiaison = new PiloteLiaison(Pilote);
		mParent = Parent;
		mCode = 1;
		mResultatCode=0;
		mResultatParametre=0;
		mbControleBoucle=false;
		msEtapeTraitement=1;
		mVHrsTps=10;
	}
		
    // ======================================
    // Le traitement
    @Override
    public void run() 
    {
    	try
    	{
    		short sRetourCouche;
    		
        	mbControleBoucle=true;
        	// Each pass asks the parent first and then runs one step, so a subclass step 2 that
        	// returns without changing the step is simply called again on the next pass.
        	while(mbControleBoucle)
        	{
        		sRetourCouche=mParent.noyau();
        		// Returns 1 and 2 give result codes 12 and 11; any other positive value gives 10.
        		// Zero or negative lets the current step run normally.
        		if(sRetourCouche>0)
        		{
        			mResultatCode=10;
        			if(sRetourCouche==1)
        			{
        				mResultatCode=12;
        			}
        			else if(sRetourCouche==2)
        			{
        				mResultatCode=11;
        			}
        			msEtapeTraitement=3;
        		}
        		traitementEtapes();
        	}
    	}
    	catch(Exception ex)
  		{
  			// An exception anywhere in the loop is logged and ends the thread, so step 3 and its
  			// notifications may never run.
  			SuiviErreurs.traiteErreurClassique(TAG, "run", ex, 0);
  		}
    }
    
    public void lanceTraitement()
    {
    	try
    	{
        	// Resets to step 1 and calls the subclass data hook before the thread starts.
        	msEtapeTraitement=1;
        	
    		initialiseDonnees();
    		
    		// A Thread can start only once, so a second call throws IllegalThreadStateException,
    		// which is caught and logged below.
    		this.start();
    	}
    	catch(Exception ex)
  		{
  			SuiviErreurs.traiteErreurClassique(TAG, "lanceTraitement", ex, 0);
  		}
    }
  
    // ======================================
  	// La methode de gestion des procedures
    public boolean interrompTraitement()
    {
    	Boolean Rlt = false;
    	
    	return Rlt;
    }
    
    // ======================================
  	// La methode de gestion des procedures
    public boolean traitementDisponible()
    {
    	Boolean Rlt = true;
    	
    	return Rlt;
    }
    
    // ======================================
  	// La methode des etapes de traitement
	private void traitementEtapes() 
	{
		switch (msEtapeTraitement)
		{
			case 1:
				etape1InitialiseTraitement();
				break;
			case 2:
				etape2AttendFinTraitement();
				break;
			case 3:
				etape3FinTraitement();
				break;
		}
	}

    // ===================================== Les etapes de traitement
	protected void etape1InitialiseTraitement()
	{
		try
		{
			// mbFirstE1 is cleared after this check, so the start notice is sent only the first
			// time step 1 runs.
			if (mbFirstE1)
			{
				if (mParent!=null)
				{
					mParent.notifieDebutTraitement(mCode);
				}
			}
			mbFirstE1=false;
			// Result code 1 is the value reported if step 3 is reached normally with no later
			// change.
			mResultatCode=1;
			msEtapeTraitement=2;
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", ex, 0);
		}
	}

	protected void etape2AttendFinTraitement() 
	{
		// By default the wait step moves straight on, so a plain run goes 1, 2, 3 in three passes;
		// subclasses override this to wait for their exchange.
		msEtapeTraitement=3;
	}

	protected void etape3FinTraitement()
	{
		try
		{
			// on efface la memoire des actions precedentes
			mParent.razToutesDatas();

    		// ========= la notification de fin de traitement
    		mParent.notifieFinTraitement(mCode, mResultatCode, mResultatParametre);

			// On arrete la boucle d'execution de l'action proprement dite
   			mbControleBoucle=false;
		
			// ========= le signalement de fin de traitement
   			if (mParent!=null)
   			{
   				mParent.signaleUneFinTraitement();
   			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "etape_3_FinTraitement", ex, 0);
		}
	}

    // ===================================== les decodages
	protected void decodeTrameProd(byte[] data)
	{
	}

	protected void decodeTrameIDProd(byte[] data, int IT)
	{
	}

	protected void decodeTrameEtatIrrigation(byte[] data) 
	{
		try
		{
			// Frame layout: bytes 1 to 4 are the four status bytes, byte 5 is the battery and byte
			// 6 is the RSSI. A frame shorter than 7 bytes throws and is logged.
			decodeOctetsEtatIrrigation(data[1],data[2],data[3],data[4]);
			if(mParent.mGDToUse != null) mParent.mGDToUse.setBatterie(data[5]);
			if(mParent.mGDToUse != null) mParent.mGDToUse.setRssi(data[6]);
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "decodeTrameEtatIrrigation", ex, 0);
		}
	}

	protected void decodeTrameEtatOL(byte[] data) 
	{
	}

	protected void decodeOctetsEtatIrrigation(byte Etat1, byte Etat2, byte Etat3, byte Etat4)
	{
		int util1=0;
		int util2=0;

		try
		{
			// Etat1 = status bitmap 1
			// Etat2 = status bitmap 2
			// Etat3 = status bitmap 3
			// Etat4 = status bitmap 4
			if(mParent.mISDToUse != null)
			{
				// Alerte capteur
				if((Etat1 & 0x80) == 0)
				{
					mParent.mISDToUse.setSensorAlert(false);
				}
				else
				{
					mParent.mISDToUse.setSensorAlert(true);
				}

				// Programmation manuelle
				if((Etat2 & 0x20) == 0x20)
				{
					mParent.mISDToUse.setOrgManuel(true);
				}
				else
				{
					mParent.mISDToUse.setOrgManuel(false);
				}

				// La station en cours
				util1 = Etat2;
				// Bits 2 to 4 of Etat2 give the current station, 0 to 7. Example: Etat2 0x2D gives
				// (0x2D & 0x1C) >> 2 = 0x0C >> 2 = 3.
				util1 = (util1&0x1C)>>2;
				mParent.mISDToUse.setEncoursStation(util1);

				// Etat eau,Etat vanne et Etat capteur pluie
				util1 = Etat3;
				util1 = (util1&0xF0)>>4;

				util2 = Etat2;
				util2 = (util2&0x03)<<4;
				// Builds a 6-bit value from the top nibble of Etat3 as the low bits and the two
				// low bits of Etat2 as bits 4 and 5. Example: Etat2 0x2D and Etat3 0x53 give 5 |
				// (1 << 4) = 21.
				util1 = util1 | util2;

				// rain sensor and saisonal adjustment
				if((Etat1 & 0x40) == 0x40)
				{
					//off status bitmap is in kind of inverted state ie 0
					mParent.mISDToUse.setOffState(0);
				}
				else if((Etat1 & 0x20) == 0x20)
				{
					if(util1 != 0)
					{
						mParent.mISDToUse.setOffState(util1);
					}
					else
					{
						mParent.mISDToUse.setOffState(255);
					}
				}

				// Duree restante
				util1 = Etat4;
				util1 &= 0xff;
				util2 = Etat3;
				util2 = (util2&0x0F)<<8;
				// Remaining duration is a 12-bit value, 0 to 4095, with the low nibble of Etat3 as
				// the high part. Masking Etat4 with 0xff undoes sign extension. Example: Etat3
				// 0x53 and Etat4 0xC8 give 3 * 256 + 200 = 968.
				util1 = (util1 | util2);
				mParent.mISDToUse.setDureeRestante(util1);
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "decodeOctetsEtatIrrigation", ex, 0);
		}
	}

 	protected void decodeOctetsEtatBrumisation(byte Etat1, byte Etat2, byte Etat3, byte Etat4)
 	{
 		try
 		{
 			if(mParent.mISDToUse != null)
 			{
 				// sprinkler on/off event status
 				if((Etat1 & 0x07)==0x01)
 				{
 					mParent.mISDToUse.setOffState(0);
 					mParent.mISDToUse.setOrgManuel(true);
 				}
 				else if((Etat1 & 0x07)==0x02)
 				{
 					mParent.mISDToUse.setOffState(255);
 					mParent.mISDToUse.setOrgManuel(true);
 				}
 				else if((Etat1 & 0x07)==0x03)
 				{
 					mParent.mISDToUse.setOrgManuel(false);
 				}
 			}
 		}
 		catch(Exception ex)
 		{
 			SuiviErreurs.traiteErreurClassique(TAG, "decodeOctetsEtatBrumisation", ex, 0);
 		}
 	}

	protected void decodeOctetsEtatBLOL(byte Etat1, byte Etat2, byte Etat3, byte Etat4, byte Etat5, byte Etat6, byte Etat7, byte Etat8) 
	{
	}
       
	// =============================================================================================
	protected void DecodeDatasIrrigation_TrameType1(byte[] dataRec, int iPgm)
	{
		try
		{
			// Only program indexes 0 to 2 are decoded; a negative index throws and is logged.
			if(mParent.mIDToUse != null && iPgm < 3)
			{
			    // Budget Arrosage
	    		mParent.mIDToUse.mPrograms[iPgm].setWaterBudget(WFBLUtils.ByteValue(dataRec[1]));
				
				// Cycle Arrosage
	    		mParent.mIDToUse.mPrograms[iPgm].setCycle(WFBLUtils.ByteValue(dataRec[2]));
				
				// Jours Arrosage
	    		mParent.mIDToUse.mPrograms[iPgm].setWeekDays(WFBLUtils.ByteValue(dataRec[3]));

				// Longueur Periode
	    		mParent.mIDToUse.mPrograms[iPgm].setPeriodLength(WFBLUtils.ByteValue(dataRec[4]));

				// Jour synchronisation
	    		mParent.mIDToUse.mPrograms[iPgm].setSynchroDay(WFBLUtils.ByteValue(dataRec[5]));

				// Jour communication
	    		mParent.mIDToUse.mPrograms[iPgm].setCommunicationJour(WFBLUtils.ByteValue(dataRec[6]));

				// Mois communication
	    		mParent.mIDToUse.mPrograms[iPgm].setCommunicationMois(WFBLUtils.ByteValue(dataRec[7]));
	    		
				// Annee communication
	    		mParent.mIDToUse.mPrograms[iPgm].setCommunicationAn(WFBLUtils.Int2byte(dataRec[8], dataRec[9]));

				// HeureDebut_0
	    		mParent.mIDToUse.mPrograms[iPgm].setStartTimeAtIndex(0, WFBLUtils.Int2byte(dataRec[10], dataRec[11]));

				// HeureDebut_1
	    		mParent.mIDToUse.mPrograms[iPgm].setStartTimeAtIndex(1, WFBLUtils.Int2byte(dataRec[12], dataRec[13]));
				
				// HeureDebut_2
	    		mParent.mIDToUse.mPrograms[iPgm].setStartTimeAtIndex(2, WFBLUtils.Int2byte(dataRec[14], dataRec[15]));
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "DecodeDatasIrrigation_TrameType1", ex, iPgm);
		}
	}
	 
	protected void chargeDatasIrrigation_TrameType1(byte[] dataSend, int iPgm)
	{
		try
		{
			if(mParent.mIDToUse != null && iPgm < 3)
			{
			    // Budget Arrosage
	    		dataSend[3] = (byte) mParent.mIDToUse.mPrograms[iPgm].getWaterBudget();
				
				// Cycle Arrosage
	    		dataSend[4] = (byte) mParent.mIDToUse.mPrograms[iPgm].getCycle();
				
				// Jours Arrosage
	    		dataSend[5] = (byte) mParent.mIDToUse.mPrograms[iPgm].getWeekDays();

				// Longueur Periode
	    		dataSend[6] = (byte) mParent.mIDToUse.mPrograms[iPgm].getPeriodLength();

				// Jour synchronisation
	    		dataSend[7] = (byte) mParent.mIDToUse.mPrograms[iPgm].getSynchroDay();

				// Jour communication
	    		dataSend[8] = (byte) mParent.mIDToUse.mPrograms[iPgm].getCommunicationJour();

				// Mois communication
	    		dataSend[9] = (byte) mParent.mIDToUse.mPrograms[iPgm].getCommunicationMois();
	    		
				// Annee communication
	    		dataSend[10] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getCommunicationAn()/256);
	    		dataSend[11] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getCommunicationAn()%256);

				// HeureDebut_0
	    		dataSend[12] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(0) / 256);
	    		dataSend[13] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(0) % 256);

				// HeureDebut_1
	    		dataSend[14] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(1) / 256);
	    		dataSend[15] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(1) % 256);
				
				// HeureDebut_2
	    		dataSend[16] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(2) / 256);
	    		dataSend[17] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(2) % 256);
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "chargeDatas", ex, 0);
		}
	}
	 
	protected void DecodeDatasIrrigation_TrameType2(byte[] dataRec, int iPgm)
	{
		try
		{
			if(mParent.mIDToUse != null && iPgm < 3)
			{
				// HeureDebut3
	    		mParent.mIDToUse.mPrograms[iPgm].setStartTimeAtIndex(3, WFBLUtils.Int2byte(dataRec[1], dataRec[2]));

				// HeureDebut4
	    		mParent.mIDToUse.mPrograms[iPgm].setStartTimeAtIndex(4, WFBLUtils.Int2byte(dataRec[3], dataRec[4]));
				
				// HeureDebut5
	    		mParent.mIDToUse.mPrograms[iPgm].setStartTimeAtIndex(5, WFBLUtils.Int2byte(dataRec[5], dataRec[6]));

				// HeureDebut6
	    		mParent.mIDToUse.mPrograms[iPgm].setStartTimeAtIndex(6, WFBLUtils.Int2byte(dataRec[7], dataRec[8]));

				// HeureDebut7
	    		mParent.mIDToUse.mPrograms[iPgm].setStartTimeAtIndex(7, WFBLUtils.Int2byte(dataRec[9], dataRec[10]));
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "DecodeDatasIrrigation_TrameType2", ex, iPgm);
		}
	}
	 
	protected void chargeDatasIrrigation_TrameType2(byte[] dataSend, int iPgm)
	{
		try
		{
			if(mParent.mIDToUse != null && iPgm < 3)
			{
				// HeureDebut3
	    		dataSend[3] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(3) / 256);
	    		dataSend[4] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(3) % 256);

				
				// HeureDebut4
	    		dataSend[5] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(4) / 256);
	    		dataSend[6] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(4) % 256);

				// HeureDebut5
	    		dataSend[7] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(5) / 256);
	    		dataSend[8] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(5) % 256);
				
				// HeureDebut6
	    		dataSend[9] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(6) / 256);
	    		dataSend[10] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(6) % 256);

				// HeureDebut7
	    		dataSend[11] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(7) / 256);
	    		dataSend[12] = (byte) (mParent.mIDToUse.mPrograms[iPgm].getStartTimeAtIndex(7) % 256);
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "chargeDatas", ex, 0);
		}
	}
	// =============================================================================================
	
	protected boolean decodeTrameID_IT2_AutresBL(byte[] data)
	{
		boolean bRlt  = false;

		try
		{
			// Bit 0x08 of status byte 1 selects misting decoding, which runs only when mMDToUse
			// has type 82. Otherwise irrigation decoding runs. The return value is true only when
			// one of the two decoders was called.
			if((data[1] & 0x08) == 0x08)
			{
				if(mParent.mMDToUse != null && mParent.mMDToUse.getType()==82)
				{
					decodeOctetsEtatBrumisation(data[1],data[2],data[3],data[4]);
					bRlt = true;
				}
			}
			else
			{
				decodeOctetsEtatIrrigation(data[1],data[2],data[3],data[4]);
				bRlt = true;
			}

			// Battery, RSSI and the station clock are updated whichever decoder ran.
			if(mParent.mGDToUse != null) mParent.mGDToUse.setBatterie(data[5]);
			if(mParent.mGDToUse != null) mParent.mGDToUse.setRssi(data[6]);

			// Recuperation de la date/heure courante de la station
			String utilStr = String.valueOf(data[9]);
			utilStr = utilStr + "/";
			utilStr = utilStr + String.valueOf(data[8]);
			utilStr = utilStr + "/";
			int util = data[7];
			util = 1900 + util;
			utilStr = utilStr + String.valueOf(util);
			utilStr = utilStr + " ";
			utilStr = utilStr + String.valueOf(data[10]);
			utilStr = utilStr + ":";
			utilStr = utilStr + String.valueOf(data[11]);
			utilStr = utilStr + ":";
			utilStr = utilStr + String.valueOf(data[12]);

			if(mParent.mGDToUse != null)mParent.mGDToUse.setDateHeureCourante(utilStr);
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "decodeTrameID_IT2_AutresBL", ex, 0);
		}
		return bRlt;
	}

	// ======================================
	protected void DecodeDatasIrrigation_TrameType3(byte[] dataRec, int iStat)
	{
		try
		{
			// The station index is checked against the array length; a negative index throws and
			// is logged.
			if(mParent.mIDToUse != null && iStat < mParent.mIDToUse.mStations.length)
			{
			    // Nom de la station
				String nom = "";
				// Every index 0 to 11 matches a case, so all 12 name bytes are appended, zero
				// bytes included. The name is stored again after each character, so the last call
				// leaves the full 12-character string.
				for(int i=0 ; i < 12 ; i++)
				{
	    			switch(i)
	    			{
	    			case 0:
	    			case 1:
	    			case 2:
	    			case 3:
	    			case 4:
	    			case 5:
	    			case 6:
	    			case 7:
	    			case 8:
	    			case 9:
	    			case 10:
	    			case 11:
						nom = nom + (char)dataRec[i+1];
						mParent.mIDToUse.mStations[iStat].setName(nom);
	    				break;
	    			}
	    		}
			    
	    		// Byte 13 is the program number; bytes 14 and 15 form the duration through
	    		// WFBLUtils.Int2byte.
	    		mParent.mIDToUse.mStations[iStat].setPgm(WFBLUtils.ByteValue(dataRec[13]));

	    		mParent.mIDToUse.mStations[iStat].setDuration(WFBLUtils.Int2byte(dataRec[14], dataRec[15]));
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "DecodeDatasIrrigation_TrameType3", ex, iStat);
		}
	}
	 
	protected void ChargeDatasIrrigation_TrameType3(byte[] dataSend, int iStat)
	{
		try
		{
			if(mParent.mIDToUse != null && iStat < mParent.mIDToUse.mStations.length)
			{
			    // Nom de la station
				String nomToSend = mParent.mIDToUse.mStations[iStat].getName();
				for(int i=0 ; i<12 ; i++)
				{
	    			if(i < nomToSend.length())
	    			{
	    				// Only printable ASCII, 0x20 to 0x7E, is copied; any other character
	    				// leaves that byte of dataSend as it was. Positions past the end of the
	    				// name are filled with 0x00.
	    				if(((byte)nomToSend.charAt(i))>0x1f && ((byte)nomToSend.charAt(i))<0x7f) dataSend[i+3] = (byte) nomToSend.charAt(i);
	    			}
	    			else
	    			{
	    				dataSend[i+3] = (byte)0x00;
	    			}
	    		}

				// Numero du programme
	    		dataSend[15] = (byte) mParent.mIDToUse.mStations[iStat].getPgm();

				// Duree d'arrosage
				dataSend[16] = (byte)(mParent.mIDToUse.mStations[iStat].getDuration()/256);
				dataSend[17] = (byte)(mParent.mIDToUse.mStations[iStat].getDuration()%256);
			}
		}
		catch(Exception ex)
		{
			SuiviErreurs.traiteErreurClassique(TAG, "ChargeDatasIrrigation_TrameType3", ex, iStat);
		}
	}

	// ======================================
    protected void initialiseDonnees()
    {
    }
}
