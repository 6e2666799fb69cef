/*
 * Holds one archive's type, name, file, size, date, image, sync flag and count as a mutable bean,
 * and turns it into JSON with Gson. The constructor sets the string fields to empty strings and
 * the type to the other-archive constant, so toJson writes empty strings rather than leaving those
 * keys out.
 */
package com.milenor.www.mysafe.commonUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milenor.www.mysafe.ArchivesDetail.ArchivesFileListActivity;

import java.util.Date;

public class ArchivesStruct {
	
	private int archivesType;
	private String archivesName;
	private String archivesFile;
	private long archivesSize;
	/**
	 * Left null by the constructor; Gson leaves null fields out by default, so toJson writes no
	 * date until setArchivesDate is called.
	 */
	private Date   archivesDate;
	private String imageSrc;
	/**
	 * Kept as an int rather than a boolean; the constructor leaves it and archiveCount at 0.
	 */
	private int needSyn;
	private int archiveCount;
	
	/**
	 * These are ordinary non-transient fields, so toJson writes them too, under the keys isAddNew
	 * and isRecycle, because Gson uses the field names rather than the getter and setter names.
	 */
	private boolean isAddNew;
	private boolean isRecycle;
	
	public ArchivesStruct(){
		archivesName = "";
		archivesFile = "";
		archivesSize = 0;
		imageSrc = "";
		isAddNew = false;
		isRecycle = false;
		archivesType = ArchivesFileListActivity.ARCH_TYPE_OTHER;
	}
	
	public String toJson(){
		Gson gson;
		// A new Gson is built on every call, and it writes dates in the MyApplication.DateFormat
		// pattern instead of Gson's default format.
		gson = new GsonBuilder()
		.setDateFormat(MyApplication.DateFormat)
		.create();
		return gson.toJson(this);
	}
	
	public int getArchivesType() {
		return archivesType;
	}

	public void setArchivesType(int archivesType) {
		this.archivesType = archivesType;
	}	

	public String getArchivesName() {
		return archivesName;
	}

	public void setArchivesName(String archivesName) {
		this.archivesName = archivesName;
	}

	public String getArchivesFile() {
		return archivesFile;
	}

	public void setArchivesFile(String archivesFile) {
		this.archivesFile = archivesFile;
	}

	public long getArchivesSize() {
		return archivesSize;
	}

	public void setArchivesSize(long archivesSize) {
		this.archivesSize = archivesSize;
	}

	public Date getArchivesDate() {
		return archivesDate;
	}

	public void setArchivesDate(Date archivesDate) {
		this.archivesDate = archivesDate;
	}

	public String getImageSrc() {
		return imageSrc;
	}

	public void setImageSrc(String imageSrc) {
		this.imageSrc = imageSrc;
	}

	public int getNeedSyn() {
		return needSyn;
	}

	public void setNeedSyn(int needSyn) {
		this.needSyn = needSyn;
	}

	public int getArchiveCount() {
		return archiveCount;
	}

	public void setArchiveCount(int archiveCount) {
		this.archiveCount = archiveCount;
	}

	public boolean isAddNew() {
		return isAddNew;
	}

	public void setAddNew(boolean isAddNew) {
		this.isAddNew = isAddNew;
	}

	public boolean isRecycle() {
		return isRecycle;
	}

	public void setRecycle(boolean isRecycle) {
		this.isRecycle = isRecycle;
	}
}
