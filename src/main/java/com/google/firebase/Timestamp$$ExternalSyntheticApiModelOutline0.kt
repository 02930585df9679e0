/*
 * Static helpers that each build one Android platform object or cast one listener in a single
 * call, holding no state, so calls need no order.
 */
package com.google.firebase

import android.database.sqlite.SQLiteDatabase
import android.media.AudioRouting
import android.media.MediaCodecInfo
import android.media.RouteDiscoveryPreference
import dalvik.system.DelegateLastClassLoader

class `Timestamp$$ExternalSyntheticApiModelOutline0` {
    companion object {
        @JvmStatic
        fun m(): SQLiteDatabase.OpenParams.Builder {
            return SQLiteDatabase.OpenParams.Builder()
        }

        @JvmStatic
        fun m(listener: Any?): AudioRouting.OnRoutingChangedListener? {
            return listener as AudioRouting.OnRoutingChangedListener?
        }

        @JvmStatic
        fun m(width: Int, height: Int, frameRate: Int): MediaCodecInfo.VideoCapabilities.PerformancePoint {
            return MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
        }

        @JvmStatic
        fun m(preferredFeatures: List<String>, activeScan: Boolean): RouteDiscoveryPreference.Builder {
            return RouteDiscoveryPreference.Builder(preferredFeatures, activeScan)
        }

        @JvmStatic
        fun m(dexPath: String, parent: ClassLoader?): DelegateLastClassLoader {
            return DelegateLastClassLoader(dexPath, parent)
        }

        @JvmStatic
        fun m_2() {
        }

        @JvmStatic
        fun `m$1`() {
        }

        @JvmStatic
        fun `m$2`() {
        }
    }
}
