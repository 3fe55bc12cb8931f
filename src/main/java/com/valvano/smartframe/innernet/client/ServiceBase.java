/*
 * Runs a UDP broadcast service on its own thread. run opens a socket on AShareProtocol.PORT and
 * starts a second thread for inputRun, then sends in paced rounds. wakeupSend sets how many rounds
 * are left, and each round calls the subclass's onSend, which broadcasts through output. The
 * receiver thread turns each datagram into a ServiceMessage and passes it to onReceive. mSend,
 * mSocket and the stop flag are shared through this object's monitor, and closeSocket stops both
 * loops and wakes any waiters.
 */
package com.valvano.smartframe.innernet.client;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

abstract class ServiceBase extends Thread {

	protected static final boolean DEBUG = true;

	protected static final String TAG = "ServiceBase";
	/**
	 * Udp Message MAX Size
	 */
	private static final int MAX_MSG_LENGTH = 1024;

	/**
	 * Context
	 */
	protected Context mContext;

	/**
	 * Thread stop flag
	 */
	protected volatile boolean mStop;

	/** Thread starting */
	protected boolean mStart;
	/**
	 * Number of discover messages still to send
	 */
	protected int mSend;


	private boolean proguardCheck = true;

	/**
	 * UDP socket
	 */
	private volatile DatagramSocket mSocket;

	/**
	 * Broadcast address
	 */
	private InetAddress mBcastAddr;


	protected ServiceBase() {
		if (DEBUG) {
			proguardCheck = false;
			Log.d("proguard check", "******************" + getClass().getName()
					+ "******************");
		}
	}

	@Override
	public void start() {
		mStop = false;

		synchronized (this) {

			if (!mStart) {
				mStart = true;
				super.start();
			}
		}
	}

	@Override
	public void run() {
		Log.e(TAG, "--------run(), mStop=" + mStop);
		try {
			// The socket is created before the receiver thread starts, so that thread finds
			// mSocket already set.
			createSocket();

			// open a input runnable
			new Thread() {
				@Override
				public void run() {
					inputRun();
				}
			}.start();

			while (!mStop) {
				// wait discover
				synchronized (this) {
					// Blocks until wakeupSend gives a positive count or closeSocket sets mStop.
					// After wakeupSend(5), onSend runs five times, about 1.5 s apart.
					while (!mStop && mSend <= 0) {
						try {
							wait();
						} catch (InterruptedException ex) {
						}
					}

					if (mStop) {
						break;
					}

					mSend--;
				}

				// notify send
				onSend();

				try {
					Thread.sleep(1500);
				} catch (InterruptedException ex) {
				}
			}
		} catch (IOException ex) {
			if (DEBUG) {
				Log.w(TAG, "IOExcepton:", ex);
			}
		}
	}

	/**
	 * Send message
	 */
	void wakeupSend(int send) {
		synchronized (this) {
			mSend = send;
			notifyAll();
		}
	}

