/*
 * Runs Dropbox requests that arrive as intents and answers each one with a broadcast intent.
 * onHandleIntent reads the request code and parameters from extras and builds a
 * DropboxServiceOperationSecond. On a new thread it then dispatches the code to one operation.
 * Each branch sets the token and calls the operation, then in a finally block builds the reply
 * with getResponse, adds any result extras, logs out and clears the token. The reply goes back to
 * the package and action the caller named, and the service stops itself after every request.
 */
package com.privenex.filemanager.webstorage.dropbox;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;
import com.privenex.filemanager.webstorage.parcel.WSMessage.Request;
import com.privenex.filemanager.webstorage.parcel.WSMessage.Response;

import java.util.ArrayList;

public class WSDropboxService extends IntentService {
	/**
	 * Carries the fields that getResponse copies into a reply. request and result are always set,
	 * while packageName, action and loginId stay null and service stays zero until they are filled
	 * from the request.
	 */
	private class ResponseMessage {
		int request;
		int result;
		String packageName;
		String action;
		int service;
		String loginId;

		public ResponseMessage(int request, int result) {
			super();
			this.request = request;
			this.result = result;
		}

	}

	/**
	 * Builds the reply intent from msg. setPackage limits delivery to the named package; when
	 * packageName is null, as in the null-intent reply, no package restriction applies and the
	 * action is null too.
	 */
	private Intent getResponse(ResponseMessage msg) {
		Intent ret = new Intent();
		ret.putExtra("com.privenex.filemanager.webstorage.REQUEST", msg.request);
		ret.putExtra("com.privenex.filemanager.webstorage.RESPONSE", msg.result);
		ret.putExtra("com.privenex.filemanager.webstorage.SERVICE", msg.service);
		ret.putExtra("com.privenex.filemanager.webstorage.LOGINID", msg.loginId);
		ret.setPackage(msg.packageName);
		ret.setAction(msg.action);
		return ret;
	}

	public WSDropboxService() {
		super("WSDropboxService");
	}

