/*
 * Reads a whole file as UTF-8 text in one call.
 */
package com.tencent.mtt.external.snifferconn.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtil {
    /**
     * The file's text, or null where it can't be read.
     */
    public static String readFile(String path) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            try {
                // The buffer is sized from the file length; if the file shrinks before the read,
                // readFully throws and null is returned.
                byte[] data = new byte[(int) file.length()];
                file.readFully(data);
                return new String(data, "UTF-8");
            } finally {
                file.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
