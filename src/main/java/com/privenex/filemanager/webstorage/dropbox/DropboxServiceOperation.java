/*
 * Connects the file manager to the Dropbox web storage service through an extended DropboxAPI
 * client and maps each result onto the integer codes in WSMessage.Response. The cached config and
 * the two auth tokens are shared state: getConfig builds the config once, authenticate reuses it
 * with stored tokens, and login either reuses that session or signs in with an ID and password and
 * saves the new tokens. The file operations each make one or a few client calls and copy the
 * returned entries into FileInfo parcels for the caller.
 */
package com.privenex.filemanager.webstorage.dropbox;

import com.dropbox.client.DropboxAPI;
import com.dropbox.client.DropboxException;
import com.privenex.filemanager.webstorage.parcel.FileInfo;
import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;
import com.privenex.filemanager.webstorage.parcel.WSMessage.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Map;

public class DropboxServiceOperation extends AbstractDropboxOperation
{
	/**
	 * Built once in the constructor; every server call in this class goes through this instance.
	 */
	private DropboxAPIExtend api;
	private DropboxAPI.Account account;
	/**
	 * Filled lazily by getConfig and replaced by the result of each token or password
	 * authentication.
	 */
	private DropboxAPI.Config config;
	
	public DropboxServiceOperation()
	{
		this.api = new DropboxAPIExtend();
	}
	
	/**
	 * 인증 토큰을 설정했을때 서버에 로그인을 확인한다.
	 */
	protected boolean authenticate()
	{
		boolean isSuccess = false;
		
		if (this.config == null)
			this.config = this.getConfig();
		
		// Both tokens must be non-null and non-empty; otherwise no server call is made and the
		// method returns false.
		if (this.authToken1 != null && this.authToken2 != null && (this.authToken1.length() != 0 && this.authToken2.length() != 0)) {
			this.config = this.api.authenticateToken(this.authToken1, this.authToken2, this.config);
			if (this.config != null)
				isSuccess = true;
		}
				
		return isSuccess;
	}

	/**
	 * 설정정보를 반환한다.
	 */
	protected DropboxAPI.Config getConfig()
	{
		if (this.config == null) {
			this.config = this.api.getConfig(null, false);
			this.config.consumerKey = DROPBOX_API_KEY;
			this.config.consumerSecret = DROPBOX_API_SECRET;
			this.config.server = "api.dropbox.com";
			this.config.contentServer = "api-content.dropbox.com";
			this.config.port = 443;
		}
		return this.config;
	}

	/**
	 * 계정을 로그인한다.
	 */
	public int login(String userId, String password)
	{
		this.authenticate();
		
		// 아이디와 비밀번호 형식이 올바르지 않으면 에러로 처리
		if (!this.api.isAuthenticated()) {
			if (userId.length()< 5 ||userId.indexOf("@") <0 || userId.indexOf(".") <0|| password.length() < 6)
				return Response.FAILURE;
		}
			
		if (!this.api.isAuthenticated()) {
			this.config = this.api.authenticate(this.config, userId, password);
			// Only an authStatus of 1 counts as a successful sign-in, and only then are the access
			// token key and secret stored for later token logins.
			if (this.config.authStatus == 1) {
				this.authToken1 = this.config.accessTokenKey;
				this.authToken2 = this.config.accessTokenSecret;
			} else {
				return Response.FAILURE;
			}
		}
		// The final result depends on the account lookup, so both the token and password routes
		// end with one account request.
		this.account = this.api.accountInfo();
		if( this.account.isError() )
			return Response.FAILURE;
		else
			return Response.SUCCESS;		
	}

	/**
	 * 계정을 로그아웃한다.
	 */
	@Override
	public int logout()
	{
		this.api.deauthenticate();
		return Response.SUCCESS;
	}

