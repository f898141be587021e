/*
 * A 4-output relay product of type 66 holding relay settings and relay status instead of
 * irrigation data; copies and JSON carry the relay settings.
 */
package fr.welmevio.wfblshared.blwfproducts;

import android.bluetooth.BluetoothDevice;

import fr.welmevio.blelink.bl.BLE_MaitreActionWelmevioWF;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

public class BLOL extends Product
{
public BluetoothDevice mBluetoothDevice;

public BLOL()
{
    super();

    DansConstructeur();
}

public BLOL(BLE_MaitreActionWelmevioWF _BLELink)
{
    super(_BLELink);

    DansConstructeur();
}

public void DansConstructeur()
{
    mRD=new RelayData();

    mMD.setType(66);
    mMD.setNbOut(4);

    mRSD=new RelayStatusData();
}

@Override
public boolean copyFieldsTo(Product _ProduitDestinata)
{
    super.copyFieldsTo(_ProduitDestinata);
    mRD.copyFieldsTo(_ProduitDestinata.mRD);

    return true;
}

@Override
public void copyStatusTo(Product _ProduitDestinata)
{
    // Replaces the base status copy, so battery, signal and link flags are not transferred; the
    // destination needs its own mRSD, and the line count comes from this product's mRD.
    for (int i=0; i<mRD.mLines.length; i++)
        _ProduitDestinata.mRSD.setState(i,mRSD.getState(i),mRSD.getOrigin(i),mRSD.getTimeLeft(i));
}

// JSON
@Override
public void jsonEncode(JSONObject _JO)
{
    super.jsonEncode(_JO);
    mRD.jsonEncode(_JO);
}

@Override
public void jsonDecode(JSONObject _JO)
{
    super.jsonDecode(_JO);
    mRD.jsonDecode(_JO);
}

}
