/*
 * Tracks the servers announced by UDP discovery packets, keeps at most one live connection (an
 * AShareClientImpl), and relays commands out and events back to registered callbacks. Packets from
 * ServiceDiscover reach MyServiceListener, which updates sServerMap and posts DETECTED or REMOVED
 * events. selectServer starts an impl for a listed server, and that impl reports back through
 * serverConnected and serverClosed, which set sConnectedServer and fix up the map. Every command
 * method builds a message and hands it to the current impl under sLock, and does nothing when no
 * server is selected. startupUdp must run first, because scan and rescan do nothing until a
 * ServiceDiscover exists.
 */
package com.valvano.smartframe.innernet.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valvano.smartframe.fliescan.FileMediaType;
import com.valvano.smartframe.util.ScanUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Single shared instance. sImpl, sConnectedServer and sLock are static, but the server map,
 * discoverer and callbacks live on the one instance that getInstance creates lazily on its first
 * call.
 */
public final class AShareClient {
	private static AShareClient instance;
	/**
	 * Listeners for server, media, upload and state events. It is locked on itself, apart from
	 * sLock, whenever it is changed or iterated.
	 */
	private CallbackList<AShareCallback> sCallbacks = new CallbackList<AShareCallback>();

	private AShareClient() {
	}

	public static AShareClient getInstance() {
		if (instance == null) {
			instance = new AShareClient();
		}
		return instance;
	}

	private static boolean DEBUG = false;

	private static final String TAG = "AShareClient";

	/**
	 * Delay in milliseconds before the TIME_OUT_REPEAT message set by updateClientConnect is
	 * handled.
	 */
	private static final int SERVER_STATE_TIMER = 10000;
	public static final int TIME_OUT_REPEAT = 0x2711;
	/**
	 * Guards sImpl, sConnectedServer and sServerMap. It is static, so the static send methods and
	 * the instance methods share it.
	 */
	private static Object sLock = new Object();
	private static AShareClientImpl sImpl;

	/**
	 * Set only by serverConnected and cleared by serverClosed or by network loss. It is meaningful
	 * only while sImpl is non-null (see getConnectedServer).
	 */
	private static ServiceProp sConnectedServer;
	private ServiceDiscover sDiscover;
	private Context context;
	public static boolean needReconnet = false;
	/**
	 * Keyed by deviceId. Insertion order is kept, so serverList and serverPropList return servers
	 * in the order they were first recorded.
	 */
	private LinkedHashMap<String, ServiceProp> sServerMap = new LinkedHashMap<String, ServiceProp>();

	private final MyServiceListener sListener = new MyServiceListener();

	/**
	 * Only receives the delayed TIME_OUT_REPEAT posted by updateClientConnect.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIME_OUT_REPEAT:
				break;

			default:
				break;
			}
		};

	};
	private String frameId;

	/**
	 * True when a discoverer exists and its mStop flag is false. It is false before startupUdp.
	 */
	public boolean isUdpStartNow() {
		if (sDiscover == null) {
			return false;
		} else {
			return !sDiscover.mStop;
		}
	}

	/**
	 * Clears known servers, then builds a fresh discoverer wired to sListener. It does not scan by
	 * itself, and it returns true in every case.
	 */
	public boolean startupUdp(Context context) {

		Log.e(TAG, "~~~~~~ startup(), AShareCallback=" + sCallbacks.size()
				+ ",frameId=" + frameId);
		synchronized (sLock) {
			sServerMap.clear();
		}
		ServerUtil.initContext(context);
		this.context = context;
		sDiscover = new ServiceDiscover("com.valvano.smartFrame");
		sDiscover.setContext(context);
		// Attaching the listener is what routes incoming packets into onServerMessage.
		sDiscover.setListener(sListener);

		return true;
	}

	/**
	 * The listener is detached before the socket closes, so late packets no longer reach
	 * onServerMessage.
	 */
	public void closeUdp() {
		if (sDiscover != null) {
			sDiscover.setListener(null);
			sDiscover.closeSocket();
		}
	}