	/**
	 * 서버의 디렉토리 정보를 읽어와서 지정된 컬렉션에 담는다.
	 */
	@Override
	public int getFileList(String path, ArrayList<FileInfoParcel> collect)
	{
		// The last argument asks the server to include the folder's children in entry.contents.
		DropboxAPI.Entry entry = this.api.metadata("dropbox", path, 0, null, true);
		
		if( entry == null )
			return Response.FAILURE;
		if( entry.httpCode == 401 )
			return Response.AUTHORIZATION_EXPIRE;
			
		// Entries are appended to the caller's list without clearing it, and each gets the
		// requested path as its parent path.
		for (int i = 0; i < entry.contents.size(); i++) {
			DropboxAPI.Entry info = entry.contents.get(i);
			
			FileInfo fileInfo = new FileInfo();
			FileInfoParcel parcel = new FileInfoParcel();
			fileInfo.isFolder = info.is_dir;
			fileInfo.parentPath = path;
			fileInfo.name = info.fileName();
			fileInfo.updateTime = getTimeInMillis( info.modified );
			fileInfo.size = getFileSize( info.size );
			
			parcel.setFileInfo( fileInfo );
			collect.add( parcel );
		}
		return Response.SUCCESS;
	}

	/**
	 * 서버에 디렉토리를 생성한다.
	 */
	@Override
	public int createFolder(String parentPath, String folder, FileInfoParcel fileInfo)
	{
		DropboxAPI.Entry entry = this.api.createFolder ("dropbox", parentPath + "/" + folder );
		if( entry.isError() )
			return Response.FAILURE;
				
		FileInfo info = new FileInfo();
		info.isFolder = entry.is_dir;
		info.parentPath = parentPath;
		info.name = entry.fileName();
		info.updateTime = getTimeInMillis( entry.modified );
		info.size = getFileSize( entry.size );
		
		fileInfo.setFileInfo( info );
		
		return Response.SUCCESS;
	}

	/**
	 * 서버에 파일 또는 디렉토리를 삭제한다.
	 */
	@Override
	public int delete(String path, boolean isFolder)
	{
		// The isFolder flag is not used; files and folders go through the same delete call.
		if( this.api.delete("dropbox", path) == false )
			return Response.FAILURE;
		return Response.SUCCESS;
	}

	/**
	 * 서버에서 파일을 다운로드한다.
	 */
	@Override
	public int download(String originFullPath, String downloadFullPath)
	{
		File file = new File( downloadFullPath );
		try {
			// createNewFile returns false without throwing when the file already exists, and the
			// FileOutputStream in getFile then overwrites it.
			file.createNewFile();
		} catch( IOException e ) {
			return Response.FAILURE;
		}
			
		if (this.api.getFile("dropbox", originFullPath, file, null) == null)
			return Response.FAILURE;
		return Response.SUCCESS;
	}

	/**
	 * 서버에 파일을 업로드한다.
	 */
	@Override
	public int upload(String fullPath, String uploadPath, FileInfoParcel fileInfo)
	{
//		업로드 전에 파일크기를 미리 확인한다.
		File file = new File(fullPath);
		// The limit is 1024*1024*150 = 157,286,400 bytes, so a file of exactly that size is still
		// uploaded.
		if (file.length() > 1024*1024*150) // 150MB 초과 파일은 업로드하지 않는다.
			return Response.UPLOAD_LIMIT;
		// The result of putFile is ignored; success is judged by the metadata lookup of the
		// uploaded name that follows.
		this.api.putFile("dropbox", uploadPath, file);
		
		DropboxAPI.Entry entry = null;
		// A root upload path already ends in "/", so "/" plus "a.txt" gives "/a.txt", while
		// "/docs" needs the separator to give "/docs/a.txt".
		if( uploadPath.equals("/") ) 
			entry = this.api.metadata("dropbox", uploadPath + file.getName(), 0, null, true);
		else
			entry = this.api.metadata("dropbox", uploadPath + "/" + file.getName(), 0, null, true);
		
		if ( entry.isError() == true ) {
			if( entry.httpCode == 401 )
				return Response.AUTHORIZATION_EXPIRE;
			else if( entry.httpCode == 404 )
				return Response.NOT_FOUND;
			return Response.FAILURE;
		}
		
		FileInfo info = new FileInfo();
		info.isFolder = entry.is_dir;
		info.parentPath = uploadPath;
		info.name = entry.fileName();
		info.updateTime = getTimeInMillis( entry.modified );
		info.size = getFileSize( entry.size );
		
		fileInfo.setFileInfo( info );
		
		return Response.SUCCESS;
	}

