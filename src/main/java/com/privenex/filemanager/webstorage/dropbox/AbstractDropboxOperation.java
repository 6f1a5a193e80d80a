/*
 * Declares the Dropbox operations a subclass must provide, each answering with an int status, and
 * holds the app key, secret and token pair that a subclass reads when it builds its session. Its
 * concrete helpers turn the size labels and date strings on Dropbox entries into bytes and epoch
 * milliseconds, and the subclass calls them for every entry it turns into file info.
 */
package com.privenex.filemanager.webstorage.dropbox;

import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class AbstractDropboxOperation {
    /**
     * Public and not final, so a subclass constructor can replace them before it builds a session
     * from them.
     */
    public String DROPBOX_API_KEY = "YOUR_DROPBOX_APP_KEY";
    public String DROPBOX_API_SECRET = "YOUR_DROPBOX_APP_SECRET";
    public final static String ACCOUNT_PREFS_NAME = "prefs";
    public final static String ACCESS_KEY_NAME = "ACCESS_KEY";
    public final static String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    /**
     * Key and secret of the access token pair; a session is built with them only when both are
     * non-null.
     */
    public String authToken1 = null;
    public String authToken2 = null;

    public abstract void setAuthToken(String authToken1, String authToken2);

    public abstract int logout();

    public abstract int getFileList(String path, ArrayList<FileInfoParcel> fileList);

    public abstract int download(String srcPath, String filePath);

    public abstract int upload(String srcPath, String targetPath, FileInfoParcel fileInfoParcel);

    public abstract int createFolder(String targetPath, String newFolderPath, FileInfoParcel fileInfoParcel);

    public abstract int delete(String path, boolean isFolder);

    public abstract int rename(String srcPath, String newNamePath);

    public abstract int getProperty(String path, int entryNo, FileProperty property);

    public abstract int isEmpty(String path);

    /**
     * Parses a size label into bytes. " bytes" is stripped with its space because Long.valueOf
     * rejects whitespace. Double.valueOf trims, so "2.5 KB" gives 2.5*1024 = 2560; MB and GB
     * likewise. Any other text must be a plain integer, or NumberFormatException is thrown.
     */
    public long getFileSize(String entryFileSize) {
        long size = 0;
        // indexOf > 0 needs text before the unit, so a label that starts with the unit falls to
        // the last branch. "512 bytes" becomes "512" and then 512.
        if(entryFileSize.indexOf(" bytes") > 0) {
            size = Long.valueOf(entryFileSize.replace(" bytes", ""));
        }
        else if(entryFileSize.indexOf("KB") > 0) {
            double temp = Double.valueOf(entryFileSize.replace("KB", ""));
            // The cast drops the fraction: "1.3 KB" gives 1331.2 and then 1331.
            size = (long)(temp * 1024);
        }
        else if(entryFileSize.indexOf("MB") > 0) {
            double temp = Double.valueOf(entryFileSize.replace("MB", ""));
            size = (long)(temp * 1024 * 1024);
        }
        else if(entryFileSize.indexOf("GB") > 0) {
            double temp = Double.valueOf(entryFileSize.replace("GB", ""));
            // The product is computed in double, so "1.5 GB" gives 1610612736 without int
            // overflow.
            size = (long)(temp * 1024 * 1024 * 1024);
        }
        else {
            size = Long.valueOf(entryFileSize);
        }
        return size;
    }

    /**
     * Expects the form "Sat, 21 Aug 2010 22:31:20 +0000": day at index 1, month at 2, year at 3,
     * time at 4 and the UTC offset at 5, to whole seconds. Null gives 0.
     */
    public long getTimeInMillis(String date){
        if(date == null) {
            return 0;
        }
        String[] dateValue = date.split(" ");
        String [] timeValue = dateValue[4].split(":");
        // The offset becomes a zone id such as "GMT+0000", so the fields set below are read in
        // that zone; Java falls back to GMT for an id it cannot parse.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT" + dateValue[5]));
        // Clears every field, milliseconds included, so the result has 0 ms rather than the
        // current time's.
        c.clear();
        // Calendar months are zero-based, which getMonth already returns.
        c.set(Integer.valueOf(dateValue[3]), getMonth(dateValue[2]), Integer.valueOf(dateValue[1]), Integer.valueOf(timeValue[0]), Integer.valueOf(timeValue[1]), Integer.valueOf(timeValue[2]));
        return c.getTimeInMillis();
    }

    /**
     * Maps an exact, case-sensitive English three-letter month to Calendar's zero-based index,
     * "Aug" to 7; any other text gives -1.
     */
    public int getMonth(String month) {
        int nMonth = -1;
        if (month.compareTo("Jan") == 0) {
            nMonth = 0;
        } else if (month.compareTo("Feb") == 0) {
            nMonth = 1;
        } else if (month.compareTo("Mar") == 0) {
            nMonth = 2;
        } else if (month.compareTo("Apr") == 0) {
            nMonth = 3;
        } else if (month.compareTo("May") == 0) {
            nMonth = 4;
        } else if (month.compareTo("Jun") == 0) {
            nMonth = 5;
        } else if (month.compareTo("Jul") == 0) {
            nMonth = 6;
        } else if (month.compareTo("Aug") == 0) {
            nMonth = 7;
        } else if (month.compareTo("Sep") == 0) {
            nMonth = 8;
        } else if (month.compareTo("Oct") == 0) {
            nMonth = 9;
        } else if (month.compareTo("Nov") == 0) {
            nMonth = 10;
        } else if (month.compareTo("Dec") == 0) {
            nMonth = 11;
        }
        return nMonth;
    }

    public String getAuthToken1() {
        return authToken1;
    }

    public String getAuthToken2() {
        return authToken2;
    }

}
