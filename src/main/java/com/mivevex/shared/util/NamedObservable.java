package com.mivevex.shared.util;

import java.util.Observable;

/**
 * An Observable with a name for logging, that notifies its observers on every
 * notifyObservers call (no setChanged needed).
 */
public class NamedObservable extends Observable {

    private final String name;

    public NamedObservable(String name) {
        this.name = name;
    }

    @Override
    public void notifyObservers(Object arg) {
        synchronized (this) {
            setChanged();
        }
        super.notifyObservers(arg);
    }

    @Override
    public void notifyObservers() {
        notifyObservers(null);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "NamedObservable(" + name + ", " + countObservers() + " observers)";
    }
}
