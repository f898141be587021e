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
 * Twelve-output variant with the same settings and status objects and the same request pattern.
 * The XML link is checked first, the HTTP link second, and with no link every device method
 * returns false.
 */
public class WFIS extends Product {
  // Constructeurs
  public WFIS() {
    super();
    DansConstructeur();
  } // WFIS

  public WFIS(XML_BaseLink XML) {
    super(XML);
    DansConstructeur();
  } // WFIS

  public WFIS(HTTP_BaseLink HTTP) {
    super(HTTP);
    DansConstructeur();
  } // WFIS

  /**
   * Runs after the superclass constructor in all three constructors, so mMD can be used. The 12
   * passed to IrrigationStatusData and IrrigationData must equal the count given to setNbOut, or
   * the per-output tables and the declared output count disagree.
   */
  public void DansConstructeur() {
    mISD = new IrrigationStatusData(12);
    mID = new IrrigationData(12);
    mMD.setType(0x12);
    mMD.setNbOut(12);
  } // DansConstructeur

  /**
   * Superclass fields are copied first, then mID and mISD into objects the destination already
   * holds. Every instance made through DansConstructeur has them. The result is always true.
   */
  @Override
  public boolean copyFieldsTo(Product dstProduct) {
    super.copyFieldsTo(dstProduct);

    // specific WFIS Fields
    mID.copyFieldsTo(dstProduct.mID);
    mISD.copyFieldsTo(dstProduct.mISD);

    return true; // OK
  } // copyFieldsTo

  /**
   * Serialises the common fields plus the settings in mID; the output status in mISD is left out,
   * so a JSON round trip keeps only the settings.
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
   * Moves only the output status, leaving the destination's settings and common fields untouched.
   */
  @Override
  public void copyStatusTo(Product dstProduct) {
    mISD.copyFieldsTo(dstProduct.mISD);
  }// copyStatusTo

  // Identification du produit
  @Override
  public boolean Identifie(Handler HandlerCallback, boolean useServeur, String URLServeur,
      String PinCode) {
    boolean LinkDefini = false;

    if (mXMLLink != null) {
      LinkDefini = true;
      affectationsPourLinkXML();
    } else if (mHTTPLink != null) {
      // On utilise le lien HTTP
      URLInformation GETInfos = new URLInformation(mHTTPLink, HandlerCallback);

      // Done after building the request but before sending it, so the reply is stored in this
      // instance's objects.
      affectationsPourLinkHTTP();

      LinkDefini = GETInfos.lecture(useServeur, URLServeur, PinCode);
    } // else pas de lien

    return LinkDefini;
  } // Identifie

  // Ecriture d'un nouveau nom
  @Override
  public boolean EcritNom(Handler HandlerCallback, boolean useServeur, String URLServeur,
      String PinCode, String newName) {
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
  public boolean LitConfiguration(Handler HandlerCallback, boolean useServeur, String URLServeur,
      String PinCode) {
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
  }// LitConfiguration

  // Ecriture de la configuration
  @Override
  public boolean EcritConfiguration(Handler HandlerCallback, boolean useServeur, String URLServeur,
      String PinCode, Object Data) {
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
  }// EcritConfiguration

  // Lecture des status des sorties
  @Override
  public boolean LitEtat(Handler HandlerCallback, boolean useServeur, String URLServeur,
      String PinCode) {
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
  }// LitEtat

  // Ecriture des status des sorties
  @Override
  public boolean ChangeEtat(Handler HandlerCallback, boolean useServeur, String URLServeur,
      String PinCode, Object Data) {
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
  }// ChangeEtat

  // Ecriture d'une commande manuelle
  @Override
  public boolean EffectueCommandeManuelle(Handler HandlerCallback, boolean useServeur,
      String URLServeur, String PinCode, Object Data) {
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
  }// EffectueCommandeManuelle

} // WFIS