	/**
	 * Holds only the thread of the most recent request; each call to onHandleIntent replaces it.
	 */
	private Thread runningThread = null;
	private Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept so the worker Runnable can hand the service to DropboxServiceOperationSecond as its
		// Context.
		context = this;
	}

	@Override
	public int onStartCommand(final Intent intent, int flag, int startId) {
		// Calls onHandleIntent directly on the calling thread rather than through IntentService's
		// queue; the real work is moved to a thread inside it. START_STICKY lets the system
		// restart the service, and such a restart delivers a null intent, which the check below
		// answers.
		onHandleIntent(intent);
		return START_STICKY;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			// A null intent has no request code and no return address, so the failure is sent with
			// request -1 and with no package or action.
			Intent ret = getResponse(new ResponseMessage(-1, Response.FAILURE));
			sendBroadcast(ret);
			return;
		}

		runningThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Failure is the result until an operation reports otherwise
				ResponseMessage msg = new ResponseMessage(intent.getIntExtra("com.privenex.filemanager.webstorage.REQUEST", 0),
						Response.FAILURE);

				// The return package and action come from the request itself, so the reply reaches
				// whoever sent it.
				msg.packageName = intent.getStringExtra("com.privenex.filemanager.webstorage.FM_PACKAGE");
				msg.action = intent.getStringExtra("com.privenex.filemanager.webstorage.FM_ACTION");
				// service defaults to -1 and request to 0 when their extras are missing; both
				// values are echoed back unchanged in the reply.
				msg.service = intent.getIntExtra("com.privenex.filemanager.webstorage.SERVICE", -1);
				msg.loginId = intent.getStringExtra("com.privenex.filemanager.webstorage.LOGINID");
				ArrayList<String> apiKeys = intent.getStringArrayListExtra("com.privenex.filemanager.webstorage.API_KEY");
				DropboxServiceOperationSecond dropboxOperation;

				// A caller-supplied key list selects the two-argument constructor; without it the
				// operation is built from the Context alone.
				if(null != apiKeys) {
					dropboxOperation = new DropboxServiceOperationSecond(apiKeys, context);
				} else {
					dropboxOperation = new DropboxServiceOperationSecond(context);
				}

				Intent ret = null;
				Log.e("################", "loglogloglog");
				Log.e("#############", msg.request + " ");
				// Every case except SEARCH assigns ret. The finally blocks make sure the reply is
				// built even when the operation throws, and in that case result is FAILURE.
				switch (msg.request) {
					case Request.LOGIN:
						try {
							Log.e("################login", "nomal");
							msg.result = dropboxOperation.login();
						} catch (Exception e) {
							Log.e("###########Login", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							ret = getResponse(msg);
							// The account id and both tokens are copied into the reply before
							// clearToken runs, so the caller can keep them and send them back as
							// AUTHTOKEN1 and AUTHTOKEN2 on later requests. They are added even
							// when login failed.
							ret.putExtra("com.privenex.filemanager.webstorage.LOGINID", dropboxOperation.getAccountId());
							ret.putExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1", dropboxOperation.getAuthToken1());
							ret.putExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2", dropboxOperation.getAuthToken2());
							dropboxOperation.clearToken();
						}
						break;
					case Request.LOGOUT:
						try {
							// LOGOUT is the only token-using case whose finally block does not
							// call logout a second time.
							dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2"));
							msg.result = dropboxOperation.logout();
						} catch (Exception e) {
							Log.e("#####################Logout", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							ret = getResponse(msg);
							dropboxOperation.clearToken();
						}
						break;
					case Request.GET_FILE_LIST:
						ArrayList<FileInfoParcel> fileList = new ArrayList<FileInfoParcel>();
						try {
							dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2"));
							// 받은 int값을 그대로 넣는다.
							msg.result = dropboxOperation.getFileList(intent.getStringExtra("com.privenex.filemanager.webstorage.PATH"), fileList);
						} catch (Exception e) {
							Log.e("###########GET_file", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							ret = getResponse(msg);
							// The list is sent even on failure. It then holds whatever entries
							// getFileList added before failing, or none.
							ret.putExtra("com.privenex.filemanager.webstorage.FILE_LIST", fileList);
							// Unlike LOGIN, these cases end the session after each operation, so
							// every request must carry the tokens again.
							dropboxOperation.logout();
							dropboxOperation.clearToken();
						}
						break;
					case Request.CREATE_FOLDER:
						FileInfoParcel fileInfo = new FileInfoParcel();
						try {
							dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2"));
							// fileInfo is filled by createFolder from PATH and PATH2 and is
							// returned in the reply whatever the result.
							msg.result = dropboxOperation.createFolder(intent.getStringExtra("com.privenex.filemanager.webstorage.PATH"), intent.getStringExtra("com.privenex.filemanager.webstorage.PATH2"),
									fileInfo);
						} catch (Exception e) {
							Log.e("###########create", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							ret = getResponse(msg);
							ret.putExtra("com.privenex.filemanager.webstroage.FILE_INFO", fileInfo);
							dropboxOperation.logout();
							dropboxOperation.clearToken();
						}
						break;
					case Request.DELETE:
						try {
							dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2"));
							msg.result = dropboxOperation.delete(intent.getStringExtra("com.privenex.filemanager.webstorage.PATH"),
									intent.getBooleanExtra("com.privenex.filemanager.webstorage.ISFOLDER", false));
						} catch (Exception e) {
							Log.e("###########DELETE", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							ret = getResponse(msg);
							dropboxOperation.logout();
							dropboxOperation.clearToken();
						}
						break;
					case Request.DOWNLOAD:
						dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2"));
						try {
							// The caller's package and action are passed into download as well as
							// used to address the reply.
							msg.result = dropboxOperation.download(intent.getStringExtra("com.privenex.filemanager.webstorage.PATH"), intent.getStringExtra("com.privenex.filemanager.webstorage.FILE_PATH"),
									msg.packageName, msg.action);
						} catch (Exception e) {
							Log.e("###########DOWN", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							ret = getResponse(msg);
							dropboxOperation.logout();
							dropboxOperation.clearToken();
						}
						break;
					case Request.UPLOAD:
						fileInfo = new FileInfoParcel();
						dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2"));
						try {
							msg.result = dropboxOperation.upload(intent.getStringExtra("com.privenex.filemanager.webstorage.FILE_PATH"), intent.getStringExtra("com.privenex.filemanager.webstorage.PATH"), fileInfo,
									msg.packageName, msg.action);
						} catch (Exception e) {
							Log.e("###########UPLOAD", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							ret = getResponse(msg);
							// Only an UPLOAD_LIMIT result adds LIMIT_SIZE, as a fixed string
							// value; every other result leaves it absent.
							if(msg.result == Response.UPLOAD_LIMIT) {
								ret.putExtra("com.privenex.filemanager.webstorage.LIMIT_SIZE", "150");
							}
							ret.putExtra("com.privenex.filemanager.webstroage.FILE_INFO", fileInfo);
							dropboxOperation.logout();
							dropboxOperation.clearToken();
						}
						break;
					case Request.RENAME:
						try {
							dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2"));
							msg.result = dropboxOperation.rename(intent.getStringExtra("com.privenex.filemanager.webstorage.PATH"), intent.getStringExtra("com.privenex.filemanager.webstorage.PATH2"));
						} catch (Exception e) {
							Log.e("###########RENAME", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							ret = getResponse(msg);
							dropboxOperation.logout();
							dropboxOperation.clearToken();
						}
						break;
					// Copy and move are matched by literal request codes rather than by Request
					// constants.
					case 1014: // copy
						fileInfo = new FileInfoParcel();
						try {
							dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2"));
							// fileInfo is filled by copy and is sent back even when the copy
							// fails.
							msg.result = dropboxOperation.copy(intent.getStringExtra("com.privenex.filemanager.webstorage.PATH"), intent.getStringExtra("com.privenex.filemanager.webstorage.PATH2"), fileInfo);
						} catch (Exception e) {
							Log.e("###########COPY", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							ret = getResponse(msg);

								ret.putExtra("com.privenex.filemanager.webstroage.FILE_INFO", fileInfo);
							dropboxOperation.logout();
							dropboxOperation.clearToken();
						}
						break;
					case 1015: // move
						fileInfo = new FileInfoParcel();
						try {
							dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2"));
							msg.result = dropboxOperation.move(intent.getStringExtra("com.privenex.filemanager.webstorage.PATH"), intent.getStringExtra("com.privenex.filemanager.webstorage.PATH2"), fileInfo);
						} catch (Exception e) {
							Log.e("###########MOVE", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							ret = getResponse(msg);
								ret.putExtra("com.privenex.filemanager.webstroage.FILE_INFO", fileInfo);

							dropboxOperation.logout();
							dropboxOperation.clearToken();
						}
						break;
					case Request.IS_EMPTY:
						try {
							dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2"));
							msg.result = dropboxOperation.isEmpty(intent.getStringExtra("com.privenex.filemanager.webstorage.PATH"));
						} catch (Exception e) {
							Log.e("###########ISEMPTY", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							ret = getResponse(msg);
							dropboxOperation.logout();
							dropboxOperation.clearToken();
						}
						break;
					case Request.GET_PROPERTY:
						// property is created before the try so that its counts, size and entryNo
						// can be sent back from finally whatever the outcome. ENTRY_NO from the
						// request is passed in and returned through property.entryNo.
						FileProperty property = new FileProperty();
						try {
							dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2"));
							msg.result = dropboxOperation.getProperty(intent.getStringExtra("com.privenex.filemanager.webstorage.PATH"), intent.getIntExtra("com.privenex.filemanager.webstorage.ENTRY_NO", 0),
									property);
						} catch (Exception e) {
							Log.e("###########GET_PROPERTY", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							ret = getResponse(msg);
							ret.putExtra("com.privenex.filemanager.webstorage.FOLDER_COUNT", property.folderCount);
							ret.putExtra("com.privenex.filemanager.webstorage.FILE_COUNT", property.fileCount);
							ret.putExtra("com.privenex.filemanager.webstorage.SIZE", property.size);
							ret.putExtra("com.privenex.filemanager.webstorage.ENTRY_NO", property.entryNo);
							dropboxOperation.logout();
							dropboxOperation.clearToken();
						}
						break;
					case Request.CANCEL_ACTION: // upload cancel
						try {
							// Starts as SUCCESS, so a cancel without PATH is answered as succeeded
							// without any Dropbox call.
							msg.result = Response.SUCCESS;
							if (intent.getStringExtra("com.privenex.filemanager.webstorage.PATH") != null) {
								dropboxOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN1"), intent.getStringExtra("com.privenex.filemanager.webstorage.AUTHTOKEN2"));
								// ISDELETE defaults to false when the extra is absent.
								msg.result = dropboxOperation.uploadCancel(intent.getStringExtra("com.privenex.filemanager.webstorage.PATH"),
										intent.getBooleanExtra("com.privenex.filemanager.webstorage.ISDELETE", false));
							}
						} catch (Exception e) {
							Log.e("###########CANCEL", e.toString());
							msg.result = Response.FAILURE;
						} finally {
							// No logout or clearToken follows a cancel.
							ret = getResponse(msg);
						}
						break;

					// SEARCH leaves ret null, so no broadcast is sent, though the service still
					// stops below.
					case Request.SEARCH:
						break;

					default:
						// Unknown codes get a reply whose result is FAILURE, and the operation is
						// logged out and its token cleared like the other cases.
						ret = getResponse(msg);
						dropboxOperation.logout();
						dropboxOperation.clearToken();
						break;

				}
				// ret is null only for SEARCH.
				if (ret != null) {
					sendBroadcast(ret);
				}
				// stopSelf is called with no start id after each request, whether or not a reply
				// was sent.
				WSDropboxService.this.stopSelf();

			}
		});
		// onHandleIntent returns at once; both the work and the reply happen on this thread.
		runningThread.start();
	}
}
