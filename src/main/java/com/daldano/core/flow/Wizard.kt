package com.daldano.core.flow

/** Where the user is in the app. Only [WizardReducer] moves it. */
data class Wizard(
    val step: Step = Step.WELCOME,
    /** A TV operation is running: Back and switching are held off. */
    val busy: Boolean = false,
    val kind: TvKind? = null,
    val mode: Mode = Mode.CLEAN,
)
