/*
 * Describes one board: a type code, an output count, a firmware version held as three integers, a
 * hardware index character, an address, a serial and a web identifier. setType accepts only a
 * fixed list of codes, and setNbOut clamps against whatever type is current, so the type must be
 * set before the count. copyFieldsTo transfers data only between boards of the same type.
 * jsonEncode and jsonDecode write and read flat keys on the JSONObject passed in.
 */
package fr.welmevio.wfblbases;

import org.json.JSONException;
import org.json.JSONObject;

public class ManufacturerData {

    public final static String JSON_CTES_M_TYPE = "mtype";
    private final static String JSON_CTES_M_NBOUT = "mnbout";
    private final static String JSON_CTES_M_VSOFT_MAJOR = "mvsoftmajor";
    private final static String JSON_CTES_M_VSOFT_MINOR = "mvsoftminor";
    private final static String JSON_CTES_M_VSOFT_BUILD = "mvsoftbuild";
    private final static String JSON_CTES_M_IHARD = "mihard";
    private final static String JSON_CTES_M_ADDRESS = "maddress";
    private final static String JSON_CTES_M_SN = "msn";
    private final static String JSON_CTES_M_IDWEB = "midweb";

    /**
     * Defaults are type 18 with 6 outputs and version 0.0.0.
     */
    protected int mType = 18;
    protected int mNbOut = 6;
    protected int mVSoftMajor = 0;
    protected int mVSoftMinor = 0;
    protected int mVSoftBuild = 0;
    protected char mIHard = '0';
    protected String mAddress = "";
    protected String mSN = "";
    protected String mIDWeb = "";

    public int getType() { return mType; }
    public boolean setType(int type) {
        boolean bRlt = false;

        // Only these ten codes are accepted; any other value leaves mType unchanged and returns
        // false.
        if ( 1 == type
             || 9 == type
             || 18 == type
             || 67 == type
             || 242 == type
             || 250 == type
             || 82 == type
             || 226 == type
             || 34 == type
             || 66 == type ) {
            mType = type;
            bRlt = true;
            }

        return bRlt;
        }

    public int getNbOut() { return mNbOut; }
    public void setNbOut(int nbOut) {
        // Clamps against the current mType, so setType must be called first. For example, type 66
        // with nbOut 9 stores 4, type 82 always stores 1, and types 1 and 9 always store 0.
        // Negative values pass through unchanged for the capped types. The default branch is
        // reached only when mType arrived another way, such as through jsonDecode.
        switch (mType) {
            case 1: case 9: mNbOut = 0; break;
            case 18: case 34: mNbOut = (nbOut <= 12) ? nbOut : 12; break;
            case 66: case 67: mNbOut = (nbOut <= 4) ? nbOut : 4; break;
            case 82: mNbOut = 1; break;
            case 226: case 242: case 250: mNbOut = (nbOut <= 6) ? nbOut : 6; break;
            default: mNbOut = 1; break;
            }
        }

    public int getMajorVSoft() { return mVSoftMajor; }
    public int getMinorVSoft() { return mVSoftMinor; }
    public int getBuildVSoft() { return mVSoftBuild; }
    /**
     * Formats as major.minor.build, e.g. 2.10.3; copyFieldsTo relies on this same format to pass
     * the version through setVSoft.
     */
    public String getVSoftString() { return String.format("%d.%d.%d", getMajorVSoft(), getMinorVSoft(), getBuildVSoft()); }
    public void setVSoft(String vSoft) {

        try {
            // split takes a regex, so the dot is escaped. For example, "1.4.7" sets all three
            // parts, "1.4" sets build to 0, and any other count of parts leaves the version
            // unchanged. A non-numeric part throws and is caught below; parts assigned before it
            // keep their new values.
            String[] tabVersion = vSoft.split("\\.");

            if (tabVersion.length == 3) {
                mVSoftMajor = Integer.valueOf(tabVersion[0]);
                mVSoftMinor = Integer.valueOf(tabVersion[1]);
                mVSoftBuild = Integer.valueOf(tabVersion[2]);
                }

            else if (tabVersion.length == 2) {
                mVSoftMajor = Integer.valueOf(tabVersion[0]);
                mVSoftMinor = Integer.valueOf(tabVersion[1]);
                mVSoftBuild = 0;
                }
            }
        catch (Exception e) {
            ;
            }
        }

