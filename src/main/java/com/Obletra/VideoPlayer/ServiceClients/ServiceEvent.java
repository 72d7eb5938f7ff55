package com.Obletra.VideoPlayer.ServiceClients;

/**
 * Completion callback of the service clients, called on the main thread with the result.
 * @param <T> the type of the result.
 */
public interface ServiceEvent<T> {

    /**
     * @param result the result of the service call.
     */
    void onServiceEvent(T result);
}
