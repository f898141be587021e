package fr.welmevio.wfblshared.blwfproducts;

import android.os.Handler;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.URLDetection;
import fr.welmevio.httplink.URLInformation;
import fr.welmevio.httplink.URLInventory;
import fr.welmevio.httplink.URLOtafu;
import fr.welmevio.wfblbases.MBStatusData;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.xmllink.XML_BaseLink;

/**
 * Product with no outputs of its own; its data are the status in mMBSD and the association table
 * in mMBTA instead of irrigation settings. Each device method tries the XML link first, then the
 * HTTP link, and returns false with neither.
 */
public class WFMB_EU extends Product {
	// Constructeurs
	public WFMB_EU() {
		super();
		DansConstructeur();
	}

	public WFMB_EU(XML_BaseLink XML) {
		super(XML);
		DansConstructeur();
	}

	public WFMB_EU(HTTP_BaseLink HTTP) {
		super(HTTP);
		DansConstructeur();
	}
	
	// Methode de construction
	public void DansConstructeur() {
		mMBSD = new MBStatusData();
		mMBTA = new MBTableauAssociation();
		mMD.setType(0x01);
		mMD.setNbOut(0);
	} // DansConstructeur

	
	/**
	 * Copies the common fields, then the status and association table into the destination's own
	 * objects, which it must already hold. Always returns true.
	 */
	@Override
	public boolean copyFieldsTo(Product dstProduct) {
		super.copyFieldsTo(dstProduct);
		
    	// specific WFMB Fields
		mMBSD.copyFieldsTo(dstProduct.mMBSD);
		mMBTA.copyFieldsTo(dstProduct.mMBTA);
		
		return true; // OK
	}

	
	//
	// Gestion HTTP
	//
	
	// Methode privee pour echange XML
	private void affectationsPourLinkXML() {
		mXMLLink.mMDToUse = mMD;
		mXMLLink.mGDToUse = mGD;
		mXMLLink.mCDToUse = mCD;
		mXMLLink.mMBSDToUse = mMBSD;
		mXMLLink.mMBTAToUse = mMBTA;
	}// affectationsPourLinkXML

	// Methode privee pour echange HTTP
	private void affectationsPourLinkHTTP() {
		mHTTPLink.mMDToUse = mMD;
		mHTTPLink.mGDToUse = mGD;
		mHTTPLink.mCDToUse = mCD;
		mHTTPLink.mMBSDToUse = mMBSD;
		mHTTPLink.mMBTAToUse = mMBTA;
	}// affectationsPourLinkHTTP
	
	// Identification du produit
	@Override
	public boolean Identifie(Handler HandlerCallback, boolean useServeur, String URLServeur, String PinCode) {
		boolean LinkDefini = false;
		
		if (mXMLLink != null) {
			LinkDefini = true;
			affectationsPourLinkXML();
		} else if (mHTTPLink != null) {
			// On utilise le lien HTTP
	    	URLInformation GETInfos = new URLInformation(mHTTPLink, HandlerCallback);

	    	affectationsPourLinkHTTP();
	    	
	    	LinkDefini = GETInfos.lecture(useServeur, URLServeur, PinCode);
		} // else pas de lien
		
		return LinkDefini;
	} // Identifie

	// Ecriture d'un nouveau nom
	@Override
	public boolean EcritNom(Handler HandlerCallback, boolean useServeur, String URLServeur, String PinCode, String newName) {
		boolean LinkDefini = false;
		
		if (mXMLLink != null) {
			LinkDefini = true;
			affectationsPourLinkXML();
		} else if (mHTTPLink != null) {
			// On utilise le lien HTTP
	    	URLInformation POSTInfos = new URLInformation(mHTTPLink, HandlerCallback);

	    	affectationsPourLinkHTTP();

	    	LinkDefini = POSTInfos.ecriture(useServeur, URLServeur, PinCode, newName);
		} // else pas de lien
		
		return LinkDefini;
	} // EcritNom

	// Wireless inventory
	@Override
	public boolean FaitInventaire(Handler HandlerCallback, boolean useServeur, String URLServeur, String PinCode) {
		boolean LinkDefini = false;
		
		if (mXMLLink != null) {
			LinkDefini = true;
			affectationsPourLinkXML();
		} else if (mHTTPLink != null) {
			// On utilise le lien HTTP
	    	URLInventory GETInventaire = new URLInventory(mHTTPLink, HandlerCallback);

	    	affectationsPourLinkHTTP();

	    	LinkDefini = GETInventaire.lecture(useServeur, URLServeur, PinCode);
		} // else pas de lien

		return LinkDefini;
	}// FaitInventaire

	// Commande du pilote de detection 
	@Override
	public boolean PiloteDetection(Handler HandlerCallback, boolean useServeur, String URLServeur, String PinCode, Object Data) {
		boolean LinkDefini = false;
		
		if (mXMLLink != null) {
			LinkDefini = true;
			affectationsPourLinkXML();
		} else if (mHTTPLink != null) {
			// On utilise le lien HTTP
	    	URLDetection POSTDetection = new URLDetection(mHTTPLink, HandlerCallback);

	    	affectationsPourLinkHTTP();

	    	LinkDefini = POSTDetection.ecriture(useServeur, URLServeur, PinCode, Data);
		} // else pas de lien

		return LinkDefini;
	}// PiloteDetection

	// Lecture de l'etat du pilote de detection 
	@Override
	public boolean EtatDetection(Handler HandlerCallback, boolean useServeur, String URLServeur, String PinCode) {
		boolean LinkDefini = false;
		
		if (mXMLLink != null) {
			LinkDefini = true;
			affectationsPourLinkXML();
		} else if (mHTTPLink != null) {
			// On utilise le lien HTTP
	    	URLDetection GETDetection = new URLDetection(mHTTPLink, HandlerCallback);

	    	affectationsPourLinkHTTP();

	    	LinkDefini = GETDetection.lecture(useServeur, URLServeur, PinCode);
		} // else pas de lien

		return LinkDefini;
	}// EtatDetection

	// Association du produit a une famille 
	@Override
	public boolean Associe(Handler HandlerCallback, boolean useServeur, String URLServeur, String PinCode, Object Data) {
		boolean LinkDefini = false;
		
		if (mXMLLink != null) {
			LinkDefini = true;
			affectationsPourLinkXML();
		} else if (mHTTPLink != null) {
			// On utilise le lien HTTP
	    	URLInventory POSTInventaire = new URLInventory(mHTTPLink, HandlerCallback);

	    	affectationsPourLinkHTTP();
	    	
	    	LinkDefini = POSTInventaire.ecriture(useServeur, URLServeur, PinCode, Data);
		} // else pas de lien
		
		return LinkDefini;
	}// Associe

	// Requete "over the air update" 
	@Override
	public boolean otafu(Handler HandlerCallback) {
		boolean LinkDefini = false;
		
		if (mXMLLink != null) {
			LinkDefini = true;
			affectationsPourLinkXML();
		} else if (mHTTPLink != null) {
			// On utilise le lien HTTP
	    	URLOtafu GETOtafu = new URLOtafu(mHTTPLink, HandlerCallback);
	    	affectationsPourLinkHTTP();
	    	
	    	LinkDefini = GETOtafu.lecture(false, "", "");
		} // else pas de lien

		return LinkDefini;
	}// otafu
}