	/**
	 * Clearing first means the map is rebuilt only from replies to this scan. A server that stays
	 * silent disappears without a REMOVED event.
	 */
	public void scan() {
		synchronized (sLock) {
			sServerMap.clear();
		}
		Log.e(TAG, "+++++====== scan()+sDiscover=" + sDiscover);
		if (sDiscover != null) {
			sDiscover.scan();
		}
	}

	public void registerCallback(AShareCallback c) {
		synchronized (sCallbacks) {
			sCallbacks.add(c);
			Log.e(TAG, "->in registerCallback: c=" + c);
		}

	}

	public void unregisterCallback(AShareCallback c) {
		synchronized (sCallbacks) {
			sCallbacks.remove(c);
		}
	}

	public void clearAllCallback() {
		synchronized (sCallbacks) {
			sCallbacks.clear();
			Log.e(TAG, "-----clearAllCallback(), sCallbacks=" + sCallbacks.size());
		}
	}

	/**
	 * With needblock true, the socket is closed before scanning again, so the discoverer starts
	 * from a closed socket. Unlike scan, the server map is kept.
	 */
	public void rescan(boolean needblock, Context context) {
		if (sDiscover == null) {
			return;
		}
		if (needblock) {
			sDiscover.closeSocket();
		}
		sDiscover.scan();
	}

	/**
	 * When the network returns, it rescans with a socket close. When the network is lost, it drops
	 * the connection and connected server but leaves the server map as it is.
	 */
	public void networkAvaliable(boolean avaliable, Context context) {
		if (avaliable) {
			Log.d(TAG, " networkAvaliable \u7f03\u6220\u7cb6\u9418\u8235\ufffd\u9359\ue21c\u6564  sServerList.size = "
					+ sServerMap.size());
			rescan(true, context);
		} else {
			deselectServer();
			sConnectedServer = null;
			Log.d(TAG, " networkAvaliable \u7f03\u6220\u7cb6\u9418\u8235\ufffd\u6d93\u5d85\u5f72\u9422\ufffd sServerList.size = "
					+ sServerMap.size());
		}

	}

