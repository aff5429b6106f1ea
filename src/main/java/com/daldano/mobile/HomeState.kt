package com.daldano.mobile

import com.daldano.core.lists.HomeApp

/** Where setting up the home screen stands. */
sealed interface HomeState {

    /**
     * Setup is under way. As a data object it has a single instance, so it can be compared with
     * ==, it prints as "Running", and it carries no data of its own.
     */
    data object Running : HomeState

    /** The home app is installed. */
    data class Installed(
        val app: HomeApp = HomeApp.DALDANO,
        val note: String? = null,
    ) : HomeState

    /** Waiting for the Play Store to install the home app. */
    data class WaitingForPlayStore(val app: HomeApp) : HomeState

    /** How a DALDANO run ended. */
    data class DaldaNoResult(
        val installed: Boolean,
        val message: String? = null,
        val previewOnly: Boolean = false,
    ) : HomeState

    /** Apps are offered to the user to choose from. */
    data class Offer(
        /** Apps that were found on this TV. */
        val options: List<DockApp> = emptyList(),
        /** The ones the user has chosen. */
        val chosen: List<String> = emptyList(),
        /** The home app in use. */
        val app: HomeApp = HomeApp.DALDANO,
        /** The home apps that can be picked. */
        val available: List<HomeApp> = listOf(HomeApp.DALDANO),
        /** True when the styled home is the home screen. */
        val styledIsHome: Boolean = false,
        /** True when this step has not been tested. */
        val untested: Boolean = false,
    ) : HomeState

    /** Choosing the look of the TV. */
    data class Look(
        val look: LookState,
        /** The state to go back to. */
        val back: HomeState? = null,
    ) : HomeState

    /** Something went wrong. */
    data class Problem(
        val message: String,
        val worried: Boolean,
        val action: HomeAction? = null,
        val rescue: List<String> = emptyList(),
        /** The home app is already installed. */
        val installed: Boolean = false,
        /** The owner may close it and carry on. */
        val dismissable: Boolean = false,
    ) : HomeState
}
