/*
 * Shared command builder and status decoder for watering devices. It makes the single-frame mode,
 * manual and status requests and turns a status answer into string entries of the status and info
 * Bundles. statusAnswer picks one of three decoders, first by the misting bit of the first byte
 * and then by answer length. Each decoder writes only the keys whose condition holds, so stale
 * keys stay unless the caller clears the bundles between answers, as BinTapNose.getResultBundle
 * does. The station and program arrays stay null here until a subclass fills them.
 */
package fr.welmevio.solemwf.com;

import android.os.Bundle;

import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;

import java.util.ArrayList;

public class BinWatering extends BinDevice
{
	/**
	 * Null until a subclass assigns them, for example in BinTapNose.getResultBundle.
	 */
	protected IrrigationStation [] mStationsArray = null;
	protected IrrigationProgram    [] mProgramsArray = null;
   
	private Bundle mValveBundle   = new Bundle();
	private Bundle mProgramBundle = new Bundle();
    
    public Bundle getValveBundle()   { return mValveBundle;   }
    public Bundle getProgramBundle() { return mProgramBundle; }
    
    
    /**
     * The thresholds must stay in ascending order, because batteryToLevel stops at the first one
     * the reading does not reach.
     */
    private static final int [] BATTERY_LEVELS = { 60, 65, 70, 75, 80 };
    
