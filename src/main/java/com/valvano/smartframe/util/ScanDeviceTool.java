/*
 * Finds hosts on the device's local network and reports whether any of them accepts TCP
 * connections on port 8862. scan() resets the shared state and then works on a new thread. That
 * thread reads the device's IPv4 address, cuts it to the prefix up to the last dot, and queues one
 * ping task per last octet from 2 to 254. A task that gets a ping reply calls tryConnect, which
 * sets the shared success flag when the socket opens. Once a second the scan thread checks the
 * pool, and when no task is active it posts a failure or found dialog through mHandler.
 */
package com.valvano.smartframe.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.valvano.smartframe.view.BaseDialogBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.util.InetAddressUtils;

public class ScanDeviceTool {

	private static final String TAG = ScanDeviceTool.class.getSimpleName();

	/**
	 * Port that tryConnect opens on each host that answered ping.
	 */
	private static final int SERVERPORT = 8862;

	/**
	 * new Handler() binds to the Looper of the thread that first calls getInstance, so posted
	 * toasts and dialogs run on that thread, and construction fails on a thread without a Looper.
	 */
	Handler mHandler = new Handler();
	private static ScanDeviceTool instance = null;
	/**
	 * Overwritten on every getInstance call, so the result dialogs use the context passed most
	 * recently.
	 */
	static Context mContext;

	private String mPing = "ping -c 2 -w 2 ";// -c 是发包次数 -w 是超时时间

	private String mAddressPrefix;// 本地IP地址前缀

	/**
	 * Filled by getLocAddress on the scan thread; each ping task compares its address against it
	 * to skip the device itself.
	 */
	private String mDevAddress;// 不用扫描的ip地址

	/**
	 * 存储扫描设备IP地址
	 */
	private List<String> mIpList = Collections.synchronizedList(new ArrayList<>());

	private ScanDeviceTool() {

	}

	Runtime mRun = Runtime.getRuntime(); // 获取当前运行环境，来执行ping，相当于windows的cmd

	/**
	 * Double-checked locking creates the instance once; the context is stored before the check,
	 * even when an instance already exists.
	 */
	public static ScanDeviceTool getInstance(Context context) {
		mContext = context;
		if (instance == null) {
			synchronized (ScanDeviceTool.class) {
				if (instance == null) {
					instance = new ScanDeviceTool();
				}
			}
		}
		return instance;
	}

	private static final int CORE_POOL_SIZE = 20;
	private static final int MAX_IMUM_POOL_SIZE = 1000;

	/**
	 * With 20 core threads and a queue of 20, tasks beyond 40 start extra threads up to 1000, so
	 * all 253 ping tasks run without rejection; extra threads end after 2 seconds idle. scan()
	 * makes it.
	 */
	private ThreadPoolExecutor mExecutor;

	/**
	 * Written by tryConnect from pool threads and read by the polling loop to choose which dialog
	 * to show; scan() clears it first.
	 */
	boolean success = false;

	/**
	 * 每次扫描都把ping任务交给线程池处理，之后以1秒的间隙轮询查看任务是否完成
	 */
	public void scan() {
		success = false;
		mIpList.clear();
		if (mExecutor == null || mExecutor.isShutdown()) {// first scan, or destory() ended the pool
			mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_IMUM_POOL_SIZE, 2000, TimeUnit.MILLISECONDS,
					new ArrayBlockingQueue<>(20));
		}

