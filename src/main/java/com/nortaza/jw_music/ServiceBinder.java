/*
 * getService returns the Service type, so callers cast it to the concrete class. Handing over the
 * object this way only works when client and service share a process.
 */
package com.nortaza.jw_music;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a local service hands its clients: it gives them the service itself, so they call
 * its methods directly.
 */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
