package fr.welmevio.solemwf.com;

import android.os.Bundle;

import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.RelaySlot;
import fr.welmevio.wfblshared.Product;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Classe définissant les trames binaires envoyées ou reçues par un automate.
 * Hérite de {@link fr.welmevio.solemwf.com.BinDevice} qui gère les trames binaires entre un appareil mobile et un
 * matériel radio.
 */
public class BinAutomat extends BinDevice {
	/**
	 * Trames à envoyer pour mettre-à-jour l'état d'une ligne.
	 * 
	 * @param newLine
	 *           objet définissant la ligne à envoyer.
	 * @param trames
	 *           tableau de tableaux d'octets à remplir.
	 */
	public void toBinWire(RelayLine newLine, ArrayList<byte[]> trames) {
		int[] from = new int[1], upto = new int[1];
		// Each slot takes 5 bytes from offset 3: start high and low, end high and low, then the
		// days byte. Three slots fill 15 bytes, so this 20-byte buffer holds one group.
		byte[] trame = new byte[] { 0x15, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00 };
		// Every line has four frame indices. For example, line 2 uses 4, 5 and 6 for its slot
		// groups and 7 for its name. The same scheme is decoded in readConfigAnswer.
		int it = (newLine.getNumber() - 1) * 4, st = 3;

		for (int s = 0; s < 8; s++) {
			newLine.mSlots[s].getTime(from, upto);
			trame[st] = (byte) (from[0] >> 8);
			trame[st + 1] = (byte) (from[0] & 0x00FF);
			trame[st + 2] = (byte) (upto[0] >> 8);
			trame[st + 3] = (byte) (upto[0] & 0x00FF);
			trame[st + 4] = (byte) (newLine.mSlots[s].getDays() & 0x00FF);
			st += 5;
			// Slots 0-2, 3-5 and 6-7 each close a frame. Byte 1 is the payload length: 15 for
			// three slots, or 11 for two slots plus the random flag at byte 13.
			if ((s == 2) || (s == 5) || (s == 7)) {
				trame[2] = (byte) it;
				if (s == 7) {
					trame[1] = 11;
					trame[13] = (newLine.isRandom() ? (byte) 1 : (byte) 0);
				} else {
					trame[1] = 15;
				}

				// The copy keeps the 3 header bytes, the payload and two trailing bytes. That
				// gives 20 bytes for a length of 15 and 16 bytes for a length of 11.
				byte[] times = new byte[trame[1] + 5];
				System.arraycopy(trame, 0, times, 0, trame[1] + 5);
				trames.add(times);

				it++;
				st = 3;
			}
		}

		byte[] name = new byte[20];
		name[0] = 0x15;
		name[1] = 15;
		name[2] = (byte) it;
		// The name must encode to at most 17 bytes in the default charset, or arraycopy throws.
		// Unused bytes stay zero, which readConfigAnswer treats as the end of the name.
		System.arraycopy(newLine.getName().getBytes(), 0, name, 3, newLine.getName().getBytes().length);
		trames.add(name);
	}

	public ArrayList<byte[]> toBinLighting(Product prdToTrt) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(18);
		byte[] manuel = new byte[] { 0x1D, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		boolean sendManual = false;

		for (int w = 0; w < 4; w++) {
			RelayLine newW = prdToTrt.mRD.mLines[w];

			toBinWire(newW, trames);
			sendManual = true;

			if (prdToTrt.mRSD.getState(w) == 1) {
				// Relay w uses bytes 3+2w and 4+2w. The high nibble holds the mode (0x10 on, 0x20
				// off, 0x30 otherwise) and the remaining 12 bits hold the ON time. For example, an
				// ON time of 300 gives 0x11, 0x2C. An ON time above 0xFFF would spill into the
				// mode nibble.
				manuel[w * 2 + 3] = 0x10;
				manuel[w * 2 + 3] |= (byte) (prdToTrt.mRSD.getONTime(w) >> 8);
				manuel[w * 2 + 4] |= (byte) (prdToTrt.mRSD.getONTime(w) & 0x00FF);
			} else if (prdToTrt.mRSD.getState(w) == 0) {
				manuel[w * 2 + 3] = 0x20;
			} else {
				manuel[w * 2 + 3] = 0x30;
			}
		}

		if (sendManual) {
			trames.add(manuel);
		}

		updateChecksum(trames);
		return trames;
	}

