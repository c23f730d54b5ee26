package com.gallenia.modules.connectors.common;

import com.scaleout.client.util.HostToPartitionsMapping;

import java.util.LinkedList;
import java.util.List;

/**
 * Allows Module connectors to observe changes in partition topology.
 */
public abstract class HostToPartitionMappingObservable {
    /**
     * Plain LinkedList with no locking. Observers are notified in insertion order, and an observer
     * added twice is notified twice.
     */
    private List<HostToPartitionMappingObserver> _observers = new LinkedList<HostToPartitionMappingObserver>();

    /**
     * Adds the given observer to the observer list.
     * @param observer New observer to add.
     */
    public void addObserver(HostToPartitionMappingObserver observer) {
        _observers.add(observer);
    }

    /**
     * Removes the given observer from the observer list.
     * @param observer Observer to remove.
     */
    public void removeObserver(HostToPartitionMappingObserver observer) {
        _observers.remove(observer);
    }

    /**
     * Calls the update method on all observers.
     * @param mapping Current mapping of hosts to partition lists.
     */
    public void notifyObservers(HostToPartitionsMapping mapping) {
        // Adding or removing observers from inside update() can throw
        // ConcurrentModificationException during this loop.
        for (HostToPartitionMappingObserver observer : _observers) {
            observer.update(mapping);
        }
    }
}
