package fr.welmevio.wfblshared.blwfproducts;

import android.os.Handler;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.URLInformation;
import fr.welmevio.httplink.URLRelayControl;
import fr.welmevio.httplink.URLRelayState;
import fr.welmevio.httplink.URLRelaycfg;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.xmllink.XML_BaseLink;

import org.json.JSONObject;

/**
 * Wi-Fi lighting controller: four relay lines, settings in mRD and line status in mRSD, while mISD
 * and mID stay null. The Wi-Fi twin of BLOL.
 */
public class WFOL extends Product {
  // Constructeurs
  public WFOL() {
    super();
    DansConstructeur();
  } // WFOL

  public WFOL(XML_BaseLink XML) {
    super(XML);
    DansConstructeur();
  } // WFOL

  public WFOL(HTTP_BaseLink HTTP) {
    super(HTTP);
    DansConstructeur();
  } // WFOL

  public void DansConstructeur() {
    mRD = new RelayData();
    mRSD = new RelayStatusData();
    mMD.setType(0x43);
    mMD.setNbOut(4);
  } // DansConstructeur

  /**
   * Superclass fields, then the line settings; the status moves with copyStatusTo. Always true.
   */
  @Override
  public boolean copyFieldsTo(Product dstProduct) {
    super.copyFieldsTo(dstProduct);

    // specific WFOL Fields
    mRD.copyFieldsTo(dstProduct.mRD);

    return true; // OK
  } // copyFieldsTo

  @Override
  public void copyStatusTo(Product dstProduct) {
    for (int i = 0; i < mRD.mLines.length; i++)
      dstProduct.mRSD.setState(i, mRSD.getState(i), mRSD.getOrigin(i), mRSD.getTimeLeft(i));
  }// copyStatusTo

  /**
   * Only the line settings are stored with the common fields; mRSD is not.
   */
  @Override
  public void jsonEncode(JSONObject Dico) {
    super.jsonEncode(Dico);

    // RelayData fields
    mRD.jsonEncode(Dico);
  }// JSONEncode

  @Override
  public void jsonDecode(JSONObject Dico) {
    super.jsonDecode(Dico);

    // RelayData fields
    mRD.jsonDecode(Dico);
  }// JSONDecode

  //
  // Gestion HTTP
  //

  // Methode privee pour echange XML
  private void affectationsPourLinkXML() {
    mXMLLink.mMDToUse = mMD;
    mXMLLink.mGDToUse = mGD;
    mXMLLink.mCDToUse = mCD;
  }// affectationsPourLinkXML

  // Methode privee pour echange HTTP
  private void affectationsPourLinkHTTP() {
    mHTTPLink.mMDToUse = mMD;
    mHTTPLink.mGDToUse = mGD;
    mHTTPLink.mCDToUse = mCD;
    mHTTPLink.mRDToUse = mRD;
    mHTTPLink.mRSDToUse = mRSD;
  }// affectationsPourLinkHTTP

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

  // Lecture de la configuration des lignes
  @Override
  public boolean LitConfiguration(Handler HandlerCallback, boolean useServeur, String URLServeur,
      String PinCode) {
    boolean LinkDefini = false;

    if (mXMLLink != null) {
      LinkDefini = true;
      affectationsPourLinkXML();
    } else if (mHTTPLink != null) {
      // On utilise le lien HTTP
      URLRelaycfg GETRelayCfg = new URLRelaycfg(mHTTPLink, HandlerCallback);

      affectationsPourLinkHTTP();

      LinkDefini = GETRelayCfg.lecture(useServeur, URLServeur, PinCode);
    } // else pas de lien

    return LinkDefini;
  }// LitConfiguration

  // Ecriture de la configuration des lignes
  @Override
  public boolean EcritConfiguration(Handler HandlerCallback, boolean useServeur, String URLServeur,
      String PinCode, Object Data) {
    boolean LinkDefini = false;

    if (mXMLLink != null) {
      LinkDefini = true;
      affectationsPourLinkXML();
    } else if (mHTTPLink != null) {
      // On utilise le lien HTTP
      URLRelaycfg POSTRelayCfg = new URLRelaycfg(mHTTPLink, HandlerCallback);

      affectationsPourLinkHTTP();

      LinkDefini = POSTRelayCfg.ecriture(useServeur, URLServeur, PinCode, Data);
    } // else pas de lien

    return LinkDefini;
  }// EcritConfiguration

  // Lecture des status des lignes
  @Override
  public boolean LitEtat(Handler HandlerCallback, boolean useServeur, String URLServeur,
      String PinCode) {
    boolean LinkDefini = false;

    if (mXMLLink != null) {
      LinkDefini = true;
      affectationsPourLinkXML();
    } else if (mHTTPLink != null) {
      // On utilise le lien HTTP
      URLRelayState GETRelayState = new URLRelayState(mHTTPLink, HandlerCallback);

      affectationsPourLinkHTTP();

      LinkDefini = GETRelayState.lecture(useServeur, URLServeur, PinCode);
    } // else pas de lien

    return LinkDefini;
  }// LitEtat

  // Commande manuelle des lignes (Data : RelayStatusData voulu)
  @Override
  public boolean EffectueCommandeManuelle(Handler HandlerCallback, boolean useServeur,
      String URLServeur, String PinCode, Object Data) {
    boolean LinkDefini = false;

    if (mXMLLink != null) {
      LinkDefini = true;
      affectationsPourLinkXML();
    } else if (mHTTPLink != null) {
      // On utilise le lien HTTP
      URLRelayControl POSTRelayCtrl = new URLRelayControl(mHTTPLink, HandlerCallback);

      affectationsPourLinkHTTP();

      LinkDefini = POSTRelayCtrl.ecriture(useServeur, URLServeur, PinCode, Data);
    } // else pas de lien

    return LinkDefini;
  }// EffectueCommandeManuelle

} // WFOL
