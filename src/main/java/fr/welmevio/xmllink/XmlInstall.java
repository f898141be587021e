package fr.welmevio.xmllink;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

//------------------------------------------------------------------------------------------------------
/**
 * Documents of a module in install mode (reached on its own access point): identification with
 * "informations" and the "hotspots" it sees (ssid, securite, rssi in dBm, canal), then the choice
 * of the module's network: its own access point, a client of a home network, or cancel (the module
 * keeps its settings).
 */
public class XmlInstall extends XmlDevice {
//------------------------------------------------------------------------------------------------------
    ArrayList<Bundle> mHotspotsArray;

    static final int EXMLINFORMATIONS = 17;
    static final int EXMLHOTSPOTS = 18;
    static final int EXMLHOTSPOT = 289;
    static final int EXMLERREURS = 19;
    static final int EXMLERREUR = 305;
    //------------------------------------------------------------------------------------------------------
    public XmlInstall() {
        super();
        getElementBundle().putInt("wfbe", 1);
        getElementBundle().putInt("informations", EXMLINFORMATIONS); //17
        getElementBundle().putInt("hotspots", EXMLHOTSPOTS); //18
        getElementBundle().putInt("hotspot", EXMLHOTSPOT); //289
        getElementBundle().putInt("erreurs", EXMLERREURS); //19
        getElementBundle().putInt("erreur", EXMLERREUR); //305
    }
    //------------------------------------------------------------------------------------------------------
    public Bundle parseXml(String xmlData) {
        Bundle resultBundle = new Bundle(2);

        mHotspotsArray = null;
        try {
            pullXml(xmlData);
        } catch (XmlPullParserException | IOException e) {
            // parse failures are ignored; whatever was read so far is returned
        }

        if(getErrorsArray().size()>0) {
            resultBundle.putStringArrayList("erreurs",getErrorsArray());
        }
        else {
            if (getInfoBundle() != null) {
                resultBundle.putBundle("informations", getInfoBundle());
            }
            if (mHotspotsArray != null) {
                resultBundle.putParcelableArrayList("hotspots", mHotspotsArray);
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
            case XmlInstall.EXMLINFORMATIONS:
                setInfoBundle( new Bundle(8));
                getInfoBundle().putAll(attributeBundle);
                getInfoBundle().putString("numeroserie", getSernoString() );
                break;
            case XmlInstall.EXMLHOTSPOTS:
                mHotspotsArray = new ArrayList<Bundle>(8);
                break;
            case XmlInstall.EXMLHOTSPOT:
                mHotspotsArray.add(attributeBundle);
                break;
            case XmlInstall.EXMLERREUR:
                getErrorsArray().add(attributeBundle.getString("libelle"));
                break;
            default:
                break;
        }
    }
    //------------------------------------------------------------------------------------------------------
    /**
     * The module becomes an access point: bundle numeroserie, nom, ssid, canal (1-13), securite
     * ("" or "WPA2"), motdepasse.
     */
    public String apRequest(Bundle apBundle) {
        String xmlText = requestHdr("pointacces", apBundle.getString("numeroserie"));
        xmlText += String.format("<nomproduit>%s</nomproduit>", echappeXml(apBundle.getString("nom")) );
        xmlText += String.format("<reseau ssid=\"%s\" canal=\"%s\" securite=\"%s\" motdepasse=\"%s\"/>",
                echappeXml(apBundle.getString("ssid")), apBundle.getString("canal"),
                echappeXml(apBundle.getString("securite")), echappeXml(apBundle.getString("motdepasse")) );
        xmlText += "</wfbe>";
        return xmlText;
    }
    //------------------------------------------------------------------------------------------------------
    /**
     * The module joins a home network: bundle numeroserie, nom, ssid, motdepasse (hex for WEP).
     */
    public String clientRequest(Bundle clientBundle) {
        String xmlText = requestHdr("client", clientBundle.getString("numeroserie"));
        xmlText += String.format("<nomproduit>%s</nomproduit>", echappeXml(clientBundle.getString("nom")) );
        xmlText += String.format("<reseau ssid=\"%s\" motdepasse=\"%s\"/>",
                echappeXml(clientBundle.getString("ssid")), echappeXml(clientBundle.getString("motdepasse")) );
        xmlText += "</wfbe>";
        return xmlText;
    }
    //------------------------------------------------------------------------------------------------------
    // Leaves install mode with the module's settings unchanged.
    public String cancelRequest() {
        return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"annulinstallation\" %s></wfbe>",
                dateEtHeure() );
    }
}
