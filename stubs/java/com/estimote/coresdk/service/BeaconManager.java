/*
 * Stand-in for the Estimote beacon SDK's manager, which no registry here serves: the app only
 * creates it, and no beacon device is reached.
 */
package com.estimote.coresdk.service;

import android.content.Context;

public class BeaconManager {
    public BeaconManager(Context context) {
    }
}
