/*
 * Encoded JPEG with its pixel size and the source photo's byte count.
 */
package com.daldano.mobile.data

class WallpaperImage(val jpeg: ByteArray, val width: Int, val height: Int, val originalBytes: Long)
