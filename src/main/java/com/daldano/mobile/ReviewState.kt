package com.daldano.mobile

import com.daldano.core.lists.Candidate

/** The review step before a tidy. */
data class ReviewState(
    val backup: BackupStatus = BackupStatus.Running,
    /** The matched list's title, or null when no list matched. */
    val listTitle: String? = null,
    val exact: Boolean = false,
    val candidates: List<Candidate> = emptyList(),
    val selected: Set<String> = emptySet(),
    /** Labels of the list's apps that stay on this TV. */
    val kept: List<String> = emptyList(),
    /** Apps from other lists, offered when this TV's list finds few. */
    val moreAvailable: List<Candidate> = emptyList(),
    /** The apps from [moreAvailable] the owner asked to see. */
    val extra: List<Candidate> = emptyList(),
    val yourTv: String? = null,
    val noList: Boolean = false,
    /** The all-apps overlay, or null when it is closed. */
    val all: AllAppsState? = null,
    val uninstall: Boolean = false,
    /** The owner's own apps waiting for a confirmed removal. */
    val confirmPermanent: List<String> = emptyList(),
) {
    val fewFound: Boolean get() = moreAvailable.isNotEmpty() && extra.isEmpty()
}