	/**
	 * Trames à envoyer pour mettre-à-jour l'état d'une ligne.
	 * 
	 * @param newWire
	 *           objet définissant la ligne à envoyer.
	 * @param trames
	 *           tableau de tableaux d'octets à remplir.
	 */
	public void toBinRelayLine(RelayLine newWire, ArrayList<byte[]> trames) {
		int[] from = new int[1], upto = new int[1];
		byte[] trame = new byte[] { 0x15, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00 };
		int it = (newWire.getNumber() - 1) * 4, st = 3;

		for (int s = 0; s < 8; s++) {
			newWire.mSlots[s].getTime(from, upto);
			trame[st] = (byte) (from[0] >> 8);
			trame[st + 1] = (byte) (from[0] & 0x00FF);
			trame[st + 2] = (byte) (upto[0] >> 8);
			trame[st + 3] = (byte) (upto[0] & 0x00FF);
			trame[st + 4] = (byte) (newWire.mSlots[s].getDays() & 0x00FF);
			st += 5;
			if ((s == 2) || (s == 5) || (s == 7)) {
				trame[2] = (byte) it;
				if (s == 7) {
					trame[1] = 11;
					trame[13] = (newWire.isRandom() ? (byte) 1 : (byte) 0);
				} else {
					trame[1] = 15;
				}

				byte[] times = new byte[trame[1] + 5];
				System.arraycopy(trame, 0, times, 0, trame[1] + 5);
				trames.add(times);

				it++;
				st = 3;
			}
		}

		byte[] name = new byte[20];
		name[0] = 0x15;
		name[1] = 15;
		name[2] = (byte) it;
		System.arraycopy(newWire.getName().getBytes(), 0, name, 3, newWire.getName().getBytes().length);
		trames.add(name);
	}

	/**
	 * Trames à envoyer pour mettre-à-jour les quatre lignes du produit ainsi que leur état manuel.
	 */
	public ArrayList<byte[]> toBinLightingProduct(Product newPrd) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(18);
		boolean sendManual = false;
		byte[] manuel = new byte[] { 0x1D, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		for (int w = 0; w < 4; w++) {
			toBinRelayLine(newPrd.mRD.mLines[w], trames);
			sendManual = true;

			if (newPrd.mRSD.getState(w) == 1) {
				manuel[w * 2 + 3] = 0x10;
				manuel[w * 2 + 3] |= (byte) (newPrd.mRSD.getONTime(w) >> 8);
				manuel[w * 2 + 4] |= (byte) (newPrd.mRSD.getONTime(w) & 0x00FF);
			} else if (newPrd.mRSD.getState(w) == 0) {
				manuel[w * 2 + 3] = 0x20;
			} else {
				manuel[w * 2 + 3] = 0x30;
			}
		}

		// Only one manual frame is sent, after the 16 line frames, so 17 frames fit the capacity
		// of 18.
		if (sendManual) {
			trames.add(manuel);
		}

		updateChecksum(trames);
		return trames;
	}

