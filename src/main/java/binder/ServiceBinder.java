package binder;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder that hands the bound service's instance to its clients.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private T service;

    public void setService(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
