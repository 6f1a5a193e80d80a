/*
 * Holds counts of folders and files, a byte size and an entry number.
 */
package com.privenex.filemanager.webstorage.dropbox;

public class FileProperty {
	public int folderCount;
	public int fileCount;
	public long size;
	public int entryNo;
}
