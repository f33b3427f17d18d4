/*
 * Stand-in for the Estimote SDK's syncable device type: only its completion callback.
 */
package com.estimote.managemet_sdk;

public interface SyncableDevice {
    interface SyncableDeviceCallback {
        void onCompleted();
    }
}