	/**
	 * Callbacks are cleared and the discoverer listener is detached before the map is emptied, so
	 * no packet can refill it and no listener hears the teardown. Exceptions from closing or
	 * deselecting are only printed.
	 */
	public void shutdown() {
		clearAllCallback();

		sDiscover.setListener(null);
		synchronized (sLock) {
			sServerMap.clear();
		}
		try {
			sDiscover.closeSocket();
			Log.e(TAG, "~~~~~ shutdown(), sServerList=" + sServerMap
					+ ",sCallbacks.size=" + sCallbacks);
			deselectServer();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the Name of each server in map insertion order. An empty map yields a zero-length
	 * array.
	 */
	public String[] serverList() {
		String[] list;
		synchronized (sLock) {
			int size = sServerMap.size();
			list = new String[size];
			for (int i = 0; i < size; i++) {
				list[i] = (new ArrayList<ServiceProp>(sServerMap.values()))
						.get(i).name;
			}
		}
		return list;
	}

	/**
	 * Returns a snapshot array built under sLock. The ServiceProp objects are the same ones held
	 * in the map.
	 */
	public ServiceProp[] serverPropList() {
		ServiceProp[] props;
		Log.e(TAG, ">>>1111>>>> serverPropList.size=" + sServerMap.size());
		synchronized (sLock) {
			int size = sServerMap.size();
			props = new ServiceProp[size];
			for (int i = 0; i < size; i++) {
				props[i] = (new ArrayList<ServiceProp>(sServerMap.values()))
						.get(i);
			}
		}
		return props;
	}

	/**
	 * Returns null for a null or empty array. Otherwise it returns the first prop whose deviceId
	 * matches the literal ignoring case, and falls back to element 0.
	 */
	private ServiceProp getAutoConnectServer(ServiceProp[] list) {
		if (list == null || list.length == 0) {
			return null;
		}
		for (int i = 0; i < list.length; i++) {
			ServiceProp prop = list[i];
			if (prop.deviceId.equalsIgnoreCase("")) {
				return prop;
			}
		}
		return list[0];
	}

	/**
	 * Returns true only when a new selection starts. Asking for the server already selected sends
	 * CONNECTED again and returns false.
	 */
	public boolean tryConnectService(ServiceProp prop) {
		if (prop != null) {
			ServiceProp current = AShareClient.getSelectedServer();
			// A current selection with a null deviceId counts as a different server and goes
			// through selectServer.
			if (current == null || current.deviceId == null
					|| !current.deviceId.equals(prop.deviceId)) {
				return selectServer(prop.deviceId);
			} else {
				sendServerChangeEvent(prop.deviceId, AShareCallback.CONNECTED);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Removing any pending TIME_OUT_REPEAT before posting keeps at most one queued, so repeated
	 * calls push the deadline back 10000 ms each time. Nothing is posted while no server is
	 * connected.
	 */
	public void updateClientConnect() {
		ServiceProp s = getConnectedServer();
		if (s != null) {
			handler.removeMessages(TIME_OUT_REPEAT);
			handler.sendEmptyMessageDelayed(TIME_OUT_REPEAT,
					SERVER_STATE_TIMER);
			Log.e(TAG, "@@@@@@@@@@ send timeout delay repeat server");
		}
	}

	public boolean selectServer(String deviceId) {
		synchronized (sLock) {
			Log.e(TAG, "~~~~33~~~~~selectServer(),sImpl=" + sImpl);
			if (sImpl != null) {
				// Selecting the server that is already selected keeps the current impl and
				// returns true without reconnecting. Any other choice stops the old impl before
				// the new one is looked up, so a failed lookup leaves nothing connected.
				if (sImpl.mServerProp.deviceId.equals(deviceId)) {
					Log.e(TAG, "~~~~44~~~~~selectServer(),return ture");
					return true;
				}
				sImpl.askExit();
				sImpl = null;
			}
			// Lookup matches on each entry's deviceId field rather than the map key. An unknown id
			// returns false with sImpl already null.
			Iterator<Map.Entry<String, ServiceProp>> iterator = sServerMap
					.entrySet().iterator();
			while (iterator.hasNext()) {
				ServiceProp entry = iterator.next().getValue();
				if (entry.deviceId.equals(deviceId)) {
					sImpl = new AShareClientImpl(entry);
					sImpl.start();
					return true;
				}
			}
			Log.e(TAG, "~~~~55~~~~~selectServer(),return false");
			return false;
		}
	}

	/**
	 * The prop the current impl was built with, whether or not it has finished connecting.
	 */
	public static ServiceProp getSelectedServer() {
		synchronized (sLock) {
			return (sImpl != null ? sImpl.mServerProp : null);
		}
	}

	/**
	 * Asks the impl to exit and forgets it at once. sConnectedServer is left untouched here, but
	 * getConnectedServer reports null once sImpl is null.
	 */
	public static void deselectServer() {
		synchronized (sLock) {
			if (sImpl != null) {
				sImpl.askExit();
				sImpl = null;
			}
		}
	}

	/**
	 * Both a live impl and a recorded connection are needed, so a selected but not yet connected
	 * server gives null.
	 */
	public static ServiceProp getConnectedServer() {
		synchronized (sLock) {
			return (sImpl != null ? sConnectedServer : null);
		}
	}

	/**
	 * Reads the map without sLock.
	 */
	public ServiceProp getServerById(String deviceId) {
		return sServerMap.get(deviceId);
	}
	
	/**
	 * Returns the live map itself, not a copy. Changes made through it bypass sLock and the server
	 * events.
	 */
	public HashMap<String, ServiceProp> getAllServer() {
		return sServerMap;
	}

	/**
	 * Each send method below follows one pattern: under sLock it builds a message only if an impl
	 * is selected, then hands it to sendFileAction. With no selection the call is silently
	 * dropped.
	 */
	public static void sendStop(String type) {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = type;
				msg.mAction = "Stop";
				sImpl.sendFileAction(msg);
			}
		}
	}

	public static void sendPlayPause(String type, boolean playing) {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = type;
				msg.mAction = "Pause";
				// The value sent is the negated state: playing=true sends "false", and
				// playing=false sends "true".
				msg.mValue = "" + (!playing);
				sImpl.sendFileAction(msg);
			}
		}
	}

	public static void sendSetVolume(String type, int vol) {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = type;
				msg.mAction = "SetVolume";
				msg.mValue = String.valueOf(vol);
				sImpl.sendFileAction(msg);
			}
		}
	}

	public static void sendGetVolume(String type) {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = type;
				msg.mAction = "GetVolume";
				sImpl.sendFileAction(msg);
			}
		}
	}

	/**
	 * The only command sent without an mType. It is checked under the DEBUG flag for logging only.
	 */
	public static void getServState() {
		synchronized (sLock) {
			if (DEBUG)
				Log.d("AShareClient", " sImpl  " + sImpl);
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mAction = "ServState";
				sImpl.sendFileAction(msg);
				if (DEBUG)
					Log.d("AShareClient", " action =  " + msg.mAction);
			}
		}
	}

	public static void sendGetPlayingInfo(String type) {
		Log.e(TAG, "~~~1~~~~sendGetPlayingInfo() ");
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = type;
				msg.mAction = "GetPlayingInfo";
				sImpl.sendFileAction(msg);
			}
		}
	}

	public void sendSeek(String type, int seekTime) {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = type;
				msg.mAction = "Seek";
				msg.mValue = String.valueOf(seekTime);
				sImpl.sendFileAction(msg);
			}
		}
	}

	public static void sendVideoScaleMode(String value) {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = "Video";
				msg.mAction = "ScaleMode";
				msg.mValue = value;
				sImpl.sendFileAction(msg);
			}
		}
	}

	/**
	 * Returns the message built by the impl, or null when nothing is selected. A local photo is
	 * sent with the STATUS_REPORT flag, and any other photo with 0.
	 */
	public static BaseMsg sendPhoto(final String name, String desc,
			boolean isLocalData) {
		synchronized (sLock) {
			if (sImpl != null) {
				return sImpl
						.sendFileData(
								name,
								"Photo",
								desc,
								isLocalData ? BaseMsg.STATUS_REPORT : 0);
			}
		}
		return null;
	}

	/**
	 * Always sent with STATUS_REPORT and no description.
	 */
	public static BaseMsg sendFile(final String name, String dataType) {
		synchronized (sLock) {
			if (sImpl != null) {
				return sImpl.sendFileData(name, dataType, null, BaseMsg.STATUS_REPORT);
			}
		}
		return null;
	}

	public static void sendOpenFile(String type) {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = type;
				msg.mAction = "OpenFile";
				sImpl.sendFileAction(msg);
			}
		}
	}

	/**
	 * playType travels as the decimal string in mValue, and the path goes in mFileName. sendMusic
	 * differs only in the "Music" type.
	 */
	public void sendVideo(String name, int playType, String extra) {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = "Video";
				msg.mFileName = name;
				msg.mAction = "Play";
				msg.mValue = String.valueOf(playType);
				msg.mExtra = extra;
				sImpl.sendFileAction(msg);
			}
		}
	}

	public void sendMusic(final String name, int playType, String extra) {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = "Music";
				msg.mFileName = name;
				msg.mAction = "Play";
				msg.mValue = String.valueOf(playType);
				msg.mExtra = extra;
				sImpl.sendFileAction(msg);
			}
		}
	}

	public static void sendCustom(String action, String value, String extra) {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = "CUSTOM";
				msg.mAction = action;
				msg.mValue = value;
				msg.mExtra = extra;
				sImpl.sendFileAction(msg);
			}
		}
	}

	/**
	 * "Play" is passed as the AppListMsg action, along with the activity and package names.
	 */
	public static void openApp(String activityName, String packageName) {
		synchronized (sLock) {
			if (sImpl != null) {
				AppListMsg msg = new AppListMsg("Play", activityName, packageName);
				sImpl.sendFileAction(msg);
			}
		}
	}

	public static void sendOpenWebPage(String url, String value) {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = "DOCUMENT";
				msg.mAction = "OpenWebPage";
				msg.mFileName = url;
				msg.mValue = value;
				sImpl.sendFileAction(msg);
			}
		}
	}

	public static void getAppInfos() {
		synchronized (sLock) {
			if (sImpl != null) {
				AppListMsg msg = new AppListMsg("GetAppInfos", null, null);
				sImpl.sendFileAction(msg);
			}
		}
	}

	public static interface OnFoundFrameListener {

		/**
		 * @param deviceId
		 *            frame device id
		 * @param prop
		 *            server info
		 */
		void onFoundFrame(String deviceId, ServiceProp prop);
	}

	/**
	 * A discovered server. Equality and hash use deviceId alone, so two props with the same id but
	 * a different name, address or port are equal. The port is -1 when the packet had none.
	 */
	public static final class ServiceProp {
		public String name;
		public String deviceId;
		public InetAddress addr;
		public int port;

		@Override
		public String toString() {
			return "Name:" + name + "Addr:" + addr + ",Port:" + port + ",Id="
			        + deviceId;
		}

		/**
		 * With a null deviceId the hash is 31*1+0 = 31.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
			        + ((deviceId == null) ? 0 : deviceId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ServiceProp other = (ServiceProp) obj;
			if (deviceId == null) {
				if (other.deviceId != null)
					return false;
			} else if (!deviceId.equals(other.deviceId))
				return false;
			return true;
		}

	}

	/**
	 * Runs for each discovery packet. Packets without a Name are ignored. Only the states Online
	 * and Offline change anything.
	 */
	final class MyServiceListener implements ServiceDiscover.Listener {
		@Override
		public void onServerMessage(ServiceMessage msg, InetAddress from) {
			// Set when an Online packet renames a known id, so REMOVED can be posted after the
			// lock is released.
			String removedId = null;
			String name = msg.getString("Name");
			if (name == null) {
				return;
			}
			ServiceProp prop = new ServiceProp();
			prop.addr = from;
			prop.port = msg.getInt("Port", -1);
			prop.deviceId = msg.getString("Id");
			prop.name = name;
			String state = msg.getString("State");
			Log.e(TAG, "---------1-1----onServerMessage(), sServerList="
					+ sServerMap);
			// An Online packet with the same Id but a new Name replaces the old entry. Listeners
			// get REMOVED for the old Id and then DETECTED for the new one. Same Id and same Name
			// only refreshes, and no event is sent.
			if ("Online".equals(state) && prop.deviceId != null) {
				boolean realNew = true;
				synchronized (sLock) {
					Iterator<Map.Entry<String, ServiceProp>> iterator = sServerMap
							.entrySet().iterator();
					while (iterator.hasNext()) {
						ServiceProp entry = iterator.next().getValue();
						// An Online packet without "Id" is not stored, so entry.deviceId is non-null.
						if (entry.deviceId.equals(prop.deviceId)) {
							String oldname = entry.name;
							Log.d(TAG, "  oldname = " + oldname + "  name = "
								+ name);
							if (!entry.name.equals(name)) {
								removedId = entry.deviceId;
								iterator.remove();
							} else {
								realNew = false;
							}
						}
					}
					// Stores the new prop when the id is unknown or was just removed for a rename.
					// With the same id and name, the old entry and its old address and port stay.
					if (realNew) {
						sServerMap.put(prop.deviceId, prop);
					}
				}

				if (removedId != null) {
					sendServerChangeEvent(removedId, AShareCallback.REMOVED);
				}
				Log.e(TAG, "----1-2-----,realNew=" + realNew + ",removedId="
						+ removedId + ",sServerList.size=" + sServerMap.size());
				if (realNew) {
					Log.d(TAG, "-----2-----service found:" + prop.toString());
					sendServerChangeEvent(prop.deviceId, AShareCallback.DETECTED);
				}
			} else if ("Offline".equals(state)) {
				synchronized (sLock) {
					Iterator<Map.Entry<String, ServiceProp>> iterator = sServerMap
							.entrySet().iterator();
					while (iterator.hasNext()) {
						ServiceProp entry = iterator.next().getValue();
						if (entry.deviceId.equals(prop.deviceId)) {
							iterator.remove();
						}

					}
				}
				synchronized (sLock) {
					if (sImpl != null) {
						if (sImpl.mServerProp.name.equals(name)) {
							sImpl.askExit();
							sImpl = null;
							Log.d(TAG, "   Offline   ");
						}
					}

				}
				Log.d(TAG, "serviceRemoved:" + name);
				// This REMOVED event carries the server Name, whereas the Online path passes
				// deviceId.
				sendServerChangeEvent(name, AShareCallback.REMOVED);
			}
		}
	}

	/**
	 * Wraps the event in a runnable that CallbackList.postCall fires for callbacks. Null callbacks
	 * are skipped. The sendXxx helpers below all use this same pattern.
	 */
	void sendServerChangeEvent(final String name, final int state) {
		sCallbacks.postCall(new CallbackList.CallbackRunnable<AShareCallback>() {

			@Override
			public void fireEvent(AShareCallback callBack) {
				if (callBack != null) {
					callBack.onServerChanged(name, state);
				}

			}
		});

	}

	void sendMediaReportEvent(final AShareRequest request) {
		sCallbacks.postCall(new CallbackList.CallbackRunnable<AShareCallback>() {

			@Override
			public void fireEvent(AShareCallback callBack) {
				if (callBack != null) {
					callBack.onMediaReport(request);
				}

			}
		});
	}

	void sendAppInfo(final AShareRequest request, final Bitmap bitmap) {
		sCallbacks.postCall(new CallbackList.CallbackRunnable<AShareCallback>() {

			@Override
			public void fireEvent(AShareCallback callBack) {
				if (callBack != null) {
					callBack.onSendAppInfo(request, bitmap);
				}

			}
		});
	}

	void sendServerState(final ServerState state) {
		sCallbacks.postCall(new CallbackList.CallbackRunnable<AShareCallback>() {

			@Override
			public void fireEvent(AShareCallback callBack) {
				if (callBack != null) {
					callBack.onServerState(state);
				}

			}
		});
	}

	void sendMsgStatus(final int status, final BaseMsg msg,
			final AShareRequest reply) {
		sCallbacks.postCall(new CallbackList.CallbackRunnable<AShareCallback>() {

			@Override
			public void fireEvent(AShareCallback callBack) {
				if (callBack != null) {
					callBack.onMsgStatusReport(status, msg, reply);
				}

			}
		});
	}

	void sendUploadState(final AShareRequest request) {
		sCallbacks.postCall(new CallbackList.CallbackRunnable<AShareCallback>() {

			@Override
			public void fireEvent(AShareCallback callBack) {
				if (callBack != null) {
					callBack.onUploadReport(request);
				}

			}
		});
	}

	/**
	 * Calls from an impl that is no longer current change no state. Only the current impl clears
	 * sConnectedServer and sImpl. With keepServer false, it also removes the first map entry with
	 * its deviceId.
	 */
	void serverClosed(AShareClientImpl impl, boolean clientMayClosed,
	        boolean keepServer) {
		Log.e(TAG, "~~~~~~~11~~~~~~ serverClosed(), needReconnet="
				+ needReconnet);
		boolean connected = false;
		String offlineName = null;
		synchronized (sLock) {
			// connected is read before sConnectedServer is cleared, so a server that had connected
			// still gets a CLOSED event.
			if (impl == sImpl) {
				connected = (sConnectedServer != null);
				if (!keepServer) {
					Iterator<Map.Entry<String, ServiceProp>> iterator = sServerMap
							.entrySet().iterator();
					while (iterator.hasNext()) {
						ServiceProp entry = iterator.next().getValue();
						if (entry.deviceId.equals(impl.mServerProp.deviceId)) {
							if (DEBUG)
								Log.d(TAG, ">>>222>> serverClosed, remove server="
								        + entry.name);
							offlineName = entry.name;
							iterator.remove();
							break;
						}
					}
				}
				sConnectedServer = null;
				// The closed impl is dropped either way; keepServer only decides whether the server
				// stays listed.
				sImpl = null;
			}
		}
		// CLOSED is sent if a connection was up, or if the caller says the client may have
		// closed, even when this impl is no longer current.
		if (connected || clientMayClosed) {
			sendServerChangeEvent(impl.mServerProp.name, AShareCallback.CLOSED);
		}
		if (offlineName != null) {
			sendServerChangeEvent(offlineName, AShareCallback.REMOVED);
		}
	}

	/**
	 * Stale impls are ignored. For the current one, it records the connected server and checks
	 * whether the map already lists its deviceId.
	 */
	void serverConnected(AShareClientImpl impl) {
		String addedId = impl.mServerProp.deviceId;
		synchronized (sLock) {
			if (impl != sImpl)
				return;
			sConnectedServer = impl.mServerProp;
			Iterator<Map.Entry<String, ServiceProp>> iterator = sServerMap
					.entrySet().iterator();
			while (iterator.hasNext()) {
				ServiceProp entry = iterator.next().getValue();
				if (entry.deviceId.equals(impl.mServerProp.deviceId)) {
					addedId = null;
					break;
				}
			}
		}
		// A server reached without a discovery packet is added to the map so serverList shows it.
		// DETECTED is sent before CONNECTED, which lets listeners learn of the server before the
		// connect.
		if (addedId != null) {
			synchronized (sLock) {
				sServerMap.put(impl.mServerProp.deviceId, impl.mServerProp);
				Log.d(TAG,
						"---------有新的服务端发现并记录----onServerMessage(), sServerList="
								+ sServerMap);
			}
			sendServerChangeEvent(addedId, AShareCallback.DETECTED);
		}
		sendServerChangeEvent(impl.mServerProp.deviceId, AShareCallback.CONNECTED);

	}

	/**
	 * Stored by setOnFoundFrameListener. It is not invoked anywhere in this class.
	 */
	private OnFoundFrameListener mFoundFrameListener;

	public void setOnFoundFrameListener(OnFoundFrameListener listener) {
		mFoundFrameListener = listener;
	}

	/**
	 * Created when the class is initialised, so it posts to the Looper of the thread that first
	 * loads AShareClient.
	 */
	private static Handler sUIHandler = new Handler();

	/**
	 * Queries callbacks on the calling thread in registration order. The first non-null answer
	 * wins. It returns null for a stale impl or when every callback answers null.
	 */
	String getCurFocusSiblingDirectly(AShareClientImpl impl, final int delta) {
		synchronized (sLock) {
			if (impl != sImpl)
				return null;
		}
		String fileName = null;
		synchronized (sCallbacks) {
			Iterator<AShareCallback> iterator = sCallbacks.iterator();
			while (iterator.hasNext()) {
				AShareCallback callback = iterator.next();
				if (callback == null) {
					continue;
				}
				fileName = callback.getCurFocusSibling(delta);
				if (fileName != null) {
					break;
				}
			}
		}
		return fileName;
	}

	// Asks the callbacks on the UI thread and waits up to two seconds for the answer.
	String getCurFocusSibling(AShareClientImpl impl, final int delta) {
		synchronized (sLock) {
			if (impl != sImpl)
				return null;
		}
		// Single-element arrays let the posted runnable write results that this thread reads after
		// waking.
		final String[] fileName = new String[1];
		final boolean[] finishFlag = { false };
		sUIHandler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (sCallbacks) {
					Iterator<AShareCallback> iterator = sCallbacks.iterator();
					while (iterator.hasNext()) {
						AShareCallback callback = iterator.next();
						String temp = callback.getCurFocusSibling(delta);
						if (temp != null) {
							fileName[0] = temp;
							break;
						}
					}
				}
				synchronized (finishFlag) {
					finishFlag[0] = true;
					finishFlag.notify();
				}
			}
		});
		// The flag is checked before waiting in case the runnable already finished and notified.
		// Without this the wait would sit the full 2000 ms.
		synchronized (finishFlag) {
			if (!finishFlag[0]) {
				try {
					finishFlag.wait(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// On timeout it returns whatever fileName holds, usually null. The posted runnable may
			// still run later and write into the abandoned array.
			if (!finishFlag[0]) {
				Log.w(TAG, "Warn: wait result timeout");
			}
		}
		return fileName[0];
	}

	/**
	 * Sends the "ManulExit" action to the selected server without deselecting it locally.
	 */
	public void exit() {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mAction = "ManulExit";
				sImpl.sendFileAction(msg);
				Log.d(TAG, " action " + msg.mAction);
			}
		}
	}

	public void openMiracast() {
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mAction = "openMiracast";
				sImpl.sendFileAction(msg);
				Log.d(TAG, " action " + msg.mAction);
			}
		}
	}

	/**
	 * Announces a file for the server to fetch over HTTP. The path is offered to StreamServer and
	 * its length is measured before sImpl is checked, so the offer stays registered even when
	 * nothing is selected.
	 */
	public void uploadFile(String fileName, String fileType, String action,
	        String desc, String userName, String userId, float translateScaleX,
	        float translateScaleY, long uploadTime, long createTime) {
		long fileLen = 0;
		File file = new File(fileName);
		StreamServer.offeredFiles.add(file.getPath());
		boolean isImage = FileMediaType.getMediaType(fileName) == ScanUtil.LIST_IMAGE;
		// A missing file, or an IOException while measuring, leaves fileLen at 0. Image paths are
		// read through getImage and all others through getVideoData.
		if (file.exists()) {
			try {
				InputStream inputStream = isImage ? StreamServer
				        .getImage(fileName) : StreamServer
				        .getVideoData(fileName);
				// The length is taken from available() on the opened stream, not from
				// File.length().
				fileLen = inputStream.available();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		synchronized (sLock) {
			if (sImpl != null) {
				ActionMsg msg = new ActionMsg();
				msg.mType = fileType;
				msg.mAction = action;
				msg.mFileName = fileName;
				// The host is built as HTTP, then the StreamServer network-info string, then a
				// trailing slash, concatenated as-is.
				msg.mHost = HTTP + StreamServer.instance().getNetworkInfo()
				        + FORWARD_SLASH;
				msg.mFileLen = fileLen;
				msg.mDesc = desc;
				msg.mUploadTime = uploadTime;
				msg.mUserName = userName;
				msg.mUserId = userId;
				msg.mTranslateScaleX = translateScaleX;
				msg.mTranslateScaleY = translateScaleY;
				msg.mCreateTime = createTime;
				sImpl.sendFileAction(msg);
			}
		}
	}

	private static final String HTTP = "http:/";
	private static final String FORWARD_SLASH = "/";

	/**
	 * Sends the default Locale string, for example "en_US", under the key "Lanague".
	 */
	public static void setCastSystemLanague() {
		synchronized (sLock) {
			if (sImpl != null) {
				String language = Locale.getDefault().toString();
				Log.d("AShareClient", " lanague =  " + language);
				SettingMsg msg = new SettingMsg("Lanague", language);
				sImpl.sendFileAction(msg);
			}
		}
	}

	/**
	 * Sends the current epoch time in milliseconds as a decimal string. setCastSystemTimeZone
	 * sends the default zone ID the same way.
	 */
	public static void setCastSystemTime() {
		synchronized (sLock) {
			if (sImpl != null) {
				SettingMsg msg = new SettingMsg("SetTime",
						System.currentTimeMillis() + "");
				sImpl.sendFileAction(msg);
			}
		}
	}

	public static void setCastSystemTimeZone() {
		synchronized (sLock) {
			if (sImpl != null) {
				SettingMsg msg = new SettingMsg("SetTimeZone", TimeZone
						.getDefault().getID());
				sImpl.sendFileAction(msg);
			}
		}
	}

}
