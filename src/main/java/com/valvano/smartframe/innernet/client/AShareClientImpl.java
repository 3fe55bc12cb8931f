/*
 * Runs one connection to a server and the message traffic over it. The output thread connects,
 * does a handshake and then starts the input thread. After that it drains mOutMsgList, writing the
 * head message each time. The input thread parses incoming headers and pairs each reply with the
 * oldest entry in mWaitReplyMsgList, or forwards events to AShareClient. mOutMsgList is both the
 * outgoing queue and the lock for mStopped and the remote photo cache state. Either thread ending
 * calls end(), which closes the socket once and reports the closure once.
 */
package com.valvano.smartframe.innernet.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

final class AShareClientImpl {
	/**
	 * Static, so it is shared by every instance; it counts failed connect attempts and is reset to
	 * 0 after a successful handshake.
	 */
	private static int sConnectFailCount = 0;
	private static final int MAX_CONNECT_TIME = 10;

	public static final boolean DEBUG = true;
	final static private String TAG = "AShareClientImpl";
	/**
	 * Head is the next message written; also the monitor whose wait/notifyAll pauses and wakes
	 * createConnection, photoIdleRun and queue producers.
	 */
	private LinkedList<BaseMsg> mOutMsgList = new LinkedList<BaseMsg>();
	private boolean mStopped;
	/**
	 * Passed to writeToStream; inputRun removes its first entry for every reply, so replies are
	 * matched in the order entries were added.
	 */
	private LinkedList<BaseMsg> mWaitReplyMsgList = new LinkedList<BaseMsg>();
	AShareClient.ServiceProp mServerProp;
	private Socket mSocket;
	OutputStream mOutStream;
	InputStream mInStream;
	/**
	 * Files taken as already cached by the server: added after a Photo data message is written,
	 * trimmed to the current photo and its neighbours, cleared on Stop, Slideshow or any non-photo
	 * send.
	 */
	private LinkedList<String> mRemoteCachedPhoto = new LinkedList<String>();
	/**
	 * True only after a Photo is sent outside Slideshow mode; it gates neighbour prefetching in
	 * sendFileData and photoIdleRun.
	 */
	private boolean mStartPhotoCache;
	private String mCurPhotoFile;
	private boolean mEndCalled;
	/**
	 * Scratch buffers for writeToStream, used by the output thread and by the handshake that runs
	 * on that same thread.
	 */
	StringBuffer mStrBuf = new StringBuffer(512);
	byte mByteBuf[] = new byte[8192];

	public AShareClientImpl(AShareClient.ServiceProp prop) {
		mServerProp = prop;
	}

	/**
	 * Besides notifying the message, reports STATUS_DISCARD with a null request when the message
	 * asked for status callbacks.
	 */
	private final void msgRemoved(BaseMsg msg) {
		msg.onRemoved();
		if (msg.needStatusCallback()) {
			AShareClient.getInstance().sendMsgStatus(
					AShareCallback.STATUS_DISCARD, msg, null);
		}
	}

	/**
	 * Caller holds the mOutMsgList lock. Only the first queued data message is checked: if it is
	 * for another file the action goes just before it, otherwise the action goes to the tail.
	 * Example: [A, Data(x)] plus an action for y gives [A, act(y), Data(x)]; an action for x gives
	 * [A, Data(x), act(x)].
	 */
	private void sendFileActionLocked(ActionMsg msg) {
		Log.d(TAG, "  newMsg " + msg.mAction + "  mStopped  " + mStopped);
		if (mStopped) {
			return;
		}
		FileDataMsg fileMsg;
		boolean inserted = false;
		for (ListIterator<BaseMsg> iter = mOutMsgList.listIterator(); iter
				.hasNext();) {
			BaseMsg item = iter.next();
			fileMsg = item.castDataMsg();
			if (fileMsg == null) {
				continue;
			}
			if (!fileMsg.isSameFile(msg.mFileName)) {
				// previousIndex is the index of the item just returned, so this inserts before it;
				// the break right after keeps the iterator from being used on the changed list.
				mOutMsgList.add(iter.previousIndex(), msg);
				inserted = true;
			}
			break;
		}
		if (!inserted) {
			mOutMsgList.add(msg);
		}
		msg.onAdded();
		mOutMsgList.notifyAll();

	}

