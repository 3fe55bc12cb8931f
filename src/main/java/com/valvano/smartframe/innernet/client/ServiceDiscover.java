/*
 * Finds servers of one type. scan starts the base thread and queues five Discover broadcasts that
 * carry mType. Replies with the same Type and Action "Event" are passed to the listener together
 * with the sender's address.
 */
package com.valvano.smartframe.innernet.client;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;

class ServiceDiscover extends ServiceBase {

	private String mType;

	private Listener mListener;
	 private ArrayList<String> frameList= new ArrayList<String>();

	public ServiceDiscover(String type) {
		mType = type;
	}

	public void setContext(Context ctx) {
		mContext=ctx;
	}
	
	
	public void setListener(Listener l) {
		mListener = l;
	}

	public void scan() {
		super.start();
		// Calling scan again resets the count to five more broadcasts. It does not add to the
		// count already pending.
		super.wakeupSend(5);
	}

	@Override
	protected void onSend() {
		// Builds the body "Action:Discover\nType:<type>", with no trailing newline.
		StringBuffer sb = new StringBuffer();
		sb.append("Action");
		sb.append(":");
		sb.append("Discover");
		sb.append("\n");

		sb.append("Type");
		sb.append(":");
		sb.append(mType);

		String content = sb.toString();
		super.output(content);
	}

	@Override
	protected void onReceive(ServiceMessage msg, InetAddress remoteAddr) {
		String value = msg.getString("Type");
		if(!mType.equals(value)){
			return;
		}
		
		value = msg.getString("Action");
		if (!"Event".equals(value)) {
			return;
		}
		
		Log.e(TAG, "------1------onReceive:,mListener="+mListener);
		// Copies the listener to a local first, so a concurrent setListener(null) cannot null it
		// between the check and the call.
		Listener listener = mListener;
		if (listener != null) {
			listener.onServerMessage(msg, remoteAddr);
		}
	}

	interface Listener {
		void onServerMessage(ServiceMessage msg, InetAddress remoteAddr);
	}
}
