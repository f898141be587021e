/*
 * Stand-in (stubs/test) : produit Bluetooth LE Welmevio simule, cote "firmware".
 * BL-IS (34) et BL-IP (226) arrosage, BL-NR (82) nez de robinet (arrosage ou brumisation), BL-OL (66) eclairage.
 * Recoit les trames que l'application ecrit ([code][lg][IT][donnees][ckBas][ckHaut], checksum = somme des
 * octets precedents), verifie longueur et checksum, et repond depuis son propre etat par la trame que les
 * lecteurs de solemwf/com et de blelink decodent : code de reponse = code + 1, meme IT (ou l'index demande),
 * NACK = IT 0xF0, lg 1, code d'erreur. Erreurs choisies pour ce simulateur : 1 trame fausse (longueur ou
 * checksum), 2 parametre refuse, 4 commande inconnue (BinDevice.ERR_UNKNOWN_CMD ; aussi F3/F9 hors mode
 * installation). Sous-commandes manuelles (0x05/0x2B) : 01 marche, 02 arret (delai jours), 03 arret arrosage,
 * 0A lancer voie, 0B lancer programme, 0C tester les voies (voir BinWatering).
 * En mode DFU (apres F1), seul le chargement du micrologiciel par DfuBaseService est compris : D1 debut (taille
 * sur 4 octets), D3 paquet (IT = numero de paquet, a la suite), D5 fin (somme des octets de l'image sur 2 octets) ;
 * apres D5 le produit redemarre en mode installation.
 * Le temps (arrosages en cours, horloge) suit SystemClock, donc l'horloge de Robolectric.
 * AntenneBleSimulee le rend visible (annonces, GATT) sous Robolectric.
 */
package fr.welmevio.stubs.ble;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

public class ProduitBleSimule
{
	public static final int BLNR = 82;
	public static final int BLIS = 34;
	public static final int BLIP = 226;
	public static final int BLOL = 66;

	public static final int ERR_TRAME = 1;
	public static final int ERR_PARAMETRE = 2;
	public static final int ERR_INCONNUE = 4;

	private static final int ARRET_DEMARRAGE = 0x5A0; // 24h00 : demarrage inutilise

	// UUID de base (xxxx0001) par code client (1 Welmevio, 2 Jardibric, 3 Krain) : NR, IS, IP, OL
	private static final String[][] UUIDS = {
			{ "A3EB0001-8C8C-B87A-827D-9BF3DE08084A", "B34F0001-FD88-CD28-B224-E7DCF862EDD4",
					"108B0001-EAB5-BC09-D0EA-0B8F467CE8EE", "49600001-0A67-0A09-627E-42CD67E4CC34" },
			{ "FD6B0001-BDE8-342D-EE9D-4241142AE0D1", "F3000001-788A-8A11-C78B-7C5F70E3ED1A",
					"1E4E0001-5CFF-9612-7BA1-25EAC0A5E9FB", "8BD40001-F89D-B123-E3B5-56ADDE68D0FE" },
			{ "A4490001-332E-BBAE-A5E1-9D6BD1FDEA5B", "A4490001-332E-BBAE-A5E1-9D6BD1FDEA5B",
					"A4490001-332E-BBAE-A5E1-9D6BD1FDEA5B", "A4490001-332E-BBAE-A5E1-9D6BD1FDEA5B" } };

	private final int mType;
	private final String mAdresse;
	private final int mNbSorties;
	private int mCodeClient = 1;
	private String mNom;
	private int mCle;
	private boolean mInstallation;
	private boolean mDfu;
	private int mVersionMaj;
	private int mVersionMin;
	private int mBatterie = 80;
	private int mRssi = -60;

	// horloge : derniere mise a l'heure (Y-1900, M, J, h, m, s) et instant de celle-ci
	private byte[] mHeure;
	private long mHeureA;