	void dumpRemoteCachedPhotoLocked(String title) {
		Iterator<String> iter = mRemoteCachedPhoto.iterator();
		while (iter.hasNext()) {
			String cachedFile = iter.next();
			Log.d(TAG, "   " + cachedFile);
		}
	}

	/**
	 * Keeps only entries equal to one of the three names and returns how many were dropped; a null
	 * argument matches nothing. Example: [a,b,c,d] with (b,a,null) leaves [a,b] and returns 2.
	 */
	int cleanCacheListLocked(String curFile, String cache1, String cache2) {
		int count = 0;

		for (Iterator<String> iter = mRemoteCachedPhoto.iterator(); iter
				.hasNext();) {
			String cachedFile = iter.next();
			if (cachedFile.equals(curFile) || cachedFile.equals(cache1)
					|| cachedFile.equals(cache2)) {
				continue;
			}
			iter.remove();
			count++;
		}
		dumpRemoteCachedPhotoLocked("After Clean");
		return count;
	}

	/**
	 * A Stop action first drops every queued data message, each reported as discarded, and resets
	 * the photo cache. Any action whose type is set and is not Photo also turns caching off.
	 */
	void sendFileAction(ActionMsg msg) {
		synchronized (mOutMsgList) {

			Log.d(TAG, " sendFileAction  " + msg.mAction);
			if ("Stop".equals(msg.mAction)) {
				BaseMsg tmpMsg;
				for (Iterator<BaseMsg> iter = mOutMsgList.iterator(); iter
						.hasNext();) {
					tmpMsg = iter.next();
					if (tmpMsg.castDataMsg() != null) {
						iter.remove();
						msgRemoved(tmpMsg);
					}
				}
				mRemoteCachedPhoto.clear();
				mStartPhotoCache = false;
			}
			if (msg.mType != null && !"Photo".equals(msg.mType)) {
				mStartPhotoCache = false;
			}
			sendFileActionLocked(msg);
		}
	}