	/**
	 * 서버에 파일 또는 디렉토리 이름을 변경한다.
	 */
	@Override
	public int rename(String sourcePath, String targetPath)
	{
		DropboxAPI.Entry entry = this.api.fileMove("dropbox", sourcePath, targetPath);
		if( entry == null || entry.isError() == true )
			return Response.FAILURE;
		return Response.SUCCESS;
	}

	/**
	 * 서버의 지정된 디렉토리가 비었는지 알아본다.
	 */
	@Override
	public int isEmpty(String fullPath)
	{
		DropboxAPI.Entry entry = this.api.metadata("dropbox", fullPath, 0, null, true);
		
		// A missing or empty child list counts as empty, and SUCCESS here means the folder is
		// empty.
		if( entry.contents != null &&
			entry.contents.size() > 0 )
			return Response.FAILURE;
		return Response.SUCCESS;
	}

	/**
	 * 서버에서 지정된 파일 또는 디렉토리의 속성을 읽어온다.
	 */
	@Override
	public int getProperty(String path, int entryNo, FileProperty fileProperty)
	{
		DropboxAPI.Entry entry = this.api.metadata("dropbox", path, 0, null, true);
		// Counts are added to fileProperty across recursive calls, so a folder holding one 10-byte
		// file and a subfolder with two 5-byte files ends with folderCount 1, fileCount 3 and size
		// 20.
		if( entry.is_dir == true) {
			int entryCount = ( entry.contents == null )? 0 : entry.contents.size();
			DropboxAPI.Entry subEntry;
			for( int i=0; i<entryCount; i++ ) {
				subEntry = entry.contents.get(i);
				if( subEntry.is_dir == true ) {
					fileProperty.folderCount++;
					this.getProperty(subEntry.path, entryNo, fileProperty);
				} else {
					fileProperty.fileCount++;
					fileProperty.size += getFileSize( subEntry.size );
				}
			}
		} else {
			fileProperty.size = getFileSize( entry.size );
		}
		fileProperty.entryNo = entryNo;
		return Response.SUCCESS;
	}
	
	@Override
	public void setAuthToken(String authToken1, String authToken2)
	{
		this.authToken1 = authToken1;
		this.authToken2 = authToken2;
		// The authentication result is discarded; callers learn whether the tokens worked only
		// from the next operation.
		this.authenticate();
	}

	public class DropboxAPIExtend extends DropboxAPI
	{
		public Entry fileMove(String root, String from_path, String to_path)
		{
			Entry entry = null;
			try {
				// A DropboxException is printed and yields null, which rename turns into FAILURE.
				Map<String, Object> newinfo = this.mClient.fileMove(root, from_path, to_path, null);
				entry = new Entry(newinfo);
			} catch (DropboxException e) {
				System.out.println(e.toString());
			}
			return entry;
		}
		
		/**
		 * 서버의 파일을 지정된 로컬 파일로 저장한다.
		 */
		@Override
		public File getFile(String root, String path, File targetFile, String rev)
		{
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				byte[] buffer = new byte[4096];
				int bytesRead;
				
				// The stream is opened through the outer class's api field, and the body is copied
				// to the target file 4096 bytes at a time.
				FileDownload downloadFile = DropboxServiceOperation.this.api.getFileStream(root, path, rev);
				fos = new FileOutputStream(targetFile);
				is = downloadFile.is;
				while ((bytesRead = is.read(buffer)) != -1) {
					fos.write(buffer, 0, bytesRead);
				}
			} catch(SocketException e) {
				System.out.println(e.toString());
				return null;
			} catch (IOException e) {
				System.out.println(e.toString());
				return null;
			} finally {
				// Both streams are closed on every path, and errors during close are ignored so
				// they cannot replace the return value.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {}
				}
			}
			return targetFile;
		}		
	}
}
