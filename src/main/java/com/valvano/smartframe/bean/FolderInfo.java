/*
 * Serializable description of one image folder: its name, parent path, a representative image
 * path, an image count and the list of FileInfo entries inside it. The count and the list are
 * separate fields, and nothing here keeps them in step.
 */
package com.valvano.smartframe.bean;

import com.valvano.smartframe.fliescan.FileInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class FolderInfo implements Serializable {		
	private String folderName;
	private String parentPath;	
	private String imgPath;
	private int imgCount;	
	/**
	 * Starts as an empty list, so getFileList never returns null unless setFileList is given null.
	 */
	private ArrayList<FileInfo> fileList=new ArrayList<>();


	/**
	 * imgCount starts at 0 and fileList stays empty until the caller fills them.
	 */
	public FolderInfo(String folderName, String parentPath, String imgPath) {
		this.folderName = folderName;
		this.parentPath = parentPath;
		this.imgPath = imgPath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}


	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public int getImgCount() {
		return imgCount;
	}

	public void setImgCount(int imgCount) {
		this.imgCount = imgCount;
	}

	/**
	 * Returns the list object itself, so adding to the result changes this folder's contents.
	 */
	public ArrayList<FileInfo> getFileList() {
		return fileList;
	}

	public void setFileList(ArrayList<FileInfo> fileList) {
		this.fileList = fileList;
	}

	/**
	 * Prints every FileInfo in fileList, so the output grows with the folder size.
	 */
	@Override
	public String toString() {
		return "FolderInfo [folderName=" + folderName + ", parentPath="
				+ parentPath + ", imgPath=" + imgPath + ", imgCount="
				+ imgCount + ", fileList=" + fileList + "]";
	}
	
}