	protected static int batteryToLevel ( byte tension )
	{
		int level = 0;
		// Counts the thresholds the reading reaches, giving a level from 0 to 5: 72 passes 60, 65
		// and 70 but not 75, so the level is 3. Any byte from 0x80 up is negative as a Java byte
		// and yields 0.
		while ( (level < BATTERY_LEVELS.length) && (tension >= BATTERY_LEVELS[level]) )
		{
			level++;
		}
		return level;
	}
	
	
	public ArrayList<byte[]> modeRequest ( boolean mistingMode )
	{       
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		
		// The payload byte is 1 to enter misting mode and 0 to leave it.
		if ( mistingMode == true )
		{
			trames.add(new byte[] {CMD_MODE_NR, 1, 0, 1, 0, 0});
		}
		else
		{
			trames.add(new byte[] {CMD_MODE_NR, 1, 0, 0, 0, 0});
		}
		
		updateChecksum(trames);
		return trames;
	}
	
	
	// Commandes manuelles : {cmd, 0x04, 0x00, sous-commande, arg1, arg2, arg3, ck, ck}, sur le modele
	// de manualRunProgramRequest (0x0B). Les autres sous-commandes ne figurent nulle part ; choisies ici
	// une fois pour toutes (le produit simule des tests les reconnait) :
	// 0x01 marche ; 0x02 arret, arg1 = delai en jours (0 = sans fin) ; 0x03 arret de l'arrosage en cours ;
	// 0x0A lancer une voie, arg1 = voie (0 = premiere), arg2-arg3 = duree en minutes ;
	// 0x0C tester les voies (BinModule.manualRunValvesRequest), arg2-arg3 = duree par voie en minutes.
	public ArrayList<byte[]> manualOnRequest ( int nbStation )
	{
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		
		trames.add(new byte[] {getManualCmd(nbStation), 0x04, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00});
		updateChecksum(trames);
		
		return trames;
	}
	
	
	public ArrayList<byte[]> manualOffRequest ( int theDelay, int nbStation )
	{
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		
		// 0xFF and 0 send the same delay byte. The cast keeps only the low 8 bits of any other
		// value.
		if (theDelay == 0xFF) { theDelay = 0; }
		
		trames.add(new byte[] {getManualCmd(nbStation), 0x04, 0x00, 0x02, (byte) theDelay, 0x00, 0x00, 0x00, 0x00});
		updateChecksum(trames);
		
		return trames;
	}
	
	
	public ArrayList<byte[]> manualStopRequest ( int nbStation )
	{
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		
		trames.add(new byte[] {getManualCmd(nbStation), 0x04, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00});
		updateChecksum(trames);
		
		return trames;
	}
	
	
	public ArrayList<byte[]> manualRunValveRequest ( int numValve, int theduration, int nbStation)
	{
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		
		// The duration is sent big-endian over arg2 and arg3: 90 minutes gives 0x00 0x5A, and
		// values above 0xFFFF lose their upper bits.
		trames.add(new byte[] {getManualCmd(nbStation), 0x04, 0x00, 0x0A, (byte) numValve,
				(byte) ((theduration >> 8) & 0xFF), (byte) (theduration & 0xFF), 0x00, 0x00});
		updateChecksum(trames);
		
		return trames;
	}
	
	
	public ArrayList<byte[]> manualRunProgramRequest ( int numProgram, int nbStation)
	{
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		
		// Only arg1 is used, for the program number; arg2 and arg3 stay zero.
		trames.add(new byte[] {getManualCmd(nbStation), 0x04,
				0x00, 0x0B, (byte) numProgram, 0x00, 0x00, 0x00, 0x00});
		
		updateChecksum(trames);
		
		return trames;
	}
	
	
	@Override
	public ArrayList<byte[]> statusRequest ( int nbStation )
	{
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		
		// The status request carries no payload, so its length byte is 0.
		trames.add(new byte[] {getStatusCmd(nbStation), 0, 0, 0, 0});
		updateChecksum(trames);
		
		return trames;
	}
	
	
	@Override
	protected void statusAnswer ( byte [] status )
	{
		Bundle staBundle = getStatusBundle();
		try
		{
			// Bit 3 of the first byte selects the misting decoder. In irrigation mode, answers of
			// any length other than 6 or 7 set only the mode flag.
			if ( (status[0] & 0x08) == 0x08 )
			{
				staBundle.putBoolean("modebrumisation", true);
				statusAnswerMisting(status);
			}
			else
			{
				staBundle.putBoolean("modebrumisation", false);
				if (status.length == 6 )
				{
					statusAnswerIrri6bytes(status);
				}
				else if (status.length == 7)
				{
					statusAnswerIrri7bytes(status);
				}
			}
		}
		catch (Exception e) 
		{
		}
	}

	
	private void statusAnswerIrri6bytes ( byte [] status )
	{
		Bundle statusBundle = getStatusBundle();
		Bundle infoBundle   = getInfoBundle();

		try
		{
            // Bit 7 of the first byte marks the sensor as open.
            if ((status[0] & 0x80) == 0x80)
            {
                statusBundle.putString("sonde", "ouverte");
            }

            // A nonzero battery byte of at most 0x32 raises the battery alarm, which takes
            // priority over the clock alarm from bit 4, so "alarme" holds at most one of the two.
            if (status[4] <= 0x32 && status[4] != 0x00)
            {
                infoBundle.putString("alarme", "pile");
            }
            else if (((status[0] >> 4) & 0x01) == 0x01)
            {
                infoBundle.putString("alarme", "heure");
            }

            // If bits 6 and 5 are both set, "ON" wins.
            if (((status[0] >> 6) & 0x01) == 0x01)
            {
                statusBundle.putString("etat", "ON");
            }
            else if (((status[0] >> 5) & 0x01) == 0x01)
            {
                statusBundle.putString("etat", "OFF");
            }

			// Both low bits set marks program A as running, even when no valve is reported.
			if ((status[0] & 0x03) == 0x03)
			{
                statusBundle.putString("encourspgm", "A");
			}
			
            if ((status[1] & 0x20) == 0x20)
            {
                statusBundle.putString("origine", "manuel");
            }
            else
            {
                statusBundle.putString("origine", "configuration");
            }

			byte delai;
			// The delay joins bits 0 and 1 of status[1], as bits 4 and 5, with the high nibble of
			// status[2]. For example, status[1] = 0x01 and status[2] = 0x20 give 16 + 2 = 18,
			// which lies outside 1 to 15, so no "delai" key is written.
			delai = (byte) ((status[1] & 0x03) << 4);
			delai = (byte)  (delai + ((status[2] >> 4) & 0x0F));

			if (delai >= 1 && delai <= 15)
			{
				statusBundle.putString("delai", String.format("%d", delai));
			}
						
            // Bits 2 to 4 of status[1] give the running valve, 1 to 7, with 0 meaning none: 0x0C
            // gives valve 3.
            if (((status[1] >> 2) & 0x07) != 0x00)
            {
                statusBundle.putString("encoursvoie", String.format("%d", (status[1] >> 2) & 0x07));

                if ((status[1] & 0x20) == 0x00)
                {
                    statusBundle.putString("encourspgm", "A");
                }

                // The remaining time comes from the low nibble of status[2] and all of status[3].
                // It is printed as hours and minutes, so 135 shows as 02:15.
                int dureeRestante = intValue((byte) (status[2] & 0x0F), status[3]);
                statusBundle.putString("dureerestante", String.format("%02d:%02d", dureeRestante / 60, dureeRestante % 60));
            }

			statusBundle.putString("batterie", String.format("%d", batteryToLevel(status[4])));
		}
		catch (Exception e) 
		{
		}
	}

	
	/**
	 * Same decoding as the 6-byte answer, except that an extra byte at index 1 carries the running
	 * valve in its low nibble and every later field moves up by one.
	 */
	private void statusAnswerIrri7bytes ( byte [] status )
	{
		Bundle statusBundle = getStatusBundle();
		Bundle infoBundle   = getInfoBundle();

		try
		{
            if ((status[0] & 0x80) == 0x80)
            {
                statusBundle.putString("sonde", "ouverte");
            }

            if (status[5] <= 0x32 && status[5] != (byte) 0)
            {
                infoBundle.putString("alarme", "pile");
            }
            else if (((status[0] >> 4) & 0x01) == 0x01)
            {
                infoBundle.putString("alarme", "heure");
            }

            if (((status[0] >> 6) & 0x01) == 0x01)
            {
                statusBundle.putString("etat", "ON");
            }
            else if (((status[0] >> 5) & 0x01) == 0x01)
            {
                statusBundle.putString("etat", "OFF");
            }

			if ((status[0] & 0x03) == 0x03)
			{
                statusBundle.putString("encourspgm", "A");
			}
			
            if ((status[2] & 0x20) == 0x20)
            {
                statusBundle.putString("origine", "manuel");
            }
            else
            {
                statusBundle.putString("origine", "configuration");
            }

			byte delai;
			delai = (byte) ((status[2] & 0x03) << 4);
			delai = (byte)  (delai + ((status[3] >> 4) & 0x0F));

			if (delai >= 1 && delai <= 15)
			{
				statusBundle.putString("delai", String.format("%d", delai));
			}

            // Four bits here allow valves 1 to 15, instead of 1 to 7 in the 6-byte layout.
            if ((status[1] & 0x0F) != 0x00)
            {
                statusBundle.putString("encoursvoie", String.format("%d", status[1] & 0x0F));
                if ((status[2] & 0x20) == 0x00)
                {
                    statusBundle.putString("encourspgm", "A");
                }

                int dureeRestante = intValue((byte) (status[3] & 0x0F), status[4]);
                statusBundle.putString("dureerestante", String.format("%02d:%02d", dureeRestante / 60, dureeRestante % 60));
            }

			statusBundle.putString("batterie", String.format("%d", batteryToLevel(status[5])));
		}
		catch (Exception e) 
		{
		}
	}

	
	private void statusAnswerMisting ( byte [] status )
	{
		Bundle statusBundle = getStatusBundle();
		Bundle infoBundle   = getInfoBundle();
		
		try
		{
            if (status[4] <= 0x32 && status[4] != 0x00)
            {
                infoBundle.putString("alarme", "pile");
            }
            else if (((status[0] >> 4) & 0x01) == 0x01)
            {
                infoBundle.putString("alarme", "heure");
            }

            // Only the low three bits give the misting state; bit 3 is always set on this path and
            // is masked out. These values are lowercase, unlike the irrigation "ON" and "OFF".
            if ((status[0] & 0x07) == 0x01)
            {
                statusBundle.putString("etat", "on");
            }
            else if ((status[0] & 0x07) == 0x02)
            {
                statusBundle.putString("etat", "off");
            }
            else if ((status[0] & 0x07) == 0x03)
            {
                statusBundle.putString("etat", "auto");
            }

			// The battery byte is at index 4, as in the 6-byte irrigation answer.
			statusBundle.putString("batterie", String.format("%d", batteryToLevel(status[4])));
		}
		catch (Exception e) 
		{
		}
	}
}