	/**
	 * Returns the message that will carry the request, or null for an empty name or a stopped
	 * connection. A name not starting with '/' is sent as a PlayURL action and skips all cache
	 * handling.
	 */
	BaseMsg sendFileData(String file, String type, String options, int flags) {
		if (file == null || file.length() == 0) {
			return null;
		}
		ActionMsg newUrlMsg = new ActionMsg();
		newUrlMsg.mFileName = file;
		newUrlMsg.mType = type;
		newUrlMsg.mExtra = options;
		newUrlMsg.mFlags |= flags;
		if (file.charAt(0) != '/') {// New Url format
			newUrlMsg.mAction = "PlayURL";
			sendFileAction(newUrlMsg);
			return newUrlMsg;
		}

		String removedFile = null;
		FileDataMsg fileMsg;
		ActionMsg actionMsg;
		BaseMsg tmpMsg;
		synchronized (mOutMsgList) {
			if (mStopped) {
				return null;
			}
			if (type.equals("Photo")) {
				mCurPhotoFile = file;
				if ("Mode:Slideshow".equals(options)) {
					mStartPhotoCache = false;
					mRemoteCachedPhoto.clear();
				} else {
					mStartPhotoCache = true;
					// The server already holds this photo, so a ShowCache action replaces a second
					// data transfer.
					if (mRemoteCachedPhoto.contains(file)) {
						newUrlMsg.mAction = "ShowCache";
						sendFileActionLocked(newUrlMsg);
						Log.d(TAG, "sendFileData cached file:" + file);
						return newUrlMsg;
					}
				}
			} else {
				mStartPhotoCache = false;
				mRemoteCachedPhoto.clear();
			}

			// Looks only at the first queued data message. The same file is reused: for a Photo a
			// ShowCache action is sent, otherwise the queued message is returned. Any other file
			// is dropped, so a newer send replaces a pending transfer.
			for (Iterator<BaseMsg> iter = mOutMsgList.iterator(); iter
					.hasNext();) {
				tmpMsg = iter.next();
				fileMsg = tmpMsg.castDataMsg();
				if (fileMsg == null) {
					continue;
				}

				if (fileMsg.isSameFile(file)) {

					// same file
					Log.d(TAG, "sendFileData same file:" + file);

					if (fileMsg.mType.equals("Photo")) {
						newUrlMsg.mAction = "ShowCache";
						sendFileActionLocked(newUrlMsg);
						return newUrlMsg;
					}
					return fileMsg;
				}

				Log.d(TAG, "sendFileData remove file:" + fileMsg.mFileName);
				iter.remove();
				msgRemoved(tmpMsg);
				removedFile = fileMsg.mFileName;
				break;

			}

			// Actions queued for the dropped file would refer to data that will no longer be sent,
			// so they go too.
			if (removedFile != null) {// remove all action for the file
				for (Iterator<BaseMsg> iter = mOutMsgList.iterator(); iter
						.hasNext();) {
					tmpMsg = iter.next();
					actionMsg = tmpMsg.castActionMsg();
					if (actionMsg == null) {
						continue;
					}
					if (actionMsg.isSameFile(removedFile)) {
						Log.d(TAG,
								"sendFileData remove action msg for file:"
										+ actionMsg.mFileName);
						iter.remove();
						msgRemoved(tmpMsg);
					}
				}
			}

			// Neighbours are appended as newline-separated lines, previous as Cache1 and next as
			// Cache2. Example: options null, pre /p, next /n gives "Cache1:/p\nCache2:/n".
			if (mStartPhotoCache && type.equals("Photo")) {
				// put photo cache into extra data.
				String next = AShareClient.getInstance()
						.getCurFocusSiblingDirectly(this, 1);
				String pre = AShareClient.getInstance().getCurFocusSiblingDirectly(
						this, -1);
				cleanCacheListLocked(file, pre, next);
				if (pre != null) {
					if (options == null) {
						options = "Cache1:" + pre;
					} else {
						options += ("\nCache1:" + pre);
					}
				}
				if (next != null) {
					if (options == null) {
						options = "Cache2:" + next;
					} else {
						options += ("\nCache2:" + next);
					}
				}
			}
			fileMsg = new FileDataMsg(file, type, options, flags);
			mOutMsgList.add(fileMsg);
			fileMsg.onAdded();
			mOutMsgList.notifyAll();
			Log.d(TAG, "sendFileData #" + fileMsg.getSeqId() + " " + file
					+ ",extra=" + options);
			return fileMsg;
		}
	}

	/**
	 * Returns true only after queuing a prefetch of a neighbour photo. It returns false without
	 * waiting if the queue is busy. It returns false after waiting on the queue until notified if
	 * caching is off or both neighbours are already cached. Neighbours are looked up before the
	 * lock is taken.
	 */
	boolean photoIdleRun() {
		Log.d(TAG, "Idle checking...");

		String nextFile = AShareClient.getInstance().getCurFocusSibling(this, 1);
		String preFile = AShareClient.getInstance().getCurFocusSibling(this, -1);
		String targetFile;
		// The current photo is always listed as Cache1; the neighbour not being sent becomes
		// Cache2.
		String cacheFiles = "Cache:true\nCache1:" + mCurPhotoFile;
		synchronized (mOutMsgList) {
			if (mOutMsgList.peek() != null) {
				return false;
			}
			if (!mStartPhotoCache) {
				try {
					mOutMsgList.wait();
				} catch (InterruptedException e) {
				}
				return false;
			}
			// drop cached files other than the current photo and its neighbours
			cleanCacheListLocked(mCurPhotoFile, nextFile, preFile);

			// check the photo in the current files
			if (preFile != null && !mRemoteCachedPhoto.contains(preFile)) {
				targetFile = preFile;
				if (nextFile != null) {
					cacheFiles += ("\nCache2:" + nextFile);
				}
			} else if (nextFile != null && !mRemoteCachedPhoto.contains(nextFile)) {
				targetFile = nextFile;
				if (preFile != null) {
					cacheFiles += ("\nCache2:" + preFile);
				}
			}

			else {
				Log.d(TAG, "cache is ok.");
				try {
					mOutMsgList.wait();
				} catch (InterruptedException e) {
				}
				return false;
			}
			Log.d(TAG, "Idle checking return:" + targetFile);
			FileDataMsg fileMsg = new FileDataMsg(targetFile, "Photo",
					cacheFiles, 0);
			mOutMsgList.add(fileMsg);
			fileMsg.onAdded();
			return true;
		}
	}

