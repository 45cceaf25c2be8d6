package com.selreto.helpers;

/**
 * Listener class to implement the onStart() and onFinish() methods to handle the
 * NetworkHealthPing results
 */
public interface NetworkHealthPingListener {
    /**
     * Called at the start of the ping operation
     *
     * @param address The address that is being pinged
     */
    public abstract void onStart(String address);

    /**
     * Called with the result of the ping operation
     *
     * @param pingSuccessful Successful or not
     * @param duration Duration of the operation in milliseconds
     * @param failureMessage Error message if operation failed
     */
    public abstract void onFinish(boolean pingSuccessful, long duration, String failureMessage);
}
