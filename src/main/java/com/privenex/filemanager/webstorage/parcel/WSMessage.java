/*
 * Defines the shared message vocabulary passed between the file manager and the web storage layer.
 * DataName holds string keys for the values carried in a message, Data holds two further string
 * keys, Request holds integer codes that name the operation asked for, and Response holds integer
 * result codes. Because these are non-static inner classes, they can hold only compile-time
 * constants, which callers read directly, as in WSMessage.Response.SUCCESS.
 */
package com.privenex.filemanager.webstorage.parcel;

public class WSMessage
{
	/*
	 * Data Name
	 */
	
	public class DataName
	{
		/**
		 * Every key shares one long prefix, so a key is unique only if its suffix is unique; two
		 * constants with the same string would overwrite each other's value in a message.
		 */
		public static final String FM_ACTION = "com.privenex.filemanager.webstorage.FM_ACTION";
		public static final String FM_PACKAGE = "com.privenex.filemanager.webstorage.FM_PACKAGE";
		
		public static final String WS_ACTION = "com.privenex.filemanager.webstorage.WS_ACTION";
		public static final String SYNC_ACTION = "com.privenex.filemanager.webstorage.SYNC_ACTION";		
		
		/**
		 * Keys under which a message carries its Request code and its Response code.
		 */
		public static final String REQUEST = "com.privenex.filemanager.webstorage.REQUEST";
		public static final String RESPONSE = "com.privenex.filemanager.webstorage.RESPONSE";
		
		/**
		 * Five separate icon keys, plus version, name, size and signup or terms link keys that
		 * describe a storage provider.
		 */
		public static final String WS_ICON1 = "com.privenex.filemanager.webstorage.WS_ICON1";
		public static final String WS_ICON2 = "com.privenex.filemanager.webstorage.WS_ICON2";
		public static final String WS_ICON3 = "com.privenex.filemanager.webstorage.WS_ICON3";
		public static final String WS_ICON4 = "com.privenex.filemanager.webstorage.WS_ICON4";
		public static final String WS_ICON5 = "com.privenex.filemanager.webstorage.WS_ICON5";
		public static final String WS_VERSION = "com.privenex.filemanager.webstorage.WS_VERSION";
		public static final String WS_NAME = "com.privenex.filemanager.webstorage.WS_NAME";
		public static final String WS_NO_SIZE = "com.privenex.filemanager.webstorage.WS_NO_SIZE";
		public static final String WS_URL_SIGNUP = "com.privenex.filemanager.webstorage.WS_URL_SIGNUP";
		public static final String WS_URL_TERMS = "com.privenex.filemanager.webstorage.WS_URL_TERMS";

		public static final String API_KEY = "com.privenex.filemanager.webstorage.API_KEY";
		public static final String API_VERSION = "com.privenex.filemanager.webstorage.API_VERSION";

		/**
		 * Credential keys: login ID and password for a password sign-in, and the two auth tokens
		 * that DropboxServiceOperation stores as authToken1 and authToken2 after a successful
		 * login.
		 */
		public static final String LOGINID = "com.privenex.filemanager.webstorage.LOGINID";
		public static final String PASSWORD = "com.privenex.filemanager.webstorage.PASSWORD";
		public static final String AUTHTOKEN1 = "com.privenex.filemanager.webstorage.AUTHTOKEN1";
		public static final String AUTHTOKEN2 = "com.privenex.filemanager.webstorage.AUTHTOKEN2";
		/**
		 * The string for EXT1 ends in "EXT", not "EXT1", so both sides of a message must use this
		 * constant rather than build the key from the field name.
		 */
		public static final String EXT1 = "com.privenex.filemanager.webstorage.EXT";
		public static final String EXT2 = "com.privenex.filemanager.webstorage.EXT2";
		
		public static final String FILEID = "com.privenex.filemanager.webstorage.FILEID";
		public static final String FILE_LIST = "com.privenex.filemanager.webstorage.FILE_LIST";
		/**
		 * The prefix spelling in this value differs from the other keys, so only this constant
		 * matches what senders store under FILE_INFO.
		 */
		public static final String FILE_INFO = "com.privenex.filemanager.webstroage.FILE_INFO";
		public static final String FILE_PATH = "com.privenex.filemanager.webstorage.FILE_PATH";
		public static final String FILE_COUNT = "com.privenex.filemanager.webstorage.FILE_COUNT";
		public static final String FOLDER_COUNT = "com.privenex.filemanager.webstorage.FOLDER_COUNT";
		public static final String SIZE = "com.privenex.filemanager.webstorage.SIZE";
		/**
		 * Key for the entry number that getProperty copies unchanged into its FileProperty result.
		 */
		public static final String ENTRY_NO = "com.privenex.filemanager.webstorage.ENTRY_NO";
		public static final String PATH = "com.privenex.filemanager.webstorage.PATH";
		public static final String PATH2 = "com.privenex.filemanager.webstorage.PATH2";
		public static final String ISFOLDER = "com.privenex.filemanager.webstorage.ISFOLDER";
		public static final String ISDELETE = "com.privenex.filemanager.webstorage.ISDELETE";
		public static final String SEARCH_TEXT = "com.privenex.filemanager.webstorage.SEARCH_TEXT";
		public static final String LIMIT_SIZE = "com.privenex.filemanager.webstorage.LIMIT_SIZE";
		public static final String CONTENT_SOURCE = "com.privenex.filemanager.webstorage.CONTENT_SOURCE";

