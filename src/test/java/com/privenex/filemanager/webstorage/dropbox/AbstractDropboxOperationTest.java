/*
 * Checks the size, date and month parsing of AbstractDropboxOperation directly, with no server or
 * service involved.
 */
package com.privenex.filemanager.webstorage.dropbox;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;

import java.util.TimeZone;

/** The size labels, dates and month names that every listing and property answer is built from. */
public class AbstractDropboxOperationTest {
    private final AbstractDropboxOperation operation = new DropboxServiceOperationSecond((Context) null);

    @Test
    public void sizeLabels() {
        // Labels scale by 1024: 2.5 KB is 2.5 × 1024 = 2560, 1.5 MB is 1.5 × 1048576 = 1572864,
        // and a bare number is taken as bytes.
        assertEquals(12, operation.getFileSize("12 bytes"));
        assertEquals(2560, operation.getFileSize("2.5 KB"));
        assertEquals(1572864, operation.getFileSize("1.5 MB"));
        assertEquals(77, operation.getFileSize("77"));
    }

    @Test
    public void datesKeepTheirOffsetWhateverTheDefaultTimeZone() {
        TimeZone before = TimeZone.getDefault();
        // A +9 hour default zone would shift any parse that ignored the string's own offset;
        // 15:31:20 at -0700 is 22:31:20 UTC, so both strings give one instant.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        try {
            assertEquals(1282429880000L, operation.getTimeInMillis("Sat, 21 Aug 2010 22:31:20 +0000"));
            assertEquals(1282429880000L, operation.getTimeInMillis("Sat, 21 Aug 2010 15:31:20 -0700"));
        } finally {
            TimeZone.setDefault(before);
        }
        // A null date gives 0.
        assertEquals(0, operation.getTimeInMillis(null));
    }

    @Test
    public void monthNames() {
        String[] names = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        for (int month = 0; month < names.length; month++) {
            // Months are numbered from 0 and matched case-sensitively, so "jan" gives -1.
            assertEquals(month, operation.getMonth(names[month]));
        }
        assertEquals(-1, operation.getMonth("jan"));
    }
}
