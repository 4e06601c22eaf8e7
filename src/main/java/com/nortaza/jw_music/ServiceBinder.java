package com.nortaza.jw_music;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service it is bound to.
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
