/*
 * Requests app information from the server. The constructor fixes the type to Apps and derives
 * mFileName. writeToStream then sends a shorter ACTION header than ActionMsg, carrying only
 * Action, Type, SeqId, ActivityName and PackageName.
 */
package com.valvano.smartframe.innernet.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

class AppListMsg extends ActionMsg {

    public String mActivityName;
    public String mPackageName;

    public AppListMsg (String action,String activityName,String packageName) {
        mAction = action;
        mActivityName = activityName;
        mPackageName = packageName;

        // The list request uses "/" as its file name. Any other action joins package and activity;
        // for example, package "p" and activity "a" give "p/a".
        if(BaseMsg.ACTION_GET_APP_INFOS.equals(mAction)) {
            mFileName = "/";
        } else {
            mFileName = mPackageName + "/" + mActivityName;
        }

        mType = BaseMsg.TYPE_APPS;
    }

    @Override
    public boolean writeToStream(OutputStream os, final StringBuffer content, byte[] buffer, LinkedList<BaseMsg> reqQue) throws IOException {
        content.setLength(0);
        content.append("REQ:ACTION").append('\n');

        if (mAction != null) {
            content.append("Action:");
            content.append(mAction);
            content.append('\n');
        }

        // Type is always written from the constant, whatever mType holds.
        content.append(TYPE).append(":");
        content.append(BaseMsg.TYPE_APPS);
        content.append('\n');

        content.append("SeqId").append(":");
        content.append(mSeqId);
        content.append('\n');

        if (mActivityName != null) {
            content.append("ActivityName:");
            content.append(mActivityName);
            content.append('\n');
        }

        if (mPackageName != null) {
            content.append("PackageName:");
            content.append(mPackageName);
            content.append('\n');
        }

        content.append('\n');
        String output = content.toString();
        synchronized (reqQue) {
            reqQue.add(this);
        }
        os.write(output.getBytes("UTF-8"));
        return true;
    }
}