	// arrosage
	private boolean mArret;
	private int mDelaiArret;
	private boolean mSondeOuverte;
	private int mDefautsVoies; // bit 0 = voie 1
	private int[][] mSequence; // {voie (1..), minutes} ; null = rien en cours
	private long mDebutSequence;
	private boolean mCycle; // programme en cours
	// BL-IS/IP : IT 0..5 programmes, 6.. voies ; BL-NR : IT 0..2 ; BL-OL : IT 0..15
	private byte[][] mConfig;
	// BL-NR brumisation
	private boolean mBrumisation;
	private int mEtatBrumisation = 3; // 1 marche, 2 arret, 3 auto
	private byte[][] mConfigBrumi;
	// BL-OL : mode par relais (1 marche, 2 arret, 3 auto), duree de marche (0 = sans fin)
	private int[] mModeRelais = { 2, 2, 2, 2 }; // sortie d'usine : arret, aucun creneau
	private int[] mDureeRelais = new int[4];
	private long[] mDebutRelais = new long[4];

	// pannes demandees par les tests
	private int mReponsesPerdues;
	private int mChecksumsFaux;
	private final ArrayList<byte[]> mTramesRecues = new ArrayList<>();

	// bootloader : image en cours de chargement, et derniere image installee
	private byte[] mChargement;
	private int mRecus;
	private int mPaquet;
	private byte[] mMicrologiciel;

	public ProduitBleSimule(int type, String adresse, String nom, int nbSorties)
	{
		mType = type;
		mAdresse = adresse.toUpperCase();
		mNom = nom;
		mNbSorties = nbSorties;
		// version du micrologiciel embarque dans l'application (BLDFU.donneVersions)
		mVersionMaj = (type == BLNR) ? 2 : 1;
		mVersionMin = (type == BLNR) ? 11 : (type == BLIP) ? 8 : (type == BLIS) ? 20 : 11;
		mHeureA = SystemClock.elapsedRealtime();

		byte[] pgmPair = new byte[15];
		pgmPair[0] = 100; // bilan hydrique
		pgmPair[2] = (byte) 0xFE; // tous les jours
		pgmPair[5] = 1;
		pgmPair[6] = 1;
		pgmPair[7] = (byte) (2000 >> 8);
		pgmPair[8] = (byte) 2000;
		demarragesArretes(pgmPair, 9, 3);
		byte[] pgmImpair = new byte[10];
		demarragesArretes(pgmImpair, 0, 5);

		if (type == BLOL) {
			mConfig = new byte[16][];
			for (int i = 0; i < 16; i++) {
				mConfig[i] = new byte[(i % 4 == 2) ? 11 : 15];
				for (int k = 0; (i % 4 != 3) && (k < ((i % 4 == 2) ? 2 : 3)); k++)
					demarragesArretes(mConfig[i], 5 * k, 2); // creneau inutilise : 24h00 - 24h00
			}
		} else if (type == BLNR) {
			mConfig = new byte[][] { pgmPair, Arrays.copyOf(pgmImpair, 12), new byte[12] };
			mConfigBrumi = new byte[4][];
			for (int i = 0; i < 4; i++) {
				mConfigBrumi[i] = new byte[(i == 3) ? 4 : 12];
				demarragesArretes(mConfigBrumi[i], (i == 0) ? 8 : 0, (i == 0) ? 2 : mConfigBrumi[i].length / 2);
			}
			mConfigBrumi[0][7] = (byte) 0xFE;
		} else {
			mConfig = new byte[6 + nbSorties][];
			for (int i = 0; i < 6; i++)
				mConfig[i] = ((i % 2) == 0) ? pgmPair.clone() : pgmImpair.clone();
			for (int i = 6; i < mConfig.length; i++)
				mConfig[i] = new byte[15];
		}
	}

	private static void demarragesArretes(byte[] d, int pos, int nb)
	{
		for (int i = 0; i < nb; i++) {
			d[pos + 2 * i] = (byte) (ARRET_DEMARRAGE >> 8);
			d[pos + 2 * i + 1] = (byte) ARRET_DEMARRAGE;
		}
	}

