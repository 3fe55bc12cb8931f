/*
 * Runs one background thread that binds a server socket on a system-chosen port and hands each
 * accepted connection to its own ProcThread worker. A worker parses one HTTP request and serves
 * the decoded path only if it is in offeredFiles. Images go out as a rotated, downsampled JPEG and
 * other files go out raw, starting at any byte offset the Range header asks for. Workers are kept
 * in mProcessThreads, and while streaming also in threadMap, keyed by the path without its first
 * character. This lets exit(String) stop one transfer and exit() close every worker and the
 * listening socket.
 */
package com.valvano.smartframe.innernet.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.valvano.smartframe.fliescan.FileMediaType;
import com.valvano.smartframe.util.ScanUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class StreamServer extends Thread{
    private static final String TAG="StreamServer";
    
    /**
     * Keeps Thread.start from running twice on the same instance, which would throw
     * IllegalThreadStateException.
     */
    private boolean 				mStarted;
    private ServerSocket 			mStreamSocket;
    /**
     * Stays 0 until run() has bound the socket, so getNetworkInfo reports port 0 before that.
     */
    private int AirShareStreamPort=0;
    
    private final LinkedList<ProcThread> 	mProcessThreads = new LinkedList<ProcThread>();
    
    
	static StreamServer 		sServer;
	public static Map<String, ProcThread> threadMap = Collections.synchronizedMap(new HashMap<String, ProcThread>());
	// Paths named in AShareClient.uploadFile; only these are served.
	static final Set<String> offeredFiles = Collections.synchronizedSet(new HashSet<String>());
    
    private StreamServer(){
		Log.d(TAG,"StreamServer Created");
	}
    
	/**
	 * exit() clears sServer, so the next call here builds a fresh, unstarted server thread.
	 */
	public static StreamServer instance(){
		if(sServer == null){
			sServer = new StreamServer();
		}
		return sServer;
	}
	
    public void start(){
		if(!mStarted){
			super.start();
			mStarted = true;
		}
	}

     /**
      * Called by each worker as it ends, and notifies any thread waiting on the list.
      */
     void removeProcessThread(StreamServer.ProcThread t) {
        synchronized (mProcessThreads) {
            mProcessThreads.remove(t);
            mProcessThreads.notifyAll();
        }
    }
     
     void addProcessThread(StreamServer.ProcThread t) {
		synchronized (mProcessThreads) {
			mProcessThreads.addFirst(t);
		}
	}
	
	
    @Override
	public void run() {
    	 int index=0;
			// Binding takes the same lock that exit() holds while closing the socket. Port 0 lets
			// the system choose a free port, which is stored for getNetworkInfo.
			synchronized (this) {
				try {
					mStreamSocket = new ServerSocket();
					mStreamSocket.bind(new InetSocketAddress(0));
					AirShareStreamPort= mStreamSocket.getLocalPort();
				} catch (IOException e) {
					Log.w(TAG, "Init Stream ServerSocket Error :" + e.toString());
					return;
				}
			}
			Log.d(TAG, "Inited Stream Server at " + mStreamSocket.toString());

			// exit() closes and nulls the socket, which makes accept() throw, and the catch then
			// breaks out. Any other accept error is logged and the loop keeps listening.
			while (mStreamSocket != null) {
				try {
					Socket client =mStreamSocket.accept();
					// index numbers the workers from 1 and is used only in each worker's log tag.
					index++;
					StreamServer.ProcThread t = new StreamServer.ProcThread(this,client,index);
					t.start();
					addProcessThread(t);
					
				} catch (IOException e) {
					if (mStreamSocket == null || mStreamSocket.isClosed()) {
						break;
					} else {
						Log.w(TAG, "Socket accept error:" + e.toString());
					}
				}
			}
		}
    
    /**
     * The key must have the threadMap form, which is the path without its first character.
     * forceStop only sets a flag, so the copy loop stops after its current chunk. This worker's
     * socket is closed later by its own run().
     */
    public void exit(String fileName) {
		StreamServer.ProcThread t = null;
		synchronized (mProcessThreads) {
			Log.d(TAG, "  fileName " + fileName);
			if (threadMap.containsKey(fileName)) {
				t = threadMap.get(fileName);
				Log.d(TAG, "  t " + t);
			}
			if (t != null) {
				Log.d(TAG, "  exit t " + t);
				t.forceStop();
				mProcessThreads.remove(t);
			}
		}
	}
    
    /**
     * askExit closes each worker's streams, which ends its reads or writes with an exception.
     * Closing the listening socket then makes accept() fail so run() returns. Clearing sServer
     * lets instance() build a new server.
     */
    public void exit() {
		synchronized (mProcessThreads) {
			for (StreamServer.ProcThread t : mProcessThreads) {
				t.askExit();

			}
			mProcessThreads.clear();
			mProcessThreads.notifyAll();
		}
		synchronized (this) {
			if (mStreamSocket == null)
				return;
			try {
				if (mStreamSocket.isClosed() == false) {
					Log.d(TAG, "Stream Closing server socket");
					mStreamSocket.close();
				}
			} catch (Exception e) {
				Log.w(TAG, "Stream exit error:" + e.toString());
			} finally {
				mStreamSocket = null;
			}
		}
		sServer = null;
	}
    
    public String getNetworkInfo()
    {
    	// The port part is only valid once run() has bound the socket.
    	return ServerUtil.getLocalInet4Addr()+":"+AirShareStreamPort;
    }
    
   
    
    private class ProcThread extends Thread {
    	private StreamServer mServer;
		private final int BUF_SIZE=4096;
        /**
         * The same buffer serves request parsing and the copy loop, one after the other.
         */
        private final byte[] mTempBuffer = new byte[BUF_SIZE];
        private String TAG;
        private InputStream mInStream;
        private OutputStream mOutStream;
        private Socket mClient;
        /**
         * volatile so that a forceStop call from another thread is seen by the copy loop.
         */
        private volatile boolean isStop;
        
        /**
         * A failure to open the socket streams is only logged here.
         */
        ProcThread(StreamServer server,Socket client,int index) {
        	mClient = client;
        	mServer=server;
        	TAG = "StreamServerThread"+index;
        	try {
        		mInStream = new BufferedInputStream(mClient.getInputStream());
        		mOutStream = mClient.getOutputStream();
        		Log.d(TAG,"connection established");
        	} catch (IOException e) {
        		Log.d(TAG,"SocketException :" + e.toString());
        	}
        	Log.d(TAG, "ProcThread  ------>>>>");
        }
        
        public void forceStop() {
			isStop = true;
		}
        
	private String genDateHeader(){
        	// Uses English day and month names in GMT, in the "E, dd MMM yyyy HH:mm:ss" pattern,
        	// followed by " GMT".
        	SimpleDateFormat dateFormat= new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        	dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        	return "Date: " + dateFormat.format(new Date()) + " GMT";
	  
        }
        
        /**
         * With start=100 and total=1000 this writes "Content-Range: bytes 100-999/1000" and
         * Content-Length 900. With start 0 there is no Content-Range and Content-Length equals
         * total, so the 404 reply carries Content-Length 0.
         */
        private String buildHTTPResponse(int retcode,String retmsg,int start,int total,String payload,String mimetype){
        	StringBuffer response = new StringBuffer(256);
        	response.append("HTTP/1.1 ").append(retcode).append(" ").append(retmsg).append("\r\n");
        	response.append(genDateHeader()).append("\r\n");
        	
        	if (mimetype != null)
                response.append("Content-Type: ").append(mimetype).append("\r\n");
        	if (start != 0) {
        		response.append("Content-Range: bytes ")
        		.append(start).append("-")
        		.append(total - 1).append("/")
        		.append(total).append("\r\n");
        	}
        	response.append("Content-Length: ").append(total - start).append("\r\n");
        	response.append("Accept-Ranges: bytes").append("\r\n");
        	response.append("\r\n");
        	if (payload != null)
        		response.append(payload);
        	return response.toString();
        }
        
        public boolean dataRun() throws IOException{
        	
        	// If no request can be parsed, the method returns false without any reply and run()
        	// closes the connection.
        	HttpReq request =HttpReq.parseRequest(mInStream, mTempBuffer);
			if (request == null){
				return false;
			}
			String isUpload = request.headers.get("upload");
			Log.d(TAG, "HttpRequest :" + request.method + " "+ request.requestUri+ " "+ request.version+",isUpload"+isUpload);
			InputStream fin = null;
			String fileName=request.requestUri;
			
			

			try {
				// The one-argument decode uses the platform default charset and turns '+' as well
				// as %20 into spaces.
				fileName = URLDecoder.decode(fileName);
				// File.getPath drops repeated separators, so "/a//b.mp4" is checked as "/a/b.mp4".
				// A path not in offeredFiles gets a 404.
				if (!offeredFiles.contains(new File(fileName).getPath())) {
					throw new FileNotFoundException(fileName);
				}
				Log.e(TAG, " ======need to Download  fileName=" + fileName);
				// Opening here throws FileNotFoundException, and so a 404, for a missing or
				// unreadable file; the stream only yields a size for the log.
				FileInputStream ins = new FileInputStream(fileName);
				Log.e(TAG, "111111XXXXXXXXXXXX 压缩前的大小: length=" + ins.available());
				ins.close();
				// images are scaled and recompressed before sending
				boolean isImage = FileMediaType.getMediaType(fileName) == ScanUtil.LIST_IMAGE;
				if(isImage){
					fin = StreamServer.getImage(fileName);
					
				}else{
					// getVideoData returns null if the file cannot be opened, and then
					// fin.available() throws, which the catch below turns into a 404.
					fin = StreamServer.getVideoData(fileName);
				}
				Log.e(TAG, "2222222XXXXXXXXXXXX 压缩后的大小: length=" + fin.available());
				// The key drops the first character, so "/sdcard/a.mp4" is stored as
				// "sdcard/a.mp4", the form exit(String) looks up.
				threadMap.put(fileName.substring(1), ProcThread.this);
				Log.d(TAG, " add  fileName " + fileName.substring(1) + "   t " + ProcThread.this);

			} catch (Exception e) {
				Log.e(TAG, "fileName :" + fileName + " Not Found", e);
				String response = buildHTTPResponse(404, "File Not Found", 0, 0,null,null);
				mOutStream.write(response.getBytes("ASCII"));
				mOutStream.flush();
				return false;
			}

				// For an image this is the full length of the in-memory JPEG. For a file stream it
				// is what the stream reports as still readable.
				int fileSize = fin.available();
			int start = 0;
			// Only the digits between "bytes=" and the first '-' are used, so "bytes=500-999"
			// gives start 500 and the end is ignored. A header with no '-' makes substring throw,
			// which run() logs, and no reply is sent.
			String range =request.getHeader("Range");
			if (range != null) {
				String substring = range.substring(range.indexOf("bytes=") + "bytes=".length(), range.indexOf("-"));
								start = Integer.parseInt(substring);
				
				fin.skip(start);
			}
			// A non-zero start gives 206 with a Content-Range header. Every file, including
			// images, is labelled "video/binary".
			String response = buildHTTPResponse(start == 0 ? 200 : 206, "OK",
					start, fileSize, null, "video/binary");
			Log.d(TAG, "Http server response : \r\n" + response);
			mOutStream.write(response.getBytes("ASCII"));
			mOutStream.flush();
			
			int readBytes = 0;
			int wroteBytes = 0;
			// The file is copied in chunks of up to 4096 bytes until end of stream, a write error
			// or forceStop. A 10000-byte stream goes out as 4096, 4096 and 1808.
			while(isStop == false){
				readBytes = fin.read(mTempBuffer, 0, BUF_SIZE);
				if (readBytes == -1) {
					break;
				}
				try {
					mOutStream.write(mTempBuffer, 0, readBytes);
					wroteBytes += readBytes;
				} catch (Exception e) {
					Log.d(TAG, "Socket write exception : " + e);
					break;
				}
			}
			Log.d(TAG, "Socket Write File " + fileName + " Finished. Written "+ wroteBytes + "Bytes");
			Log.e(TAG, "()()()()()()()()() 文件下载完成,,, file=" + fileName);
			fin.close();
			// Removes the entry put in after the file was opened, using the same key form.
			threadMap.remove(fileName.substring(1));
			Log.d(TAG, " remove  fileName " + fileName.substring(1) + "   t " + ProcThread.this);
			return true;

        }

        /**
         * Whatever dataRun does, the streams are then closed and the worker removes itself from
         * the server's list.
         */
        public void run() {
			try {
				dataRun();
			} catch (IOException e) {
				// An IOException is logged only if the socket is still open. Errors caused by
				// askExit closing the streams from another thread are therefore not logged.
				if (mClient.isClosed() == false) {
					Log.w(TAG, "IOException:", e);
				}
			} catch (Exception e) {
				Log.w(TAG, "Exception:", e);
			}

			askExit();
			mServer.removeProcessThread(this);
        }

        /**
         * Closing a socket stream closes the socket as well. If the first close throws, the second
         * is skipped.
         */
        void askExit() {
        	try{
        		mInStream.close();
        		mOutStream.close();
        	}catch(Exception e){
        		Log.w(TAG,"Exception:", e);
        	}
        	Log.d(TAG, "ProcThread  <<<<------");
        }
        
	}
    
   // 获取视频的input流数据
    	public static InputStream getVideoData(String fileName){
    		// Returns null when the file cannot be opened.
    		FileInputStream fin = null;
    		try {
				fin = new FileInputStream(fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
    		return fin;
    	}
    	// 获取图片的数据流
    	public static InputStream getImage(String imgPath){
    		Matrix matrix = new Matrix();
    		int degree = 0;
    		BitmapFactory.Options options = new BitmapFactory.Options();

    		// The first decode reads only the dimensions into options and allocates no pixels.
    		options.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(imgPath, options);
    		options.inJustDecodeBounds = false;
    		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    		float rate = 0;
    		// A landscape image wider than 720 or a portrait image taller than 1280 is sampled by
    		// the floor of the ratio. For example, 4000x3000 gives 4000/720=5.55 and so
    		// inSampleSize 5. Square images and smaller ones use 1.
    		if(options.outWidth > options.outHeight && options.outWidth > 720){
    			rate = options.outWidth / 720f;
    			options.inSampleSize = rate > 0 ? (int)(rate) : 1;
    		}else if(options.outWidth < options.outHeight && options.outHeight > 1280){
    			rate = options.outHeight / 1280f;
    			options.inSampleSize = rate > 0 ? (int)(rate) : 1;
    		}else{
    			options.inSampleSize = 1;
    		}
    		
    		Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
    		
    		ExifInterface exifInterface = null;
			try {
				exifInterface = new ExifInterface(imgPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
    		if(exifInterface != null){
    			// Only the three plain rotations change degree. Flipped, transposed or undefined
    			// orientations leave it at 0.
    			int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);
    			switch (ori) {
    	            case ExifInterface.ORIENTATION_ROTATE_90:
    	                degree = 90;
    	                break;
    	            case ExifInterface.ORIENTATION_ROTATE_180:
    	                degree = 180;
    	                break;
    	            case ExifInterface.ORIENTATION_ROTATE_270:
    	                degree = 270;
    	                break;
    	            default:
    	                break;
    			}
    			Log.e(TAG, "~~~~~ execute(), ori="+ori);
    		}
    		matrix.postRotate(degree);
    		// Builds a new bitmap from the decoded one with the rotation applied, and filtering
    		// on.
    		bitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
    		return compressImage(bitmap);
    	}
    	
    	// 图片压缩
    	public static InputStream compressImage(Bitmap bitmap) {
            // The JPEG is encoded fully into memory, so the returned stream's available() is the
            // whole encoded length.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);        //质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
           
            return new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        }
}
