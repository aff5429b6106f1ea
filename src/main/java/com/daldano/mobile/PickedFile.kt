package com.daldano.mobile

import java.io.InputStream

/**
 * A file the user picked.
 *
 * Holds its name, its size, and a way to open it.
 */
class PickedFile(
    val name: String,
    val size: Long,
    /** Opens a stream to read the file. */
    val open: () -> InputStream,
)
