/*
 * Reads and writes the XML documents of a base station that associates and dissociates products by
 * serial number. The request builders add a command name and the station's serial to the inherited
 * header and close the root element. parseXml clears this class's results, lets the inherited
 * pullXml call handleElement for each start tag, and returns either the errors alone or the parts
 * found. The acknowledgement and the three product lists are kept in fields between pullXml and
 * the building of the result, so one instance must not parse two answers at once.
 */
package fr.welmevio.xmllink;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

//------------------------------------------------------------------------------------------------------
/**
 * Documents of a base station (WF-MB) and of the WF-IP products that it drives by radio:
 * inventory (answer parsed by XmlModule), rename, detection of a new product, association and
 * dissociation. Results: "acquit" (the command acknowledged: detection, annuldetection),
 * "produits" (detected products; absent while the detection runs), "associes", "dissocies".
 */
public class XmlBorne extends XmlDevice {
//------------------------------------------------------------------------------------------------------
    String mAcquit;
    ArrayList<Bundle> mProductsArray;
    ArrayList<Bundle> mAssociatedArray;
    ArrayList<Bundle> mDissociatedArray;

    /**
     * Codes looked up by element name in pullXml; each case of handleElement needs its own value
     * here, other than 0 (an unmapped name) and 1 (wfbe).
     */
    static final int EXMLINFORMATIONS = 17;
    static final int EXMLSTATUT = 18;
    static final int EXMLACQUIT = 19;
    static final int EXMLPRODUITS = 20;
    static final int EXMLPRODUIT = 321;
    static final int EXMLASSOCIES = 21;
    static final int EXMLASSOCIE = 337;
    static final int EXMLDISSOCIES = 22;
    static final int EXMLDISSOCIE = 353;
    static final int EXMLERREURS = 23;
    static final int EXMLERREUR = 369;
    //------------------------------------------------------------------------------------------------------
    public XmlBorne() {
        super();
        getElementBundle().putInt("wfbe", 1);
        getElementBundle().putInt("informations", EXMLINFORMATIONS); //17
        getElementBundle().putInt("statut", EXMLSTATUT); //18
        getElementBundle().putInt("acquit", EXMLACQUIT); //19
        getElementBundle().putInt("produits", EXMLPRODUITS); //20
        getElementBundle().putInt("produit", EXMLPRODUIT); //321
        getElementBundle().putInt("associes", EXMLASSOCIES); //21
        getElementBundle().putInt("associe", EXMLASSOCIE); //337
        getElementBundle().putInt("dissocies", EXMLDISSOCIES); //22
        getElementBundle().putInt("dissocie", EXMLDISSOCIE); //353
        getElementBundle().putInt("erreurs", EXMLERREURS); //23
        getElementBundle().putInt("erreur", EXMLERREUR); //369
    }
    //------------------------------------------------------------------------------------------------------
    public Bundle parseXml(String xmlData) {
        Bundle resultBundle = new Bundle(4);

        // pullXml clears only the base-class results, so the acknowledgement and lists of the
        // previous answer are reset here; each stays null unless its element occurs in this
        // answer.
        mAcquit = null;
        mProductsArray = null;
        mAssociatedArray = null;
        mDissociatedArray = null;
        try {
            pullXml(xmlData);
        } catch (XmlPullParserException | IOException e) {
            // a parse failure is reported as an error entry
            getErrorsArray().add(e.toString());
        }

        // An error from the parser or from an erreur element hides every other part: the result
        // then holds "erreurs" only.
        if(getErrorsArray().size()>0) {
            resultBundle.putStringArrayList("erreurs",getErrorsArray());
        }
        else {
            if (getInfoBundle() != null) {
                resultBundle.putBundle("informations", getInfoBundle());
            }
            // Filled by pullXml with the text of each direct child of statut, stored under the
            // child's name; it stays empty when statut has no child.
            if (getStatusBundle() != null) {
                resultBundle.putBundle("statut", getStatusBundle());
            }
            if (mAcquit != null) {
                resultBundle.putString("acquit", mAcquit);
            }
            // an empty list is kept: it tells that the detection ended without a product
            if (mProductsArray != null) {
                resultBundle.putParcelableArrayList("produits", mProductsArray);
            }
            if (mAssociatedArray != null) {
                resultBundle.putParcelableArrayList("associes", mAssociatedArray);
            }
            if (mDissociatedArray != null) {
                resultBundle.putParcelableArrayList("dissocies", mDissociatedArray);
            }
        }
        return resultBundle;
    }
    //------------------------------------------------------------------------------------------------------
    @Override
    protected void handleElement(int elemType, Bundle attributeBundle) {
        switch (elemType) {
            case 1: // wfbe
                setSernoString(attributeBundle.getString("numeroserie"));
                break;
            case XmlBorne.EXMLINFORMATIONS:
                setInfoBundle( new Bundle(8));
                getInfoBundle().putAll(attributeBundle);
                // wfbe, the root, is read first, so the serial is already known here.
                getInfoBundle().putString("numeroserie", getSernoString() );
                break;
            case XmlBorne.EXMLSTATUT:
                // Creating the bundle here is what turns on pullXml's capture of the child text:
                // handleElement runs before pullXml records the depth of statut, and the children
                // come after it.
                setStatusBundle(new Bundle(4));
                break;
            case XmlBorne.EXMLACQUIT:
                // If several acquit elements occur, only the command of the last one is kept.
                mAcquit = attributeBundle.getString("commande");
                break;
            case XmlBorne.EXMLPRODUITS:
                mProductsArray = new ArrayList<Bundle>(1);
                break;
            case XmlBorne.EXMLPRODUIT:
                // Each product keeps all its attributes as sent; a produit must follow produits,
                // which creates the list.
                mProductsArray.add(attributeBundle);
                break;
            case XmlBorne.EXMLASSOCIES:
                mAssociatedArray = new ArrayList<Bundle>(8);
                break;
            // associe and dissocie likewise each need their opening list element before them.
            case XmlBorne.EXMLASSOCIE:
                mAssociatedArray.add(attributeBundle);
                break;
            case XmlBorne.EXMLDISSOCIES:
                mDissociatedArray = new ArrayList<Bundle>(8);
                break;
            case XmlBorne.EXMLDISSOCIE:
                mDissociatedArray.add(attributeBundle);
                break;
            case XmlBorne.EXMLERREUR:
                getErrorsArray().add(attributeBundle.getString("libelle"));
                break;
            default:
                break;
        }
    }
    //------------------------------------------------------------------------------------------------------
    // The base station answers with its own serial number and the list of its products.
    public String inventoryRequest() {
        // Built without requestHdr, so no numeroserie attribute is sent; the date and time still
        // are.
        return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"inventaire\" %s></wfbe>",
                dateEtHeure() );
    }
    //------------------------------------------------------------------------------------------------------
    public String configNameRequest(String serno, String name) {
        // The name is escaped, so "A&B" is sent as A&amp;B.
        return String.format("%s<nomproduit>%s</nomproduit></wfbe>", requestHdr("configuration", serno), echappeXml(name) );
    }
    //------------------------------------------------------------------------------------------------------
    public String detectRequest(String serno) {
        // detection, annuldetection and etatdetection are bare commands: header and closing tag
        // only, no body.
        return String.format("%s</wfbe>", requestHdr("detection", serno) );
    }
    //------------------------------------------------------------------------------------------------------
    public String cancelDetectRequest(String serno) {
        return String.format("%s</wfbe>", requestHdr("annuldetection", serno) );
    }
    //------------------------------------------------------------------------------------------------------
    public String detectionStateRequest(String serno) {
        return String.format("%s</wfbe>", requestHdr("etatdetection", serno) );
    }
    //------------------------------------------------------------------------------------------------------
    private String toXmlProducts(ArrayList<String> selectedSNs) {
        String xmlProducts = "<produits>";
        // Each serial becomes one empty produit element, in list order; an empty list still gives
        // <produits></produits>.
        for (String sn : selectedSNs) {
            xmlProducts += String.format("<produit numeroserie=\"%s\"/>", sn);
        }
        xmlProducts += "</produits>";
        return xmlProducts;
    }
    //------------------------------------------------------------------------------------------------------
    public String associateRequest(ArrayList<String> selectedSNs, String serno) {
        // association and dissociation share the same body and differ only by the command name in
        // the header.
        return String.format("%s%s</wfbe>", requestHdr("association", serno), toXmlProducts(selectedSNs) );
    }
    //------------------------------------------------------------------------------------------------------
    public String dissociateRequest(ArrayList<String> selectedSNs, String serno) {
        return String.format("%s%s</wfbe>", requestHdr("dissociation", serno), toXmlProducts(selectedSNs) );
    }
}
