/*
 * Base listener whose methods all do nothing, returning null where a value is expected, so a
 * subclass overrides only the events it needs; the constants are the server-change states and
 * message status codes passed to these callbacks.
 */
package com.valvano.smartframe.innernet.client;

import android.graphics.Bitmap;

public class AShareCallback {
	public static final int DETECTED = 0, REMOVED = 1, CONNECTED = 2,
			CLOSED = 3;

	public static final int STATUS_DISCARD = 1, STATUS_GET_REPLY = 2;

	public void onServerChanged(String serverName, int state) {

	}

	public void onUploadReport(AShareRequest req) {

	}

	public void onMediaReport(AShareRequest req) {

	}

	public String getCurFocusSibling(int direction) {
		return null;
	}

	public void onMsgStatusReport(int status, BaseMsg msg, AShareRequest request) {
	}

	public void onServerState(ServerState state) {

	}
	public void onSendAppInfo(AShareRequest req, Bitmap bitmap) {

	}
}
