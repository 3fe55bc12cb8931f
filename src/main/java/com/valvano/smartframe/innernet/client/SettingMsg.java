package com.valvano.smartframe.innernet.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

class SettingMsg extends ActionMsg {
	public String mData;
 
public SettingMsg(String mAction,String mData)
{
	 this.mAction = mAction;
	 this.mData=mData;
}
 
public boolean writeToStream(OutputStream os, StringBuffer tmpstr, byte[] buffer,LinkedList<BaseMsg> pending) throws IOException {
	tmpstr.setLength(0);
	tmpstr.append("SeqId:");
	tmpstr.append(mSeqId);
	tmpstr.append("\n");
	tmpstr.append("REQ:ACTION");
	tmpstr.append("\n");
	tmpstr.append("Action:");
	tmpstr.append(mAction);
	tmpstr.append("\n");
	tmpstr.append("Data:");
	tmpstr.append(mData);
	tmpstr.append("\n");
	tmpstr.append("\n");
	
	String request=tmpstr.toString();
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
