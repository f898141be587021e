package fr.welmevio.xmllink;

import android.os.Bundle;
import android.util.Xml;

import fr.welmevio.wfblbases.CtesWFBL;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//------------------------------------------------------------------------------------------------------
/**
 * Base of the XML documents exchanged with a module: the requests common to every module
 * (identification, read, status) and the parsing of an answer. Each element name is mapped to an
 * int code in the element bundle by the subclass; pullXml gives every start tag with its attributes
 * to handleElement, and the text of the children of a "statut" element to the status bundle.
 */
public class XmlDevice {
//------------------------------------------------------------------------------------------------------
    private Bundle mElementBundle;
    private Bundle mInfoBundle;
    private Bundle mStatusBundle;
    private ArrayList<Bundle> mInventoryArray;
    private ArrayList<String> mErrorsArray;
    private String mSernoString;

    //------------------------------------------------------------------------------------------------------
    public XmlDevice() {
        mElementBundle = new Bundle(32);
        mErrorsArray = new ArrayList<String>(1);
        mSernoString = "";
    }
    //------------------------------------------------------------------------------------------------------
    public Bundle getElementBundle() { return mElementBundle; }
    public ArrayList<String> getErrorsArray() { return mErrorsArray; }
    public ArrayList<Bundle> getInventoryArray() { return mInventoryArray; }
    public void setInventoryArray(ArrayList<Bundle> inventoryArray) { mInventoryArray = inventoryArray; }
    public Bundle getInfoBundle() { return mInfoBundle; }
    public void setInfoBundle(Bundle infoBundle) { mInfoBundle = infoBundle; }
    public Bundle getStatusBundle() { return mStatusBundle; }
    public void setStatusBundle(Bundle statusBundle) { mStatusBundle = statusBundle; }
    public String getSernoString() { return mSernoString; }
    // A missing numeroserie attribute keeps the serial empty, so callers can compare it.
    public void setSernoString(String serno) { mSernoString = (serno != null) ? serno : ""; }

    //------------------------------------------------------------------------------------------------------
    /**
     * The same instance parses every answer, so the results of the previous one are dropped first.
     */
    public void pullXml(String xmlData) throws XmlPullParserException, IOException {
        mErrorsArray = new ArrayList<String>(1);
        mInfoBundle = null;
        mStatusBundle = null;
        mInventoryArray = null;
        mSernoString = "";

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xmlData));
        int statutDepth = -1;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                Bundle attributeBundle = new Bundle(parser.getAttributeCount());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    attributeBundle.putString(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                handleElement(mElementBundle.getInt(name, 0), attributeBundle);
                if (name.equals("statut")) {
                    statutDepth = parser.getDepth();
                }
                else if ((statutDepth >= 0) && (parser.getDepth() == statutDepth + 1) && (mStatusBundle != null)) {
                    // <etat>ON</etat>: the text of a child of statut, stored under the child's name
                    mStatusBundle.putString(name, parser.nextText());
                }
            }
            else if ((eventType == XmlPullParser.END_TAG) && (parser.getDepth() == statutDepth)) {
                statutDepth = -1;
            }
            eventType = parser.next();
        }
    }
    //------------------------------------------------------------------------------------------------------
    protected void handleElement(int elemType, Bundle attributeBundle) {
    }
    //------------------------------------------------------------------------------------------------------
    // The module's clock is set from the date and time sent with each command.
    public String dateEtHeure() {
        SimpleDateFormat sdf = new SimpleDateFormat(CtesWFBL.SZ_FORMAT_DATEHEURE, Locale.US);
        return String.format("dateheure=\"%s\"", sdf.format(new Date()));
    }
    //------------------------------------------------------------------------------------------------------
    protected String requestHdr(String command, String serno) {
        String xmlHdr = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xmlHdr += String.format("<wfbe commande=\"%s\" numeroserie=\"%s\" %s>", command, serno, dateEtHeure() );
        return xmlHdr;
    }
    //------------------------------------------------------------------------------------------------------
    // The serial number is not known yet: it comes with the answer.
    public String identificationRequest() {
        return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"identification\" %s></wfbe>",
                dateEtHeure() );
    }
    //------------------------------------------------------------------------------------------------------
    public String readRequest(String serno) {
        return String.format("%s</wfbe>", requestHdr("lecture", serno) );
    }
    //------------------------------------------------------------------------------------------------------
    public String statusRequest(String serno) {
        return String.format("%s</wfbe>", requestHdr("statut", serno) );
    }
    //------------------------------------------------------------------------------------------------------
    // Escapes the XML special characters of a user-supplied text
    protected static String echappeXml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
