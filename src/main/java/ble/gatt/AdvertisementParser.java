/*
 * Reads raw advertisement bytes as length, type and data structures, and keeps the data bytes of
 * the last manufacturer-specific structure (type 0xff) in records. records stays null when no such
 * structure appears.
 */
package ble.gatt;

import java.util.ArrayList;
import java.util.List;

public class AdvertisementParser {
    public Byte[] records = null;

    public AdvertisementParser(byte scanRecord[]) {
        int len = -1;
        int id = 0;
        List<Byte> list = new ArrayList<>();
        for (int i = 0; i < scanRecord.length; i++) {
            if (len < 0) {
                len = scanRecord[i];
                continue;
            }

            if (id == 0) {
                id = scanRecord[i];
                continue;
            }

            list.add(scanRecord[i]);
            // The length byte also counts the type byte, so a structure with length 5 is complete
            // after 4 data bytes.
            if (list.size() == len - 1) {
                // keep the manufacturer specific data record
                if ((id & 0xff) == 0xff) {
                    records = new Byte[list.size()];
                    list.toArray(records);
                }
                list.clear();
                len = -1;
                id = 0;
            }
        }
    }
}
