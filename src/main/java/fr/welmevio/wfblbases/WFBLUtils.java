/*
 * Static helpers that turn a serial string (MSN) into a numeric type code and an output count,
 * then label and classify those codes. Other helpers convert bytes to unsigned ints, mirror bit
 * masks, pack notification extras into a Bundle and check the network. adresseLocale lets a system
 * property redirect host addresses.
 */
package fr.welmevio.wfblbases;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class WFBLUtils
{

    /******************************
     *DonneLibelleManufacturerType()
     ******************************/
    public static String DonneLibelleManufacturerType(int mType)
    {

        // Codes that match no case keep this initial value.
        String result="";
        switch (mType){
            case 1:
            case 9:
                result= "WF-MB";
                break;
            case 18:
                result="WF-IS";
                break;
            case 67:
                result="WF-OL";
                break;
            case 242:
            case 250:
                result="WF-IP";
                break;
            case 226:
                result="BL-IP";
                break;
            case 82:
                result="BL-NR";
                break;
            case 66:
                result="BL-OL";
                break;
            case 34:
                result="BL-IS";
                break;


        }


        return result;
    }
    /******************************
     * getWFMTypeFromMSN()
     ******************************/
    public static int getWFMTypeFromMSN(String msn)
    {
        int i, rlt;
        // Only the first two characters decide the type, and a shorter string throws
        // StringIndexOutOfBoundsException. The prefix maps to an index, then the index maps to a
        // code: "F2" gives 4, then 242. An unknown prefix ends as 18, the same code as "12".
        String szType = msn.substring(0, 2);
        switch (szType) {
            case "09":
                i = 1;
                break;

            case "01":
                i = 0;
                break;

            case "43":
                i = 3;
                break;

            case "FA":
                i = 5;
                break;

            case "12":
                i = 2;
                break;
            case "F2":
                i = 4;
                break;

            default:
                i = -1;
                break;
        }

        switch (i) {
            case 0:
                rlt = 1;
                break;
            case 1:
                rlt = 9;
                break;
            case 2:
                rlt = 18;
                break;
            case 3:
                rlt = 67;
                break;
            case 4:
                rlt = 242;
                break;
            case 5:
                rlt = 250;
                break;
            default:
                rlt = 18;
                break;
        }
        return rlt;
    }

    /******************************
     * getWFNbOutFromMSN()
     ******************************/
    public static int getWFNbOutFromMSN(String mSN)
    {
        // nb output is stored in byte 1 of the MSN
        String szNbOut = mSN.substring(2, 4);
        // The two characters are parsed as decimal, so "08" gives 8, and non-digits throw
        // NumberFormatException.
        return Integer.parseInt(szNbOut);
    }
    /******************************
     *isBluetooth()
     ******************************/
    public static boolean isBluetooth(int mType)
    {
        boolean bRlt;
        // Returns true only for the four codes that DonneLibelleManufacturerType labels with a BL
        // prefix. Unknown codes give false.
        switch(mType)
        {
            case 1:
            case 9:
            case 18:
            case 67:
            case 242:
            case 250:
                bRlt = false;
                break;

            case 226:
            case 82:
            case 66:
            case 34:
                bRlt = true;
                break;

            default:
                bRlt = false;
                break;

        }
        return bRlt;
    }
    /******************************
     *isAP()
     ******************************/
    public static boolean isAP(String ip, String macAddress)
    {
        boolean bRlt = false;
        // Both must match: the IP against one fixed address, and the first eight MAC characters
        // against a fixed three-octet prefix, case-sensitively. A shorter MAC string makes
        // substring throw.
        if(ip.equals("192.168.240.1") && macAddress.substring(0,"58:B9:61".length()).equals("58:B9:61"))
        {
            bRlt = true;
        }
        return bRlt;
    }
    /******************************
     *isBattery
     ******************************/
    public static boolean isBattery(int mType)
    {
        return (mType == 242 ||mType == 250 || mType == 226 || mType == 82 );
    }
    /*************************************
     * Construction d'un Bundle
     *************************************/
    public static Bundle BundleNotification(int urlAction, boolean bGET, int resultat, int parametre,String mSN)
    {
        // Receivers must read the five keys back with the same strings and types, for example the
        // GET flag as a boolean.
        Bundle result = new Bundle(4);

        result.putInt("fr.welmevio.wfblbases.cteswfbl.urlaction",urlAction);
        result.putBoolean("fr.welmevio.wfblbases.cteswfbl.fonction",bGET);
        result.putInt("fr.welmevio.wfblbases.cteswfbl.resultat",resultat);
        result.putInt("fr.welmevio.wfblbases.cteswfbl.parametre",parametre);
        result.putString("fr.welmevio.wfblbases.cteswfbl.msn",mSN);

        return result;


    }

    /*************************************
     *ByteValue : tranforme un byte en int
     *************************************/
    public static int ByteValue(byte val)
    {
        // Assigning the byte sign-extends it, so the mask is needed: byte -1 becomes 255, not -1.
        int ret = val;
        ret = ret & 0xFF;
        return ret;
    }
    public static int Int2byte(byte data1, byte data2)
    {
        // Combines the two bytes big-endian into an unsigned 16-bit value: 0x01 and 0xFF give 256
        // + 255 = 511.
        int util1 = data1;
        util1 = (util1 & 0xff)<<8;
        int util2 = data2;
        util2 = util2 & 0xFF;
        return (util1 + util2	);


    }
    /**
     * Mirrors input bits 7..1 into bits 0..6, so 0x80 becomes 0x01; input bit 0 is dropped. The
     * result is at most 127.
     */
    public static byte week71to07(int week)
    {
        byte r = 0;

        if((week&0x80)==0x80)
        {
            r+=1;
        }

        if((week&0x40)==0x40)
        {
            r+=2;
        }

        if((week&0x20)==0x20)
        {
            r+=4;
        }

        if((week&0x10)==0x10)
        {
            r+=8;
        }

        if((week&0x8)==0x8)
        {
            r+=16;
        }

        if((week&0x4)==0x4)
        {
            r+=32;
        }

        if((week&0x2)==0x2)
        {
            r+=64;
        }

        return r;
    }
    /**
     * Mirrors input bits 0..6 into bits 7..1; input bit 7 is dropped. Since r is a byte, bit 0
     * makes the result negative: 0x03 gives 128 + 64 = 192, stored as -64, and ByteValue turns it
     * back into 192.
     */
    public static byte week07to71(int week)
    {
        byte r = 0;

        if((week&0x1)==0x1)
        {
            r+=128;
        }

        if((week&0x2)==0x2)
        {
            r+=64;
        }

        if((week&0x4)==0x4)
        {
            r+=32;
        }

        if((week&0x8)==0x8)
        {
            r+=16;
        }

        if((week&0x10)==0x10)
        {
            r+=8;
        }

        if((week&0x20)==0x20)
        {
            r+=4;
        }

        if((week&0x40)==0x40)
        {
            r+=2;
        }

        return r;
    }
    public static boolean isWifiConnected(Context usrContext) {

        ConnectivityManager connManager = (ConnectivityManager) usrContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }
    /******************************
     * adresseLocale(): the address that the code names (install address, site web server) is
     * taken from the system property fr.welmevio.hote when it is set (tests, the start), else kept
     ******************************/
    public static String adresseLocale(String adresse)
    {
        String hote = System.getProperty("fr.welmevio.hote");
        // When the property is set, it replaces the installation address and any address
        // containing characters other than digits, dots and colons, such as a host name. Other
        // numeric addresses pass through unchanged.
        if (hote == null || adresse == null || (!adresse.equals(CtesWFBL.ADDRESSE_INSTALLATION) && adresse.matches("[0-9.:]*")))
            return adresse;
        return hote;
    }
}
