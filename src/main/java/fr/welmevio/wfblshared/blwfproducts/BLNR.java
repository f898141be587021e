/*
 * A single-output product of type 82 reached over Bluetooth. Besides irrigation settings and
 * status it owns misting data, which copies, JSON and resetAll include. Each request checks that a
 * Bluetooth link exists and points the link at this product's data through affectationsPourLink;
 * only some then issue a link call. True means the link was present, not that the device answered.
 */
package fr.welmevio.wfblshared.blwfproducts;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;

import fr.welmevio.blelink.bl.BLE_MaitreActionWelmevioWF;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

public class BLNR extends Product
{
    public BluetoothDevice mBluetoothDevice;

    public BLNR()
    {
        super();

        DansConstructeur();
    }

    public BLNR(BLE_MaitreActionWelmevioWF _BLELink)
    {
        super(_BLELink);

        DansConstructeur();
    }

    public void DansConstructeur()
    {
        mISD=new IrrigationStatusData(1);
        mID=new IrrigationData(1);

        mMD.setType(82);
        mMD.setNbOut(1);

        mMiD=new MistingData();
    }

    public BLNR buildCopy()
    {
        BLNR nwlyCreated=null;

        return nwlyCreated;
    }

    public void setMistingStatus(Bundle _BDToUse)
    {
    }

    public void resetAll()
    {
        mMiD.resetAll();
    }

    @Override
    public boolean copyFieldsTo(Product _ProduitDestinata)
    {
        super.copyFieldsTo(_ProduitDestinata);
        mID.copyFieldsTo(_ProduitDestinata.mID);
        mISD.copyFieldsTo(_ProduitDestinata.mISD);
        mMiD.copyFieldsToMisting(_ProduitDestinata.mMiD,true);

        return true;
    }

    // JSON
    @Override
    public void jsonEncode(JSONObject _JO)
    {
        super.jsonEncode(_JO);
        mID.jsonEncode(_JO);
        mMiD.jsonEncode(_JO);
    }

    @Override
    public void jsonDecode(JSONObject _JO)
    {
        super.jsonDecode(_JO);
        mID.jsonDecode(_JO);
        mMiD.jsonDecode(_JO);
    }

    // Methode commune
    private void affectationsPourLink()
    {
        // Sets the link's five data targets, irrigation settings and status included, before any
        // link call.
        mBLELink.mMDToUse=mMD;
        mBLELink.mGDToUse=mGD;
        mBLELink.mCDToUse=mCD;

        mBLELink.mIDToUse=mID;
        mBLELink.mISDToUse=mISD;
    }

    // GET/POST
    @Override
    public boolean LitCleSecurite(Handler _HanToUse,boolean _bServeurMaitre)
    {
        boolean bRlt=false;

        if (mBLELink!=null)
        {
            // Only wires the link's data targets; no request is issued here, and true just means a
            // Bluetooth link was present.
            affectationsPourLink();
            bRlt=true;
        }

        return bRlt;
    }

    @Override
    public boolean Identifie(Handler _HanToUse, boolean _bServeurMaitre, String _sIP, String _sGID)
    {
        boolean bRlt=false;

        if (mBLELink!=null)
        {
            affectationsPourLink();
            bRlt=true;
        }

        return bRlt;
    }

    @Override
    public boolean DebutInstallation(Handler _HanToUse, String _sTargetAddress)
    {
        boolean bRlt=false;

        if (mBLELink!=null)
        {
            affectationsPourLink();
            // The target address is forwarded unchanged; the method returns true as soon as the
            // call is made.
            mBLELink.DebutInstallation(_HanToUse,_sTargetAddress);
            bRlt=true;
        }

        return bRlt;
    }

    @Override
    public boolean FinInstallation(Handler _HanToUse, int _iCleSecurite, boolean _bAvecNouveauNom, String _sNouveauNom)
    {
        boolean bRlt=false;

        if (mBLELink!=null)
        {
            affectationsPourLink();
            // Both trailing flags take the same value: true,true when the software version allows
            // misting, otherwise false,false; the call's own outcome is not reflected in bRlt.
            if (ModeBrumiPossible())
                mBLELink.FinInstallation(_HanToUse,mMD.getAddress(),_iCleSecurite,_bAvecNouveauNom,_sNouveauNom,true,true);
            else
                mBLELink.FinInstallation(_HanToUse,mMD.getAddress(),_iCleSecurite,_bAvecNouveauNom,_sNouveauNom,false,false);
            bRlt=true;
        }

        return bRlt;
    }

    // Misting mode needs software version 1.5 or later
    @Override
    public boolean ModeBrumiPossible()
    {
        boolean bRlt=false;

        // Major 2 with any minor passes on the first test; 1.4 fails and 1.12 passes because the
        // minor is compared as a number; any 0.x fails.
        if ((mMD.getMajorVSoft()>1) || ((mMD.getMajorVSoft()==1) && (mMD.getMinorVSoft()>=5)))
            bRlt=true;

        return bRlt;
    }
}
