/*
 * Decodes byte ranges in the charset named "UAO" into Java strings, using a lookup table read from
 * a raw app resource. createInstance must run first: it loads the table into a shared instance,
 * and the static decode returns null until then. Bytes with the high bit clear pass through as
 * single characters. Each other byte pairs with the next to form a table key, and the key's
 * two-byte value becomes the UTF-16 code unit.
 */
package org.dordefen.music.util;

import android.content.Context;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.norlara.myid3_android.R;

public class UAOConverter {

    public static final String UAO_CHARSETNAME = "UAO";

    private static UAOConverter sUAOConverter = null;

    /**
     * Keys are two-byte codes packed as lead*256+trail; values are two bytes in big-endian order.
     */
    private SparseArray<byte[]> mMap = null;

    public static UAOConverter createInstance(Context context) {

        sUAOConverter = new UAOConverter(context);
        return sUAOConverter;
    }

    public static boolean isUAO(String charsetName) {

        return UAO_CHARSETNAME.equals(charsetName);
    }

    public static String decode(byte[] bytes, int start, int length) {

        if (sUAOConverter == null)
            return null;

        return sUAOConverter.decodeUAOToUTF16(bytes, start, length);
    }

    private UAOConverter(Context context) {

        try {
            mMap = new SparseArray<byte[]>();

            BufferedInputStream in
                = new BufferedInputStream(context.getResources().openRawResource(R.raw.uao_table));

            // table entries: 2-byte UAO key followed by 2-byte UTF-16BE value
            byte[] key = new byte[2];
            byte[] value;

            int keyInt = 0;

            while (in.read(key) > 0) {
                // Signed bytes are lifted into 0..255 before packing, so lead 0xA4 (-92) becomes
                // 164, and with trail 0x40 the key is 164*256+64 = 42048.
                keyInt = (key[0] > 0) ? (int) key[0] : ((int) key[0] + 256);
                keyInt = keyInt * 256 + ((key[1] > 0) ? (int) key[1] : ((int) key[1] + 256));

                in.read(key);
                value = new byte[] { key[0], key[1] };
                mMap.put(keyInt, value);
            }

            in.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String decodeUAOToUTF16(byte[] bytes, int start, int length) {

        // Each input byte yields at most two output bytes, so this bounds the result; k counts how
        // many are filled.
        byte[] b = new byte[length * 2];
        int i, k;
        int keyInt = 0;
        byte[] value;
        for (i = start, k = 0; i < (start + length); i++, k += 2) {
            // single byte
            if (bytes[i] >= 0 && bytes[i] <= 0x80) {
                b[k] = 0;
                b[k + 1] = bytes[i];

            // double byte
            } else {
                // A lead byte that ends the range has no trail byte in it: that char is dropped.
                if (i + 1 >= start + length)
                    break;
                keyInt = (bytes[i] > 0) ? bytes[i] : ((int) bytes[i] + 256);
                keyInt = keyInt * 256 + ((bytes[i + 1] > 0) ? (int) bytes[i + 1] : ((int) bytes[i + 1] + 256));
                value = mMap.get(keyInt);
                // unexpected
                if (value == null) {
                    // With no table entry, the raw pair becomes the code unit unchanged.
                    b[k] = bytes[i];
                    b[k + 1] = bytes[i + 1];
                } else {
                    b[k] = value[0];
                    b[k + 1] = value[1];
                }
                i++;
            }
        }

        String s = null;
        try {
            // "Unicode" is Java's alias for UTF-16, read big-endian unless the first two bytes
            // form a byte-order mark; only the k filled bytes are used.
            s = new String(b, 0, k, "Unicode");
        } catch (UnsupportedEncodingException e) {
        }

        return s;
    }
}
