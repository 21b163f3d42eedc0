package platform;

import com.mivevex.shared.util.NamedObservable;

import java.util.Observer;

/**
 * The device's connection as the app sees it. Observers get a ConnectivityEvent on each change.
 */
public interface NetworkStatus {

    enum ConnectivityEvent {
        Wifi("wifi"),
        Mobile("mobile"),
        Offline("offline");

        private final String value;

        ConnectivityEvent(String value) {
            this.value = value;
        }

        /**
         * The state's name as stats events report it.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * An observer registered for connectivity events.
     */
    interface NetworkObserver extends Observer {
    }

    boolean isOnline();

    boolean isWifi();

    ConnectivityEvent getNetworkType();

    void addObserver(Observer observer);

    void removeObserver(Observer observer);

    NamedObservable getObservable();
}
