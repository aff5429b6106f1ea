/*
 * Holds an attempt together with an optional shell and message.
 */
package com.daldano.mobile.net

import com.daldano.core.flow.Attempt
import com.daldano.core.ops.TvShell

data class Link(
  val attempt: Attempt,
  val shell: TvShell? = null,
  val message: String? = null,
)
