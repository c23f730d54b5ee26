package com.gallenia.digitaltwin.abstractions;

/**
 * Handler attached to a digital twin timer. A stored timer keeps only the handler's class name and
 * recreates the handler from it, so implementations need a public no-argument constructor.
 * @param <T> the digital twin type the timer belongs to
 */
public interface TimerHandler<T extends DigitalTwinBase<T>> {
}
