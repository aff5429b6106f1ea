/*
 * Holds fixed composable lambdas that start screens reuse: icons, short labels, a row of info
 * chips and a block saying Samsung and LG TVs aren't supported. Each lambda lives once in this
 * object, so every caller gets the same instance rather than building a new one. Lambdas with a
 * RowScope or ColumnScope receiver can only be invoked inside that layout's content.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.HeroMascot
import com.daldano.mobile.ui.InfoChip
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.Title

internal object StartScreensTexts {
  /**
   * The null content description makes this icon decorative for accessibility, and its tint is a
   * fixed color rather than a palette value.
   */
  internal val tvIcon: @Composable () -> Unit = {
      Icon(Icons.Rounded.Tv, null, tint = Color(0xFF14213A))
    }
  /**
   * Unlike tvIcon, this icon gives "Settings" as its content description, so screen readers
   * announce it.
   */
  internal val settingsIcon: @Composable () -> Unit = {
          Icon(Icons.Outlined.Settings, "Settings", tint = DaldaNoPalette.muted)
        }
  internal val whichTvTitle: @Composable () -> Unit = {
      AppText("Which TV is stuck?")
    }
  /**
   * A no-op for composable slots that must be filled but should show nothing.
   */
  internal val empty: @Composable () -> Unit = {}
  /**
   * The RowScope receiver lets this fill row-scoped content slots, such as a Material3 button's
   * content.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
      AppText("取消")
    }
  /**
   * The lambda has no receiver, so the caller's container decides how the three transparent, muted
   * chips are laid out.
   */
  internal val infoChips: @Composable () -> Unit = {
          InfoChip(Icons.Rounded.Favorite, "免费使用", Color.Transparent, DaldaNoPalette.muted)
          InfoChip(Icons.Rounded.Shield, "安全可恢复", Color.Transparent, DaldaNoPalette.muted)
          InfoChip(Icons.Rounded.Backup, "操作前备份", Color.Transparent, DaldaNoPalette.muted)
        }
  /**
   * The column stacks these in order: mascot, title, explanation, then a note on the soft blue
   * tone.
   */
  internal val samsungLgUnsupported: @Composable ColumnScope.() -> Unit = {
        HeroMascot(true)
        Title("Samsung and LG aren't supported")
        Body(
          "Samsung TVs run Tizen and LG TVs run webOS. Neither lets a phone switch apps off the way Android TV does, so DaldaNo can't help with them.",
        )
        Note(
          "If your Samsung or LG has a Chromecast, Fire TV stick or Google TV streamer plugged in, pick that one instead.",
          tone = DaldaNoPalette.blueSoft,
          foreground = DaldaNoPalette.ink,
        )
      }
}
