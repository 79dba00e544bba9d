package com.pelvilio.base.interfaces;

/**
 * Lifecycle interface for components that need cleanup.
 */
public interface ViewLifecycle {

    /**
     * Called when this component is being destroyed.
     */
    void onDestroy();

    /**
     * Releases the resources held by this component.
     */
    void release();
}
