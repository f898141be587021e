/*
 * A 12-output irrigation product of type 226 that adds irrigation settings and status to the base
 * data; copies carry both groups, while JSON carries only the settings.
 */
package fr.welmevio.wfblshared.blwfproducts;

import fr.welmevio.blelink.bl.BLE_MaitreActionWelmevioWF;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

public class BLIP extends Product
{
public BLIP()
{
    super();

    DansConstructeur();
}

public BLIP(BLE_MaitreActionWelmevioWF _BLELink)
{
    super(_BLELink);

    DansConstructeur();
}

/**
 * Runs after super(), so mMD already exists when type and output count are set; mISD and mID are
 * sized to the same 12 lines.
 */
public void DansConstructeur()
{
    mISD=new IrrigationStatusData(12);
    mID=new IrrigationData(12);

    mMD.setType(226);
    mMD.setNbOut(12);
}

@Override
public boolean copyFieldsTo(Product _ProduitDestinata)
{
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


}
