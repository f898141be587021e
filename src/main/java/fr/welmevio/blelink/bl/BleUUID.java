/*
 * Maps a numeric client code to twelve BLE UUIDs, grouped as NR, IS, IP and OL, each group having
 * a base UUID plus a READ and a WRITE UUID. The constructor copies one family of static constants
 * into private instance fields, and the getters only return those fields, so the choice is fixed
 * for the life of the object. Codes 1, 2 and 3 are recognised; any other code leaves every getter
 * returning null.
 */
package fr.welmevio.blelink.bl;

import java.util.UUID;

public class BleUUID {
    /**
     * Family used for code 1. In each triple the first group ends in 0001 for the base, 0002 for
     * READ and 0003 for WRITE, while the rest of the UUID is shared.
     */
    private static final UUID UUID_WELMEVIO_BL_NR       = UUID.fromString("A3EB0001-8C8C-B87A-827D-9BF3DE08084A");
    private static final UUID UUID_WELMEVIO_BL_NR_READ  = UUID.fromString("A3EB0002-8C8C-B87A-827D-9BF3DE08084A");
    private static final UUID UUID_WELMEVIO_BL_NR_WRITE = UUID.fromString("A3EB0003-8C8C-B87A-827D-9BF3DE08084A");
    private static final UUID UUID_WELMEVIO_BL_IP       = UUID.fromString("108B0001-EAB5-BC09-D0EA-0B8F467CE8EE");
    private static final UUID UUID_WELMEVIO_BL_IP_READ  = UUID.fromString("108B0002-EAB5-BC09-D0EA-0B8F467CE8EE");
    private static final UUID UUID_WELMEVIO_BL_IP_WRITE = UUID.fromString("108B0003-EAB5-BC09-D0EA-0B8F467CE8EE");
    private static final UUID UUID_WELMEVIO_BL_IS       = UUID.fromString("B34F0001-FD88-CD28-B224-E7DCF862EDD4");
    private static final UUID UUID_WELMEVIO_BL_IS_READ  = UUID.fromString("B34F0002-FD88-CD28-B224-E7DCF862EDD4");
    private static final UUID UUID_WELMEVIO_BL_IS_WRITE = UUID.fromString("B34F0003-FD88-CD28-B224-E7DCF862EDD4");
    private static final UUID UUID_WELMEVIO_BL_OL       = UUID.fromString("49600001-0A67-0A09-627E-42CD67E4CC34");
    private static final UUID UUID_WELMEVIO_BL_OL_READ  = UUID.fromString("49600002-0A67-0A09-627E-42CD67E4CC34");
    private static final UUID UUID_WELMEVIO_BL_OL_WRITE = UUID.fromString("49600003-0A67-0A09-627E-42CD67E4CC34");

    /**
     * Family used for code 2, following the same 0001/0002/0003 pattern with a different shared
     * tail per group.
     */
    private static final UUID UUID_JARDIBRIC_BL_NR       = UUID.fromString("FD6B0001-BDE8-342D-EE9D-4241142AE0D1");
    private static final UUID UUID_JARDIBRIC_BL_NR_READ  = UUID.fromString("FD6B0002-BDE8-342D-EE9D-4241142AE0D1");
    private static final UUID UUID_JARDIBRIC_BL_NR_WRITE = UUID.fromString("FD6B0003-BDE8-342D-EE9D-4241142AE0D1");
    private static final UUID UUID_JARDIBRIC_BL_IP       = UUID.fromString("1E4E0001-5CFF-9612-7BA1-25EAC0A5E9FB");
    private static final UUID UUID_JARDIBRIC_BL_IP_READ  = UUID.fromString("1E4E0002-5CFF-9612-7BA1-25EAC0A5E9FB");
    private static final UUID UUID_JARDIBRIC_BL_IP_WRITE = UUID.fromString("1E4E0003-5CFF-9612-7BA1-25EAC0A5E9FB");
    private static final UUID UUID_JARDIBRIC_BL_IS       = UUID.fromString("F3000001-788A-8A11-C78B-7C5F70E3ED1A");
    private static final UUID UUID_JARDIBRIC_BL_IS_READ  = UUID.fromString("F3000002-788A-8A11-C78B-7C5F70E3ED1A");
    private static final UUID UUID_JARDIBRIC_BL_IS_WRITE = UUID.fromString("F3000003-788A-8A11-C78B-7C5F70E3ED1A");
    private static final UUID UUID_JARDIBRIC_BL_OL       = UUID.fromString("8BD40001-F89D-B123-E3B5-56ADDE68D0FE");
    private static final UUID UUID_JARDIBRIC_BL_OL_READ  = UUID.fromString("8BD40002-F89D-B123-E3B5-56ADDE68D0FE");
    private static final UUID UUID_JARDIBRIC_BL_OL_WRITE = UUID.fromString("8BD40003-F89D-B123-E3B5-56ADDE68D0FE");