		// Address lookup, task submission and polling all run here, so scan() returns without
		// waiting for results.
		new Thread() {

			@Override
			public void run() {
				mDevAddress = getLocAddress();
				mAddressPrefix = getAddressPrefix(mDevAddress);
				Log.d(TAG, "\u5f00\u59cb\u626b\u63cf\u8bbe\u5907,\u672c\u673aIp\u4e3a\uff1a" + mDevAddress);
				// getAddressPrefix returns null when no IPv4 address was found; the scan then ends
				// with a log line and no dialog.
				if (TextUtils.isEmpty(mAddressPrefix)) {
					Log.e(TAG, "\u626b\u63cf\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5wifi\u7f51\u7edc");
					return;
				}

				for (int i = 2; i < 255; i++) {// 创建线程池ping地址
					final int j = i;
					Runnable mScan = new Runnable() {// 创建一个Runnable线程
						@Override
						public void run() {
							String ping = mPing + mAddressPrefix + j;
							final String ip = mAddressPrefix + j;

							if (mDevAddress.equals(ip)) {
								return;
							}

							Process p = null;
							try {
								p = Runtime.getRuntime().exec(ping);
								// 运行网络命令
								int status = p.waitFor();// 0代表成功
								// A non-zero status, such as no reply within the timeout, leaves
								// the host out of mIpList and skips tryConnect.
								if (status == 0) {
									Log.e(TAG, "\u626b\u63cf\u6210\u529f,Ip\u5730\u5740\u4e3a\uff1a" + ip);
									// success is set only inside tryConnect when the TCP connection
									// opens, so a host that answers ping but not the port leaves
									// it false.
									tryConnect(ip, "");
									mIpList.add(ip);
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (InterruptedException e) {
								Log.e(TAG, "\u626b\u63cf\u5f02\u5e38" + e.toString());
							} finally {
								if (p != null) {
									p.destroy();
									p.exitValue();
								}
							}
						}

					};
					mExecutor.execute(mScan);
				}

				// 启动循环,判断线程池中是否有活跃线程
				while (true) {
					try {
						Log.e(TAG, "....... \u7b49\u5f85\u7ebf\u7a0b\u6c60\u5b8c\u6210," + mExecutor.getActiveCount()); // 打印出活动线程数目
						// Once no pool thread is running a task, exactly one dialog is posted,
						// chosen by success, and the loop breaks.
						if (mExecutor.getActiveCount() == 0) {
							if (!success) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Utils.showToast("=======\u67e5\u627e\u76f8\u6846\u5931\u8d25");
										new BaseDialogBuilder(mContext).setTitle("\u67e5\u627e\u76f8\u6846\u5931\u8d25").create().show();
									}
								});
							} else {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										new BaseDialogBuilder(mContext).setTitle("\u627e\u5230\u76f8\u6846").create().show();
									}
								});
							}
							Log.e(TAG, "----\u626b\u63cf\u7ed3\u675f,\u603b\u5171\u6210\u529f\u626b\u63cf\u5230" + mIpList.size() + "\u4e2a\u8bbe\u5907.");
							Log.e(TAG, "----\u626b\u63cf\u7ed3\u675f");
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * shutdownNow interrupts running pings; the next scan() starts a new executor.
	 */
	public void destory() {
		if (mExecutor != null)
			mExecutor.shutdownNow();
	}

	/**
	 * 获取本地IP地址
	 *
	 * @return
	 */
	private String getLocAddress() {
		String ipaddress = "";
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			// 遍历所用的网络接口
			while (en.hasMoreElements()) {
				NetworkInterface nif = en.nextElement();
				// 得到每一个网络接口绑定的所有IP
				Enumeration<InetAddress> inet = nif.getInetAddresses();
				// 遍历每一个接口绑定的所有IP
				while (inet.hasMoreElements()) {
					InetAddress ip = inet.nextElement();
					// Each match overwrites the previous one, so the last qualifying address in
					// enumeration order is returned.
					if (!ip.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip.getHostAddress())) {
						ipaddress = ip.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.e("", "\u83b7\u53d6\u672c\u5730ip\u5730\u5740\u5931\u8d25");
			e.printStackTrace();
		}
		Log.i(TAG, "\u672c\u673aIP:" + ipaddress);
		return ipaddress;

	}

	/**
	 * 得到前缀ip
	 *
	 * @param ip
	 * @return
	 */
	private String getAddressPrefix(String ip) {
		// Keeps everything up to and including the last dot, so a.b.c.d becomes a.b.c. and each
		// task appends its last octet.
		if (!ip.equals("")) {
			int pos = ip.lastIndexOf(".");
			return ip.substring(0, pos + 1);
		}
		return null;
	}

	/**
	 * 尝试与设备建立socket连接
	 */
	public String tryConnect(final String ip, final String info) {
		// Returns null in every path; the outcome shows only through success, the toast and the
		// log.
		Socket socket = null;
		try {
			Log.e(TAG, "++++++  \u5c1d\u8bd5\u521b\u5efasocket, ip=" + ip);

			// The constructor connects before returning, so any failure to reach the port lands in
			// the catch and success stays unchanged.
			socket = new Socket(ip, SERVERPORT);
			socket.setSoTimeout(10);
			socket.setTcpNoDelay(true);
			success = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Utils.showToast("=socket\u521b\u5efa\u6210\u529f, ip=" + ip);
				}
			});
			Log.e(TAG, "===========socket\u521b\u5efa\u6210\u529f, socket=" + socket + ",ip=" + ip);
			return null;
		} catch (Exception e) {
			Log.e(TAG, "XXXXX \u521b\u5efasocket\u5f02\u5e38, serverport=" + SERVERPORT + ",ip=" + ip);
			e.printStackTrace();
			return null;
		} finally {
			// The connection is closed as soon as it is made; it only tests that the port accepts.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