		/**
		 * Sync keys share names with some Request codes, such as SYNC_STATUS, so the enclosing
		 * class must be named to tell the string key from the integer code.
		 */
		public static final String SYNC_TOKEN1 = "com.privenex.filemanager.webstorage.SYNC_TOKEN1";
		public static final String SYNC_TOKEN2 = "com.privenex.filemanager.webstorage.SYNC_TOKEN2";
		public static final String SYNC_ID = "com.privenex.filemanager.webstorage.SYNC_ID";
		public static final String SYNC_PATH= "com.privenex.filemanager.webstorage.SYNC_PATH";
		public static final String SYNC_INDEX= "com.privenex.filemanager.webstorage.SYNC_INDEX";
		public static final String SYNC_STATUS = "com.privenex.filemanager.webstorage.SYNC_STATUS";
		public static final String SYNC_FILENAME = "com.privenex.filemanager.webstorage.SYNC_FILENAME"; 
		public static final String SYNC_TOTAL = "com.privenex.filemanager.webstorage.SYNC_TOTAL"; 
		public static final String SYNC_PERIOD = "com.privenex.filemanager.webstorage.SYNC_PERIOD"; 
		public static final String SYNC_MAXSIZE = "com.privenex.filemanager.webstorage.SYNC_MAXSIZE"; 
		public static final String SYNC_NETWORK = "com.privenex.filemanager.webstorage.SYNC_NETWORK"; 
	}
	
	/*
	 * Data
	 */

	public class Data {
		public static final String CONNECTION = "com.privenex.filemanager.webstorage.CONNECTION";
		public static final String PERMISSION = "com.privenex.filemanager.webstorage.PERMISSION";
	}
	
	/*
	 * Request Type
	 */
	public class Request {
		/**
		 * File operations use 1000 to 1013, sync operations 2000 to 2008 and account registration
		 * 3000, so the ranges stay apart from the 4000 and 5000 Response codes.
		 */
		public static final int LOGIN = 1000;
		public static final int LOGOUT = 1001;
		public static final int GET_FILE_LIST = 1002;
		public static final int CREATE_FOLDER = 1003;
		public static final int DELETE = 1004;
		public static final int DOWNLOAD = 1005;
		public static final int UPLOAD = 1006;
		public static final int RENAME = 1007;
		public static final int SEARCH = 1008;
		public static final int IS_EMPTY = 1009;
		public static final int GET_PROPERTY = 1010;
		public static final int IS_ALIVE = 1011;
		public static final int CANCEL_ACTION = 1012;
		public static final int GET_FILE_PATH_ID = 1013;
		
		public static final int REGISTER_ACCOUNT = 3000;
		
		/**
		 * The sync codes are not listed in numeric order, and SYNC_STATUS (2008) comes after
		 * SYNC_GET_STATUS (2007); only the values matter, and each must stay distinct.
		 */
		public static final int SYNC_SET_CONFIG = 2003;
		public static final int SYNC_CANCEL = 2002;
		public static final int SYNC_START = 2001;
		public static final int SYNC_INIT = 2000;
		public static final int SYNC_GET_CONFIG = 2004;
		public static final int SYNC_ADD_ACCOUNT = 2005;
		public static final int SYNC_REMOVE_ACCOUNT = 2006;
		public static final int SYNC_STATUS = 2008;
		public static final int SYNC_GET_STATUS = 2007;
		
	}
	
	/*
	 * Response Type
	 */
	public class Response {
		/**
		 * General results lie in the 4000 range; DropboxServiceOperation returns SUCCESS, FAILURE,
		 * AUTHORIZATION_EXPIRE, UPLOAD_LIMIT and NOT_FOUND.
		 */
		public static final int SUCCESS						= 4000;
		public static final int FAILURE						= 4001;
		public static final int UPLOADING					= 4002;	//current uploading...
		/**
		 * DropboxServiceOperation returns this when the server answers with HTTP status 401.
		 */
		public static final int AUTHORIZATION_EXPIRE		= 4003;
		public static final int TIMEOUT						= 4004;
		public static final int BAD_REQUEST					= 4005;
		/**
		 * Returned by upload when the local file exceeds 157,286,400 bytes, before any data is
		 * sent.
		 */
		public static final int UPLOAD_LIMIT 				= 4006;	// Upload limit size
		public static final int NOT_FOUND 					= 4007; // HTTP 404

																
		/**
		 * Sync failures use the 5000 range, starting with a general code and followed by specific
		 * causes such as storage, connection, a sync already running, and over-long names.
		 */
		public static final int SYNC_FAIL					= 5000;	//sync error
		public static final int SYNC_FAIL_UNKNOWN			= 5001;
		public static final int SYNC_FAIL_INSUFFICIENT_SERVER_STORAGE = 5002;
		public static final int SYNC_FAIL_INSUFFICIENT_LOCAL_STORAGE = 5003;
		public static final int SYNC_FAIL_INSUFFICIENT_FOLDER = 5004;
		public static final int SYNC_FAIL_CONNECT = 5005;
		public static final int SYNC_FAIL_CONNECT_NOT_RESPONSE = 5006;
		public static final int SYNC_FAIL_ONGOING = 5007;
		public static final int SYNC_FAIL_TOO_LONG_FOLDER_NAME = 5008;
		public static final int SYNC_FAIL_TOO_LONG_FILE_NAME = 5009;
	}
}