    /**
     * This family has only an IP triple, and code 3 assigns it to all four groups.
     */
    private static final UUID UUID_KRAIN_BL_IP       = UUID.fromString("A4490001-332E-BBAE-A5E1-9D6BD1FDEA5B");
    private static final UUID UUID_KRAIN_BL_IP_READ  = UUID.fromString("A4490002-332E-BBAE-A5E1-9D6BD1FDEA5B");
    private static final UUID UUID_KRAIN_BL_IP_WRITE = UUID.fromString("A4490003-332E-BBAE-A5E1-9D6BD1FDEA5B");

    /**
     * Per-instance selection, private and written only by the constructor; these fields stay null
     * unless the code matches a case.
     */
    private UUID mUUID_BL_NR;
    private UUID mUUID_BL_NR_READ;
    private UUID mUUID_BL_NR_WRITE;
    private UUID mUUID_BL_IS;
    private UUID mUUID_BL_IS_READ;
    private UUID mUUID_BL_IS_WRITE;
    private UUID mUUID_BL_IP;
    private UUID mUUID_BL_IP_READ;
    private UUID mUUID_BL_IP_WRITE;
    private UUID mUUID_BL_OL;
    private UUID mUUID_BL_OL_READ;
    private UUID mUUID_BL_OL_WRITE;