	/**
	 * Sends a ServState action and reads its reply on the calling thread before the input thread
	 * exists, so inputRun never sees it. The wait list is cleared because that reply has already
	 * been consumed here.
	 */
	private ServerState getHandshakeMessage() throws Exception {

		byte[] byteBuf = new byte[1024];
		ActionMsg msg = new ActionMsg();
		msg.mAction = "ServState";
		msg.writeToStream(mOutStream, mStrBuf, mByteBuf, mWaitReplyMsgList);
		AShareRequest req = AShareRequest.parseRequest(mInStream, byteBuf);
		ServerState state = new ServerState(req);
		Log.d(TAG, "ServerState:" + state);
		mWaitReplyMsgList.clear();
		return state;
	}

	/**
	 * Loops until a handshake succeeds or the client is stopped. Any previous socket is closed
	 * first. A timeout sets the client's needReconnet flag and leaves the fail count alone, while
	 * other errors add to it. On success, serverConnected runs before the fail count is reset and
	 * the state is reported.
	 */
	private void createConnection() throws IOException {
		while (!mStopped) {

			Log.e(TAG, " =========createConnection(),mStopped  " + mStopped
					+ ",mSocket=" + mSocket);
			try {
				if (mSocket != null && !mSocket.isClosed()) {
					mInStream.close();
					mOutStream.close();
					mSocket.close();
					mSocket = null;
				}
				mSocket = new Socket(mServerProp.addr, mServerProp.port);
				// Reads block for at most 30 seconds, then throw SocketTimeoutException.
				mSocket.setSoTimeout(30000);
				mSocket.setTcpNoDelay(true);
				Log.d(TAG, "  mSocket  " + mSocket);
				mOutStream = mSocket.getOutputStream();
				mInStream = new BufferedInputStream(mSocket.getInputStream());
				ServerState state = getHandshakeMessage();
				AShareClient.getInstance().serverConnected(this);
				sConnectFailCount  = 0;
				AShareClient.getInstance().sendServerState(state);

				Log.d(TAG, " state  " + state);
				break;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();

				AShareClient.getInstance();
				AShareClient.needReconnet = true;
			} catch (Exception e) {
				e.printStackTrace();
				sConnectFailCount++;
				Log.d(TAG, "   mServerProp.addr = " + mServerProp.addr +" mServerProp.port =  " +
				mServerProp.port );
			}

			long startTime = SystemClock.uptimeMillis();

			// notifyAll on the queue can cut a wait short, so the loop keeps waiting until 3000 ms
			// have passed since the failure, unless stopped.
			do {
				synchronized (mOutMsgList) {
					try {
						mOutMsgList.wait(3000);
					} catch (InterruptedException e) {
					}
				}
			} while (!mStopped
					&& (SystemClock.uptimeMillis() - startTime) < 3000);
		}
		if (!mStopped) {
			Log.d(TAG, "Connect to server ok:" + mServerProp.name);
		} else {
			Log.d(TAG, "Connect to server stopped:" + mServerProp.name);
		}
	}

	/**
	 * The input thread starts only after a connection is made. Leaving the send loop for any
	 * reason, including a failed connect, ends the whole connection through end().
	 */
	final class OutThread extends Thread {

		public void run() {
			try {
				createConnection();
				if (!mStopped) {
					new InThread().start();
				}

				while (!mStopped) {
					outputRun();
				}
			} catch (IOException e) {
				if (!mStopped) {
					Log.w(TAG, "Run error:", e);
				}
			} catch (Exception e) {
				Log.w(TAG, "Run error:", e);
			} finally {
				Log.d(TAG, "OutThread exited.");
				end();
			}

		}
	}

