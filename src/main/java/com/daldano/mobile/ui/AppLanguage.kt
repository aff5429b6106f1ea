/*
 * Maps language codes to languages; unknown or null codes give English.
 */
package com.daldano.mobile.ui

internal enum class AppLanguage(val code: String) {
  ENGLISH("en"),
  CHINESE("zh"),
  ;

  companion object {
    fun from(code: String?): AppLanguage = entries.firstOrNull { it.code == code } ?: ENGLISH
  }
}
