package com.soltarel.daisyphotolwp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Asset name and byte helpers. The assets ship under plain names, so decodeName hands the name
 * back as it is.
 */
class AssetUtils {

    static String decodeName(String name) {
        return name;
    }

    /**
     * Reads the whole stream into memory and closes it.
     */
    static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
