package fr.welmevio.wfblshared.blwfproducts;

import android.os.Handler;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.URLInformation;
import fr.welmevio.httplink.URLIrriControl;
import fr.welmevio.httplink.URLIrriState;
import fr.welmevio.httplink.URLIrricfg;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.xmllink.XML_BaseLink;

import org.json.JSONObject;

/**
 * Product with six outputs, whose irrigation settings live in mID and whose output status lives in
 * mISD. In every device method the XML link takes precedence when both links are set, and the
 * method returns false when neither is set.
 */
public class WFIP_US extends Product {
	// Constructeurs
	public WFIP_US() {
		super();
		DansConstructeur();
	}

	public WFIP_US(XML_BaseLink XML) {
		super(XML);
		DansConstructeur();
	}

	public WFIP_US(HTTP_BaseLink HTTP) {
		super(HTTP);
		DansConstructeur();
	}

	/**
	 * Called by every constructor after super(), so mMD already exists here. The count of 6 given
	 * to both data objects must match setNbOut(6); change all three together.
	 */
	public void DansConstructeur() {
		mISD = new IrrigationStatusData(6);
		mID = new IrrigationData(6);
		mMD.setType(0xFA);
		mMD.setNbOut(6);
	}

	/**
	 * Copies the common fields first, then the settings and status into the destination's existing
	 * mID and mISD. The destination therefore needs both objects, as any instance built through
	 * DansConstructeur has. Always returns true.
	 */
	@Override
	public boolean copyFieldsTo(Product dstProduct) {
		super.copyFieldsTo(dstProduct);
		
    	// specific WFIP Fields
    	mID.copyFieldsTo(dstProduct.mID);
    	mISD.copyFieldsTo(dstProduct.mISD);
    	
		return true; // OK
	}
	
	/**
	 * Only the settings in mID go into the JSON; the output status in mISD is not written, so
	 * jsonDecode never changes it.
	 */
	@Override
	public void jsonEncode(JSONObject Dico) {
		super.jsonEncode(Dico);
		
		// IrrigationData fields
		mID.jsonEncode(Dico);
	}// JSONEncode
	
	@Override 
	public void jsonDecode(JSONObject Dico) {
		super.jsonDecode(Dico);

		// IrrigationData fields
		mID.jsonDecode(Dico);
	}// JSONDecode
	
	//
	// Gestion HTTP
	//
	
	// Methode privee pour echange XML
	private void affectationsPourLinkXML() {
		mXMLLink.mMDToUse = mMD;
		mXMLLink.mGDToUse = mGD;
		mXMLLink.mCDToUse = mCD;
		mXMLLink.mIDToUse = mID;
		mXMLLink.mISDToUse = mISD;
	}// affectationsPourLinkXML

	// Methode privee pour echange HTTP
	private void affectationsPourLinkHTTP() {
		mHTTPLink.mMDToUse = mMD;
		mHTTPLink.mGDToUse = mGD;
		mHTTPLink.mCDToUse = mCD;
		mHTTPLink.mIDToUse = mID;
		mHTTPLink.mISDToUse = mISD;
	}// affectationsPourLinkHTTP
	
	/**
	 * Copies only the output status; the destination's settings and common fields stay as they
	 * were.
	 */
	@Override
	public void copyStatusTo(Product dstProduct) {
		mISD.copyFieldsTo(dstProduct.mISD);
	}// copyStatusTo	
	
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

	    	// Has to run before lecture so the reply fills this product's objects and not whatever
	    	// the link pointed at before.
	    	affectationsPourLinkHTTP();
	    	
	    	LinkDefini = GETInfos.lecture(useServeur, URLServeur, PinCode);
		} // else pas de lien
		
		return LinkDefini;
	} //Identifie
	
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
	
	// Lecture de la configuration
	@Override
	public boolean LitConfiguration(Handler HandlerCallback, boolean useServeur, String URLServeur, String PinCode) {
		boolean LinkDefini = false;
		
		if (mXMLLink != null) {
			LinkDefini = true;
			affectationsPourLinkXML();
		} else if (mHTTPLink != null) {
			// On utilise le lien HTTP
	    	URLIrricfg GETIrriCfg = new URLIrricfg(mHTTPLink, HandlerCallback);

	    	affectationsPourLinkHTTP();
	    	
	    	LinkDefini = GETIrriCfg.lecture(useServeur, URLServeur, PinCode);
		} // else pas de lien
		
		return LinkDefini;
	}//LitConfiguration
	
	// Ecriture de la configuration
	@Override
	public boolean EcritConfiguration(Handler HandlerCallback, boolean useServeur, String URLServeur, String PinCode, Object Data) {
		boolean LinkDefini = false;
		
		if (mXMLLink != null) {
			LinkDefini = true;
			affectationsPourLinkXML();
		} else if (mHTTPLink != null) {
			// On utilise le lien HTTP
	    	URLIrricfg POSTIrriCfg = new URLIrricfg(mHTTPLink, HandlerCallback);

	    	affectationsPourLinkHTTP();
	    	
	    	LinkDefini = POSTIrriCfg.ecriture(useServeur, URLServeur, PinCode, Data);
		} // else pas de lien
		
		return LinkDefini;
	}//EcritConfiguration
	
	// Lecture des status des sorties
	@Override
	public boolean LitEtat(Handler HandlerCallback, boolean useServeur, String URLServeur, String PinCode) {
		boolean LinkDefini = false;
		
		if (mXMLLink != null) {
			LinkDefini = true;
			affectationsPourLinkXML();
		} else if (mHTTPLink != null) {
			// On utilise le lien HTTP
	    	URLIrriState GETIrriState = new URLIrriState(mHTTPLink, HandlerCallback);

	    	affectationsPourLinkHTTP();
	    	
			LinkDefini = GETIrriState.lecture(useServeur, URLServeur, PinCode);
		} // else pas de lien
		
		return LinkDefini;
	}//LitEtat
	
	// Ecriture des status des sorties
	@Override
	public boolean ChangeEtat(Handler HandlerCallback, boolean useServeur, String URLServeur, String PinCode, Object Data) {
		boolean LinkDefini = false;
		
		if (mXMLLink != null) {
			LinkDefini = true;
			affectationsPourLinkXML();
		} else if (mHTTPLink != null) {
			// On utilise le lien HTTP
	    	URLIrriState POSTIrriState = new URLIrriState(mHTTPLink, HandlerCallback);

	    	affectationsPourLinkHTTP();
	    	
	    	LinkDefini = POSTIrriState.ecriture(useServeur, URLServeur, PinCode, Data);
		} // else pas de lien
		
		return LinkDefini;
	}//ChangeEtat
	
	// Ecriture d'une commande manuelle
	@Override
	public boolean EffectueCommandeManuelle(Handler HandlerCallback, boolean useServeur, String URLServeur, String PinCode, Object Data) {
		boolean LinkDefini = false;
		
		if (mXMLLink != null) {
			LinkDefini = true;
			affectationsPourLinkXML();
		} else if (mHTTPLink != null) {
			// On utilise le lien HTTP
	    	URLIrriControl POSTIrriCtrl = new URLIrriControl(mHTTPLink, HandlerCallback);

	    	affectationsPourLinkHTTP();
	    	
	    	LinkDefini = POSTIrriCtrl.ecriture(useServeur, URLServeur, PinCode, Data); 
		} // else pas de lien
		
		return LinkDefini;
	}//EffectueCommandeManuelle
	
}//WFIP_US
