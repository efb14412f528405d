/*
 * Writes a string as UTF-8 to a file, replacing its contents, and closes the stream even when the
 * write fails.
 */
package com.torrofen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

abstract class Utils {
    static void saveToFile(String data, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
