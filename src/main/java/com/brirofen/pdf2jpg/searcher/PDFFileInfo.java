/*
 * Holds one found PDF's path, name and byte size, all fixed at construction, plus a mutable select
 * flag that PDFAdapter reads to tick the row's check box.
 */
package com.brirofen.pdf2jpg.searcher;

/**
 * A PDF found by PDFSearcherActivity, and whether the user has marked it.
 */
public class PDFFileInfo {
    private final String filePath;
    private final String fileName;
    private final long fileSize;
    /**
     * Starts false and changes only through setSelect.
     */
    private boolean select;

    public PDFFileInfo(String filePath, String fileName, long fileSize) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
