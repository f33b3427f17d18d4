/*
 * Wraps a cloud mesh message in a Maybe that emits it or completes empty, shaped as an RxJava
 * Function.
 */
package com.estimote.cloud_plugin.internal

import com.estimote.internal_plugins_api.cloud.CloudMeshMessage
import io.reactivex.Maybe
import io.reactivex.functions.Function

internal object CompleteIfNoMessageFunction : Function<CloudMeshMessage, Maybe<CloudMeshMessage>> {

    /**
     * A fresh Maybe is built per message, and its data check runs when it is subscribed.
     */
    override fun apply(message: CloudMeshMessage): Maybe<CloudMeshMessage> = Maybe.create(
            MessageMaybeOnSubscribe(
                    message))

}
