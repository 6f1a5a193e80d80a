/*
 * Carries a FileInfo through a Parcel: writeToParcel flattens its five fields, and CREATOR builds
 * a fresh FileInfo by reading them back in the same order.
 */
package com.privenex.filemanager.webstorage.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class FileInfoParcel implements Parcelable {
	/**
	 * Starts as an empty FileInfo, so a parcel that was never given one writes null strings and
	 * zeros rather than failing.
	 */
	private FileInfo fileInfo = new FileInfo();

	public FileInfoParcel() {
	}

	private FileInfoParcel(Parcel in) {
		fileInfo.isFolder = in.readInt() != 0;
		fileInfo.parentPath = in.readString();
		fileInfo.name = in.readString();
		fileInfo.updateTime = in.readLong();
		fileInfo.size = in.readLong();
	}

	public void setFileInfo(FileInfo fileInfo) {
		// Keeps the given object itself, so later changes to it show in what is written; passing
		// null here makes writeToParcel throw.
		this.fileInfo = fileInfo;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(fileInfo.isFolder ? 1 : 0);
		dest.writeString(fileInfo.parentPath);
		dest.writeString(fileInfo.name);
		dest.writeLong(fileInfo.updateTime);
		dest.writeLong(fileInfo.size);
	}

	public static final Parcelable.Creator<FileInfoParcel> CREATOR = new Parcelable.Creator<FileInfoParcel>() {
		@Override
		public FileInfoParcel createFromParcel(Parcel in) {
			return new FileInfoParcel(in);
		}

		@Override
		public FileInfoParcel[] newArray(int size) {
			return new FileInfoParcel[size];
		}
	};
}