	// ---- reglages et etat visibles des tests et de l'antenne
	public int getType() { return mType; }
	public String getAdresse() { return mAdresse; }
	public synchronized String getNom() { return mNom; }
	public int getRssi() { return mRssi; }
	public synchronized int getCle() { return mCle; }
	public synchronized void setCle(int cle) { mCle = cle; }
	public synchronized boolean isModeInstallation() { return mInstallation; }
	public synchronized void setModeInstallation(boolean installation) { mInstallation = installation; }
	public synchronized boolean isModeDfu() { return mDfu; }
	/** Fin de mise a jour : le produit redemarre en mode installation (annonce "...I"). */
	public synchronized void setModeDfu(boolean dfu) { mDfu = dfu; if (!dfu) mInstallation = true; }
	public synchronized void setVersion(int maj, int min) { mVersionMaj = maj; mVersionMin = min; }
	public synchronized void setBrumisation(boolean brumisation) { mBrumisation = brumisation; }
	public synchronized void setDefautsVoies(int masque) { mDefautsVoies = masque; }
	public synchronized void setSondeOuverte(boolean ouverte) { mSondeOuverte = ouverte; }
	public synchronized void setBatterie(int tension) { mBatterie = tension; }
	public void setCodeClient(int codeClient) { mCodeClient = codeClient; }
	/** Les n prochaines reponses ne partent pas. */
	public synchronized void perdReponses(int n) { mReponsesPerdues = n; }
	/** Les n prochaines reponses partent avec un checksum faux. */
	public synchronized void fausseChecksum(int n) { mChecksumsFaux = n; }
	public synchronized ArrayList<byte[]> getTramesRecues() { return new ArrayList<>(mTramesRecues); }
	/** Image chargee par la derniere mise a jour (null si aucune). */
	public synchronized byte[] getMicrologiciel() { return mMicrologiciel; }

	/** Nom annonce : "DFU-BL..." en mode DFU, sinon le nom suivi de I (installation) ou N. */
	public synchronized String getNomAnnonce()
	{
		if (mDfu)
			return (mType == BLNR) ? "DFU-BL" : (mType == BLIS) ? "DFU-BLIS" : (mType == BLIP) ? "DFU-BLIP" : "DFU-BLOL";
		return mNom + (mInstallation ? "I" : "N");
	}

	public UUID getUuidService() { return uuid("0001"); }
	public UUID getUuidEcriture() { return uuid("0002"); }
	public UUID getUuidNotification() { return uuid("0003"); }

	private UUID uuid(String fin)
	{
		int col = (mType == BLNR) ? 0 : (mType == BLIS) ? 1 : (mType == BLIP) ? 2 : 3;
		String base = UUIDS[(mCodeClient >= 1 && mCodeClient <= 3) ? mCodeClient - 1 : 0][col];
		return UUID.fromString(base.substring(0, 4) + fin + base.substring(8));
	}

	/** Donnees d'annonce : drapeaux, nom complet (0x09), liste complete d'UUID 128 bits (0x07, petit-boutiste). */
	public byte[] donneesAnnonce()
	{
		byte[] nom = getNomAnnonce().getBytes();
		boolean avecUuid = !isModeDfu();
		byte[] ad = new byte[3 + 2 + nom.length + (avecUuid ? 18 : 0)];
		int p = 0;
		ad[p++] = 2; ad[p++] = 0x01; ad[p++] = 0x06;
		ad[p++] = (byte) (nom.length + 1); ad[p++] = 0x09;
		System.arraycopy(nom, 0, ad, p, nom.length);
		p += nom.length;
		if (avecUuid) {
			UUID u = getUuidService();
			ad[p++] = 17; ad[p++] = 0x07;
			for (int i = 0; i < 8; i++)
				ad[p + i] = (byte) (u.getLeastSignificantBits() >> (8 * i));
			for (int i = 0; i < 8; i++)
				ad[p + 8 + i] = (byte) (u.getMostSignificantBits() >> (8 * i));
		}
		return ad;
	}

	// ---- trames

