/*
 * Keeps a list of callbacks without duplicates, and postCall invokes each one while holding the
 * list's lock. Adds, removes and clears requested during a postCall, for example from inside a
 * callback, are set aside. They are applied once every callback has run, so the running loop never
 * sees mList change.
 */
package com.valvano.smartframe.innernet.client;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

public class CallbackList<C> implements Iterable<C> {
    private static final String TAG = "CallbackList";
    private final static boolean DEBUG = false;

    public interface CallbackRunnable<C> {
        void fireEvent(C c);
    }

    /**
     * Set while postCall runs. add, remove and clear check it to choose between changing mList now
     * and deferring the change.
     */
    private boolean mClear;
    private boolean mFireEvent;
    private LinkedList<C> mList = new LinkedList<C>();
    private LinkedList<C> mPendingRemoved = new LinkedList<C>();
    private LinkedList<C> mPendingAdded = new LinkedList<C>();

    public void add(C c) {
        synchronized (this) {
            if (mFireEvent) {
                if (!mPendingAdded.contains(c)) {
                    mPendingAdded.add(c);
                }
            } else {
                if (!mList.contains(c)) {
                    mList.add(c);
                }
                Log.e(TAG,"in CallbackList.add(),\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"+mList.size());
            }
        }
    }

    public void remove(C c) {
        synchronized (this) {
            if (mFireEvent) {
                // Removal during firing is deferred, since changing mList now would break the
                // running loop. It also cancels an add of c made during this firing.
                mPendingAdded.remove(c);
                mPendingRemoved.add(c);
            } else {
                mList.remove(c);
                Log.e(TAG,"in CallbackList.remove(),\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"+mList.size());
            }
        }
    }

    public void clear() {
        synchronized (this) {
            if (mFireEvent) {
                mClear = true;
            } else {
                mList.clear();
            }
        }
    }

    public int size() {
        synchronized (this) {
            return mList.size();
        }
    }

    @Override
    public Iterator<C> iterator() {
        return mList.iterator();
    }


    /* Changes made while firing are applied afterwards. */
    public void postCall(CallbackRunnable<C> callbackRunnable) {
        synchronized (this) {
            try {
                mFireEvent = true;
                for (C c : mList) {
                    callbackRunnable.fireEvent(c);
                }
                processPendingLocked();
            } finally {
                // Reset even when a callback throws. In that case the pending changes wait for the
                // next postCall.
                mFireEvent = false;
            }
        }
    }

    /**
     * A deferred clear wins over everything else, dropping even callbacks added during the firing.
     * Otherwise removals are applied first, then additions. So a callback removed and then added
     * again during one firing ends up present, at the end of the list.
     */
    private void processPendingLocked() {
        if (!mClear) {
            for (C c : mPendingRemoved) {
                mList.remove(c);
            }
            for (C c : mPendingAdded) {
                if (!mList.contains(c)) {
                    mList.add(c);
                }
            }
        } else {
            mList.clear();
        }
        mClear = false;
        mPendingRemoved.clear();
        mPendingAdded.clear();
    }
}
