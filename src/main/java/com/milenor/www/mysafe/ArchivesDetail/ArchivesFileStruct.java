/*
 * Holds one archive item as plain mutable fields, filled one setter at a time and read back by
 * getters, with nothing checked or derived. The name and image string start empty rather than
 * null, the date starts null, and the numeric fields start at zero until set.
 */
package com.milenor.www.mysafe.ArchivesDetail;

import java.util.Date;

// One item (a row of ItemLists) inside an archive database.
public class ArchivesFileStruct {

    private int fileID;
    private int fileType;
    private long fileSize;
    private String fileName;
    private Date fileDate;
    private String itemImageStr;

    /**
     * Only the two strings get defaults, so fileDate stays null until setFileDate is called and
     * readers of the date must allow for that.
     */
    public ArchivesFileStruct() {
        fileName = "";
        itemImageStr = "";
    }

    public int getFileID() {
        return fileID;
    }

    public void setFileID(int fileID) {
        this.fileID = fileID;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        // Unlike setItemImageStr, a null name is stored as given.
        this.fileName = fileName;
    }

    public Date getFileDate() {
        return fileDate;
    }

    public void setFileDate(Date fileDate) {
        this.fileDate = fileDate;
    }

    public String getItemImageStr() {
        return itemImageStr;
    }

    // ItemImage can be NULL in the database; the thumbnail code needs a non-null string.
    public void setItemImageStr(String itemImageStr) {
        this.itemImageStr = itemImageStr == null ? "" : itemImageStr;
    }
}
