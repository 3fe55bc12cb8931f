/*
 * Holds the fields of one UDP message, an id, a peer address and port, an action, a type and an
 * extra value, and renders them as newline-separated UTF-8 text for sending.
 */
package com.valvano.smartframe.innernet.client;

import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

public class UdpPacketData implements Serializable{

	private long id;
	private InetAddress addr;
	private int port;
	private String Action;
	private byte[] data;
	private String type;
	private String extra;
	
	public UdpPacketData(long id,InetAddress addr,int port,String Action,String type,String extra){
		this.id = id;
		this.addr = addr;
		this.port = port;
		this.Action = Action;
		this.type = type;
		this.extra = extra;
	}
	
	public long getId() {
		return id;
	}
	
	public InetAddress getAddr() {
		return addr;
	}

	public int getPort() {
		return port;
	}

	public String getAction() {
		return Action;
	}

	/**
	 * The text is built again on each call. Id and Action are always present, Type only when
	 * Action is "Discover", and Extra only if it is non-empty. For example, id 7, "Discover" and
	 * type T give "Id:7\nAction:Discover\nType:T\n". Null is returned only if UTF-8 encoding
	 * fails.
	 */
	public byte[] getData() {
		StringBuilder b=new StringBuilder();  
        b.append("Id:").append(id).append("\n");
        b.append("Action:").append(Action).append("\n");
        if("Discover".equals(Action)){
        	b.append("Type:").append(type).append("\n");
        }
        if(!TextUtils.isEmpty(extra)){
        	b.append("Extra:").append(extra).append("\n");
        }
        
        try {
			return b.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return null;
	}
	
}
