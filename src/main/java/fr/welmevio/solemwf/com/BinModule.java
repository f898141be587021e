package fr.welmevio.solemwf.com;

import android.os.Bundle;

import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class BinModule extends BinWatering{

	public ArrayList<byte[]> manualRunValvesRequest(int theduration, int nbStation) {
			ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		// tester les voies (sous-commande 0x0C, voir BinWatering.manualOnRequest) : duree en minutes
		trames.add(new byte[]{
				getManualCmd(nbStation), 0x04, 0x00, 0x0C, 0x00, (byte) ((theduration >> 8) & 0xFF), (byte) (theduration & 0xFF), 0x00, 0x00
		});
		updateChecksum(trames);
		return trames;
	}

	/** initialise les trames d'ecriture du programme
	 * @param product produit contenant les programmes
	 * @param numProgram numero du programme a envoyer
	 * @return byte array to be converted to hexa
	 */
	private ArrayList<byte[]> startTimes(Product product, int numProgram) {
		// date pour lire l'heure
		Calendar rightNow = Calendar.getInstance();
		// la liste complete des programmes
		IrrigationProgram[] programs = product.mID.mPrograms;
		// le programme a envoyer
		IrrigationProgram prog = programs[numProgram];
		int[] tableMinutes = prog.getStartTimes();
		ArrayList<byte[]> trames = new ArrayList<byte[]>(2);

		int numTrame = 0;
		int position = 12;
		int rang = 0;

		// trame 1
		trames.add(new byte[]{
				(byte) 0x11, (byte) 0x0F,
				(byte) (numProgram * 2 + 0x00), // header ordre + numero, numero * 2
				(byte) (prog.getWaterBudget() & 0xFF), // programme 1 nombre de jours de suivi du bilan hydrique
				(byte) (prog.getCycle() & 0xFF), // cycle
				(byte) (WFBLUtils.week07to71(prog.getWeekDays()) & 0xFE),
				(byte) (prog.getPeriodLength() & 0xFF),
				(byte) (prog.getSynchroDay() & 0xFF),
				// offset 9, 10, 11
				(byte) (rightNow.get(Calendar.DATE)), // jour
				(byte) (rightNow.get(Calendar.MONTH) + 1), // mois, format 0 + 11, +1
				(byte) ((rightNow.get(Calendar.YEAR) >> 8) & 0xFF),
				(byte) (rightNow.get(Calendar.YEAR) & 0xFF),
				// offset 13, 14, 15, 16, 17, 18, 19, 20
				(byte) 0x00, // demarrage 1
				(byte) 0x00,
				(byte) 0x00, // demarrage 2
				(byte) 0x00,
				(byte) 0x00, // demarrage 3
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00, 
		});

		// trame 2
		trames.add(new byte[]{
				(byte) 0x11, (byte) 0x0A,
				(byte) (numProgram * 2 + 0x01), // header ordre + numero, numero * 2 + 1
				// offset 3 a 12 : demarrages 4 a 8
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
		});
		// demarrages 1 a 3 dans la trame 1, 4 a 8 dans la trame 2
		for (int i = 0; i < 8; i++)
		{
			int value = tableMinutes[i];
			if ((value < 0) || (value > 1440))
				value = 0x5A0; // desactiver le demarrage

			trames.get(numTrame)[rang * 2 + position] = (byte)((value >> 8) & 0xFF);
			trames.get(numTrame)[rang * 2 + position + 1] = (byte)(value & 0xFF);

			if (i == 2)
			{
				rang = 0;
				numTrame++;
				position = 3;
			}
			else
				rang++;
		}

		return trames;
	}

	/** initialise les trames d'ecriture de la voie
	 * @param product produit contenant les voies
	 * @param numValve numero de la voie a envoyer
	 * @return byte array to be converted to hexa
	 */
	private ArrayList<byte[]> valves(Product product, int numValve)
	{
		IrrigationStation[] valves = product.mID.mStations;

		IrrigationStation valve = valves[numValve];
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		int numTrame = 0;

		// trame 1
		int value = 0;
		trames.add(new byte[]{
				(byte) 0x11,
				(byte) 0x0F,
				(byte) (numValve + 0x06), // id voie
				(byte) 0x00, // nom de la voie
				(byte) 0x00, // nom de la voie
				(byte) 0x00, // nom de la voie
				(byte) 0x00, // nom de la voie
				(byte) 0x00, // nom de la voie
				(byte) 0x00, // nom de la voie
				(byte) 0x00, // nom de la voie
				(byte) 0x00, // nom de la voie
				(byte) 0x00, // nom de la voie
				(byte) 0x00, // nom de la voie
				(byte) 0x00, // nom de la voie
				(byte) 0x00, // nom de la voie
				(byte) 0x00, // programme de rattachement

				(byte) 0x00, // duree de la voie
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00, 

		});

		// nom de la voie
		System.arraycopy(valve.getName().getBytes(), 0, trames.get(numTrame), 3, valve.getName().getBytes().length);
		// programme de rattachement
		trames.get(numTrame)[15] = (byte) (valve.getPgm());
		// duree en minutes
		value = valve.getDuration();
		trames.get(numTrame)[16] = (byte) ((value >> 8) & 0xFF);
		trames.get(numTrame)[17] = (byte)(value & 0xFF);

		return trames;
	}

	@Override
	public ArrayList<byte[]> configurationRequest(Product product) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);

		trames.addAll(startTimes(product, 0));
		trames.addAll(startTimes(product, 1));
		trames.addAll(startTimes(product, 2));

		for(int i = 0; i < product.mMD.getNbOut(); i++)
		{
			trames.addAll(valves(product, i));
		}
		
		updateChecksum(trames);
		return trames;
	}

	@Override
	public ArrayList<byte[]> readRequest(int nbValves)
	{
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);

		trames.add(new byte[]{
				(byte) 0x13, 0x01, 0x00, 0x00, 0x00, 0x00
		});
		trames.add(new byte[]{
				(byte) 0x13, 0x01, 0x00, 0x01, 0x00, 0x00
		});
		trames.add(new byte[]{
				(byte) 0x13, 0x01, 0x00, 0x02, 0x00, 0x00
		});
		trames.add(new byte[]{
				(byte) 0x13, 0x01, 0x00, 0x03, 0x00, 0x00
		});
		trames.add(new byte[]{
				(byte) 0x13, 0x01, 0x00, 0x04, 0x00, 0x00
		});
		trames.add(new byte[]{
				(byte) 0x13, 0x01, 0x00, 0x05, 0x00, 0x00
		});

		for(int i = 0; i < nbValves; i++)
			trames.add(new byte[]{
				(byte) 0x13, 0x01, 0x00, (byte) (i + 0x06), 0x00, 0x00
		});
		
		updateChecksum(trames);

		return trames;
	}

	private ArrayList<byte[]> cmdResetValveRequest(byte cmd)
	{
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);

		trames.add(new byte[]{
				CMD_RESET_VALVE_IS, 0x01, 0x00, cmd, 0x00, 0x00
		});
		updateChecksum(trames);
		return trames;
	}

	public ArrayList<byte[]> readValveStatus() {
		return cmdResetValveRequest((byte) 0x00);
	}

	public ArrayList<byte[]> resetValveStatus()
	{
		return cmdResetValveRequest((byte) 0x01);
	}

	/** traite la reception de la lecture des demarrages des programmes
	 * @param answer recu
	 */
	private void startTimesReadAnswer(byte[] answer)
	{
		int posIn = 3;
		int value = 0;

		try
		{
			byte currentProg = (byte) (answer[2] / 2);
			if (currentProg < mProgramsArray.length)
			{
				IrrigationProgram pgm = mProgramsArray[currentProg];
				int[] startTimes = pgm.getStartTimes();

				// 2 trames par programme : la paire porte les parametres et les demarrages 1 a 3
				if ((answer[2] % 2) == 0)
				{
					pgm.setWaterBudget(byteValue(answer[posIn++]));
					pgm.setCycle(byteValue(answer[posIn++]));
					pgm.setWeekDays(byteValue(WFBLUtils.week71to07(answer[posIn++])));
					pgm.setPeriodLength(byteValue(answer[posIn++]));
					pgm.setSynchroDay(byteValue(answer[posIn++]));

					posIn += 4;
					// demarrages
					for (int i = 0; i < 3; i++) {

						value = intValue(answer[posIn++], answer[posIn++]);
						if (value >= 0x5A0)
							startTimes[i] = -1;
						else
							startTimes[i] = value;
					}
				}
				else
				{
					// demarrages
					for (int i = 3; i < 8; i++) {

						value = intValue(answer[posIn++], answer[posIn++]);
						if (value >= 0x5A0)
							startTimes[i] = -1;
						else
							startTimes[i] = value;
					}
				}
			}
		} catch (Exception e)
		{			
		}
	}

	protected void cmdResetValveAnswer(byte[] answer)
	{
		try
		{
			byte voies1a8 = answer[5];
			byte voies9a12 = answer[4];

			Bundle paquetInfo = getInfoBundle();

			int i;
			String defauts = "";
			for (i = 0; i < 8; i++) {
				if ((voies1a8 >> i & 0x01) == 0x01) {
					if (!defauts.isEmpty()) {
						defauts += ",";
					}
					defauts += String.format("%d", (i + 0x01));
				}
			}

			for (i = 0; i < 8; i++)
			{
				if ((voies9a12 >> i & 0x01) == 0x01)
				{
					if (!defauts.isEmpty())
					{
						defauts += ",";
					}
					defauts += String.format("%d", (i + 9));
				}
			}
			if (!defauts.isEmpty())
				paquetInfo.putString("defautsvoies", defauts);
		} catch (Exception e) {

		}
	}

	/** traite la reception de la lecture des voies
	 * @param answer recu
	 */
	private void valveReadAnswer(byte[] answer) {
		// les voies commencent a l'id 6
		int numStation = (byte) answer[2] - 0x06;

		if (numStation <= 12)
		{
			IrrigationStation station;

			try
			{
				int posIn = 3;
				station = mStationsArray[numStation];
				// la taille reelle du nom de la voie
				int realNameSize = 0;
				while ((realNameSize + posIn) < 15) {
					if (answer[posIn + realNameSize] == 0x00)
						break;
					realNameSize++;
				}
				// la voie peut avoir un nom
				byte[] rawText = new byte[realNameSize];
				System.arraycopy(answer, posIn, rawText, 0, rawText.length);

				try {
					String name = new String(rawText, "UTF-8");
					station.setName(name);
				} catch (UnsupportedEncodingException e1) {
				}
				posIn = 15;
				station.setPgm(answer[posIn++]);
				station.setDuration(intValue(answer[posIn++], answer[posIn++]));
			} catch (Exception e) {
			}
		}
	}

	/** traite la reception de la lecture de la configuration
	 * id 0 a 5 : demarrages des programmes, au-dela : voies
	 * @param answer recu
	 */
	@Override
	protected void readConfigAnswer(byte[] answer)
	{
		if (mProgramsArray == null)
		{
			mProgramsArray = new IrrigationProgram[3];
			for(int num = 0; num < mProgramsArray.length; num++)
				mProgramsArray[num] = new IrrigationProgram();
		}
		if ( (answer[2] >= 0x00) && (answer[2] <= 0x05) )
		{
			startTimesReadAnswer(answer);
		}
		else
		{
			valveReadAnswer(answer);
		}
	}

	@Override
	public Bundle getResultBundle(ArrayList<byte[]> requests,
			ArrayList<byte[]> answers) {
		Bundle bundle = new Bundle();
		Bundle paquetInfo = getInfoBundle();
		Bundle paquetStatus = getStatusBundle();
		Bundle paquetSondes = getValveBundle();
		Bundle paquetProgs = getProgramBundle();
		ArrayList<String> errors = getErrorsArray();
		paquetInfo.clear();
		paquetStatus.clear();
		paquetSondes.clear();
		paquetProgs.clear();
		errors.clear();
		mStationsArray = new IrrigationStation[12];
		for (int i = 0; i < mStationsArray.length; i++)
			mStationsArray[i] = new IrrigationStation();
		mProgramsArray = new IrrigationProgram[3];
		for (int i = 0; i < mProgramsArray.length; i++)
			mProgramsArray[i] = new IrrigationProgram();
		if ((requests != null) && (requests.size() == answers.size())) {
			for (int i = 0; i < requests.size(); i++) {
				checkAnswer(requests.get(i), answers.get(i));
			}
		} else {
			for (byte[] answer : answers) {
				checkAnswer(null, answer);
			}
		}
		if (errors.size() != 0) {
			bundle.putStringArrayList("erreurs", errors);
		} else {
			for (byte[] answer : answers) {
				manageAnswer(answer);
			}

			bundle.putBundle("informations", paquetInfo);
			bundle.putBundle("statut", paquetStatus);
			ArrayList<IrrigationStation> sensorList = new ArrayList<IrrigationStation>(Arrays.asList(mStationsArray));
			bundle.putParcelableArrayList("voies", sensorList);
			ArrayList<IrrigationProgram> progList = new ArrayList<IrrigationProgram>(Arrays.asList(mProgramsArray));
			bundle.putParcelableArrayList("programmes", progList);
		}
		return bundle;
	}

}
