/*
 * Singleton that sends requests to a web bridge service as form-encoded or multipart POSTs, or
 * fetches files by plain GET, and hands each result to the request's receiver or listener on the
 * main thread. Every running request sits in pendingRequests from onPreExecute until its result is
 * handled, and reset can drop requests from that list so their late replies are ignored. A request
 * tied to a WebAsyncObject ref is also stored as a WebAsyncRequest in a queue file, and a
 * five-minute timer resends the head of that queue until a reply parses as valid. The class also
 * keeps per-uid user files and the logged-in uid in shared preferences. getSharedInstance must run
 * first on a thread with a Looper, because its Handlers bind to that thread.
 */
package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.AppBridgeRequestData;
import com.valvirex.iidcontrolbase.data.AppNotificationData;
import com.valvirex.iidcontrolbase.data.CommentSaveData;
import com.valvirex.iidcontrolbase.data.DirectFileRequestData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncRequest;
import com.valvirex.iidcontrolbase.xml.MobileAppUpdateXMLParser;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Only getSharedInstance creates the instance; the private constructor leaves every list and
 * handler null until that method fills them in.
 */
public class WebDataModel {
	private static WebDataModel objWeb;
	/**
	 * Separates the multipart parts that sendFile writes, and AsyncHttpPost sends the same value
	 * in its Content-Type header, so the two must stay equal.
	 */
	private final String boundary = "------VohpleBoundary4QuqLuM1cE5lMwCy";

	// Retries the oldest pending async request when no other request is running
	private final Runnable asyncRunnable = new Runnable() {
		@Override
		public void run() {
			// doingRequest is set by requestCommand and sendFile and cleared in
			// AsyncHttpPost.onPostExecute, so the queue is resent only while no POST is waiting
			// for its reply.
			boolean shouldDo = asyncRequests.size() != 0;
			if (doingRequest) {
				shouldDo = false;
			}

			if (!shouldDo) {
				asyncTimer.postDelayed(asyncRunnable, 300000); // every 5 mins
			} else {
				// Only the head entry is resent on each tick; it leaves the list only when its
				// reply parses as valid, and onPostExecute then runs this runnable at once for the
				// next entry.
				WebAsyncRequest request = asyncRequests.get(0);
				// Method 0 marks an upload built by sendFile and method 1 a command built by
				// requestCommand; passing the entry itself as asyncRequest stops either call from
				// queuing a duplicate.
				if (request.getMethod() == 0) {
					ExtraFileData f = new ExtraFileData(request.getFileName(), request.getFilePath());
					// An entry read back from the queue file has no listener or ref object, so
					// fetchRefs reattaches them from the owning model before the resend.
					fetchRefs(request);
					WebRequestData rq = sendFile(f, request.getParams(), request.getRef(), request, request.getParams().get("command"), request.getListener());
					// The task's onPostExecute is posted to this same thread, so it cannot run
					// before this flag is set, even though execute has already been called.
					rq.setSilentRequest(true);
				}
				if (request.getMethod() == 1) {
					fetchRefs(request);
					// Every resent command uses WEB_GOT_REGISTRATION as its event and a 10000 ms
					// timeout, whatever event the first attempt used.
					WebRequestData rq = requestCommand(request.getParams().get("command"), WebEvent.WEB_GOT_REGISTRATION, request.getRef(), request.getParams(), null, 10000, request.getListener(), request);
					rq.setSilentRequest(true);

				}
				asyncTimer.postDelayed(asyncRunnable, 300000);
			}
		}
	};

	/**
	 * Loaded only by the first requestMobileAppUpdate call, from the "appUUID" preferences
	 * (default "NONE"); until then it is null and the form encoder leaves it out.
	 */
	private String appUUID;

	/**
	 * One shared object for every downloadLogWithId call, so a later call replaces the file,
	 * command and listener of an earlier one still running.
	 */
	private final WebRequestData logRequest = new AppBridgeRequestData(WebEvent.WEB_GOT_IMAGEFILE);

	/**
	 * Mirrors pendingAsyncRequests.plist; every add or remove is followed by saveAsyncRequests so
	 * the file matches the list.
	 */
	private ArrayList<WebAsyncRequest> asyncRequests;
	private Handler asyncTimer;
	/**
	 * Requests between onPreExecute and the end of onPostExecute; a request missing from this list
	 * when its reply arrives is ignored.
	 */
	private ArrayList<WebRequestData> pendingRequests;
	/**
	 * Requests whose file already exists on disk; notifyDelayedRunnable answers them from disk on
	 * a later handler turn.
	 */
	private ArrayList<WebRequestData> delayedRequests;

	private UserData loggedUser;

	/**
	 * Overwritten by every AsyncHttpGet, so it holds only the body of the most recent GET.
	 */
	private byte[] rawGetRequestBytes;

	public boolean isReloadUser() {
		return reloadUser;
	}

	public void setReloadUser(boolean reloadUser) {
		this.reloadUser = reloadUser;
	}

	private boolean reloadUser;

	public boolean isUsedInternet() {
		return usedInternet;
	}

	/**
	 * Set to true once any POST has read a full reply body; reset and clearCurrentData set it back
	 * to false.
	 */
	private boolean usedInternet;

	public boolean isShouldSaveFile() {
		return shouldSaveFile;
	}

	public void setShouldSaveFile(boolean shouldSaveFile) {
		this.shouldSaveFile = shouldSaveFile;
	}

	private boolean shouldSaveFile;

	public boolean isNoInternet() {
		return noInternet;
	}

	public void setNoInternet(boolean noInternet) {
		this.noInternet = noInternet;
	}

	private boolean noInternet;

	private boolean didRegister;

	private boolean needsConfirmation;

	private ArrayList<AppNotificationData> appNotifications;
	/**
	 * Read from comments.plist when reset runs, or 0 when that file cannot be loaded.
	 */
	private int lastUploadTime;

	private boolean doingRequest;

	public byte[] getRawGetRequestBytes() {
		return rawGetRequestBytes;
	}

	public int getLastUploadTime() {
		return lastUploadTime;

	}

