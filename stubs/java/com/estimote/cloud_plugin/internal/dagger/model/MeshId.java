/*
 * Stand-in for the Estimote SDK's mesh id type: a nullable id.
 */
package com.estimote.cloud_plugin.internal.dagger.model;

public class MeshId {
    public Long meshId;
}
