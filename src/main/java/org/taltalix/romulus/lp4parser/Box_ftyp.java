/*
 * Decodes an ftyp box payload into its major brand, a 4-byte version number and the list of
 * compatible brands; an IOException is printed and leaves the fields as far as they were read.
 */
package org.taltalix.romulus.lp4parser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Box_ftyp {
    public String major_brand;
    public int version;
    public ArrayList<String> compatible_brands = new ArrayList<String>();

    public Box_ftyp(RandomAccessFile raf, Box box) {
        try {
            raf.seek(box.offset);
            byte[] buf = new byte[4];

            // Payload length is size minus the 8-byte header, read in 4-byte words: a 24-byte box
            // yields words at 0, 4, 8 and 12, so two compatible brands.
            for (int i = 0; i < (box.size - 8); i += 4) {
                raf.read(buf);

                switch (i) {
                    case 0:
                        major_brand = new String(buf);
                        break;

                    case 4:
                        version = Tools.b4toi(buf);
                        break;

                    default:
                        compatible_brands.add(new String(buf));
                        break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String str = "";
        for (String el : compatible_brands) str += el + ", ";

        return "major_brand=" + major_brand + ", version=" + version + ", compatiable_brands=" + str;
    }
}
