/*
 * Models one connected device as data groups plus a single communication link (Bluetooth, XML or
 * HTTP) used to reach it. Every constructor keeps at most one link, then builds the manufacturer,
 * general and communication data, and leaves the product-specific groups null for subclasses to
 * create. Comparison, copy and JSON methods walk those groups, and the manufacturer data decides
 * whether a copy goes ahead. Request methods point the link at this product's data, run the
 * request and report whether it went through; here only Identifie does so, over HTTP.
 */
package fr.welmevio.wfblshared;

import android.os.Handler;

import fr.welmevio.blelink.bl.BLE_MaitreActionWelmevioWF;
import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.URLInformation;
import fr.welmevio.wfblbases.CommunicationData;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.MBStatusData;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.xmllink.XML_BaseLink;

import org.json.JSONObject;

public class Product
{
    /**
     * Each constructor and each Set*Link method stores the given link and nulls the other two, so
     * request methods test for null to pick the transport.
     */
    protected BLE_MaitreActionWelmevioWF mBLELink;
    protected XML_BaseLink mXMLLink;
    protected HTTP_BaseLink mHTTPLink;

    public ManufacturerData mMD;
    public GeneralData mGD;
    public CommunicationData mCD;

    /**
     * Null in the base class; subclasses create only the groups their device uses, after super()
     * has run.
     */
    public IrrigationStatusData mISD;
    public IrrigationData mID;

    public MistingData mMiD;

    public RelayData mRD;
    public RelayStatusData mRSD;
    
    public MBStatusData mMBSD;

    public MBTableauAssociation mMBTA;

    // Constructeurs
    public Product()
    {
        mBLELink=null;
        mXMLLink=null;
        mHTTPLink=null;
        DansConstructeurs();
    }

    public Product(BLE_MaitreActionWelmevioWF _BLELink)
    {
        mBLELink=_BLELink;
        mXMLLink=null;
        mHTTPLink=null;
        DansConstructeurs();
    }

    public Product(XML_BaseLink _XMLLink)
    {
        mBLELink=null;
        mXMLLink=_XMLLink;
        mHTTPLink=null;
        DansConstructeurs();
    }

    public Product(HTTP_BaseLink _HTTPLink)
    {
        mBLELink=null;
        mXMLLink=null;
        mHTTPLink=_HTTPLink;
        DansConstructeurs();
    }

    /**
     * Replacing the link also drops any other kind, so switching a product from HTTP to Bluetooth
     * leaves mHTTPLink null.
     */
    public void SetBLELink(BLE_MaitreActionWelmevioWF _BLELink)
    {
        mBLELink=_BLELink;
        mXMLLink=null;
        mHTTPLink=null;
    }

    public void SetXMLLink(XML_BaseLink _XMLLink)
    {
        mBLELink=null;
        mXMLLink=_XMLLink;
        mHTTPLink=null;
    }

    public void SetHTTPLink(HTTP_BaseLink _HTTPLink)
    {
        mBLELink=null;
        mXMLLink=null;
        mHTTPLink=_HTTPLink;
    }

    /**
     * mMD, mGD and mCD are rebuilt here on every construction because isDifferent, copyFieldsTo
     * and jsonEncode dereference them without checks; the optional groups are reset to null.
     */
    private void DansConstructeurs()
    {
        mMD=new ManufacturerData();
        mGD=new GeneralData();
        mCD=new CommunicationData();
        mISD=null;
        mID=null;
        mMiD=null;
        mRD=null;
        mRSD=null;
        mMBSD=null;
        mMBTA=null;
    }

    /**
     * Compares only the manufacturer data; a change confined to mGD or mCD reports false.
     */
    public boolean isDifferent(Product _Product2Cmp)
    {
        boolean bRlt=false;

        if (mMD.isDifferent(_Product2Cmp.mMD))
            bRlt=true;

        return bRlt;
    }

