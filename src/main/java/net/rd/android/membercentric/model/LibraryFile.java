/*
 * Carries one attachment's identifying keys, its name, extension and size, and the addresses for
 * downloading the file and its icon, as plain values with no checks or conversion. Callers read
 * the name and the two addresses through the three getters.
 */
package net.rd.android.membercentric.model;

/**
 * Holds one file attached to a library document. The constructor stores every value as given.
 */
public class LibraryFile {

    private String attachmentKey = "";
    private String documentKey = "";
    private String uploaderContactKey = "";
    private String fileName = "";
    private String fileExtension = "";
    /**
     * The size is held as a long, so files larger than 2,147,483,647 bytes, the int limit, still
     * fit.
     */
    private long fileSizeInBytes = 0L;
    private String downloadUrl = "";
    private String iconUrl = "";

    public LibraryFile(String attachmentKey, String documentKey, String uploaderContactKey, String fileName,
                       String fileExtension, long fileSizeInBytes, String downloadUrl, String iconUrl) {
        this.attachmentKey = attachmentKey;
        this.documentKey = documentKey;
        this.uploaderContactKey = uploaderContactKey;
        this.fileName = fileName;
        this.fileExtension = fileExtension;
        this.fileSizeInBytes = fileSizeInBytes;
        this.downloadUrl = downloadUrl;
        this.iconUrl = iconUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
