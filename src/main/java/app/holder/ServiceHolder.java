/*
 * Immutable holder for one ServiceProvider, readable through the final field or getService.
 */
package app.holder;

import app.ui.tabs.ServiceProvider;

public class ServiceHolder {
    public final ServiceProvider service;

    public ServiceHolder(ServiceProvider service) {
        this.service = service;
    }

    public ServiceProvider getService() {
        return service;
    }
}
