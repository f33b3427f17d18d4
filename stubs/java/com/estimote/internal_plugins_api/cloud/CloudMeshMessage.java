/*
 * Stand-in for the Estimote SDK's cloud mesh message type: its data bytes.
 */
package com.estimote.internal_plugins_api.cloud;

public class CloudMeshMessage {
    public byte[] data = new byte[0];
}
