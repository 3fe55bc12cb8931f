/*
 * An ACTION message of kind LastReply that keeps a reference to another message.
 */
package com.valvano.smartframe.innernet.client;

class LastReplyMsg extends ActionMsg {

    BaseMsg mAttachedMsg;

    LastReplyMsg(BaseMsg attachedMsg) {
        mAction = ACTION_LASTREPLY;
        mAttachedMsg = attachedMsg;
    }
}
