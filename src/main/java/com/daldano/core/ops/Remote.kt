package com.daldano.core.ops

/** A TV app that opens from the TV's launcher. */
data class TvApp(val pkg: String, val component: String)

/** A remote-control key, with the Android key code `input keyevent` sends. */
enum class RemoteKey(val keycode: String) {
    UP("KEYCODE_DPAD_UP"),
    DOWN("KEYCODE_DPAD_DOWN"),
    LEFT("KEYCODE_DPAD_LEFT"),
    RIGHT("KEYCODE_DPAD_RIGHT"),
    OK("KEYCODE_DPAD_CENTER"),
    BACK("KEYCODE_BACK"),
    HOME("KEYCODE_HOME"),
    MENU("KEYCODE_MENU"),
    POWER("KEYCODE_POWER"),
    INPUT("KEYCODE_TV_INPUT"),
    VOLUME_UP("KEYCODE_VOLUME_UP"),
    VOLUME_DOWN("KEYCODE_VOLUME_DOWN"),
    MUTE("KEYCODE_VOLUME_MUTE"),
    NUM_0("KEYCODE_0"),
    NUM_1("KEYCODE_1"),
    NUM_2("KEYCODE_2"),
    NUM_3("KEYCODE_3"),
    NUM_4("KEYCODE_4"),
    NUM_5("KEYCODE_5"),
    NUM_6("KEYCODE_6"),
    NUM_7("KEYCODE_7"),
    NUM_8("KEYCODE_8"),
    NUM_9("KEYCODE_9"),
    DEL("KEYCODE_DEL"),
    ENTER("KEYCODE_ENTER"),
}

/** What `input text` can type: printable ASCII only. */
object TextInput {
    fun typeable(c: Char): Boolean = c in ' '..'~'

    /** True when some characters (emoji, accents) cannot be typed and will be left out. */
    fun unsupported(text: String): Boolean = text.any { !typeable(it) }
}

/**
 * The phone as the TV's remote. Keys and text go through one shell session kept open while
 * the remote is in use, so key repeat is quick; without one they run as single commands.
 */
class Remote(private val shell: TvShell) {
    private var session: TvSession? = null
    private var sessionTried = false

    /** The apps the TV's launcher shows. */
    suspend fun apps(): List<TvApp> =
        Parse.lines(shell.run(Commands.LEANBACK_APPS))
            .mapNotNull { line -> Parse.component(line)?.let { TvApp(it.substringBefore('/'), it) } }
            .distinctBy { it.pkg }

    suspend fun launch(app: TvApp) {
        shell.run(Commands.launch(app.component))
    }

    suspend fun press(key: RemoteKey) = send(Commands.keyEvent(key.keycode))

    /** Types the typeable part of [text] into the focused field on the TV. */
    suspend fun type(text: String) {
        val typeable = text.filter(TextInput::typeable)
        if (typeable.isNotEmpty()) send(Commands.inputText(typeable))
    }

    fun close() {
        session?.close()
        session = null
        sessionTried = false
    }

    private suspend fun send(command: String) {
        if (!sessionTried) {
            sessionTried = true
            session = shell.openSession()
        }
        val open = session
        if (open != null) {
            try {
                return open.write(command)
            } catch (_: java.io.IOException) {
                // A broken session falls back to single commands, which report a lost link.
                open.close()
                session = null
            }
        }
        shell.run(command)
    }
}
