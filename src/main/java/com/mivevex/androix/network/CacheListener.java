/*
 * Lazily created singleton that Configuration uses as its headers listener. Incoming response
 * headers are wrapped in a CacheListenerEvent and broadcast to observers of its NamedObservable.
 * Outgoing ApiRequests are passed to a CacheRequestSigner built around this listener. The static
 * add and notify helpers go through getInstance, so whichever is used first creates the instance.
 */
package com.mivevex.androix.network;

import app.connectivity.CacheRequestSigner;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.util.NamedObservable;

import java.util.List;
import java.util.Map;
import java.util.Observer;

import com.mivevex.shared.network.ApiRequest;

/**
 * Listens to HTTP response headers and sets headers on outgoing requests.
 */
public class CacheListener implements Configuration.HeadersListener {

    public final NamedObservable observable = new NamedObservable("HL");
    /**
     * Built during field initialisation with this, so the signer holds the listener before the
     * private constructor body runs.
     */
    public final CacheRequestSigner headerHandler = new CacheRequestSigner(this);

    public static CacheListener instance;


    private CacheListener() { }


    public static void add(Observer observer) {
        getInstance().observable.addObserver(observer);
    }


    /**
     * Synchronized so two threads calling it first cannot each create an instance.
     */
    public static synchronized CacheListener getInstance() {
        if (instance == null) {
            instance = new CacheListener();
        }
        return instance;
    }


    public static void notify(Object arg) {
        getInstance().observable.notifyObservers(arg);
    }


    public NamedObservable getObservable() {
        return observable;
    }


    @Override
    public void headersSet(Map<String, List<String>> headers) {
        // Observers receive a CacheListenerEvent built from the whole map, not the map itself.
        observable.notifyObservers(new CacheListenerEvent(headers));
    }


    @Override
    public void setHeaders(ApiRequest apiRequest) {
        headerHandler.signRequest(apiRequest);
    }
}