	/**
	 * Reads until the stream ends or fails; a read timeout marks the client as needing a
	 * reconnect, and end() always runs.
	 */
	final class InThread extends Thread {
		public void run() {
			try {
				inputRun();
			} catch (SocketTimeoutException e) {
				AShareClient.getInstance();
				AShareClient.needReconnet = true;
				e.printStackTrace();
			} catch (IOException e) {
				if (!mStopped) {
					Log.w(TAG, "Input IO error:", e);
				}
			} catch (Exception e) {
				Log.w(TAG, "Input error:", e);
			} finally {
				Log.d(TAG, "InThread exited.");
				end();
			}

		}
	}

	/**
	 * Peeks under the lock but writes outside it, so producers are not blocked during socket I/O.
	 * A message stays at the head until writeToStream returns true, and is retried on the next
	 * call otherwise.
	 */
	void outputRun() throws IOException {
		BaseMsg msg;
		synchronized (mOutMsgList) {
			msg = mOutMsgList.peek();
			if (msg == null) {
				return;
			}
		}

		if (msg.writeToStream(mOutStream, mStrBuf, mByteBuf, mWaitReplyMsgList)) {
			boolean removed;
			Log.d(TAG, "----------Message " + msg);
			synchronized (mOutMsgList) {
				// Can be false if closeResource or sendFileData removed the message during the
				// write; then no cache entry, status marker or onRemoved follows.
				removed = mOutMsgList.remove(msg);
				LastReplyMsg lastMsg;
				FileDataMsg fileMsg = msg.castDataMsg();
				if (removed && fileMsg != null
						&& fileMsg.mType.equals("Photo")) {
					ServerUtil.assertResult(mRemoteCachedPhoto.size() <= AShareProtocol.CACHE_SIZE);
					mRemoteCachedPhoto.add(fileMsg.mFileName);
					dumpRemoteCachedPhotoLocked("After send data");
				}

				// A LastReplyMsg is queued behind the sent message; when its reply arrives,
				// inputRun reports STATUS_GET_REPLY for the original message.
				if (removed && msg.needStatusCallback()) {
					lastMsg = new LastReplyMsg(msg);
					mOutMsgList.add(lastMsg);
					mOutMsgList.notifyAll();
				}
			}
			if (removed) {
				msg.onRemoved();
			}
		}
	}

	/**
	 * Returns when the stream yields no header, or when a reply arrives with nothing waiting.
	 * Either way the thread ends and the connection closes. Upload reports bypass the wait list. A
	 * REPLY header marks a reply. Anything else is an Event or Send request.
	 */
	void inputRun() throws Exception {
		byte[] byteBuf = new byte[8192];
		while (true) {
			AShareRequest req = AShareRequest.parseRequest(mInStream, byteBuf);
			if (req == null) {
				return;
			}
			Log.d(TAG, "~~~~~inputRun(), request :  " + req);
			int replyCode = req.getInt("REPLY", -1);

			String action = req.getString("ExtraAction");
			if ("Upload".equals(action)) {
				AShareClient.getInstance().sendUploadState(req);
				continue;
			}

			if (replyCode != -1) {
				Log.e(TAG, "----1----");
				synchronized (mWaitReplyMsgList) {
					if (mWaitReplyMsgList.size() == 0) {
						Log.e(TAG, "----2----");
						Log.e(TAG, "~~~~~~mWaitReplyMsgList.size=0,request="
								+ req);
						return;
					}
					// Oldest waiting entry first, matching the order the messages were written.
					BaseMsg waitMsg = mWaitReplyMsgList.remove(0);
					waitMsg.onReply(req, mInStream, byteBuf);
					if (waitMsg instanceof LastReplyMsg) {// last of series
						Log.e(TAG, "----3----");
						LastReplyMsg lastMsg = (LastReplyMsg) waitMsg;
						AShareClient.getInstance().sendMsgStatus(
								AShareCallback.STATUS_GET_REPLY,
								lastMsg.mAttachedMsg, req);
					} else {
						ActionMsg actionMsg = waitMsg.castActionMsg();
						if (actionMsg != null) {
							Log.e(TAG, "----4----");
							// a 404 reply to ShowCache is not reported
							if (replyCode != 404
									|| !"ShowCache".equals(actionMsg.mAction)) {
								if (actionMsg.mAction == "ServState") {
									Log.e(TAG, "----4b----");
									ServerState state = new ServerState(req);
									AShareClient.getInstance().sendServerState(state);
									action = req.getString("ExtraAction");
								} else {
									Log.e(TAG, "----4c----");
									AShareClient.getInstance()
											.sendMediaReportEvent(req);
								}
							}

						}
					}
				}
				continue;
			}
			Log.e(TAG, "----5----");
			String reqType = req.getString("REQ", "");
			if (reqType.equals("Event")) {
				Log.e(TAG, "----6----");
				if (req.getString("Event").equals("ServState")) {
					ServerState state = new ServerState(req);
					AShareClient.getInstance().sendServerState(state);
				} else {
					Log.e(TAG, "----7----");
					AShareClient.getInstance().sendMediaReportEvent(req);
				}
			} else if (reqType.equals("Send")) {
				Log.e(TAG, "----8----");
				if (req.getString("Type").equals("Apps")) {
					// The icon bytes follow the header on the same stream and must be read before
					// the next parseRequest.
					Bitmap bitmap = getAppIcon(req, mInStream, byteBuf);
					AShareClient.getInstance().sendAppInfo(req, bitmap);

				}
			}
		}
	}

