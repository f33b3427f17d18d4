/*
 * Carries the CloudMeshMessage type to Gson through a TypeToken subclass for deserialization.
 */
package com.estimote.cloud_plugin.internal.rest.gson

import com.estimote.internal_plugins_api.cloud.CloudMeshMessage
import com.google.gson.reflect.TypeToken

internal class CloudMeshMessageTypeToken : TypeToken<CloudMeshMessage>()
