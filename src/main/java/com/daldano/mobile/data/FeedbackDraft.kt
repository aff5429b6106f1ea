/*
 * Carries one feedback submission: email and page default empty, log and screenshot null.
 */
package com.daldano.mobile.data

data class FeedbackDraft(
    val kind: FeedbackKind,
    val message: String,
    val email: String = "",
    val page: String = "",
    val log: String? = null,
    val screenshot: ByteArray? = null
)