	/** Traite une trame ecrite par l'application ; rend la trame de reponse, ou null si rien ne part. */
	public synchronized byte[] traite(byte[] trame)
	{
		if ((trame == null) || (trame.length == 0))
			return null;
		mTramesRecues.add(trame.clone());
		byte[] rep;
		if ((trame.length < 5) || ((trame[1] & 0xFF) != trame.length - 5) || !checksumValide(trame))
			rep = nack(trame[0], ERR_TRAME);
		else
			rep = execute(trame[0] & 0xFF, trame[2], Arrays.copyOfRange(trame, 3, trame.length - 2));
		if ((rep != null) && (mReponsesPerdues > 0)) {
			mReponsesPerdues--;
			return null;
		}
		if ((rep != null) && (mChecksumsFaux > 0)) {
			mChecksumsFaux--;
			rep[rep.length - 1] ^= 0x5A;
		}
		return rep;
	}

	private static boolean checksumValide(byte[] t)
	{
		int s = 0;
		for (int i = 0; i < t.length - 2; i++)
			s += t[i] & 0xFF;
		return ((byte) s == t[t.length - 2]) && ((byte) (s >> 8) == t[t.length - 1]);
	}

	private static byte[] reponse(int code, int it, byte[] donnees)
	{
		byte[] r = new byte[donnees.length + 5];
		r[0] = (byte) code;
		r[1] = (byte) donnees.length;
		r[2] = (byte) it;
		System.arraycopy(donnees, 0, r, 3, donnees.length);
		int s = 0;
		for (int i = 0; i < r.length - 2; i++)
			s += r[i] & 0xFF;
		r[r.length - 2] = (byte) s;
		r[r.length - 1] = (byte) (s >> 8);
		return r;
	}

	private static byte[] nack(int code, int erreur)
	{
		return reponse(code + 1, 0xF0, new byte[] { (byte) erreur });
	}

	private boolean arrosage() { return (mType == BLIS) || (mType == BLIP) || (mType == BLNR); }

