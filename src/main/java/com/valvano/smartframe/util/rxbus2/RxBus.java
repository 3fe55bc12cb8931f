/*
 * One shared PublishSubject carries every posted event. register scans a subscriber's public
 * methods, subscribes each annotated one-argument method to events of its parameter type, and
 * keeps the resulting disposables per subscriber. post reaches only the subscriptions that exist
 * at that moment; events posted before register are not replayed. unregister disposes those
 * subscriptions and forgets the subscriber.
 */
package com.valvano.smartframe.util.rxbus2;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Event bus on RxJava2. register(subscriber) subscribes each of the subscriber's public
 * @Subscribe methods to the posted events of its parameter type, delivered on the thread its
 * threadMode names; unregister(subscriber) ends those subscriptions.
 */
public class RxBus {

    /**
     * volatile makes the double-checked locking in getDefault see a fully built instance.
     */
    private static volatile RxBus sDefault;

    /**
     * toSerialized lets post be called from any thread without concurrent onNext calls on the
     * subject.
     */
    private final Subject<Object> mBus = PublishSubject.create().toSerialized();
    /**
     * Keyed by the subscriber's equals and hashCode; every access is inside a synchronized method.
     */
    private final Map<Object, CompositeDisposable> mSubscriptions = new HashMap<>();

    public static RxBus getDefault() {
        if (sDefault == null) {
            synchronized (RxBus.class) {
                if (sDefault == null) {
                    sDefault = new RxBus();
                }
            }
        }
        return sDefault;
    }

    public void post(Object event) {
        mBus.onNext(event);
    }

    public synchronized boolean isRegistered(Object subscriber) {
        return mSubscriptions.containsKey(subscriber);
    }

    public synchronized void register(final Object subscriber) {
        // A second register for the same subscriber keeps its first subscriptions, so its handlers
        // are not invoked twice per event.
        if (mSubscriptions.containsKey(subscriber)) {
            return;
        }
        CompositeDisposable disposables = new CompositeDisposable();
        // getMethods returns public methods, inherited ones included, so non-public handlers are
        // never subscribed.
        for (final Method method : subscriber.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe == null || method.getParameterTypes().length != 1) {
                continue;
            }
            // ofType also passes subclasses: a method taking Object would receive every posted
            // event.
            disposables.add(mBus.ofType(method.getParameterTypes()[0])
                    .observeOn(scheduler(subscribe.threadMode()))
                    .subscribe(event -> method.invoke(subscriber, event)));
        }
        mSubscriptions.put(subscriber, disposables);
    }

    public synchronized void unregister(Object subscriber) {
        CompositeDisposable disposables = mSubscriptions.remove(subscriber);
        if (disposables != null) {
            disposables.dispose();
        }
    }

    /**
     * Every threadMode value falls through to the main-thread scheduler.
     */
    private static Scheduler scheduler(ThreadMode threadMode) {
        switch (threadMode) {
            case MAIN:
            default:
                return AndroidSchedulers.mainThread();
        }
    }
}
