/*
 * Builds an RxJava Maybe source from a MeshId, so an absent id completes empty instead of
 * emitting.
 */
package com.estimote.cloud_plugin.internal

import com.estimote.cloud_plugin.internal.dagger.model.MeshId
import io.reactivex.MaybeEmitter
import io.reactivex.MaybeOnSubscribe

internal class MeshIdMaybeOnSubscribe(private val meshId: MeshId) : MaybeOnSubscribe<MeshId> {

    override fun subscribe(emitter: MaybeEmitter<MeshId>) {
        // Null and zero both count as no mesh id: 0L completes with no value, while 42L emits the
        // MeshId.
        if (meshId.meshId == null || meshId.meshId == 0L) {
            emitter.onComplete()
        } else {
            emitter.onSuccess(meshId)
        }
    }

}
