/*
 * Immutable value for one row of the output lists, pairing a path or URI with its display name and
 * a timestamp; the constructor's directory flag becomes the FileType that isDirectory reads back.
 */
package com.brirofen.pdf2jpg.adapter;

/**
 * A row of the output lists: a file path (or content URI), its name and its time.
 */
public class FileInfo {
    public enum FileType {
        FILE, DIRECTORY
    }

    public final String fileName;
    public final long fileDatetime;
    public final FileType fileType;
    private final String filePath;

    public FileInfo(String filePath, String fileName, boolean isDirectory, long fileDatetime) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileType = isDirectory ? FileType.DIRECTORY : FileType.FILE;
        this.fileDatetime = fileDatetime;
    }

    public boolean isDirectory() {
        return fileType == FileType.DIRECTORY;
    }

    public String getFilePath() {
        return filePath;
    }
}
