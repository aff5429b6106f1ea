package com.daldano.mobile

/** Files sent to the TV. */
data class FilesState(
    val items: List<SendItem> = emptyList(),
    /** Free space on the TV, or null when unknown. */
    val freeBytes: Long? = null,
) {
    /** True while a file waits or is being sent. */
    val busy: Boolean
        get() = items.any { it.status == SendStatus.WAITING || it.status == SendStatus.SENDING }
}