	/**
	 * wait socket null
	 */
	void waitSocketCreate() {
		synchronized (this) {
			while (!mStop && mSocket == null) {
				Log.d("ServiceBase", "Wait create socket");
				try {
					wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Encodes msg as UTF-8 and sends it to the broadcast address on the protocol port. It
	 * recreates the socket if closeSocket has cleared it. Any failure is logged and the message is
	 * dropped.
	 */
	final void output(String msg) {
		Log.e(TAG, "-----------send msg "+msg+",address=:"+mBcastAddr);
		try {
			byte[] buf = msg.getBytes("UTF-8");
			DatagramPacket pack;
			pack = new DatagramPacket(buf, buf.length, mBcastAddr,
					AShareProtocol.PORT);
			if (mSocket == null) {
				createSocket();

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}

			if (mSocket != null) {
				if (DEBUG) {
					Log.d("ServiceBase", "socket send");
				}
				mSocket.send(pack);
			}
		} catch (Exception e) {
			Log.d("ServiceBase", "Send error:", e);
		}
	}

	/**
	 * read message
	 */
	protected void inputRun() {
		DatagramPacket packet = null;
		byte buffer[] = new byte[MAX_MSG_LENGTH];

		packet = new DatagramPacket(buffer, buffer.length);
		Log.d("ServiceBase", " inputRun mStop  " + mStop);
		// get input from server
		while (!mStop) {
			Log.d("ServiceBase", "  准备接收UDP数据");
			// receive shrinks the packet's length to the last datagram's size, so the full buffer
			// length is restored before each call.
			packet.setLength(MAX_MSG_LENGTH);
			WifiManager.MulticastLock multicastLock=null;
			// The Wi-Fi multicast lock is held only around each single receive, and the finally
			// block releases it. Without a context, receive runs without the lock.
			if (mContext != null) {
				WifiManager manager = (WifiManager) mContext
						.getSystemService(Context.WIFI_SERVICE);
				 multicastLock = manager
						.createMulticastLock("multicast.airshare");
				multicastLock.acquire();
				Log.d("ServiceBase", "  创建  multicastLock " + multicastLock);
			}
			try {
				mSocket.receive(packet);
				Log.d("ServiceBase", "  receive length" + packet.getLength());

			} catch (Exception ex) {
				if (DEBUG) {
					Log.d("ServiceBase", "Exception:" + ex.toString());
				}
				// A failed receive, such as on a socket closed by closeSocket, waits for a new
				// socket. The loop condition then checks mStop again.
				waitSocketCreate();
				continue;
			}finally{
				
				if (multicastLock != null) {
					multicastLock.release();
				}
				Log.d("ServiceBase", " 释放 multicastLock  " + multicastLock);
			}

			// content stays null if UTF-8 decoding is unavailable. parseMessage then returns null,
			// and the text is logged as an unknown message.
			String content = null;
			try {
				int length = packet.getLength();
				byte[] data = packet.getData();
				content = new String(data, 0, length, "UTF-8");
				Log.d("ServiceBase", "  收到 content "+content);

			} catch (UnsupportedEncodingException ex) {
				Log.d("ServiceBase", " UnsupportedEncodingException : "+ex.toString());
			}

			try {
				ServiceMessage m = ServiceMessage.parseMessage(content);
				if (m != null) {
					// The sender's address goes along with the message so that the subclass can
					// reply to or identify the remote side.
					onReceive(m, packet.getAddress());
					Log.d("ServiceBase", " 收到 ServiceMessage  "+m );
					continue;
				} else {
					if (DEBUG) {
						Log.d("ServiceBase", "Recv unknown message:" + content);
					}
				}

			} catch (Exception ex) {
				if (DEBUG) {
					Log.d("ServiceBase", "Recv error", ex);
				}
				// sleep delay
				try {
					// A failure in parsing or in onReceive pauses receiving for one second before
					// the next datagram.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void createSocket() throws IOException {
		DatagramSocket socket = null;

		socket = new DatagramSocket(AShareProtocol.PORT);
		socket.setBroadcast(true);

		// Uses the first element of getBroadcast as the send address. If no address is found, it
		// falls back to the limited broadcast address 255.255.255.255.
		Object[] broadcast = ServerUtil.getBroadcast();
		if (broadcast == null) {
			if (DEBUG) {
				Log.d("ServiceBase", "Can not find bcast address");
			}
			mBcastAddr = InetAddress.getByName("255.255.255.255");
		} else {
			mBcastAddr = (InetAddress) broadcast[0];
			if (DEBUG) {
				Log.d("ServiceBase", "Bind to " + mBcastAddr);
			}
		}

		// The socket is published under the lock, and notifyAll releases any thread blocked in
		// waitSocketCreate.
		synchronized (this) {
			mSocket = socket;
			this.notifyAll();
		}
	}

	protected void closeSocket() {
		// mStop is set before the socket is closed, so that the exception a blocked receive then
		// throws leads to a clean exit and not a retry.
		mStop = true;
		synchronized (this) {
			if (mSocket != null) {
				try {
					try {
						if (mSocket instanceof MulticastSocket) {
							((MulticastSocket) this.mSocket)
									.leaveGroup(mBcastAddr);
						}
					} catch (SocketException e) {
					}
					this.mSocket.close();
				} catch (Exception ex) {

				}
				this.mSocket = null;
			}

			// Called even when there is no socket, so waits in run and waitSocketCreate wake up
			// and see mStop.
			notifyAll();
		}
	}

	/** on receive message */
	protected abstract void onReceive(ServiceMessage msg,
			InetAddress remoteAddr);

	/** on send message */
	protected abstract void onSend();
}
