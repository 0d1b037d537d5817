/*
 * Callbacks that LifecycleManager fans out, with getKey identifying each registration.
 */
package com.tellabex.rgbwcontroller.lifecycle;

public interface Lifecycle {

    /**
     * get the unique key
     */
    String getKey();

    void start();

    void stop();

    void destroy();

    void pause();

    void resume();

    void refresh();

    void release();

}