    public boolean copyFieldsTo(Product _ProduitDestinata)
    {
        boolean bRlt=false;

        // The manufacturer copy acts as a gate: when it returns false, mGD and mCD are left
        // untouched and the method returns false.
        if (mMD.copyFieldsTo(_ProduitDestinata.mMD))
        {
            mGD.copyFieldsTo(_ProduitDestinata.mGD);
            mCD.copyFieldsTo(_ProduitDestinata.mCD);

            bRlt=true;
        }

        return bRlt;
    }

    public void transfertCommunicationDatas(Product _ProduitDestinata)
    {
        // Hands over the same link objects, not copies, so both products share one link and each
        // request re-points it at its own data.
        _ProduitDestinata.mBLELink=mBLELink;
        _ProduitDestinata.mXMLLink=mXMLLink;
        _ProduitDestinata.mHTTPLink=mHTTPLink;
    }

    public void copyStatusTo(Product _ProduitDestinata)
    {
        _ProduitDestinata.mGD.setBatterie(mGD.getBatterie());
        _ProduitDestinata.mGD.setRssi(mGD.getRssi());
        _ProduitDestinata.mCD.setByNet(mCD.isByNet());
        _ProduitDestinata.mCD.setByWebSrv(mCD.isByWebSrv());
        // The Bluetooth flag is not copied but derived: it becomes true only when this product's
        // communication data holds a Bluetooth device.
        _ProduitDestinata.mCD.setByBluetooth(mCD.getBluetoothDevice()!=null);
    }

    // JSON
    public void jsonEncode(JSONObject _JO)
    {
        // jsonDecode reads the groups in the same order, manufacturer, general, communication;
        // subclasses append their own groups after these.
        mMD.jsonEncode(_JO);
        mGD.jsonEncode(_JO);
        mCD.jsonEncode(_JO);
    }

    public void jsonDecode(JSONObject _JO)
    {
        mMD.jsonDecode(_JO);
        mGD.jsonDecode(_JO);
        mCD.jsonDecode(_JO);
    }

    // GET/POST
    public boolean Identifie(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID)
    {
        boolean bRlt=false;

        // Only the HTTP link is handled here; with a Bluetooth or XML link, or none, nothing is
        // sent and false is returned.
        if (mHTTPLink!=null)
        {
            URLInformation GETInfos=new URLInformation(mHTTPLink,_HanToUse);
            // The link's data targets must be set before lecture runs; since a link can be shared
            // through transfertCommunicationDatas, they are reset on every call.
            mHTTPLink.mMDToUse=mMD;
            mHTTPLink.mGDToUse=mGD;
            mHTTPLink.mCDToUse=mCD;
            bRlt=GETInfos.lecture(_bServeurMaitre,_sIP,_sGID);
        }

        return bRlt;
    }

    public boolean EcritNom(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID, String _sNewName)
    {
        boolean bRlt=false;

        // Here and in the request methods below, the base class sends nothing and returns false;
        // subclasses override those their link supports.
        return bRlt;
    }

    public boolean LitCleSecurite(Handler _HanToUse, boolean _bServeurMaitre)
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean FaitInventaire(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID)
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean LitConfiguration(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID)
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean EcritConfiguration(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID, Object _oDataToUse)
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean LitEtat(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID)
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean ChangeEtat(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID, Object _oDataToUse)
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean EffectueCommandeManuelle(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID, Object _oDataToUse)
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean DebutInstallation(Handler _HanToUse, String _sTargetAddress)
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean FinInstallation(Handler _HanToUse, int _iCleSecurite, boolean _bAvecNouveauNom, String _sNouveauNom)
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean otafu(Handler _HanToUse)
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean ModeBrumiPossible()
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean PiloteDetection(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID, Object _oDataToUse)
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean EtatDetection(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID)
    {
        boolean bRlt=false;

        return bRlt;
    }

    public boolean Associe(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID, Object _oDataToUse)
    {
        boolean bRlt=false;

        return bRlt;
    }
}