    public char getIHard() { return mIHard; }
    public void setIHard(char iHard) { mIHard = iHard; }

    public String getAddress() {
        // split address if needed, cosmetic purpose
        if (!mAddress.contains(":") && mAddress.length() == 12)
            mAddress = String.format("%s:%s:%s:%s:%s:%s", mAddress.substring(0, 2), mAddress.substring(2, 4), mAddress.substring(4, 6), mAddress.substring(6, 8), mAddress.substring(8, 10), mAddress.substring(10, 12));

        return mAddress;
        }

    public void setAddress(String address) {

        // Applies the same two-character grouping on input; anything else is stored exactly as
        // given.
        if (!address.contains(":") && address.length() == 12)
            mAddress = String.format("%s:%s:%s:%s:%s:%s", address.substring(0, 2), address.substring(2, 4), address.substring(4, 6), address.substring(6, 8), address.substring(8, 10), address.substring(10, 12));

        else
            mAddress = address;
        }

    public String getSN() { return mSN; }
    public void setSN(String sn) { mSN = sn; }

    public String getIDWeb() { return mIDWeb; }
    public void setIDWeb(String idWeb) { mIDWeb = idWeb; }

    public boolean isDifferent(ManufacturerData toCmp) {
        // Version numbers are not compared, so two boards that differ only in firmware version
        // count as equal.
        return toCmp.mType != mType || toCmp.mNbOut != mNbOut || toCmp.mIHard != mIHard || !toCmp.mAddress.equals(mAddress) || !toCmp.mSN.equals(mSN) || !toCmp.mIDWeb.equals(mIDWeb);
        }

    public boolean copyFieldsTo(ManufacturerData to) {
        boolean bRlt = false;

        // copy data only if boards are identical
        if (to.getType() == mType) {
            to.setNbOut(mNbOut);
            to.setVSoft(String.format("%d.%d.%d", mVSoftMajor, mVSoftMinor, mVSoftBuild));
            to.setIHard(mIHard);
            to.setAddress(mAddress);
            to.setSN(mSN);
            to.setIDWeb(mIDWeb);

            bRlt = true;
            }

        return bRlt;
        }

    public void jsonEncode(JSONObject jo) {

        try {
            jo.put(JSON_CTES_M_TYPE, mType);
            jo.put(JSON_CTES_M_NBOUT, mNbOut);
            jo.put(JSON_CTES_M_VSOFT_MAJOR, mVSoftMajor);
            jo.put(JSON_CTES_M_VSOFT_MINOR, mVSoftMinor);
            jo.put(JSON_CTES_M_VSOFT_BUILD, mVSoftBuild);
            // The char widens to the int overload of put, so '0' is stored as the number 48; this
            // is why jsonDecode reads the value with getInt and casts it back.
            jo.put(JSON_CTES_M_IHARD, mIHard);
            jo.put(JSON_CTES_M_ADDRESS, mAddress);
            jo.put(JSON_CTES_M_SN, mSN);
            jo.put(JSON_CTES_M_IDWEB, mIDWeb);
            }
        catch (JSONException e) {
            ;
            }
        }

    public void jsonDecode(JSONObject jo) {

        try {
            // Type and count are assigned directly, bypassing the checks in setType and setNbOut.
            // A missing key throws, leaving earlier fields updated and later fields as they were.
            mType = jo.getInt(JSON_CTES_M_TYPE);
            mNbOut = jo.getInt(JSON_CTES_M_NBOUT);
            mVSoftMajor = jo.getInt(JSON_CTES_M_VSOFT_MAJOR);
            mVSoftMinor = jo.getInt(JSON_CTES_M_VSOFT_MINOR);
            mVSoftBuild = jo.getInt(JSON_CTES_M_VSOFT_BUILD);
            mIHard = (char)jo.getInt(JSON_CTES_M_IHARD);
            mAddress = jo.getString(JSON_CTES_M_ADDRESS);
            mSN = jo.getString(JSON_CTES_M_SN);
            mIDWeb = jo.getString(JSON_CTES_M_IDWEB);
            }
        catch (JSONException e) {
            ;
            }
        }

    }
