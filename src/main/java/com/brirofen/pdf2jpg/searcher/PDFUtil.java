/*
 * Turns a File into a PDFFileInfo holding its absolute path, name and length, or returns null for
 * anything that is not a readable regular file, directories included.
 */
package com.brirofen.pdf2jpg.searcher;

import java.io.File;

public class PDFUtil {
    /**
     * Returns null when the file is missing or can't be read.
     */
    public static PDFFileInfo getFileInfoFromFile(File file) {
        if (!file.isFile() || !file.canRead())
            return null;
        return new PDFFileInfo(file.getAbsolutePath(), file.getName(), file.length());
    }
}