    /**
     * Selects the family: 1 gives the UUID_WELMEVIO_* values, 2 the UUID_JARDIBRIC_* values and 3
     * the single UUID_KRAIN_* triple repeated in every group. Each case ends in break, so none
     * falls through into the next.
     */
    public BleUUID(int acodeClient) {
        switch(acodeClient) {
            // Assigns all twelve fields in the NR, IS, IP, OL order of the field declarations,
            // although the constants are declared in NR, IP, IS, OL order.
            case 1 : {
                mUUID_BL_NR       = UUID_WELMEVIO_BL_NR;
                mUUID_BL_NR_READ  = UUID_WELMEVIO_BL_NR_READ;
                mUUID_BL_NR_WRITE = UUID_WELMEVIO_BL_NR_WRITE;
                mUUID_BL_IS       = UUID_WELMEVIO_BL_IS;
                mUUID_BL_IS_READ  = UUID_WELMEVIO_BL_IS_READ;
                mUUID_BL_IS_WRITE = UUID_WELMEVIO_BL_IS_WRITE;
                mUUID_BL_IP       = UUID_WELMEVIO_BL_IP;
                mUUID_BL_IP_READ  = UUID_WELMEVIO_BL_IP_READ;
                mUUID_BL_IP_WRITE = UUID_WELMEVIO_BL_IP_WRITE;
                mUUID_BL_OL       = UUID_WELMEVIO_BL_OL;
                mUUID_BL_OL_READ  = UUID_WELMEVIO_BL_OL_READ;
                mUUID_BL_OL_WRITE = UUID_WELMEVIO_BL_OL_WRITE;
                break;
            }
            case 2 : {
                mUUID_BL_NR       = UUID_JARDIBRIC_BL_NR;
                mUUID_BL_NR_READ  = UUID_JARDIBRIC_BL_NR_READ;
                mUUID_BL_NR_WRITE = UUID_JARDIBRIC_BL_NR_WRITE;
                mUUID_BL_IS       = UUID_JARDIBRIC_BL_IS;
                mUUID_BL_IS_READ  = UUID_JARDIBRIC_BL_IS_READ;
                mUUID_BL_IS_WRITE = UUID_JARDIBRIC_BL_IS_WRITE;
                mUUID_BL_IP       = UUID_JARDIBRIC_BL_IP;
                mUUID_BL_IP_READ  = UUID_JARDIBRIC_BL_IP_READ;
                mUUID_BL_IP_WRITE = UUID_JARDIBRIC_BL_IP_WRITE;
                mUUID_BL_OL       = UUID_JARDIBRIC_BL_OL;
                mUUID_BL_OL_READ  = UUID_JARDIBRIC_BL_OL_READ;
                mUUID_BL_OL_WRITE = UUID_JARDIBRIC_BL_OL_WRITE;
                break;
            }
            // Every group points at the IP triple, READ and WRITE alike. For example, new
            // BleUUID(3).getUUID_BL_NR() and getUUID_BL_OL() both return UUID_KRAIN_BL_IP.
            case 3 : {
                mUUID_BL_NR       = UUID_KRAIN_BL_IP;
                mUUID_BL_NR_READ  = UUID_KRAIN_BL_IP_READ;
                mUUID_BL_NR_WRITE = UUID_KRAIN_BL_IP_WRITE;
                mUUID_BL_IS       = UUID_KRAIN_BL_IP;
                mUUID_BL_IS_READ  = UUID_KRAIN_BL_IP_READ;
                mUUID_BL_IS_WRITE = UUID_KRAIN_BL_IP_WRITE;
                mUUID_BL_IP       = UUID_KRAIN_BL_IP;
                mUUID_BL_IP_READ  = UUID_KRAIN_BL_IP_READ;
                mUUID_BL_IP_WRITE = UUID_KRAIN_BL_IP_WRITE;
                mUUID_BL_OL       = UUID_KRAIN_BL_IP;
                mUUID_BL_OL_READ  = UUID_KRAIN_BL_IP_READ;
                mUUID_BL_OL_WRITE = UUID_KRAIN_BL_IP_WRITE;
                break;
            }
            // Unknown codes such as 0 or 4 land here and assign nothing, so all twelve fields keep
            // their null default, and no exception reports the bad code.
            default:{

            }
        }
    }
    /**
     * Returns the NR base UUID, or null if the constructor's code was not 1, 2 or 3; every getter
     * below behaves the same way for its own field.
     */
    public UUID getUUID_BL_NR() {
        return mUUID_BL_NR;
    }
        public UUID getUUID_BL_NR_READ() {
        return mUUID_BL_NR_READ;
    }
        public UUID getUUID_BL_NR_WRITE() {
        return mUUID_BL_NR_WRITE;
    }
        /**
         * IS base UUID; for code 3 it is the same object that getUUID_BL_IP() returns.
         */
        public UUID getUUID_BL_IS() {
        return mUUID_BL_IS;
    }
        public UUID getUUID_BL_IS_READ() {
        return mUUID_BL_IS_READ;
    }
        public UUID getUUID_BL_IS_WRITE() {
        return mUUID_BL_IS_WRITE;
    }
        public UUID getUUID_BL_IP() {
        return mUUID_BL_IP;
    }
        public UUID getUUID_BL_IP_READ() {
        return mUUID_BL_IP_READ;
    }
        public UUID getUUID_BL_IP_WRITE() {
        return mUUID_BL_IP_WRITE;
    }
        /**
         * OL base UUID; like the other getters, it returns null for an unrecognised code.
         */
        public UUID getUUID_BL_OL() {
        return mUUID_BL_OL;
    }
        public UUID getUUID_BL_OL_READ() {
        return mUUID_BL_OL_READ;
    }
        public UUID getUUID_BL_OL_WRITE() {
        return mUUID_BL_OL_WRITE;
    }
}
