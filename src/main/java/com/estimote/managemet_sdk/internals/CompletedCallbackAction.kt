/*
 * Adapts a SyncableDeviceCallback into an RxJava Action, so running it calls the callback's
 * onCompleted.
 */
package com.estimote.managemet_sdk.internals

import com.estimote.managemet_sdk.SyncableDevice
import io.reactivex.functions.Action

internal class CompletedCallbackAction(private val callback: SyncableDevice.SyncableDeviceCallback) : Action {

    override fun run() {
        callback.onCompleted()
    }

}
