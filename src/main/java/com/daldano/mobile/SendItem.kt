package com.daldano.mobile

/** One file on its way to the TV. */
data class SendItem(
    val id: Int,
    val name: String,
    val size: Long,
    val sent: Long = 0,
    val status: SendStatus = SendStatus.WAITING,
    /** The name it got on the TV once sent. */
    val remotePath: String? = null,
)