	public void setLastUploadTime(int lastUploadTime) {
		this.lastUploadTime = lastUploadTime;
	}

	private UserData user;

	public UserData getUser() {
		return user;
	}

	public void setUser(UserData user) {
		this.user = user;
	}

	/**
	 * Answers downloadLogWithId from the existing local file instead of the network.
	 */
	private final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			loadNextFile(logRequest);
		}
	};

	private Handler handler = new Handler();

	/**
	 * Copies the list first, so a setReceivedBytes callback that changes pendingRequests cannot
	 * break the loop.
	 */
	private final Runnable notifyProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (notifyProgressHandler == null) {
				return;
			}
			ArrayList<WebRequestData> req = new ArrayList<>(pendingRequests);
			for (WebRequestData i : req) {
				i.setReceivedBytes(currentGETProgress);
			}
		}
	};
	/**
	 * Works on a copy and removes one head entry from delayedRequests per request handled, so
	 * requests added while it runs stay in the list for a later pass.
	 */
	private final Runnable notifyDelayedRunnable = new Runnable() {
		@Override
		public void run() {
			ArrayList<WebRequestData> delayed = new ArrayList<>(delayedRequests);
			while (delayed.size() > 0) {
				WebRequestData r = delayed.get(0);
				r.setResponseResult(WebReply.WEB_REPLY_VALID);
				loadNextFile(r);
				delayed.remove(0);
				if (delayedRequests.size() > 0)
					delayedRequests.remove(0);
			}
		}
	};
	/**
	 * Set by ignoreNextFile so requestDataForFile downloads even when the file exists; every
	 * POST's onPostExecute clears it again.
	 */
	private boolean ignoreExistingFile = false;

	private ArrayList<WebDataDownloadListener> downloadListeners;

	private Handler notifyProgressHandler;

	private int currentGETProgress;

	private WebDataModel() {
	}
	/**
	 * Lazy and unsynchronised. The lists and handlers must exist before reset runs, because reset
	 * walks pendingRequests and loads the user. The saved queue is reloaded and its first resend
	 * attempt runs 100 ms later.
	 */
	public static WebDataModel getSharedInstance() {
		if (objWeb == null) {
			objWeb = new WebDataModel();
			objWeb.notifyProgressHandler = new Handler();
			objWeb.pendingRequests = new ArrayList<>();
			objWeb.delayedRequests = new ArrayList<>();
			objWeb.asyncTimer = new Handler();
			ExtraFileData f = new ExtraFileData("pendingAsyncRequests.plist");

			objWeb.asyncRequests = new ArrayList<>();

			// When this returns null the queue starts empty.
			ArrayList<SerializableData> requests = GlobalFunctions.openFileAsSerializableArray(f.getFile(), new WebAsyncRequest());
			if (requests != null) {
				for (SerializableData d : requests) {
					objWeb.asyncRequests.add((WebAsyncRequest) d);
				}
			}
			objWeb.asyncTimer.postDelayed(objWeb.asyncRunnable, 100);
			objWeb.notifyProgressHandler.post(objWeb.notifyProgressRunnable);
			objWeb.reset();
		}
		return objWeb;
	}

	public boolean getDidRegister() {
		return didRegister;
	}

	public void setDidRegister(boolean b) {
		didRegister = b;
	}

	public boolean getNeedsConfirmation() {
		return needsConfirmation;
	}

	public void setNeedsConfirmation(boolean n) {
		needsConfirmation = n;
	}

	/**
	 * When no notifications are set this returns a new empty list each time, so anything a caller
	 * adds to it is not kept.
	 */
	public ArrayList<AppNotificationData> getAppNotifications() {
		if (appNotifications == null)
			return new ArrayList<>();
		return appNotifications;
	}

	public void setAppNotifications(ArrayList<AppNotificationData> appNotifications) {
		this.appNotifications = appNotifications;
	}

	public boolean isIgnoringFile() {
		return ignoreExistingFile;
	}

	public void ignoreNextFile() {
		ignoreExistingFile = true;
	}

	/**
	 * Clears the listener fields instead of removing the request, so the request still finishes
	 * but notifyListeners finds no one to call.
	 */
	public void removeListener(WebDataListener l) {
		for (WebRequestData r : pendingRequests) {
			if (r.getListener() == l) {
				r.setListener(null);
			}
			if (r.getWantedReceiver() == l) {
				r.setWantedReceiver(null);
			}
		}
	}

	/**
	 * At most one party is notified: the wanted receiver wins over the listener, and the END log
	 * line is reached only when neither is set.
	 */
	public void notifyListeners(WebRequestData r) {
		Log.d("----->", "START");
		if (r.getWantedReceiver() != null) {
			r.getWantedReceiver().notifyWeb(r);
			return;
		} else {
			if (r.getListener() != null) {
				r.getListener().notifyWeb(r);
				return;
			}
		}
		Log.d("----->", "END");
	}

	/**
	 * reset replaces this list, so listeners added before a reset are no longer called after it.
	 */
	public void addDownloadListener(WebDataDownloadListener l) {
		downloadListeners.add(l);
	}

	public void removeDownloadListener(WebDataDownloadListener l) {
		downloadListeners.remove(l);
	}

	/**
	 * Iterates over a copy so a listener may remove itself while being notified.
	 */
	private void notifyDownloadListeners(WebRequestData r) {
		ArrayList<WebDataDownloadListener> res = new ArrayList<>(downloadListeners);
		for (WebDataDownloadListener l : res) {
			l.notifyWebProgress(r);
		}
	}

	/**
	 * A nonzero newId sends "login"; zero sends "loginMulti" with the app's user set, and owner is
	 * still sent as "0". No timeout is passed, so the connection keeps its default.
	 */
	public void loginWithUsername(String username, String pass, int newId,
			int oldId, int toolId, WebDataListener l) {
		HashMap<String, String> data = new HashMap<>();
		data.put("username", username);
		data.put("password", pass);
		if (newId != 0)
			data.put("command", "login");
		else {
			data.put("command", "loginMulti");
			data.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));
		}
		data.put("owner", String.valueOf(newId));
		data.put("oldUID", String.valueOf(oldId));
		data.put("toolID", String.valueOf(toolId));
		data.put("method", "uidOnly");
		data.put("appUUID", appUUID);

		AppBridgeRequestData r = new AppBridgeRequestData(WebEvent.WEB_LOGIN);
		r.setListener(l);

		AsyncHttpPost task = new AsyncHttpPost(data, r);
		task.execute(bridgeUrl());

	}

	/**
	 * Reads Users/<uid>.plist, for example uid 42 reads Users/42.plist; the CANADA locale keeps
	 * the digits ASCII.
	 */
	public UserData userDataForUid(int uid) {
		ExtraFileData file = new ExtraFileData(
				String.format(Locale.CANADA, "%d.plist", uid), "Users");
		UserData d = (UserData) GlobalFunctions.openFileAsSerializableData(
				file.getFile(), new UserData());
		return d;
	}

	/**
	 * user must already be non-null, as reset guarantees; the current object is kept when the uids
	 * match, and a blank UserData is used when no file exists.
	 */
	public void loadMainUserData(int uid) {
		UserData dt = userDataForUid(uid);
		if (dt != null) {
			if (user.getUid() == dt.getUid())
				return;
			user = dt;
		} else {
			user = new UserData();
		}
	}

	/**
	 * uid -1 marks the empty user that reset and logout create, so no -1.plist is ever written; a
	 * null user is skipped as well.
	 */
	public void saveMainUserData() {
		if (user != null)
			if (user.getUid() == -1)
				return;
			else
				saveUserData(user);
	}

	public void saveUserData(UserData d) {
		ExtraFileData file = new ExtraFileData(
				String.format(Locale.CANADA, "%d.plist", d.getUid()), "Users");
		GlobalFunctions
				.saveFileAsSerializableData(file.getFile(), d);
	}

	/**
	 * The preference is written before the check; the cache is reloaded only when the uid differs,
	 * and -1 leaves loggedUser null.
	 */
	public void setLoggedInUser(int uid) {
		SharedPreferences.Editor s = GlobalFunctions.appContext.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
		s.putInt("logged_uid", uid);
		s.apply();
		if (loggedUser != null) {
			if (loggedUser.getUid() == uid)
				return;

		}
		loggedUser = null;
		loggedInUser();
	}

	/**
	 * Cached after the first load; a stored uid of -1, or no stored uid, means no one is logged in
	 * and null is returned.
	 */
	public UserData loggedInUser() {

		if (loggedUser != null) {
			return loggedUser;
		} else {
			int uid = GlobalFunctions.appContext.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("logged_uid", -1);
			if (uid == -1) {
				loggedUser = null;
			} else {
				loggedUser = userDataForUid(uid);
				if (loggedUser != null)
					loggedUser.setLoggedIn(true);
			}

		}
		return loggedUser;
	}

	/**
	 * Needs a non-null user; storing uid -1 clears the cache, so the final loggedInUser call sets
	 * loggedUser to null.
	 */
	public void logout() {
		user.setUserName("");
		user.setGroupAccessFlag(0);
		user.setLoggedIn(false);
		user.setUid(-1);
		user.removeUserFlags();
		loggedUser = null;
		setLoggedInUser(-1);
		loggedUser = loggedInUser();

	}

	/**
	 * Type 17 always goes to requestDBFile, whether or not the file exists. Otherwise an existing
	 * file is answered from disk unless ignoreNextFile was called. A non-Images file with a null
	 * name sends nothing, and its listener is never called.
	 */
	public void requestDataForFile(ExtraFileData f, WebDataListener l) {
		WebRequestData r = new AppBridgeRequestData(WebEvent.WEB_GOT_BUILDFILE);
		r.setCurrentFile(f);
		r.setListener(l);
		if (f.getType() == 17) {
			requestDBFile(r);
			return;
		}

		if (f.getFile().exists() && !ignoreExistingFile) {
			delayedRequests.add(r);
			// Posted instead of answered inline, so the listener is called only after this method
			// has returned.
			notifyProgressHandler.postDelayed(notifyDelayedRunnable, 1);
		} else {
			if (f.getPath().equalsIgnoreCase("Images")) {
				r.setCommand(WebEvent.WEB_GOT_IMAGEFILE);
				requestImageFileWithName(r);
			} else if (f.getName() != null) {
				r.setCommand(WebEvent.WEB_GOT_BUILDFILE);
				requestFile(r);
			}
		}
	}

	private void requestFile(WebRequestData r) {
		HashMap<String, String> params = new HashMap<>();
		params.put("command", "requestFile");
		params.put("filename", r.getCurrentFile().getName());

		AsyncHttpPost task = new AsyncHttpPost(params, r);
		task.execute(bridgeUrl());
	}

	/**
	 * The file ID is sent as the version the server compares against.
	 */
	private void requestDBFile(WebRequestData req) {
		req.setCommand(WebEvent.WEB_GOT_DB);
		HashMap<String, String> params = new HashMap<>();
		params.put("command", "getDBFile");
		params.put("version", String.format(Locale.CANADA, "%d", req.getCurrentFile().getFileID()));

		AsyncHttpPost task = new AsyncHttpPost(params, req);
		task.execute(bridgeUrl());
	}

	/**
	 * Bypasses the bridge and GETs the given URL directly through AsyncHttpGet.
	 */
	public void requestFile(ExtraFileData f, String url, WebDataListener l) {
		WebRequestData r = new DirectFileRequestData(WebEvent.WEB_GOT_FILE);
		r.setCurrentFile(f);
		r.setListener(l);
		f.setDirectDownload(true);
		AsyncHttpGet task = new AsyncHttpGet(r);
		task.execute(url);
	}

	/**
	 * The file is named after the id, for example id 7 becomes 7.zip in the log type's folder.
	 */
	public void downloadLogWithId(int id, WebDataListener l) {
		logRequest.setCurrentFile(new ExtraFileData(String.format(
				Locale.CANADA, "%d.zip", id), ExtraFileData.FILE_TYPE_LOG));

		logRequest.setCommand(WebEvent.WEB_GOT_IMAGEFILE);
		logRequest.setCommandString("appLogDownload");
		logRequest.setListener(l);
		if (logRequest.getCurrentFile().getFile().exists()) {
			// Removing any runnable still waiting stops a quick second call from delivering the
			// log twice.
			if (handler != null) {
				handler.removeCallbacks(runnable);
			}
			handler = new Handler();
			handler.postDelayed(runnable, 10);
		} else {
			HashMap<String, String> params = new HashMap<>();
			params.put("command", logRequest.getCommandString());
			params.put("id", String.format(Locale.CANADA, "%d", id));
			params.put("appUUID", appUUID);

			AsyncHttpPost task = new AsyncHttpPost(params, logRequest);
			task.execute(bridgeUrl());

		}
	}

	/**
	 * Version name and code fall back to "1.0.0" and "0" when the package lookup fails. Only the
	 * first call, while appUUID is still null, sends appMobileDeviceUpdate; later calls parse a
	 * local XML file instead and send nothing to the listener.
	 */
	public void requestMobileAppUpdate(WebDataListener l) {
		HashMap<String, String> data = new HashMap<>();
		data.put("app", GlobalFunctions.customSettings.APP_TAG());
		try {
			data.put("appVersion", GlobalFunctions.appContext.getPackageManager().getPackageInfo(GlobalFunctions.appContext.getPackageName(), 0).versionName);
		} catch (Exception e) {
			data.put("appVersion", "1.0.0");
		}
		try {
			data.put("appCode", String.valueOf(GlobalFunctions.appContext.getPackageManager().getPackageInfo(GlobalFunctions.appContext.getPackageName(), 0).versionCode));
		} catch (Exception e) {
			data.put("appCode", "0");
		}
		data.put("osName", "ANDROID");
		data.put("osVersion", Build.VERSION.RELEASE);
		data.put("deviceName", Build.MODEL);
		String s = GlobalFunctions.appContext.getSharedPreferences("appUUID", Context.MODE_PRIVATE).getString("uuid", "NONE");
		if (appUUID == null) {
			appUUID = s;
			requestCommand("appMobileDeviceUpdate", WebEvent.WEB_GOT_REGISTRATION, data, l);
		} else {
			MobileAppUpdateXMLParser data2 = new MobileAppUpdateXMLParser();
			ExtraFileData file = new ExtraFileData("VehicleVinBackup.xml");
			String web_result = GlobalFunctions.openFileAsString(file.getFile());
			data2.parseXML(web_result);
		}
	}

	/**
	 * notifications must not be empty. One-time ids are kept as a comma list under "oneTimeOnly":
	 * with "3,8" stored, id 8 is skipped and the next one shown, while id 5 is saved as "3,8,5"
	 * and then shown.
	 */
	public void showAppNotification(final BaseActivity activity,
			final ArrayList<AppNotificationData> notifications) {
		AppNotificationData note = notifications.get(0);
		if (note.isOneTime()) {
			SharedPreferences p = activity.getSharedPreferences("notifications",
					Context.MODE_PRIVATE);
			String str = p.getString("oneTimeOnly", "");
			if (!str.equalsIgnoreCase("")) {
				String[] nums = str.split(",");
				for (String numString : nums) {
					int num = Integer.parseInt(numString);
					if (num == note.getNotificationID()) {
						notifications.remove(0);
						if (notifications.size() > 0)
							showAppNotification(activity, notifications);
						return;
					}
				}
			}
			if (str.equals("")) {
				str = String.valueOf(note.getNotificationID());
			} else {
				str = String.format(Locale.CANADA, "%s,%d", str,
						note.getNotificationID());
			}
			SharedPreferences.Editor e = p.edit();
			e.putString("oneTimeOnly", str);
			e.apply();
			e.commit();
		}

		AppLogging.log(AppLogging.LOG_GUI, 1, "App notification");

		// A blocking notification gets DialogButtons.NONE instead of CONTINUE.
		CustomDialog d = new CustomDialog(activity, "", note.getLanguageMessage(), null, note.isBlocking() ? DialogButtons.NONE : DialogButtons.CONTINUE);
		d.setCancelableOnTouchOutside(false);
		// A disconnect notification ends the Bluetooth link and drops every remaining
		// notification; otherwise the next one, if any, is shown.
		d.setPositiveButton(activity.getResources().getString(R.string.ok_string), view -> {
			if (notifications.get(0).isDisconnect()) {
				BluetoothControlModel.getSharedInstance().disconnect();
				notifications.clear();
			} else {
				notifications.remove(0);
				if (notifications.size() > 0) {
					showAppNotification(activity, notifications);
				}
			}
		});

		d.create();
	}

	/**
	 * l is both the wanted receiver and the listener, and the request times out after 5000 ms.
	 * Numbers here use the default locale, unlike the CANADA formatting elsewhere.
	 */
	public void requestUserAndToolData(UserData safeData, String sn,
			int carSerial, int devSerial, WebDataListener l) {
		HashMap<String, String> data = new HashMap<>();
		data.put("command", "requestUserAndToolInfo");
		data.put("app", GlobalFunctions.customSettings.APP_TAG());
		data.put("uid", String.format(Locale.getDefault(), "%d", safeData.getUid()));
		data.put("carSerial", String.format(Locale.getDefault(), "%d", carSerial));
		data.put("devSerial", String.format(Locale.getDefault(), "%d", devSerial));
		data.put("vin", sn);
		data.put("appUUID", appUUID);
		data.put("osName", "ANDROID");
		data.put("osVersion", Build.VERSION.RELEASE);

		AppBridgeRequestData data2 = new AppBridgeRequestData(WebEvent.WEB_GOT_COMMENT_LIST);
		data2.setWantedReceiver(l);
		data2.setListener(l);

		AsyncHttpPost task = new AsyncHttpPost(data, data2, 5000);
		task.execute(bridgeUrl());

	}

	private void requestImageFileWithName(WebRequestData request) {
		HashMap<String, String> data = new HashMap<>();
		data.put("command", "imageFileData");
		data.put("name", request.getCurrentFile().getName());
		data.put("appUUID", appUUID);

		AsyncHttpPost task2 = new AsyncHttpPost(data, request);
		task2.execute(bridgeUrl());
	}

	/**
	 * The public overloads default to a 5000 ms timeout and, where not given, no ref; only the
	 * private form takes a queue entry.
	 */
	public WebRequestData requestCommand(String command, WebEvent event, HashMap<String, String> data, WebDataListener listener) {
		return requestCommand(command, event, null, data, null, 5000, listener);
	}

	public WebRequestData requestCommand(String command, WebEvent event, WebAsyncObject ref, HashMap<String, String> data, WebDataListener listener) {
		return requestCommand(command, event, ref, data, null, 5000, listener);
	}

	public WebRequestData requestCommand(String command, WebEvent event, HashMap<String, String> data, WebDataListener listener, int timeout, WebDataListener listener2) {
		return requestCommand(command, event, null, data, listener, timeout, listener2);
	}

	public WebRequestData requestCommand(String command, WebEvent event, WebAsyncObject ref, HashMap<String, String> data, WebDataListener listener, int timeout, WebDataListener listener2) {
		return requestCommand(command, event, ref, data, listener, timeout, listener2, null);
	}

	/**
	 * listener becomes the wanted receiver and listener2 the ordinary listener. "command" and
	 * "appUUID" overwrite any entries of the same name in data.
	 */
	private WebRequestData requestCommand(String command, WebEvent event, WebAsyncObject ref, HashMap<String, String> data, WebDataListener listener, int timeout, WebDataListener listener2, WebAsyncRequest asyncRequest) {
		AppBridgeRequestData r = new AppBridgeRequestData(event);
		r.setCommandString(command);
		r.setListener(listener2);
		doingRequest = true;

		r.setWantedReceiver(listener);
		if (data == null) {
			data = new HashMap<>();
		}
		data.put("command", command);
		data.put("appUUID", appUUID);

		if (asyncRequest == null && ref != null) {

			// A ref that already has a nonzero asyncId reuses its queued entry; when several
			// match, the last one wins.
			if (ref.getAsyncId() != 0) {
				for (WebAsyncRequest d : asyncRequests) {
					if (d.getAsyncId() == ref.getAsyncId()) {
						asyncRequest = d;
					}
				}
			}
			if (asyncRequest == null) {
				SharedPreferences shared = GlobalFunctions.appContext.getSharedPreferences("asyncModule", Context.MODE_PRIVATE);
				// Queue ids come from a counter kept in preferences: a stored 4 gives this entry
				// id 5.
				int id = shared.getInt("asyncId", 0) + 1;
				SharedPreferences.Editor editor = shared.edit();
				editor.putInt("asyncId", id);
				editor.apply();
				editor.commit();
				asyncRequest = new WebAsyncRequest();
				asyncRequest.setParams(data);
				asyncRequest.setType(ref.getAsyncType());
				asyncRequest.setMethod(1);
				asyncRequest.setFilePath(bridgeUrl());
				asyncRequest.setFileName("POST");
				asyncRequest.setRef(ref);
				asyncRequest.setAsyncId(id);
				ref.setAsyncId(id);
				// The owning model's list is saved so the ref's new asyncId survives a restart
				// along with the queue file.
				saveRefs(asyncRequest);
				asyncRequests.add(asyncRequest);
				saveAsyncRequests();
			}

		}
		r.setAsyncRequest(asyncRequest);
		AsyncHttpPost task2 = new AsyncHttpPost(data, r, timeout);
		task2.execute(bridgeUrl());

		return r;
	}

	/**
	 * Only lastUploadTime is taken from comments.plist; it falls back to 0 when the file cannot be
	 * loaded.
	 */
	private void loadCommentsFromFile() {
		CommentSaveData rec = (CommentSaveData) GlobalFunctions.openFileAsSerializableData(new ExtraFileData("comments.plist").getFile(), new CommentSaveData());
		if (rec != null) {
			rec.getUnsynchedComments();
			lastUploadTime = rec.getLastUpdateTime();
		} else {
			new ArrayList<>();
			lastUploadTime = 0;
		}

	}

	/**
	 * Puts the file's bytes on the request. For Images a fresh request is notified that carries
	 * only the listener and a valid result, with no file and no wanted receiver.
	 */
	private void loadNextFile(WebRequestData r) {

		byte[] bytes = GlobalFunctions.openFileAsBytes(r.getCurrentFile().getFile());
		r.getCurrentFile().setFileData(bytes);
		if (r.getCurrentFile().getPath().equalsIgnoreCase("Images")) {
			AppBridgeRequestData req = new AppBridgeRequestData(
					WebEvent.WEB_GOT_IMAGEFILE);
			req.setResponseResult(WebReply.WEB_REPLY_VALID);
			req.setListener(r.getListener());
			notifyListeners(req);
		} else {
			r.setResponseResult(WebReply.WEB_REPLY_VALID);
			notifyListeners(r);
		}

	}

	/**
	 * Rewrites the whole queue file from the in-memory list each time.
	 */
	private void saveAsyncRequests() {
		ExtraFileData f = new ExtraFileData(
				"pendingAsyncRequests.plist");
		ArrayList<SerializableData> r = new ArrayList<>();
		r.addAll(asyncRequests);
		GlobalFunctions.saveFileAsSerializableArray(f.getFile(), r);
	}

	/**
	 * Dropping the non-async pending requests makes their replies return early in onPostExecute
	 * without notifying anyone; queued ones stay so their queue cleanup still runs.
	 */
	public void reset() {
		if (shouldSaveFile) {
			shouldSaveFile = false;
		}
		// drop pending requests that are not async
		for (int i = 0; i < pendingRequests.size(); i++) {
			WebRequestData p = pendingRequests.get(i);
			if (p.getAsyncRequest() == null) {
				// The index steps back after each removal so the element that moved into this slot
				// is checked too.
				pendingRequests.remove(p);
				i--;
			}
		}
		shouldSaveFile = false;

		user = new UserData();
		user.setUserName("");
		user.setScreenName("");
		user.setUid(-1);
		user.removeUserFlags();

		downloadListeners = new ArrayList<>();
		usedInternet = false;
		noInternet = false;
		// Replaces the blank user above with the logged-in user when one is stored.
		clearCurrentData();
		loadCommentsFromFile();
	}

	/**
	 * Grows to double the length, capped at Integer.MAX_VALUE - 8, but never to less than
	 * required: a length of 1000000 with 1008192 required becomes 2000000, while a length of 0
	 * grows to exactly the required size.
	 */
	private static byte[] ensureCapacity(byte[] buffer, int required) {
		if (required <= buffer.length) {
			return buffer;
		}
		int grown = (int) Math.min((long) buffer.length * 2, Integer.MAX_VALUE - 8);
		return Arrays.copyOf(buffer, Math.max(required, grown));
	}

	/**
	 * Returns the number of bytes written. When the encoding fails or the buffer lacks room,
	 * ByteBuffer.put writes nothing and 0 is returned, so the count still matches the buffer
	 * position.
	 */
	private int addBytes(ByteBuffer buffer, String str, String encoding) {
		int count = 0;
		try {
			byte[] bytes = str.getBytes(encoding);
			buffer.put(bytes);
			count = bytes.length;
		} catch (Exception ex) {
		}
		return count;
	}

	public WebRequestData sendFile(ExtraFileData f, HashMap<String, String> params, String command, WebDataListener l) {
		return sendFile(f, params, null, command, l);
	}

	public WebRequestData sendFile(ExtraFileData f, HashMap<String, String> params, WebAsyncObject ref, String command, WebDataListener l) {
		return sendFile(f, params, ref, null, command, l);
	}

	/**
	 * The body is built in a buffer sized to the file text plus 10000 bytes for the parts around
	 * it. Each parameter becomes a boundary line, a Content-Disposition line and the value,
	 * followed by the file part named fileSent and the closing boundary.
	 */
	public WebRequestData sendFile(ExtraFileData f, HashMap<String, String> paarams, WebAsyncObject ref, WebAsyncRequest asyncRequest, String command, WebDataListener l) {
		String data = f.getLatin8();
		ByteBuffer b = ByteBuffer.allocate(data.length() + 10000);
		doingRequest = true;
		paarams.put("appUUID", appUUID);
		// A queue entry for an upload stores the file's path and name, so the timer can rebuild
		// the ExtraFileData for a resend.
		if (asyncRequest == null && ref != null) {
			SharedPreferences shared = GlobalFunctions.appContext.getSharedPreferences("asyncModule", Context.MODE_PRIVATE);
			int id = shared.getInt("asyncId", 0) + 1;
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt("asyncId", id);
			editor.apply();
			editor.commit();
			asyncRequest = new WebAsyncRequest();
			asyncRequest.setParams(paarams);
			asyncRequest.setType(ref.getAsyncType());
			asyncRequest.setMethod(0);
			asyncRequest.setFilePath(f.getPath());
			asyncRequest.setFileName(f.getName());
			asyncRequest.setRef(ref);
			asyncRequest.setAsyncId(id);
			ref.setAsyncId(id);
			saveRefs(asyncRequest);
			asyncRequests.add(asyncRequest);
			saveAsyncRequests();

		}

		int bytesWritten = 0;

		for (String key : paarams.keySet()) {
			bytesWritten += addBytes(b, String.format(Locale.CANADA, "--%s\r\n",
					boundary), "UTF-8");
			bytesWritten += addBytes(b, String.format(Locale.CANADA,
					"Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key),
					"UTF-8");
			bytesWritten += addBytes(b, String.format(Locale.CANADA, "%s\r\n",
					paarams.get(key)), "UTF-8");
		}

		if (data != null) {
			bytesWritten += addBytes(b, String.format(Locale.CANADA, "--%s\r\n",
					boundary), "UTF-8");
			bytesWritten += addBytes(b, String
					.format(Locale.CANADA,
							"Content-Disposition: form-data; name=\"%s\"; filename=\"data.data\"\r\n",
							"fileSent"), "UTF-8");
			bytesWritten += addBytes(b, "Content-Type:image/jpeg\r\n\r\n",
					"UTF-8");
			// Written as ISO-8859-1 so each char of the Latin text becomes exactly one byte.
			bytesWritten += addBytes(b, data, "ISO-8859-1");
			bytesWritten += addBytes(b, "\r\n", "UTF-8");
		}

		bytesWritten += addBytes(b, String.format(Locale.CANADA, "--%s--\r\n",
				boundary), "UTF-8");

		byte[] dataBlock;

		AppBridgeRequestData r = new AppBridgeRequestData(
				WebEvent.WEB_UPLOADED_FILE);
		r.setCommandString(command);
		r.setListener(l);
		r.setAsyncRequest(asyncRequest);

		dataBlock = new byte[bytesWritten];
		((Buffer) b).position(0);
		b.get(dataBlock, 0, bytesWritten);

		// The byte-array constructor gives uploads a 60000 ms timeout.
		AsyncHttpPost task = new AsyncHttpPost(dataBlock, r);
		task.execute(bridgeUrl());
		return r;
	}

	/**
	 * Reloads the user from the stored logged-in uid, or uses a blank UserData when there is none,
	 * and clears the per-session flags.
	 */
	public void clearCurrentData() {
		user = loggedInUser();
		if (user == null) {
			user = new UserData();
		}
		noInternet = false;
		usedInternet = false;
		didRegister = false;
		needsConfirmation = false;
		reloadUser = false;
		appNotifications = null;
	}

	/**
	 * Type names match case-insensitively. Logs and sublogs go back to CarDataModel, process logs
	 * and CCF logs to BluetoothControlModel, with the ref found by asyncId; an unknown type leaves
	 * listener and ref unchanged.
	 */
	private void fetchRefs(WebAsyncRequest request) {
		if (request.getType().equalsIgnoreCase("log")) {
			request.setListener(CarDataModel.getSharedInstance());
			request.setRef(CarDataModel.getSharedInstance().logForAsyncId(request.getAsyncId()));
		}
		if (request.getType().equalsIgnoreCase("sublog")) {
			request.setListener(CarDataModel.getSharedInstance());
			request.setRef(CarDataModel.getSharedInstance().sublogForAsyncId(request.getAsyncId()));
		}
		if (request.getType().equalsIgnoreCase("processLog")) {
			request.setListener(BluetoothControlModel.getSharedInstance());
			request.setRef(CarDataModel.getSharedInstance().processLogForAsyncId(request.getAsyncId()));
		}
		if (request.getType().equalsIgnoreCase("ccf")) {
			request.setListener(BluetoothControlModel.getSharedInstance());
			request.setRef(CarDataModel.getSharedInstance().ccfLogForAsyncId(request.getAsyncId()));
		}
	}

	/**
	 * Saves the owner's list for the same four types that fetchRefs handles.
	 */
	private void saveRefs(WebAsyncRequest request) {
		if (request.getType().equalsIgnoreCase("log")) {
			CarDataModel.getSharedInstance().saveLogList();
		}
		if (request.getType().equalsIgnoreCase("sublog")) {
			CarDataModel.getSharedInstance().saveSublogList();
		}
		if (request.getType().equalsIgnoreCase("processLog")) {
			BluetoothControlModel.getSharedInstance().saveProcessLogs();
		}
		if (request.getType().equalsIgnoreCase("ccf")) {
			BluetoothControlModel.getSharedInstance().saveCCFsLogs();
		}
	}

	public void initWithContext(Context context) {

	}

	/**
	 * Name of the preferences that hold the web service setting, and the key of that setting: a
	 * base address such as "http://127.0.0.1:8080" that replaces the scheme and host of every web
	 * service address (the web service and the gauge packs), keeping the path. Unset or empty, the
	 * maker's addresses are used.
	 */
	public static final String SERVICE_PREFERENCES = "webService";
	public static final String SERVICE_BASE_KEY = "serviceBase";

	/**
	 * Returns defaultUrl, or its path on the base address the setting names when it is set.
	 */
	public static String serviceUrl(String defaultUrl) {
		// Without an app context the setting cannot be read, so the default address is used.
		String base = GlobalFunctions.appContext == null ? "" : GlobalFunctions.appContext.getSharedPreferences(SERVICE_PREFERENCES, Context.MODE_PRIVATE).getString(SERVICE_BASE_KEY, "");
		if (base == null || base.isEmpty()) {
			return defaultUrl;
		}
		// Trailing slashes are trimmed from the base before the default's raw path is appended:
		// base "B/" with a path of /appBridge3.php gives "B/appBridge3.php". Any query in the
		// default is dropped.
		return base.replaceAll("/+$", "") + java.net.URI.create(defaultUrl).getRawPath();
	}

	/**
	 * Every POST in this class goes to this address.
	 */
	private static String bridgeUrl() {
		return serviceUrl("https://api.bridge.example/appBridge3.php");
	}

	/**
	 * A form-field map timed out after the given milliseconds, with 0 leaving the connection's
	 * defaults, or a prebuilt multipart body with a 60000 ms timeout.
	 */
	private class AsyncHttpPost extends AsyncTask<String, String, String> {


		private final WebRequestData request;
		private final int timeout;
		private HashMap<String, String> mData = null;
		private byte[] dataBlock = null;

		private AsyncHttpPost(HashMap<String, String> data, WebRequestData request) {
			mData = data;
			this.request = request;
			timeout = 0;
		}

		private AsyncHttpPost(HashMap<String, String> data, WebRequestData request, int timeout) {
			mData = data;
			this.request = request;
			this.timeout = timeout;
		}

		private AsyncHttpPost(byte[] data, WebRequestData request) {
			dataBlock = data;
			this.request = request;
			timeout = 60000;
		}

		@Override
		protected void onPreExecute() {
			request.setProgress(0);
			pendingRequests.add(request);
		}

		@Override
		protected String doInBackground(String... params) {
			String response = "";
			HttpURLConnection httpConnection = null;
			InputStream stream = null;
			try {
				URL url = new URL(params[0]);
				byte[] dataToRead;

				// Form encoding skips null keys and values and joins pairs with '&'; for example
				// {a: "1 2"} becomes "a=1+2".
				if (dataBlock == null) {
					StringBuilder postDataBuilder = new StringBuilder();
					for (Map.Entry<String, String> entry : mData.entrySet()) {
						if (entry.getKey() != null && entry.getValue() != null) {
							if (postDataBuilder.length() != 0) {
								postDataBuilder.append('&');
							}
							postDataBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
							postDataBuilder.append('=');
							postDataBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						}
					}
					dataToRead = postDataBuilder.toString().getBytes(StandardCharsets.UTF_8);
				} else {
					dataToRead = dataBlock;
				}
				// Only below Lollipop is the default HTTPS socket factory replaced, for all later
				// HTTPS connections.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
				}
				AppLogging.log(AppLogging.LOG_GUI, 1, "Doing web request");
				httpConnection = (HttpURLConnection) url
						.openConnection();

				httpConnection.setRequestMethod("POST");

				if (dataBlock == null) {
					httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				} else {
					httpConnection.setRequestProperty("Content-Type", String.format(Locale.CANADA, "multipart/form-data; boundary=%s", boundary));
				}
				httpConnection.setRequestProperty("Content-Length", String.valueOf(dataToRead.length));
				httpConnection.setDoOutput(true);
				if (timeout != 0) {
					httpConnection.setConnectTimeout(timeout);
					httpConnection.setReadTimeout(timeout);

				}
				httpConnection.getOutputStream().write(dataToRead);

				int contentLength;
				byte data[] = new byte[8192];
				long total = 0;
				// An unknown length (-1) is treated as 1000000, both for the first buffer size and
				// for progress, so 500000 bytes of unknown length report 50%.
				contentLength = httpConnection.getContentLength();
				if (contentLength == -1)
					contentLength = 1000000;

				// The first buffer is clamped to 0..1000000 bytes; longer bodies grow through
				// ensureCapacity.
				int initialLength = Math.max(0, Math.min(contentLength, 1000000));
				byte[] responseBytes = new byte[initialLength];
				stream = httpConnection.getInputStream();

				int count;
				while ((count = stream.read(data)) != -1) {
					responseBytes = ensureCapacity(responseBytes, (int) total + count);
					System.arraycopy(data, 0, responseBytes, (int) total, count);
					// Each chunk wraps the whole buffer, unused tail included; the trimmed array
					// is set again once reading ends.
					request.setReceivedData(ByteBuffer.wrap(responseBytes));
					total += count;

					request.setProgress((float) ((((double) total / (double) contentLength) * 100)));
					// Download listeners are called on the main thread, with one post for each
					// chunk read.
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {

							notifyDownloadListeners(request);

						}
					});
				}
				if (responseBytes.length > total) {
					responseBytes = Arrays.copyOf(responseBytes, (int) total);
				}
				AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Data received with %d bytes", contentLength));

				usedInternet = true;
				request.setReceivedData(ByteBuffer.wrap(responseBytes));
				// A binary file is decoded as ISO-8859-1 so each byte maps to one char and the
				// text can be turned back into the same bytes; everything else is UTF-8.
				if (request.getCurrentFile() != null) {
					if (request.getCurrentFile().isBinary()) {
						response = new String(responseBytes,
								StandardCharsets.ISO_8859_1);
					} else {
						response = new String(responseBytes,
								StandardCharsets.UTF_8);
					}

				} else {
					response = new String(responseBytes,
							StandardCharsets.UTF_8);
				}

				stream.close();

			} catch (Exception e) {
				// Any failure, timeouts included, marks the request as no internet and passes an
				// empty string to parseRequest.
				response = "";
				request.setResponseResult(WebReply.WEB_REPLY_NO_INTERNET);
				e.printStackTrace();
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				AppLogging.log(AppLogging.LOG_LOADING, 1, errors.toString());
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception ignored) {
					}
				}
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {

			if (!pendingRequests.contains(request)) {
				return;
			}
			request.parseRequest(result);
			doingRequest = false;
			if (request.getAsyncRequest() != null) {
				// On a valid reply the queue's own listener is told as well, by briefly swapping
				// it in, when it differs from the caller's listener; the entry is then removed and
				// the file rewritten.
				if (request.getResponseResult() == WebReply.WEB_REPLY_VALID) {
					fetchRefs(request.getAsyncRequest());
					if (request.getListener() != request.getAsyncRequest().getListener()) {
						WebDataListener previousListener = request.getListener();
						request.setListener(request.getAsyncRequest().getListener());
						WebDataModel.getSharedInstance().notifyListeners(request);
						request.setListener(previousListener);
					}
					int sizeBefore = asyncRequests.size();
					asyncRequests.remove(request.getAsyncRequest());
					saveAsyncRequests();
					// Only when this entry was really in the queue and others remain is the next
					// one resent at once; the runnable schedules its own next tick.
					if (sizeBefore != asyncRequests.size()) {
						if (asyncRequests.size() > 0) {
							asyncTimer.removeCallbacks(asyncRunnable);
							asyncRunnable.run();
						}
					}

				}
			}

			ignoreExistingFile = false;
			WebDataModel.getSharedInstance().notifyListeners(request);
			// The request stays pending until the listener has returned.
			pendingRequests.remove(request);
		}
	}

	/**
	 * A plain GET with no timeouts. The length comes from the first connection and the body from a
	 * second stream that openStream opens.
	 */
	private class AsyncHttpGet extends AsyncTask<String, String, String> {

		private final WebRequestData request;

		private AsyncHttpGet(WebRequestData request) {
			this.request = request;
		}

		@Override
		protected void onPreExecute() {
			request.setProgress(0);
			pendingRequests.add(request);
		}

		@Override
		protected String doInBackground(String... params) {
			String response = "";
			InputStream input = null;
			try {
				URL url = new URL(params[0]);

				URLConnection conn = url.openConnection();
				conn.connect();
				// this will be useful so that you can show a typical 0-100%
				// progress bar
				int contentLength = conn.getContentLength();

				input = new BufferedInputStream(url.openStream());
				int initialLength;
				// With an unknown length, progress is measured against the 1000000-byte first
				// buffer.
				if (contentLength == -1)
					initialLength = 1000000;
				else
					initialLength = Math.max(0, Math.min(contentLength, 1000000));
				rawGetRequestBytes = new byte[initialLength];

				byte data[] = new byte[8192];
				long total = 0;

				int count;
				while ((count = input.read(data)) != -1) {
					rawGetRequestBytes = ensureCapacity(rawGetRequestBytes, (int) total + count);
					total += count;

					// total has already grown by count, so this chunk lands at total - count.
					System.arraycopy(data, 0, rawGetRequestBytes, (int) total - count, count);

					request.setProgress((float) ((((double) total / (double) (contentLength == -1 ? initialLength : contentLength)) * 100)));
				}

				if (rawGetRequestBytes.length > total) {
					rawGetRequestBytes = Arrays.copyOf(rawGetRequestBytes, (int) total);
				}

				request.setReceivedData(ByteBuffer.wrap(rawGetRequestBytes, 0, (int) total));

				if (request.getCurrentFile().isBinary()) {
					response = new String(rawGetRequestBytes,
							StandardCharsets.ISO_8859_1);
				} else {
					response = new String(rawGetRequestBytes,
							StandardCharsets.UTF_8);
				}
				// Only a full read marks the reply valid; on failure the result is left as it was.
				request.setResponseResult(WebReply.WEB_REPLY_VALID);
			} catch (Exception e) {
				response = "";
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (Exception ignored) {
					}
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!pendingRequests.contains(request)) {
				return;
			}
			pendingRequests.remove(request);
			try {
				if (request.getCurrentFile().isBinary()) {
					request.getCurrentFile().setFileData(result.getBytes(StandardCharsets.ISO_8859_1));
				} else {
					request.getCurrentFile().setFileData(result.getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			WebDataModel.getSharedInstance().notifyListeners(request);
		}
	}


}
