package fr.welmevio.wfblbases;

/**
 * Detection state of a WF-MB base station: the detected category (CtesWFBL.MB_DETECTE_*), whether
 * a detection runs, and the type, serial and name of the product it found ("" while none).
 */
public class MBStatusData {

	private int mCategorieDetectee;
	private boolean mDetectionEnCours;
	private String mDetectedType;
	private String mDetectedMSN;
	private String mDetectedNom;

	public MBStatusData() {
		doReset();
	}

	public void doReset() {
		mCategorieDetectee = 0;
		mDetectionEnCours = false;
		mDetectedType = "";
		mDetectedMSN = "";
		mDetectedNom = "";
	}

	public void copyFieldsTo(MBStatusData to) {
		to.mCategorieDetectee = mCategorieDetectee;
		to.mDetectionEnCours = mDetectionEnCours;
		to.mDetectedType = mDetectedType;
		to.mDetectedMSN = mDetectedMSN;
		to.mDetectedNom = mDetectedNom;
	}

	public void setCategorieDetectee(int categorie) { mCategorieDetectee = categorie; }

	public boolean getDetectionEnCours() { return mDetectionEnCours; }
	public void setDetectionEnCours(boolean enCours) { mDetectionEnCours = enCours; }

	public String getDetectedType() { return mDetectedType; }
	public void setDetectedType(String type) { mDetectedType = type; }

	public String getDetectedMSN() { return mDetectedMSN; }
	public void setDetectedMSN(String msn) { mDetectedMSN = msn; }

	public String getDetectedNom() { return mDetectedNom; }
	public void setDetectedNom(String nom) { mDetectedNom = nom; }

	/**
	 * A product counts as detected once its serial is known.
	 */
	public boolean estProduitDetecte() {
		return !mDetectedMSN.isEmpty();
	}
}
