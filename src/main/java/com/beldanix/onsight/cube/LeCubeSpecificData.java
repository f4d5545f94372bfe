package com.beldanix.onsight.cube;

/**
 * Cube data carried in the manufacturer-specific element of a BLE advertisement: a 2-byte company
 * id, the Cube's Wi-Fi MAC (6 bytes) and a flags byte whose bit 0 marks the Cube as bondable.
 */
public class LeCubeSpecificData {
    private static final int GAP_AD_MANUFACTURER_SPECIFIC = 0xFF;
    private static final int COMPANY_ID_LENGTH = 2;
    private static final int MAC_LENGTH = 6;
    /**
     * The data needs 2 + 6 + 1 = 9 bytes after the type byte, so the element's length byte has to
     * be at least 10.
     */
    private static final int MIN_DATA_LENGTH = COMPANY_ID_LENGTH + MAC_LENGTH + 1;
    private static final int FLAG_BONDABLE = 0x01;

    public final String WifiMacAddress;
    private final int mFlags;

    private LeCubeSpecificData(String wifiMacAddress, int flags) {
        WifiMacAddress = wifiMacAddress;
        mFlags = flags;
    }

    public boolean isBondable() {
        return (mFlags & FLAG_BONDABLE) != 0;
    }

    /**
     * Returns the Cube data of the first manufacturer-specific element that is long enough, or
     * null when the record is null or has none.
     */
    static LeCubeSpecificData fromScanRecord(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        // Same walk as BleScanner21.hasSupportedService: a length byte counting the type byte,
        // then the type and its data. A zero length ends the record.
        for (int i = 0; i < scanRecord.length; ) {
            // Masked so that lengths of 128 to 255 are not read as negative.
            int length = scanRecord[i++] & 0xFF;
            // A truncated element ends the walk instead of reading past the array.
            if (length == 0 || scanRecord.length - i < length) {
                break;
            }

            int type = scanRecord[i] & 0xFF;
            int dataStart = i + 1;
            int dataLength = length - 1;
            // Manufacturer elements that are too short are skipped, and the walk goes on.
            if (type == GAP_AD_MANUFACTURER_SPECIFIC && dataLength >= MIN_DATA_LENGTH) {
                // The company id is not checked; any manufacturer element that is long enough is
                // taken.
                int macStart = dataStart + COMPANY_ID_LENGTH;
                StringBuilder mac = new StringBuilder();
                for (int j = 0; j < MAC_LENGTH; j++) {
                    if (j > 0) {
                        mac.append(':');
                    }
                    // Gives uppercase, colon-separated hex such as "0A:1B:2C:3D:4E:5F".
                    mac.append(String.format("%02X", scanRecord[macStart + j] & 0xFF));
                }
                // The flags byte follows the MAC directly; any further bytes are ignored.
                return new LeCubeSpecificData(mac.toString(), scanRecord[macStart + MAC_LENGTH] & 0xFF);
            }
            // i is at the type byte, and length counts the type and the data, so this lands on the
            // next length byte.
            i += length;
        }
        return null;
    }
}
