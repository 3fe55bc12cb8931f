/*
 * Formats an ACTION request from a stored action and data string, records the message in a shared
 * pending list, then writes the request as UTF-8 to a stream.
 */
package com.valvano.smartframe.innernet.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

class SettingMsg extends ActionMsg {
	public String mData;
 
public SettingMsg(String action,String data)
{
	 this.mAction = action;
	 this.mData=data;
}
 
/**
 * The caller's content buffer is cleared and reused, each field ends in a newline and an empty
 * line ends the request. For example, "SeqId:5", "REQ:ACTION", "Action:a", "Data:d" and then a
 * blank line. The message joins pending, under that list's lock, before any bytes are written, and
 * true is returned unless the write throws.
 */
public boolean writeToStream(OutputStream os, StringBuffer content, byte[] buffer,LinkedList<BaseMsg> pending) throws IOException {
	content.setLength(0);
	content.append("SeqId:");
	content.append(mSeqId);
	content.append("\n");
	content.append("REQ:ACTION");
	content.append("\n");
	content.append("Action:");
	content.append(mAction);
	content.append("\n");
	content.append("Data:");
	content.append(mData);
	content.append("\n");
	content.append("\n");
	
	String request=content.toString();
	synchronized (pending) {
        pending.add(this);
    }
	byte[] bytes = request.getBytes("UTF-8");
	os.write(bytes);
	return true;
    
}

@Override
public String toString() {
	return "SettingMsg [mData=" + mData + ", mFileName=" + mFileName + ", mType=" + mType 
			+ ", mAction=" + mAction+ ", mValue=" + mValue + ", mExtra=" + mExtra 
			+ ", mFileLen=" + mFileLen + ", mHost=" + mHost 
			+ ", mSeqId=" + mSeqId+ ", mFlags=" + mFlags 
			+ "]";
}

}
