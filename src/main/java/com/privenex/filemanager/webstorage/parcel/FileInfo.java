/*
 * Holds one entry's folder flag, parent path, name, update time and byte size.
 */
package com.privenex.filemanager.webstorage.parcel;

public class FileInfo {
	public boolean isFolder;
	public String parentPath;
	public String name;
	public long updateTime;
	public long size;
}
