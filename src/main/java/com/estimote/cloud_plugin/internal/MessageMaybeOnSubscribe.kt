/*
 * Backs a Maybe that emits a cloud mesh message only when it carries data, and otherwise completes
 * empty.
 */
package com.estimote.cloud_plugin.internal

import com.estimote.internal_plugins_api.cloud.CloudMeshMessage
import io.reactivex.MaybeEmitter
import io.reactivex.MaybeOnSubscribe

internal class MessageMaybeOnSubscribe(private val message: CloudMeshMessage) :
        MaybeOnSubscribe<CloudMeshMessage> {

    /**
     * Only the data field is checked, and other message fields never affect whether a value is
     * emitted.
     */
    override fun subscribe(emitter: MaybeEmitter<CloudMeshMessage>) {
        /* We return empty maybe if there is no message. */
        if (message.data.isEmpty()) {
            emitter.onComplete()
        } else {
            emitter.onSuccess(message)
        }
    }

}
