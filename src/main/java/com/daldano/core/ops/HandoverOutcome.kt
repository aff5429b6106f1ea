package com.daldano.core.ops

/** How a home handover ([LauncherHandover], [HomeStages]) ended. */
sealed interface HandoverOutcome {
    /** Our home is set; [disabledStock] is the stock launcher turned off, if any. */
    data class Done(val disabledStock: String?) : HandoverOutcome
    data object NotInstalled : HandoverOutcome
    /** No home could be picked alone; [claimants] are the package names offering one. */
    data class NeedsChoice(val claimants: List<String>) : HandoverOutcome
    data class SetupAppBlocked(val check: WraithCheck) : HandoverOutcome
    data class UnknownHome(val home: String?) : HandoverOutcome
    data object SignatureConflict : HandoverOutcome
    data class InstallBlocked(val output: String) : HandoverOutcome
    data class InstallFailed(val output: String) : HandoverOutcome
    data class StartFailed(val output: String) : HandoverOutcome
    /** The setup app took home; [rolledBack] tells whether the old home came back. */
    data class SetupWraithTookHome(val rolledBack: Boolean) : HandoverOutcome
    data class RolledBack(val homeNow: String?) : HandoverOutcome
    /** The old home did not come back; [rescue] holds the commands to run by hand. */
    data class RollbackFailed(val homeNow: String?, val rescue: List<String>) : HandoverOutcome
    data object Disconnected : HandoverOutcome
    /** The TV needs a reboot before its home can be changed safely. */
    data object RebootCheckpoint : HandoverOutcome
}

/** Whether the setup app (Setup Wraith) may be turned off. */
sealed interface WraithCheck {
    data object Ok : WraithCheck
    /** It owns the saved Wi-Fi, which would go with it. */
    data object OwnsWifi : WraithCheck
    data object SetupIncomplete : WraithCheck
    data object Persistent : WraithCheck
    data class Unknown(val why: String) : WraithCheck
}

/** What a debloat run did with one package. */
sealed interface PkgResult {
    val pkg: String

    data class Disabled(override val pkg: String) : PkgResult
    /** Removed for the user; [yours] when the user had installed it and it was uninstalled. */
    data class Removed(override val pkg: String, val yours: Boolean = false) : PkgResult
    data class AlreadyOff(override val pkg: String) : PkgResult
    data class NotInstalled(override val pkg: String) : PkgResult
    /** Protected or kept, so left alone. */
    data class Skipped(override val pkg: String) : PkgResult
    data class Failed(override val pkg: String) : PkgResult
}

/** The package is off after the run, whoever turned it off. */
val PkgResult.isOff: Boolean
    get() = this is PkgResult.Disabled || this is PkgResult.Removed || this is PkgResult.AlreadyOff