	/**
	 * Reads exactly FileLen bytes in chunks no larger than buf and decodes them as ARGB_8888.
	 * Returns null if FileLen is not positive, a read returns no data first, or decoding fails.
	 * Example: FileLen 20000 with an 8192-byte buffer reads 8192, 8192, then 3616.
	 */
	private Bitmap getAppIcon(AShareRequest req, InputStream input, byte[] buf) {
		int totalLen = req.getInt("FileLen", 0);
		ByteArrayInOutStream os = null;
		Bitmap appBitmap = null;
		byte[] datas;
		int len;
		int readLen;
		if (totalLen > 0) {
			os = new ByteArrayInOutStream();
			try {
				while (totalLen > 0) {
					readLen = Math.min(totalLen, buf.length);
					len = input.read(buf, 0, readLen);
					if (len > 0) {
						try {
							os.write(buf, 0, len);
						} catch (Exception e) {
						}
						totalLen -= len;
					} else {
						Log.i(TAG,"------------> read len error = 0");
						return null;
					}
				}
				datas = os.toByteArray();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				appBitmap = BitmapFactory.decodeByteArray(datas, 0,datas.length, opts);
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return appBitmap;
	}

	/**
	 * Closing the streams and socket unblocks both threads' reads and writes, so they exit and
	 * call end().
	 */
	public void askExit() {
		Log.e(TAG, "~~~~~askExit ...");
		closeResource();
	}

	/**
	 * The mStopped check under the lock makes repeat calls return at once. Every queued message is
	 * reported removed, and notifyAll wakes any waiter. Streams are closed outside the lock, and
	 * close errors are ignored.
	 */
	private void closeResource() {
		synchronized (mOutMsgList) {
			if (mStopped) {
				return;
			}

			mStopped = true;
			for (BaseMsg msg : mOutMsgList) {

				msgRemoved(msg);
			}
			mOutMsgList.clear();
			mOutMsgList.notifyAll();
			mRemoteCachedPhoto.clear();
		}
		synchronized (mWaitReplyMsgList) {
			mWaitReplyMsgList.clear();
		}
		try {
			if (mOutStream != null) {
				mOutStream.close();
			}
		} catch (IOException e) {

		}
		try {
			if (mInStream != null) {
				mInStream.close();
			}
		} catch (IOException e) {

		}
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {

		}
	}

	/**
	 * Both threads call this, so mEndCalled, checked under the lock, makes serverClosed fire once.
	 */
	void end() {
		closeResource();
		synchronized (mOutMsgList) {
			if (!mEndCalled) {
				Log.d(TAG, "server connection closed.");
				AShareClient.getInstance().serverClosed(this, true, true);
				mEndCalled = true;
			}
		}
	}

	/**
	 * Only the output thread starts here; it starts the input thread itself once connected.
	 */
	void start() {
		new OutThread().start();
	}

}
