/*
 * Gives Gson the MeshId type through a TypeToken subclass for deserialization.
 */
package com.estimote.cloud_plugin.internal.rest.gson

import com.estimote.cloud_plugin.internal.dagger.model.MeshId
import com.google.gson.reflect.TypeToken

internal class MeshIdTypeToken : TypeToken<MeshId>()
