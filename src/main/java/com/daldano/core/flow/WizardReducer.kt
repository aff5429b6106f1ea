package com.daldano.core.flow

/**
 * The wizard's moves. Start: Welcome, then Get ready (or Unsupported for
 * Samsung and LG), then Connect. Once connected: the hub and its tools,
 * or Review, Tidying, Home screen and Done. Restore mode goes from
 * Connect straight to Done, where everything can be turned back on.
 */
object WizardReducer {

    /** The tools opened from the hub; Back and ToHub return to it. */
    private val TOOLS = setOf(Step.CHECK, Step.SPACE, Step.ADS, Step.APPS, Step.REMOTE, Step.SEND_FILES)

    /** Null when [event] does not apply in [state]; Back then goes to the system. */
    fun reduce(state: Wizard, event: WizardEvent): Wizard? {
        val step = state.step
        return when (event) {
            is WizardEvent.Busy -> state.copy(busy = event.busy)
            WizardEvent.StartOver -> Wizard()
            // A saved TV tile or the rescue card, from any screen.
            WizardEvent.ConnectSaved -> state.copy(step = Step.CONNECT, mode = Mode.CLEAN)
            WizardEvent.OpenRescue -> state.copy(step = Step.RESCUE)
            is WizardEvent.Choose -> if (step != Step.WELCOME) null else state.copy(
                step = if (event.kind == TvKind.SAMSUNG_LG) Step.UNSUPPORTED else Step.GET_READY,
                kind = event.kind,
                mode = Mode.CLEAN,
            )
            WizardEvent.RestoreTapped -> if (step != Step.WELCOME) null else state.copy(step = Step.GET_READY, mode = Mode.RESTORE)
            WizardEvent.Ready -> if (step != Step.GET_READY) null else state.copy(step = Step.CONNECT)
            // The TV itself says whether it is a Fire TV; "Not sure" is settled here.
            is WizardEvent.Connected -> if (step != Step.CONNECT) null else state.copy(
                step = if (state.mode == Mode.RESTORE) Step.DONE else Step.HUB,
                kind = if (event.amazon) TvKind.FIRE_TV else TvKind.ANDROID_TV,
            )
            WizardEvent.ToHub -> if (step in TOOLS || step in AFTER_CONNECT) state.copy(step = Step.HUB) else null
            WizardEvent.OpenTidy -> fromHub(state, Step.REVIEW, Mode.CLEAN)
            WizardEvent.OpenRemote -> fromHub(state, Step.REMOTE)
            WizardEvent.OpenFiles -> fromHub(state, Step.SEND_FILES)
            WizardEvent.OpenHomeScreen -> fromHub(state, Step.HOME_SCREEN, Mode.SWITCH)
            WizardEvent.OpenRestore -> fromHub(state, Step.DONE, Mode.RESTORE)
            WizardEvent.OpenCheck -> fromHub(state, Step.CHECK)
            WizardEvent.OpenSpace -> fromHub(state, Step.SPACE)
            WizardEvent.OpenAds -> fromHub(state, Step.ADS)
            WizardEvent.OpenApps -> fromHub(state, Step.APPS)
            WizardEvent.StartTidy -> if (step != Step.REVIEW) null else state.copy(step = Step.TIDYING)
            // A finished tidy offers the home screen when one can be set; a stopped one goes
            // straight to Done.
            is WizardEvent.TidyEnded -> if (step != Step.TIDYING) null else state.copy(
                step = if (!event.endedWithoutFinishing && event.defaultHomeAvailable) Step.HOME_SCREEN else Step.DONE,
            )
            WizardEvent.HomeScreenDone -> if (step != Step.HOME_SCREEN) null else state.copy(step = Step.DONE)
            WizardEvent.ToDone -> if (step == Step.REVIEW || step == Step.TIDYING || step == Step.HOME_SCREEN) {
                state.copy(step = Step.DONE)
            } else {
                null
            }
            WizardEvent.Back -> back(state)
        }
    }

    /** Steps that need a connected TV and lead back to the hub. */
    private val AFTER_CONNECT = setOf(Step.REVIEW, Step.HOME_SCREEN, Step.DONE)

    private fun fromHub(state: Wizard, to: Step, mode: Mode = state.mode): Wizard? =
        if (state.step == Step.HUB) state.copy(step = to, mode = mode) else null

    private fun back(state: Wizard): Wizard? = when (state.step) {
        Step.GET_READY, Step.UNSUPPORTED, Step.RESCUE -> Wizard()
        Step.CONNECT -> state.copy(step = Step.GET_READY)
        Step.REVIEW, Step.DONE -> state.copy(step = Step.HUB)
        // After a tidy, Back skips the home screen to Done; opened from the hub, it returns there.
        Step.HOME_SCREEN -> state.copy(step = if (state.mode == Mode.SWITCH) Step.HUB else Step.DONE)
        in TOOLS -> state.copy(step = Step.HUB)
        // A running tidy can't be left: Back is taken and the tidy goes on.
        Step.TIDYING -> state
        // Welcome and the hub leave the app.
        else -> null
    }
}