	/**
	 * Trame à envoyer pour demander l'état du groupe de relais.
	 * 
	 * @return le tableau d'octets défini par la trame.
	 */
	public ArrayList<byte[]> statusRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[] { 0x1B, 0x00, 0x00, 0x00, 0x00 });
		updateChecksum(trames);
		return trames;
	}

	/**
	 * Informations transmises dans le message d'état en réponse à une requête d'état ({@link #statusRequest()}.
	 */
	private ArrayList<Bundle> mStatusArray;

	/** @see fr.welmevio.solemwf.com.BinDevice#statusAnswer(byte[]) */
	@Override
	protected void statusAnswer(byte[] status) {
		Bundle infoBundle = getInfoBundle();

		// octet 0 : alarme ; puis deux octets par relais (mode sur 4 bits, durée restante sur 12 bits)
		try {
			if (status[0] != 0)
				infoBundle.putString("alarme", "heure");

			// Relays 1-4 are read from byte pairs (1,2), (3,4), (5,6) and (7,8). The mode comes
			// from the high nibble of the first byte. Modes other than 1-4 leave "etat" unset.
			for (int i = 1; i < 9; i += 2) {
				Bundle stBundle = new Bundle(3);
				int n = (i + 1) / 2;
				stBundle.putString("num", String.format("%d", n));
				int mode = status[i] >> 4;
				if (mode == 1)
					stBundle.putString("etat", "marche");
				else if (mode == 2)
					stBundle.putString("etat", "arret");
				else if ((mode == 3) || (mode == 4))
					stBundle.putString("etat", "auto");

				if (mode != 2) {
					// No remaining duration is given for mode 2. If the frame is short, the
					// bundles already added are kept and the rest is dropped.
					int duree = intValue((byte) (status[i] & 0x0F), status[i + 1]);
					stBundle.putString("dureerestante", String.format("%02d:%02d", duree / 60, duree % 60));
				}
				mStatusArray.add(stBundle);
			}
		} catch (Exception e) {
			// trame d'état incomplète : ignorée
		}
	}

	/**
	 * {@inheritDoc}
	 * Trames envoyées afin de lire la programmation : quatre trames par ligne (trois pour les tranches horaires,
	 * une pour le nom de la ligne).
	 * 
	 * @see fr.welmevio.solemwf.com.BinDevice#readRequest()
	 */
	@Override
	public ArrayList<byte[]> readRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(4 * 4);
		for (int i = 0; i < 16; i++) {
			// Byte 3 is the frame index 0-15. Index / 4 selects the line and index % 4 selects
			// slot group 0-2 or the name (3).
			byte[] trame = new byte[] { 0x17, 1, 0, 0, 0, 0 };
			trame[3] = (byte) i;
			trames.add(trame);
		}
		updateChecksum(trames);
		return trames;
	}

	/**
	 * Lignes retournées par l'automate lors de la lecture des réglages.
	 */
	private RelayLine[] mLinesArray = null;

	/** @see fr.welmevio.solemwf.com.BinDevice#readConfigAnswer(byte[]) */
	@Override
	protected void readConfigAnswer(byte[] answer) {

		if (mLinesArray == null) {
			mLinesArray = new RelayLine[4];
			for (int i = 0; i < 4; i++)
				mLinesArray[i] = new RelayLine(i + 1);
		}
		// answer[2] must be between 0 and 15, or this index goes out of bounds.
		RelayLine curLine = mLinesArray[answer[2] / 4];

		if ((answer[2] % 4) == 3) {// réponse aux requêtes de trames 3, 7, 11, 15
			int nameLen = 0;
			// At most 15 name bytes are read, stopping at the first zero.
			for (int i = 3; (i < 18) && (answer[i] != 0); i++)
				nameLen++;
			byte[] nameBytes = new byte[nameLen];
			System.arraycopy(answer, 3, nameBytes, 0, nameBytes.length);
			String name;
			try {
				name = new String(nameBytes, "UTF-8");
				curLine.setName(name);
			} catch (UnsupportedEncodingException e1) {
			}
		} else {
			// réponse aux requêtes de trames 0, 1, 2, 4, 5, 6, 8, 9, 10, 12, 13, 14
			int rank, nbslots, i;
			if ((answer[2] % 4) == 0) {
				rank = 0;
				nbslots = 3;
			} else if ((answer[2] % 4) == 1) {
				rank = 3;
				nbslots = 3;
			} else {
				rank = 6;
				nbslots = 2;
				// Only the last group carries the random flag, at the same byte where toBinWire
				// writes it.
				curLine.setRandom((answer[13] == 1));
			}
			i = 3;
			while (nbslots > 0) {
				RelaySlot curSlot = curLine.mSlots[rank];
				int from, upto;
				from = intValue(answer[i], answer[i + 1]);
				upto = intValue(answer[i + 2], answer[i + 3]);
				curSlot.setTime(from, upto);

				curSlot.setDays(answer[i + 4]);
				rank++;
				nbslots--;
				i += 5;
			}
		}
	}

	/** @see fr.welmevio.solemwf.com.BinDevice#getResultBundle(ArrayList, ArrayList) */
	@Override
	public Bundle getResultBundle(ArrayList<byte[]> requests, ArrayList<byte[]> answers) {
		Bundle resultBundle = new Bundle();

		// State is cleared so that results from an earlier exchange do not leak into this one.
		// mStatusArray and mLinesArray are both ready before any answer is handled.
		getInfoBundle().clear();
		getStatusBundle().clear();
		getErrorsArray().clear();
		if (mStatusArray == null) {
			mStatusArray = new ArrayList<Bundle>(4);
		} else {
			mStatusArray.clear();
		}

		if (mLinesArray == null) {
			mLinesArray = new RelayLine[4];
			for (int i = 0; i < 4; i++)
				mLinesArray[i] = new RelayLine(i + 1);
		} else {
			for (int i = 0; i < 4; i++)
				mLinesArray[i].doReset();
		}

		// On vérifie si l'on a recu les réponses à toutes les commandes (sinon erreur)
		if ((requests != null) && (requests.size() == answers.size())) {
			for (int i = 0; i < requests.size(); i++) {
				checkAnswer(requests.get(i), answers.get(i));
			}
		} else {
			// When the request and answer counts differ, each answer is checked without its
			// request.
			for (byte[] answer : answers) {
				checkAnswer(null, answer);
			}
		}

		if (getErrorsArray().size() != 0) {
			resultBundle.putStringArrayList("erreurs", getErrorsArray());
		} else {
			// Answers are decoded only when no check reported an error.
			for (byte[] answer : answers)
				manageAnswer(answer);
			resultBundle.putBundle("informations", getInfoBundle());
			if ((mStatusArray != null) && (mStatusArray.size() > 0))
				resultBundle.putParcelableArrayList("statut", mStatusArray);
			if ((mLinesArray != null) && (mLinesArray.length > 0)) {
				ArrayList<RelayLine> r = new ArrayList<RelayLine>(Arrays.asList(mLinesArray));
				resultBundle.putParcelableArrayList("lignes", r);
			}
		}

		return resultBundle;
	}
}