	private byte[] execute(int code, byte it, byte[] d)
	{
		if (mDfu)
			return chargement(code, it, d);
		int index = (d.length > 0) ? (d[0] & 0xFF) : -1;
		switch (code) {
		case 0x01: // identification
			if (index == 0)
				return reponse(0x02, 0, identite());
			if (index == 1)
				return reponse(0x02, 1, Arrays.copyOf(mNom.getBytes(), 15));
			if (index == 2) {
				byte[] etat = (mType == BLOL) ? etatEclairage()
						: ((mType == BLIS) && (mNbSorties > 8)) ? etatArrosage7() : etatArrosage6();
				byte[] r = Arrays.copyOf(etat, etat.length + 6);
				System.arraycopy(heure(), 0, r, etat.length, 6);
				return reponse(0x02, 2, r);
			}
			return nack(code, ERR_PARAMETRE);
		case 0x03: // mise a l'heure
			if (d.length != 6)
				return nack(code, ERR_PARAMETRE);
			mHeure = d.clone();
			mHeureA = SystemClock.elapsedRealtime();
			return reponse(0x04, it, d);
		case 0x0B: // nom
			if (d.length != 15)
				return nack(code, ERR_PARAMETRE);
			mNom = texte(d, 0, 15);
			return reponse(0x0C, it, d);
		case 0xF1: // passage en bootloader : annonce "DFU-..." ensuite
			mDfu = true;
			return reponse(0xF2, it, d);
		case 0xF3: // nom a l'installation
			if (!mInstallation)
				return nack(code, ERR_INCONNUE);
			if (d.length != 15)
				return nack(code, ERR_PARAMETRE);
			mNom = texte(d, 0, 15);
			return reponse(0xF4, it, d);
		case 0xF5: // demande d'installation
			mInstallation = true;
			return reponse(0xF6, it, new byte[0]);
		case 0xF7: // lecture de la clef
			return reponse(0xF8, 0, new byte[] { (byte) (mCle >> 16), (byte) (mCle >> 8), (byte) mCle });
		case 0xF9: // fin d'installation : nouvelle clef, exigee a la prochaine connexion
			if (!mInstallation)
				return nack(code, ERR_INCONNUE);
			if (d.length != 3)
				return nack(code, ERR_PARAMETRE);
			mCle = ((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
			mInstallation = false;
			return reponse(0xFA, it, d);
		}
		if (arrosage()) {
			switch (code) {
			case 0x05:
			case 0x2B:
				if (d.length != 4)
					return nack(code, ERR_PARAMETRE);
				if (!commandeManuelle(d))
					return nack(code, ERR_PARAMETRE);
				return reponse(code + 1, 0, (code == 0x2B) ? etatArrosage7() : etatArrosage6());
			case 0x0D:
				return reponse(0x0E, 0, etatArrosage6());
			case 0x29:
				return reponse(0x2A, 0, etatArrosage7());
			}
		}
		if ((mType == BLIS) || (mType == BLIP)) {
			switch (code) {
			case 0x11: // ecriture programme (IT 0..5) ou voie (IT 6..)
				return ecrit(mConfig, it & 0xFF, d, code);
			case 0x13:
				return lit(mConfig, index, code);
			case 0x19: // lecture (0) / acquittement (1) des defauts de voies
				if ((index != 0) && (index != 1))
					return nack(code, ERR_PARAMETRE);
				if (index == 1)
					mDefautsVoies = 0;
				return reponse(0x1A, 0, new byte[] { (byte) index, (byte) (mDefautsVoies >> 8), (byte) mDefautsVoies });
			}
		}
		if (mType == BLNR) {
			switch (code) {
			case 0x07:
				return ecrit(mConfig, it & 0xFF, d, code);
			case 0x09:
				return lit(mConfig, index, code);
			case 0x21: // commande manuelle de brumisation
				if (!mBrumisation || (index < 1) || (index > 3))
					return nack(code, ERR_PARAMETRE);
				mEtatBrumisation = index;
				return reponse(0x22, 0, etatArrosage6());
			case 0x23:
				return ecrit(mConfigBrumi, it & 0xFF, d, code);
			case 0x25:
				return lit(mConfigBrumi, index, code);
			case 0x27: // mode arrosage (0) / brumisation (1)
				if ((index != 0) && (index != 1))
					return nack(code, ERR_PARAMETRE);
				mBrumisation = (index == 1);
				mSequence = null;
				return reponse(0x28, it, d);
			}
		}
		if (mType == BLOL) {
			switch (code) {
			case 0x15:
				return ecrit(mConfig, it & 0xFF, d, code);
			case 0x17:
				return lit(mConfig, index, code);
			case 0x1B:
				return reponse(0x1C, 0, etatEclairage());
			case 0x1D:
				if ((d.length != 8) || !commandeRelais(d))
					return nack(code, ERR_PARAMETRE);
				return reponse(0x1E, 0, etatEclairage());
			}
		}
		return nack(code, ERR_INCONNUE);
	}

	/** Bootloader : l'image arrive par paquets numerotes, a la suite, puis sa somme la valide. */
	private byte[] chargement(int code, byte it, byte[] d)
	{
		switch (code) {
		case 0xD1:
			int taille = ((d.length == 4) ? ((d[0] & 0xFF) << 24) | ((d[1] & 0xFF) << 16) | ((d[2] & 0xFF) << 8) | (d[3] & 0xFF) : 0);
			if (taille <= 0)
				return nack(code, ERR_PARAMETRE);
			mChargement = new byte[taille];
			mRecus = 0;
			mPaquet = 0;
			return reponse(0xD2, it, d);
		case 0xD3:
			if ((mChargement == null) || ((byte) mPaquet != it) || (mRecus + d.length > mChargement.length))
				return nack(code, ERR_PARAMETRE);
			System.arraycopy(d, 0, mChargement, mRecus, d.length);
			mRecus += d.length;
			mPaquet++;
			return reponse(0xD4, it, new byte[0]);
		case 0xD5:
			int somme = 0;
			if (mChargement != null)
				for (byte b : mChargement)
					somme += b & 0xFF;
			if ((mChargement == null) || (mRecus != mChargement.length) || (d.length != 2)
					|| ((byte) (somme >> 8) != d[0]) || ((byte) somme != d[1]))
				return nack(code, ERR_PARAMETRE);
			mMicrologiciel = mChargement;
			mChargement = null;
			setModeDfu(false);
			return reponse(0xD6, it, d);
		}
		return nack(code, ERR_INCONNUE);
	}

	/** Ecriture d'un bloc de configuration : meme taille que le bloc, relu tel quel ; reponse = echo. */
	private byte[] ecrit(byte[][] blocs, int it, byte[] d, int code)
	{
		if ((it >= blocs.length) || (d.length != blocs[it].length))
			return nack(code, ERR_PARAMETRE);
		blocs[it] = d.clone();
		return reponse(code + 1, it, d);
	}

	private byte[] lit(byte[][] blocs, int index, int code)
	{
		if ((index < 0) || (index >= blocs.length))
			return nack(code, ERR_PARAMETRE);
		return reponse(code + 1, index, blocs[index]);
	}

	private byte[] identite()
	{
		byte[] r = new byte[13];
		String[] octets = mAdresse.split(":");
		for (int i = 0; i < 6; i++)
			r[i] = (byte) Integer.parseInt(octets[i], 16);
		r[6] = (byte) mType;
		r[7] = (byte) mNbSorties;
		r[8] = 'A'; // version materielle
		r[9] = (byte) mVersionMaj;
		r[10] = (byte) mVersionMin;
		r[11] = 0x00; // fin du numero de serie
		r[12] = 0x01;
		return r;
	}

	private byte[] heure()
	{
		Calendar c = Calendar.getInstance();
		if (mHeure == null)
			c.set(2000, 0, 1, 0, 0, 0);
		else
			c.set(1900 + (mHeure[0] & 0xFF), mHeure[1] - 1, mHeure[2], mHeure[3], mHeure[4], mHeure[5]);
		c.add(Calendar.SECOND, (int) ((SystemClock.elapsedRealtime() - mHeureA) / 1000));
		return new byte[] { (byte) (c.get(Calendar.YEAR) - 1900), (byte) (c.get(Calendar.MONTH) + 1),
				(byte) c.get(Calendar.DATE), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
				(byte) c.get(Calendar.SECOND) };
	}

	private static String texte(byte[] d, int pos, int lg)
	{
		int n = 0;
		while ((n < lg) && (d[pos + n] != 0))
			n++;
		return new String(d, pos, n);
	}

	// ---- arrosage

	private boolean commandeManuelle(byte[] d)
	{
		int duree = ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
		int nbProgrammes = (mType == BLNR) ? 1 : 3;
		switch (d[0]) {
		case 0x01: // marche
			mArret = false;
			mDelaiArret = 0;
			return true;
		case 0x02: // arret, pour d[1] jours (0 = sans fin)
			mArret = true;
			mDelaiArret = d[1] & 0x3F;
			mSequence = null;
			return true;
		case 0x03: // arret de l'arrosage en cours
			mSequence = null;
			return true;
		case 0x0A: // lancer une voie
			if ((d[1] & 0xFF) >= mNbSorties)
				return false;
			demarre(new int[][] { { (d[1] & 0xFF) + 1, duree } }, false);
			return true;
		case 0x0B: // lancer un programme : ses voies, chacune pour sa duree
			if ((d[1] & 0xFF) >= nbProgrammes)
				return false;
			ArrayList<int[]> voies = new ArrayList<>();
			if (mType == BLNR) {
				voies.add(new int[] { 1, ((mConfig[1][10] & 0xFF) << 8) | (mConfig[1][11] & 0xFF) });
			} else {
				for (int v = 0; v < mNbSorties; v++) {
					byte[] c = mConfig[6 + v];
					if (c[12] == d[1])
						voies.add(new int[] { v + 1, ((c[13] & 0xFF) << 8) | (c[14] & 0xFF) });
				}
			}
			demarre(voies.toArray(new int[0][]), true);
			return true;
		case 0x0C: // tester les voies, chacune pour la duree donnee
			int[][] seq = new int[mNbSorties][];
			for (int v = 0; v < mNbSorties; v++)
				seq[v] = new int[] { v + 1, duree };
			demarre(seq, false);
			return true;
		}
		return false;
	}

	private void demarre(int[][] sequence, boolean cycle)
	{
		ArrayList<int[]> s = new ArrayList<>();
		for (int[] v : sequence)
			if (v[1] > 0)
				s.add(v);
		mSequence = s.isEmpty() ? null : s.toArray(new int[0][]);
		mCycle = cycle;
		mDebutSequence = SystemClock.elapsedRealtime();
	}

	/** {voie en cours (1..) ou 0, minutes restantes} selon le temps ecoule. */
	private int[] enCours()
	{
		if (mSequence != null) {
			long minutes = (SystemClock.elapsedRealtime() - mDebutSequence) / 60000;
			long fin = 0;
			for (int[] v : mSequence) {
				fin += v[1];
				if (minutes < fin)
					return new int[] { v[0], (int) (fin - minutes) };
			}
			mSequence = null;
		}
		return new int[] { 0, 0 };
	}

	private int octet0()
	{
		int e = mSondeOuverte ? 0x80 : 0;
		if (mHeure == null)
			e |= 0x10; // alarme heure
		if (mBrumisation)
			return e | 0x08 | mEtatBrumisation;
		e |= mArret ? 0x20 : 0x40;
		if ((mSequence != null) && mCycle)
			e |= 0x03;
		return e;
	}

	/** Etat sur 6 octets : etat, voie (3 bits) et origine, delai d'arret (6 bits), duree restante (12 bits), pile, rssi. */
	private byte[] etatArrosage6()
	{
		int[] c = enCours();
		int manuel = (c[0] != 0) ? 0x20 : 0;
		return new byte[] { (byte) octet0(), (byte) (manuel | ((c[0] & 0x07) << 2) | ((mDelaiArret >> 4) & 0x03)),
				(byte) (((mDelaiArret & 0x0F) << 4) | ((c[1] >> 8) & 0x0F)), (byte) c[1], (byte) mBatterie,
				(byte) mRssi };
	}

	/** Etat sur 7 octets (9 et 12 voies) : la voie prend un octet (4 bits). */
	private byte[] etatArrosage7()
	{
		int[] c = enCours();
		int manuel = (c[0] != 0) ? 0x20 : 0;
		return new byte[] { (byte) octet0(), (byte) (c[0] & 0x0F), (byte) (manuel | ((mDelaiArret >> 4) & 0x03)),
				(byte) (((mDelaiArret & 0x0F) << 4) | ((c[1] >> 8) & 0x0F)), (byte) c[1], (byte) mBatterie,
				(byte) mRssi };
	}

	// ---- eclairage

	private boolean commandeRelais(byte[] d)
	{
		for (int w = 0; w < 4; w++) {
			int mode = (d[2 * w] >> 4) & 0x0F;
			if ((mode < 1) || (mode > 3))
				return false;
		}
		for (int w = 0; w < 4; w++) {
			mModeRelais[w] = (d[2 * w] >> 4) & 0x0F;
			mDureeRelais[w] = ((d[2 * w] & 0x0F) << 8) | (d[2 * w + 1] & 0xFF);
			mDebutRelais[w] = SystemClock.elapsedRealtime();
		}
		return true;
	}

	/** Etat sur 9 octets : alarme heure, puis par relais le mode (4 bits) et la duree restante (12 bits). */
	private byte[] etatEclairage()
	{
		byte[] e = new byte[9];
		e[0] = (byte) ((mHeure == null) ? 1 : 0);
		for (int w = 0; w < 4; w++) {
			int reste = 0;
			if ((mModeRelais[w] == 1) && (mDureeRelais[w] > 0)) {
				reste = mDureeRelais[w] - (int) ((SystemClock.elapsedRealtime() - mDebutRelais[w]) / 60000);
				if (reste <= 0) { // fin de la marche forcee : retour en automatique
					mModeRelais[w] = 3;
					reste = 0;
				}
			}
			e[1 + 2 * w] = (byte) ((mModeRelais[w] << 4) | ((reste >> 8) & 0x0F));
			e[2 + 2 * w] = (byte) reste;
		}
		return e;
	}
}
