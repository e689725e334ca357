/*
 * Accepts requests and routes each one to a cache queue or a network queue, based on
 * shouldCache(). Before queuing, add() links the request back to this queue, records it in
 * currentRequests and stamps it with an increasing sequence number. start() builds one
 * CacheDispatcher and threadPoolSize NetworkDispatchers. The CacheDispatcher reads the cache queue
 * and is also given the network queue; all the NetworkDispatchers share that network queue. Every
 * dispatcher gets the same Cache and ResponseDelivery. A request stays in currentRequests from
 * add() until finish(), and each access to that set locks on the set itself.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {
    private CacheDispatcher cacheDispatcher;
    private final Cache cache;
    private final List finishedListeners = new ArrayList();
    private final Network networkProvider;
    private final NetworkDispatcher[] networkDispatchers;
    /**
     * One queue shared by every NetworkDispatcher and also passed to the CacheDispatcher, so
     * requests that start on the cache path can be handed on to the network.
     */
    private final PriorityBlockingQueue networkQueue = new PriorityBlockingQueue();
    private final ResponseDelivery responseDelivery;
    /**
     * incrementAndGet makes the first number 1 and keeps numbers unique across threads without
     * taking a lock.
     */
    private final AtomicInteger sequenceGenerator = new AtomicInteger();
    private final Set currentRequests = new HashSet();
    private final PriorityBlockingQueue cacheQueue = new PriorityBlockingQueue();
    private final List requestFinishedListeners = new ArrayList();

    public RequestQueue(Cache cache, Network network) {
        // Uses four network dispatcher threads by default.
        this(cache, network, 4);
    }

    public RequestQueue(Cache cache, Network network, int threadPoolSize) {
        // Delivery is bound to a Handler on the main Looper, so results are delivered through the
        // main thread.
        this(cache, network, threadPoolSize, new ExecutorDelivery(new Handler(Looper.getMainLooper())));
    }

    public RequestQueue(Cache cache, Network network, int threadPoolSize, ResponseDelivery delivery) {
        this.cache = cache;
        this.networkProvider = network;
        // Only sizes the array; the dispatcher threads are created later, in start().
        this.networkDispatchers = new NetworkDispatcher[threadPoolSize];
        this.responseDelivery = delivery;
    }

    public Request add(Request request) {
        // The request is linked to this queue before it is queued, because a dispatcher may take
        // it and call back into the queue at once.
        request.setRequestQueue(this);
        synchronized (this.currentRequests) {
            this.currentRequests.add(request);
        }
        // Sequence numbers rise in the order add() is called; two adds on different threads still
        // get distinct numbers.
        request.setSequence(getSequenceNumber());
        request.addMarker("add-to-queue");
        notifyListeners(request, 0);
        enqueue(request);
        return request;
    }

    public int getSequenceNumber() {
        return this.sequenceGenerator.incrementAndGet();
    }

    void addToNetworkQueue(Request request) {
        this.networkQueue.add(request);
    }

    void enqueue(Request request) {
        // Requests that must not be cached skip the cache dispatcher and go straight to the
        // network queue.
        if (!request.shouldCache()) {
            addToNetworkQueue(request);
        } else {
            this.cacheQueue.add(request);
        }
    }

    void finish(Request request) {
        synchronized (this.currentRequests) {
            this.currentRequests.remove(request);
        }
        synchronized (this.finishedListeners) {
            Iterator it = this.finishedListeners.iterator();
            // Any registered listener ends in a NullPointerException here.
            if (it.hasNext()) {
                android.support.v4.media.session.b_2.a(it.next());
                throw null;
            }
        }
        notifyListeners(request, 5);
    }

    void notifyListeners(Request request, int i) {
        synchronized (this.requestFinishedListeners) {
            Iterator it = this.requestFinishedListeners.iterator();
            // Any registered listener ends in a NullPointerException here.
            if (it.hasNext()) {
                android.support.v4.media.session.b_2.a(it.next());
                throw null;
            }
        }
    }

    public void start() {
        // Quits any dispatchers from an earlier start(), so calling start() twice does not leave
        // the old threads running beside the new ones.
        stop();
        this.cacheDispatcher = new CacheDispatcher(this.cacheQueue, this.networkQueue, this.cache, this.responseDelivery);
        this.cacheDispatcher.start();
        for (int i = 0; i < this.networkDispatchers.length; i++) {
            NetworkDispatcher networkDispatcher = new NetworkDispatcher(this.networkQueue, this.networkProvider, this.cache, this.responseDelivery);
            this.networkDispatchers[i] = networkDispatcher;
            networkDispatcher.start();
        }
    }

    public void stop() {
        CacheDispatcher dispatcher = this.cacheDispatcher;
        if (dispatcher != null) {
            dispatcher.quit();
        }
        // Entries are null until start() has filled them, which is why each slot is checked before
        // quit() is called.
        int i = 0;
        while (true) {
            NetworkDispatcher[] dispatchers = this.networkDispatchers;
            if (i < dispatchers.length) {
                if (dispatchers[i] != null) {
                    dispatchers[i].quit();
                }
                i++;
            } else {
                return;
            }
        }
    }
}
