/*
 * A 6-output irrigation product of type 242 reached through either an XML link or an HTTP link.
 * Every request method follows the same branch: with an XML link it only points the link at this
 * product's data and returns true; with an HTTP link it builds a fresh request object, points the
 * HTTP link at the data, and returns that request's lecture or ecriture result; with neither it
 * returns false. Identity and name use URLInformation, configuration URLIrricfg, state
 * URLIrriState and manual commands URLIrriControl.
 */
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

public class WFIP_EU extends Product
{
public WFIP_EU()
{
    super();

    DansConstructeur();
}

public WFIP_EU(XML_BaseLink _XMLLink)
{
    super(_XMLLink);

    DansConstructeur();
}

public WFIP_EU(HTTP_BaseLink _HTTPLink)
{
    super(_HTTPLink);

    DansConstructeur();
}

public void DansConstructeur()
{
    mISD=new IrrigationStatusData(6);
    mID=new IrrigationData(6);

    mMD.setType(242);
    mMD.setNbOut(6);
}

@Override
public boolean copyFieldsTo(Product _ProduitDestinata)
{
    // The base copy result is ignored, so settings and status are copied and true is returned even
    // if the manufacturer data refused the copy.
    super.copyFieldsTo(_ProduitDestinata);
    mID.copyFieldsTo(_ProduitDestinata.mID);
    mISD.copyFieldsTo(_ProduitDestinata.mISD);

    return true;
}

// JSON
@Override
public void jsonEncode(JSONObject _JO)
{
    super.jsonEncode(_JO);
    mID.jsonEncode(_JO);
}

@Override
public void jsonDecode(JSONObject _JO)
{
    super.jsonDecode(_JO);
    mID.jsonDecode(_JO);
}

// Methode commune
private void affectationsPourLinkXML()
{
    // Both helpers set the same five targets on their own link; callers must pick the one matching
    // the non-null link, since the other would dereference null.
    mXMLLink.mMDToUse=mMD;
    mXMLLink.mGDToUse=mGD;
    mXMLLink.mCDToUse=mCD;

    mXMLLink.mIDToUse=mID;
    mXMLLink.mISDToUse=mISD;
}

private void affectationsPourLinkHTTP()
{
    mHTTPLink.mMDToUse=mMD;
    mHTTPLink.mGDToUse=mGD;
    mHTTPLink.mCDToUse=mCD;

    mHTTPLink.mIDToUse=mID;
    mHTTPLink.mISDToUse=mISD;
}

@Override
public void copyStatusTo(Product _ProduitDestinata)
{
    // Only irrigation status is copied; the base transfer of battery, signal and link flags does
    // not happen for this product.
    mISD.copyFieldsTo(_ProduitDestinata.mISD);
}

// GET/POST
    @Override
    public boolean Identifie(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID)
    {
        boolean bRlt=false;

        // The XML link is checked first; the constructors and setters never leave both links set,
        // so the order only matters if the fields are assigned directly.
        if (mXMLLink!=null)
        {
            affectationsPourLinkXML();
            bRlt=true;
        }
        else
        {
            if (mHTTPLink!=null)
            {
                // A new URLInformation is built on each call with the caller's Handler; the data
                // targets are set after construction but before lecture.
                URLInformation GETInfos=new URLInformation(mHTTPLink,_HanToUse);
                affectationsPourLinkHTTP();
                bRlt=GETInfos.lecture(_bServeurMaitre,_sIP,_sGID);
            }
        }

        return bRlt;
    }

    @Override
    public boolean EcritNom(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID, String _sNewName)
    {
        boolean bRlt=false;

        if (mXMLLink!=null)
        {
            affectationsPourLinkXML();
            bRlt=true;
        }
        else
        {
            if (mHTTPLink!=null)
            {
                URLInformation POSTInfos=new URLInformation(mHTTPLink,_HanToUse);
                affectationsPourLinkHTTP();
                // The new name is passed straight to the request; this method does not itself
                // modify mMD.
                bRlt=POSTInfos.ecriture(_bServeurMaitre,_sIP,_sGID,_sNewName);
            }
        }

        return bRlt;
    }

    @Override
    public boolean LitConfiguration(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID)
    {
        boolean bRlt=false;

        if (mXMLLink!=null)
        {
            affectationsPourLinkXML();
            bRlt=true;
        }
        else
        {
            if (mHTTPLink!=null)
            {
                URLIrricfg GETIrriCfg=new URLIrricfg(mHTTPLink,_HanToUse);
                affectationsPourLinkHTTP();
                bRlt=GETIrriCfg.lecture(_bServeurMaitre,_sIP,_sGID);
            }
        }

        return bRlt;
    }

    @Override
    public boolean EcritConfiguration(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID, Object _oDataToUse)
    {
        boolean bRlt=false;

        if (mXMLLink!=null)
        {
            affectationsPourLinkXML();
            bRlt=true;
        }
        else
        {
            if (mHTTPLink!=null)
            {
                URLIrricfg POSTIrriCfg=new URLIrricfg(mHTTPLink,_HanToUse);
                affectationsPourLinkHTTP();
                // _oDataToUse is passed through untyped; its expected class is up to URLIrricfg
                // and is not checked here.
                bRlt=POSTIrriCfg.ecriture(_bServeurMaitre,_sIP,_sGID,_oDataToUse);
            }
        }

        return bRlt;
    }

    @Override
    public boolean LitEtat(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID)
    {
        boolean bRlt=false;

        if (mXMLLink!=null)
        {
            affectationsPourLinkXML();
            bRlt=true;
        }
        else
        {
            if (mHTTPLink!=null)
            {
                // Reading and changing state share the URLIrriState class, using lecture and
                // ecriture respectively.
                URLIrriState GETIrriState=new URLIrriState(mHTTPLink,_HanToUse);
                affectationsPourLinkHTTP();
                bRlt=GETIrriState.lecture(_bServeurMaitre,_sIP,_sGID);
            }
        }

        return bRlt;
 }

    @Override
    public boolean ChangeEtat(Handler _HanToUse,boolean _bServeurMaitre,String _sIP,String _sGID,Object _oDataToUse)
    {
        boolean bRlt=false;

        if (mXMLLink!=null)
        {
            affectationsPourLinkXML();
            bRlt=true;
        }
        else
        {
            if (mHTTPLink!=null)
            {
                URLIrriState POSTIrriState=new URLIrriState(mHTTPLink,_HanToUse);
                affectationsPourLinkHTTP();
                bRlt=POSTIrriState.ecriture(_bServeurMaitre,_sIP,_sGID,_oDataToUse);
            }
        }

        return bRlt;
    }

    @Override
    public boolean EffectueCommandeManuelle(Handler _HanToUse,boolean _bServeurMaitre,String _sIP,String _sGID,Object _oDataToUse)
    {
        boolean bRlt=false;

        if (mXMLLink!=null)
        {
            affectationsPourLinkXML();
            bRlt=true;
        }
        else
        {
            if (mHTTPLink!=null)
            {
                // Manual commands use their own request class, URLIrriControl, rather than the
                // state class used by ChangeEtat.
                URLIrriControl POSTIrriCtrl=new URLIrriControl(mHTTPLink,_HanToUse);
                affectationsPourLinkHTTP();
                bRlt=POSTIrriCtrl.ecriture(_bServeurMaitre,_sIP,_sGID,_oDataToUse);
            }
        }

        return bRlt;
    }
}
