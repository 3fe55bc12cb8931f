/*
 * Sends a local file to the device in chunks, one chunk per writeToStream call, each preceded by a
 * "REQ:DATA" header giving its Content-Length. The open stream and mOffset carry progress between
 * calls, and the first chunk also carries the file length, the name and the extra lines. onRemoved
 * and a non-200 reply set mStopTrans from other threads. mWriting, guarded by this object's lock,
 * decides whether they close the file at once or leave that to the writer when its chunk ends.
 */
package com.valvano.smartframe.innernet.client;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

final class FileDataMsg extends BaseMsg {
    private static final String TAG = "FileDataMsg";

    private final static boolean DEBUG = false;

    private long            mOffset;
    private long            mFileLen;
    private boolean         mStopTrans;
    private boolean         mWriting;

    public String   mExtra;
    public String   mFileName;
    public String   mType;

    FileInputStream  mFileStream;

    public FileDataMsg(String fileName, String type, String extra, int flags) {
        mFileName = fileName;
        mType = type;
        mExtra = extra;
        mFlags |= flags;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    final boolean isSameFile(String fileName) {
        return mFileName.equals(fileName);
    }

    void quietCloseLocked() {
        try {
            if (mFileStream != null) {
                mFileStream.close();
            }
        } catch (Exception e) {
        } finally {
            mFileStream = null;
        }
    }

    @Override
    void onRemoved() {
        super.onRemoved();
        synchronized (this) {
            mStopTrans = true;
            if (!mWriting) {
                quietCloseLocked();
            }
        }
    }

    /**
     * Reads up to len bytes of the file into buffer and writes them after the header held in
     * content; returns true if reading failed or hit end of file. The header and the queue entry
     * go out only after the first successful read, so a failure on the first read sends nothing.
     * If reading fails after the header, writeData fills the rest of len, so the stream still
     * carries exactly the announced Content-Length bytes.
     */
    boolean writeFileRange(OutputStream os, int len,
            final StringBuffer content, byte[] buffer, LinkedList<BaseMsg> reqQue) throws IOException {
        int buflen = buffer.length;
        int writeLen;
        int readLen;

        boolean headerSent = false;
        boolean done = false;
        while (len > 0) {
            writeLen = (len > buflen) ? buflen : len;
            try {
                // Each read asks for at most one buffer; it may return fewer bytes, and the loop
                // asks again until len is used up.
                readLen = mFileStream.read(buffer, 0, writeLen);
                if (readLen == -1) {
                    Log.w(TAG, "Read File error:" + mFileName);
                    done = true;
                    break;
                }
                mOffset += readLen;
            } catch (Exception e) {
                Log.w(TAG, "Read file data error:", e);
                done = true;
                break;
            }

            if (!headerSent) {
                synchronized (reqQue) {
                    reqQue.add(this);
                }

                os.write(content.toString().getBytes("UTF-8"));
                headerSent = true;
            }
            os.write(buffer, 0, readLen);
            len -= readLen;
        }

        if (headerSent && len > 0) {
            writeData(os, buffer, len);
        }
        return done;
    }

    @Override
    public boolean writeToStream(OutputStream os,
            final StringBuffer content, byte[] buffer, LinkedList<BaseMsg> reqQue) throws IOException {
        synchronized (this) {
            // A transfer stopped between chunks closes the file and reports done without writing
            // anything.
            if (mStopTrans) {
                quietCloseLocked();
                return true;
            }

            mWriting = true;
        }

        // Only the first call opens the file. Later calls continue from mOffset on the same
        // stream.
        if (mFileStream == null) {
            File inputFile = new File(mFileName);
            try {
                mFileStream = new FileInputStream(inputFile);
                mFileLen = inputFile.length();
            } catch (Exception e) {
                Log.w(TAG, "Open file for read error:" + e.toString());
                quietCloseLocked();
                mWriting = false;
                return true;
            }
            mOffset = 0;
        }

        long remain = mFileLen - mOffset;
        // Each chunk carries at most AShareProtocol.MAX_MSG_LEN bytes. A smaller remainder is sent
        // whole, and because it is that small the int cast fits.
        int contentLen = (remain > AShareProtocol.MAX_MSG_LEN)
                ? AShareProtocol.MAX_MSG_LEN : (int)remain;

        content.setLength(0);
        content.append("REQ:DATA").append('\n');

        content.append(TYPE).append(":");
        content.append(mType);
        content.append('\n');

        content.append("SeqId").append(":");
        content.append(mSeqId);
        content.append('\n');

        content.append(AShareProtocol.ContentLength).append(":");
        content.append(contentLen);
        content.append('\n');

        // Only the first chunk names the file. mExtra is written as a line of its own, so it must
        // already be in Key:Value form.
        if (mOffset == 0) {
            content.append("FileLen:");
            content.append(mFileLen);
            content.append('\n');

            content.append("FileName:");
            content.append(mFileName);
            content.append('\n');

            if (mExtra != null) {
                content.append(mExtra);
                content.append('\n');
            }
        }

        content.append('\n');

        boolean done = writeFileRange(os, contentLen, content, buffer, reqQue);
        os.flush();
        // The transfer is done once every byte up to the length found at open time has been read,
        // even if no read reported end of file.
        if (mOffset == mFileLen) {
            done = true; // Whole file sent.
        }
        synchronized (this) {
            // A stop requested while this chunk was being written is handled here, because
            // onRemoved and onReply left the stream open while mWriting was set.
            if (mStopTrans || done) {
                quietCloseLocked();
            }
            mWriting = false;
            return done;
        }
    }

    @Override
    public void onReply(AShareRequest req, InputStream is, byte[] buffer) throws IOException {
        super.onReply(req, is, buffer);
        // Any status other than 200 stops the transfer before its next chunk.
        int status = req.getInt("REPLY", 0);
        if (status != 200) {
            synchronized (this) {
                mStopTrans = true;
                if (!mWriting) {
                    quietCloseLocked();
                }
            }
        }

    }

    @Override
    public String toString() {
        return "FileDataMsg [mOffset=" + mOffset + ", mFileLen=" + mFileLen + ", mStopTrans="
                + mStopTrans + ", mExtra=" + mExtra + ", mFileName=" + mFileName + ", mType="
                + mType + "]";
    }

    @Override
    FileDataMsg castDataMsg() {
        return this;
    }

}
