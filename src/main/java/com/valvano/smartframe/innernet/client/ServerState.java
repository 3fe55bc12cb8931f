/*
 * Holds one snapshot of player state: version numbers, volume, scale mode, media type, play
 * status, position, duration and file name. The snapshot is read from an AShareRequest through
 * fromReply and written back as "Key:value" lines by toReplyString, which toString also uses.
 */
package com.valvano.smartframe.innernet.client;

public final class ServerState {

	public int version;

	/** Airshare Apk version code */
	public int airshareApkVersion;

	/** 播放器的音量大小 */
	public int volume;
	
	/** 画面显示的缩放比例 */
	public int scaleMode;
	
	/** 媒体类型 */
	public int mediaType;
	
	/** 播放状态 */
	public int playStatus;
	
	/** 当前的播放秒数 */
	public int playPos;
	
	/** 媒体文件的时长 */
	public int duration;
	
	/** 文件名*/
	public String playFile;
	

	@Override
	public String toString() {
		return toReplyString();
	}
	
	public ServerState(){
	}

	ServerState(AShareRequest req) {
		fromReply(req);
	}

	String toReplyString() {
		// Writes one "Key:value\n" line per field in a fixed order. For example, volume 100 gives
		// "Volume:100\n".
		StringBuffer sb = new StringBuffer(256);

		sb.append("Version:");
		sb.append(version);
		sb.append('\n');
		
		sb.append("AirshareApkVersion:");
		sb.append(airshareApkVersion);
		sb.append('\n');

		sb.append("Volume:");
		sb.append(volume);
		sb.append('\n');
		
		sb.append("ScaleMode:");
		sb.append(scaleMode);
		sb.append('\n');
		
		sb.append("MediaType:");
		sb.append(mediaType);
		sb.append('\n');
		
		sb.append("PlayStatus:");
		sb.append(playStatus);
		sb.append('\n');

		sb.append("PlayPos:");
		sb.append(playPos);
		sb.append('\n');
		
		sb.append("Duration:");
		sb.append(duration);
		sb.append('\n');

		// PlayFile is the only optional line. It is left out entirely when playFile is null, not
		// written as an empty value.
		if(playFile!=null){
			sb.append("PlayFile:");
			sb.append(playFile);
			sb.append('\n');
		}
		return sb.toString();
	}

	void fromReply(AShareRequest req) {
		version = req.getInt("Version", 0);
		airshareApkVersion = req.getInt("AirshareApkVersion", 0);
		// Volume is the only field whose default is not 0. A reply without a Volume key reads as
		// 100.
		volume = req.getInt("Volume", 100);
		scaleMode = req.getInt("ScaleMode", 0);
		mediaType = req.getInt("MediaType", 0);
		playStatus = req.getInt("PlayStatus", 0);
		playPos = req.getInt("PlayPos", 0);
		duration = req.getInt("Duration", 0);

		// playFile takes whatever getString returns with no default, so toReplyString may later
		// drop its line.
		playFile = req.getString("PlayFile");
	}
}
