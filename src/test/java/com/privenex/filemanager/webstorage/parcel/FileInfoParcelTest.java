/*
 * Sends FileInfoParcel through a real Parcel and reads it back with CREATOR, once with every field
 * set and once with an untouched FileInfo.
 */
package com.privenex.filemanager.webstorage.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The answers carry FileInfoParcel to the file manager, another process, through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class FileInfoParcelTest {
    private static FileInfo roundTrip(FileInfoParcel sent) {
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewinds to the start; without it, reading would begin after the written data.
        parcel.setDataPosition(0);
        FileInfo info = FileInfoParcel.CREATOR.createFromParcel(parcel).getFileInfo();
        // Returns the Parcel to its pool once the FileInfo has been read out.
        parcel.recycle();
        return info;
    }

    @Test
    public void survivesAParcelSetOrNot() {
        FileInfo info = new FileInfo();
        info.isFolder = true;
        info.parentPath = "/docs";
        info.name = "sub";
        info.updateTime = 1282429880000L;
        info.size = 4096;
        FileInfoParcel sent = new FileInfoParcel();
        sent.setFileInfo(info);
        FileInfo got = roundTrip(sent);
        assertTrue(got.isFolder);
        assertEquals("/docs", got.parentPath);
        assertEquals("sub", got.name);
        assertEquals(1282429880000L, got.updateTime);
        assertEquals(4096, got.size);

        // An untouched FileInfoParcel still writes and reads back: its null name survives and its
        // size stays 0.
        FileInfo empty = roundTrip(new FileInfoParcel());
        assertNull(empty.name);
        assertEquals(0, empty.size);
    }
}
