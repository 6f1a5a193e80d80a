/*
 * Carries out the file manager's web-storage operations on Dropbox through a DropboxAPI wrapped
 * around an AndroidAuthSession. The constructors and setAuthToken each rebuild that wrapper,
 * because buildSession reads the key, secret and token fields only at build time; login then signs
 * in and keeps the resulting token pair and account id. Most operations catch DropboxException and
 * answer Response.FAILURE, else SUCCESS, and those that get an entry back turn it into a FileInfo
 * inside the caller's FileInfoParcel, using the base class's size and date parsers.
 */
package com.privenex.filemanager.webstorage.dropbox;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.privenex.filemanager.webstorage.parcel.FileInfo;
import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;
import com.privenex.filemanager.webstorage.parcel.WSMessage.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropboxServiceOperationSecond extends AbstractDropboxOperation {
    /**
     * Full-account access rather than a single app folder.
     */
    private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    /**
     * Replaced with a new instance by each constructor and by setAuthToken; nothing else assigns
     * it.
     */
    private DropboxAPI<AndroidAuthSession> mDBApi;
    private final Context context;
    /**
     * Set only by a successful login and reset by clearToken.
     */
    private String accountId = null;

    /**
     * Builds from the fields as they are now; with either token null the session carries no access
     * token and has to be signed in by login.
     */
    private AndroidAuthSession buildSession() {
        AppKeyPair appKeys = new AppKeyPair(DROPBOX_API_KEY, DROPBOX_API_SECRET);
        AndroidAuthSession session;

        if (authToken1 != null && authToken2 != null) {
            AccessTokenPair accessToken = new AccessTokenPair(authToken1, authToken2);
            session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
        }
        else {
            session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
        }
        return session;
    }

    public DropboxServiceOperationSecond(Context context) {
        this.context = context;
        AndroidAuthSession session = buildSession();
        mDBApi = new DropboxAPI<AndroidAuthSession>(session);
    }

    public DropboxServiceOperationSecond(ArrayList<String> key, Context context) {
        this.context = context;
        // Index 0 is the app key and index 1 the secret; both are set before buildSession reads
        // them, and a list shorter than two throws IndexOutOfBoundsException.
        DROPBOX_API_KEY = key.get(0);
        DROPBOX_API_SECRET = key.get(1);

        AndroidAuthSession session = buildSession();
        mDBApi = new DropboxAPI<AndroidAuthSession>(session);
    }

    @Override
    public void setAuthToken(String authToken1, String authToken2) {
        this.authToken1 = authToken1;
        this.authToken2 = authToken2;
        // A fresh session is needed since the old one holds the previous token pair.
        AndroidAuthSession session = buildSession();
        mDBApi = new DropboxAPI<AndroidAuthSession>(session);
    }

    /**
     * Starts the sign-in if it has not succeeded yet; FAILURE while it is not done, as the file
     * manager asks again. Once done, the session's token pair and the account id are kept.
     */
    public int login() {
        AndroidAuthSession session = mDBApi.getSession();
        if (!session.authenticationSuccessful()) {
            session.startAuthentication(context);
            if (!session.authenticationSuccessful()) {
                return Response.FAILURE;
            }
        }
        session.finishAuthentication();
        AccessTokenPair tokens = session.getAccessTokenPair();
        authToken1 = tokens.key;
        authToken2 = tokens.secret;
        try {
            // If this request fails, FAILURE is returned with the new tokens already stored and
            // accountId unchanged.
            accountId = String.valueOf(mDBApi.accountInfo().uid);
        } catch (DropboxException e) {
            return Response.FAILURE;
        }
        return Response.SUCCESS;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Only the fields are reset; mDBApi keeps its current session until setAuthToken builds a new
     * one.
     */
    public void clearToken() {
        authToken1 = null;
        authToken2 = null;
        accountId = null;
    }

    @Override
    public int logout() {
        // Unlinks the session without touching the token fields, and returns SUCCESS once unlink
        // returns.
        mDBApi.getSession().unlink();
        return Response.SUCCESS;
    }

    @Override
    public int getFileList(String path, ArrayList<FileInfoParcel> fileList) {
        DropboxAPI.Entry existingEntry;
        try {
            // list = true asks for the folder's children in contents.
            existingEntry = mDBApi.metadata(path, 0, null, true, null);
        } catch (DropboxException e) {
            return Response.FAILURE;
        }
        // Each child becomes one parcel appended to fileList; entries the caller put there before
        // are kept, and parentPath is the requested path as given.
        for(int i = 0; i < existingEntry.contents.size(); i++) {
            DropboxAPI.Entry childEntry = existingEntry.contents.get(i);
            FileInfo fileInfo = new FileInfo();
            FileInfoParcel fileInfoParcel = new FileInfoParcel();
            fileInfo.isFolder = childEntry.isDir;
            fileInfo.parentPath = path;
            fileInfo.name = childEntry.fileName();
            fileInfo.updateTime = getTimeInMillis(childEntry.modified);
            fileInfo.size = getFileSize(childEntry.size);
            fileInfoParcel.setFileInfo(fileInfo);
            fileList.add(fileInfoParcel);
        }
        return Response.SUCCESS;
    }

    @Override
    public int createFolder(String targetPath, String newFolderPath, FileInfoParcel fileInfoParcel) {
        DropboxAPI.Entry newEntry = null;
        try {
            // newFolderPath is joined under targetPath, so "/docs" and "a" give "/docs/a".
            newEntry = mDBApi.createFolder(targetPath + "/" + newFolderPath);
        } catch (DropboxException e) {
            return Response.FAILURE;
        }
        FileInfo fileInfo = new FileInfo();
        fileInfo.isFolder = newEntry.isDir;
        fileInfo.parentPath = targetPath;
        fileInfo.name = newEntry.fileName();
        fileInfo.updateTime = getTimeInMillis(newEntry.modified);
        fileInfo.size = getFileSize(newEntry.size);
        fileInfoParcel.setFileInfo(fileInfo);
        return Response.SUCCESS;
    }

    @Override
    public int delete(String path, boolean isFolder) {
        try {
            mDBApi.delete(path);
        } catch (DropboxException e) {
            return Response.FAILURE;
        }
        return Response.SUCCESS;
    }

    @Override
    public int download(String srcPath, String filePath) {
        FileOutputStream outputStream = null;
        try {
            // Creates or truncates the local file before the download starts.
            outputStream = new FileOutputStream(filePath);
            mDBApi.getFile(srcPath, null, outputStream, null);
        } catch (DropboxException e) {
            return Response.FAILURE;
        } catch (FileNotFoundException e) {
            return Response.FAILURE;
        } finally {
            // The stream is closed on every path; a close error is ignored because the status is
            // already decided.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {}
            }
        }
        return Response.SUCCESS;
    }

    /**
     * packageName and action are ignored; this and the upload overload below hand straight to the
     * three-argument versions.
     */
    public int download(String srcPath, String filePath, String packageName, String action) {
        return download(srcPath, filePath);
    }

    public int upload(String srcPath, String targetPath, FileInfoParcel fileInfoParcel, String packageName, String action) {
        return upload(srcPath, targetPath, fileInfoParcel);
    }

    @Override
    public int upload(String srcPath, String targetPath, FileInfoParcel fileInfoParcel) {
        File uploadFile = new File(srcPath);
        String targetFilePath;
        // The root needs no extra slash: "/" and "a.txt" give "/a.txt", while "/docs" gives
        // "/docs/a.txt".
        if(targetPath.equals("/")) {
            targetFilePath = targetPath + uploadFile.getName();
        }
        else {
            targetFilePath = targetPath + "/" + uploadFile.getName();
        }

        // 150 * 1024 * 1024 = 157286400 bytes; a larger file gets UPLOAD_LIMIT before any stream
        // opens. A missing file has length 0, passes here and fails at FileInputStream with
        // FAILURE.
        if ( uploadFile.length() > 150 * 1024 * 1024 ) {
            return Response.UPLOAD_LIMIT;
        }

        DropboxAPI.Entry newEntry = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(uploadFile);
            // Overwrites any file already at targetFilePath instead of storing it under another
            // name.
            newEntry = mDBApi.putFileOverwrite(targetFilePath, inputStream, uploadFile.length(), null);
        } catch (DropboxUnlinkedException e) {
            return Response.FAILURE;
        } catch (DropboxException e) {
            return Response.FAILURE;
        } catch (FileNotFoundException e) {
            return Response.FAILURE;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }
        }

        FileInfo fileInfo = new FileInfo();
        fileInfo.isFolder = newEntry.isDir;
        // parentPath is the target folder as given, not the joined file path.
        fileInfo.parentPath = targetPath;
        fileInfo.name = newEntry.fileName();
        fileInfo.updateTime = getTimeInMillis(newEntry.modified);
        fileInfo.size = getFileSize(newEntry.size);
        fileInfoParcel.setFileInfo(fileInfo);
        return Response.SUCCESS;
    }

    @Override
    public int rename(String srcPath, String newNamePath) {
            try {
                mDBApi.move(srcPath, newNamePath);
            } catch (DropboxException e) {
                return Response.FAILURE;
            }
        return Response.SUCCESS; // 이름 변경은 성공, 실패 여부만 확인
    }

    public int copy(String srcPath, String dstPath, FileInfoParcel fileInfoParcel) {
        try {
            // The entry copy returns describes the new item at dstPath.
            setFileInfo(mDBApi.copy(srcPath, dstPath), dstPath, fileInfoParcel);
        } catch (DropboxException e) {
            return Response.FAILURE;
        }
        return Response.SUCCESS;
    }

    public int move(String srcPath, String dstPath, FileInfoParcel fileInfoParcel) {
        try {
            setFileInfo(mDBApi.move(srcPath, dstPath), dstPath, fileInfoParcel);
        } catch (DropboxException e) {
            return Response.FAILURE;
        }
        return Response.SUCCESS;
    }

    /** Fills the parcel from the entry now at dstPath; its parent is the folder that holds it. */
    private void setFileInfo(DropboxAPI.Entry newEntry, String dstPath, FileInfoParcel fileInfoParcel) {
        // Example: "/docs/a.txt" gives 5 and parent "/docs"; "/a.txt" gives 0 and a path with no
        // slash gives -1, both with parent "/".
        int slash = dstPath.lastIndexOf('/');
        FileInfo fileInfo = new FileInfo();
        fileInfo.isFolder = newEntry.isDir;
        fileInfo.parentPath = slash > 0 ? dstPath.substring(0, slash) : "/";
        fileInfo.name = newEntry.fileName();
        fileInfo.updateTime = getTimeInMillis(newEntry.modified);
        fileInfo.size = getFileSize(newEntry.size);
        fileInfoParcel.setFileInfo(fileInfo);
    }

    @Override
    public int isEmpty(String path) {
        DropboxAPI.Entry existingEntry;
        try {
            existingEntry = mDBApi.metadata(path, 0, null, true, null);
        } catch (DropboxException e) {
            return Response.FAILURE;
        }

        // SUCCESS means the folder has no children; FAILURE covers both a folder with children and
        // a failed request.
        return existingEntry.contents == null || existingEntry.contents.size() <= 0 ? Response.SUCCESS : Response.FAILURE;
    }

    @Override
    public int getProperty(String path, int entryNo, FileProperty property) {

        DropboxAPI.Entry existingEntry;
        try {
            existingEntry = mDBApi.metadata(path, 0, null, true, null);
        } catch (DropboxException e) {
            return Response.FAILURE;
        }
        // Each subfolder adds one to folderCount and is walked by a nested call that adds into the
        // same property, so the totals cover the whole tree. From zeroed counters, a folder
        // holding a 1 KB file and a subfolder with a 2 KB file ends with folderCount 1, fileCount
        // 2 and size 3072.
        if ( existingEntry.isDir ) {

            int cnt = (existingEntry.contents == null) ? 0 : existingEntry.contents.size();
            for ( int i = 0 ; i < cnt; i++ ) {
                DropboxAPI.Entry childEntry = existingEntry.contents.get(i);
                if ( childEntry.isDir ) {
                    property.folderCount++;
                    getProperty(childEntry.path, entryNo, property);
                }
                else {
                    property.fileCount++;
                    property.size += getFileSize(childEntry.size);
                }
            }
        }
        else {
            // A file's size is assigned, not added, so anything already in property.size is
            // replaced.
            property.size = getFileSize(existingEntry.size);
        }
        // Written back unchanged on every success, including each nested call.
        property.entryNo = entryNo;
        return Response.SUCCESS;
    }

    public int uploadCancel(String targetPath, boolean isDelete) {

        // Either removes the uploaded file or rolls it back to an earlier revision, and returns
        // the outcome of either.
        if(isDelete)
            return delete(targetPath, false);
        else {
            return restore(targetPath);
        }
    }


    public int restore(String targetPath) {

        List<DropboxAPI.Entry> revisionList;
        String rev = "";
        try {
            revisionList = mDBApi.revisions(targetPath, 0);
            // Takes the second entry of the revision list; with fewer than two revisions there
            // is none to go back to.
            if (revisionList.size() < 2) {
                return Response.FAILURE;
            }
            rev = revisionList.get(1).rev;

            // Makes the chosen earlier revision the current content at targetPath.
            mDBApi.restore(targetPath, rev);
        } catch (DropboxException e) {
            return Response.FAILURE;
        }

        return Response.SUCCESS;
    }
}
