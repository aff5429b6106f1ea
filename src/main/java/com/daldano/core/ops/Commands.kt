/*
 * Builds shell command strings for work on the device: package install, disable and uninstall,
 * HOME launcher queries and switching, settings reads and writes, package record files under
 * MIRROR_DIR, theme files for an app, and diagnostics. Callers take the returned string and run
 * it; no function here runs anything. Package names, components, file names, key codes and setting
 * parts pass through PackageName.require or a local regex first, so bad input throws
 * IllegalArgumentException instead of producing a command. Many commands end with a fixed echo
 * (ok, END, cleared, put) so the caller can tell from the output that the whole line ran.
 */
package com.daldano.core.ops

import com.daldano.core.lists.PackageName

/**
 * Shell commands run on the device. Every package name, component and file name is
 * checked before it is put into a command line.
 */
object Commands {

    const val GETPROP = "getprop"

    fun installExisting(pkg: String): String =
        "cmd package install-existing ${PackageName.require(pkg)}"

    /**
     * Shared by QUERY_HOME, RESOLVE_HOME and restartLook, so all three match the same MAIN plus
     * HOME intent.
     */
    private const val HOME_ARGS = "-a android.intent.action.MAIN -c android.intent.category.HOME"

    const val QUERY_HOME = "cmd package query-activities --brief $HOME_ARGS"

    /** The launcher HOME currently resolves to. */
    const val RESOLVE_HOME = "cmd package resolve-activity --brief $HOME_ARGS"

    const val APK_TMP = "/data/local/tmp/daldano-home.apk"
    /**
     * The -r flag replaces an app that is already installed and keeps its data; REMOVE_TMP uses -f
     * so it does not fail when the staged file is gone.
     */
    const val INSTALL_TMP = "pm install -r $APK_TMP"
    const val REMOVE_TMP = "rm -f $APK_TMP"

    const val LIST_PACKAGES = "pm list packages"
    const val LIST_USER_APPS = "pm list packages -3"
    const val LIST_DISABLED = "pm list packages -d"

    const val BOOT_RECEIVERS = "cmd package query-receivers --brief " +
        "-a android.intent.action.BOOT_COMPLETED"

    const val A11Y_SERVICES = "settings get secure enabled_accessibility_services"

    const val KEY_HOME = "input keyevent KEYCODE_HOME"

    private val NAMESPACES = setOf("global", "secure", "system")
    /** [namespace] reaches the shell, so it is fixed rather than typed. */
    fun settingsList(namespace: String): String {
        // Any namespace outside global, secure and system throws before a command is built.
        require(namespace in NAMESPACES)
        return "settings list $namespace"
    }

    fun disable(pkg: String): String = "pm disable-user --user 0 ${PackageName.require(pkg)}"

    fun enable(pkg: String): String = "pm enable ${PackageName.require(pkg)}"

    fun uninstall(pkg: String): String = "pm uninstall ${PackageName.require(pkg)}"

    /**
     * With -k the data and cache are kept, and --user 0 removes the package for that user only.
     */
    fun removeForUser(pkg: String): String = "pm uninstall -k --user 0 ${PackageName.require(pkg)}"

    /** Prints `@pkg` followed by that package's pkgFlags line, for each package. */
    fun flags(pkgs: Collection<String>): String =
        pkgs.forEach(PackageName::require).let {
            "for p in ${pkgs.joinToString(" ")}; do echo \"@\$p\"; dumpsys package \$p | grep -m1 pkgFlags; done"
        }

    /** Package records kept on the device, one package per line. */
    const val MIRROR_DIR = "/data/local/tmp/daldano"
    const val MIRROR_FILE = "$MIRROR_DIR/disabled.txt"
    /**
     * END is printed whether or not the file exists, so a missing file and an empty list both read
     * as no lines before END.
     */
    const val READ_MIRROR = "if [ -e $MIRROR_FILE ]; then cat $MIRROR_FILE; fi; echo END"
    const val CLEAR_MIRROR = "rm -f $MIRROR_FILE; echo cleared"

    /**
     * grep -x matches whole lines and -F takes the name literally. When the file is missing, grep
     * fails quietly and printf creates it. Example: the file holds a.b and pkgs is [a.b, c.d], so
     * only c.d is appended. An empty collection gives a loop over nothing, and ok is still
     * printed.
     */
    private fun appendOnce(file: String, pkgs: Collection<String>): String {
        // The names become the for-loop word list split on spaces, so callers must validate them
        // first, as mirror and mirrorRemoved do.
        val body = pkgs.joinToString(" ")
        // appends a package only when the file does not already hold that exact line
        return "mkdir -p $MIRROR_DIR && for p in $body; do " +
            "grep -qxF \$p $file 2>/dev/null || printf '%s\\n' \$p >> $file; done && echo ok"
    }

    fun mirror(pkgs: Collection<String>): String {
        pkgs.forEach(PackageName::require)
        return appendOnce(MIRROR_FILE, pkgs)
    }

    const val REMOVED_FILE = "$MIRROR_DIR/removed.txt"
    const val READ_REMOVED = "if [ -e $REMOVED_FILE ]; then cat $REMOVED_FILE; fi; echo END"
    const val CLEAR_REMOVED = "rm -f $REMOVED_FILE; echo cleared"

    fun mirrorRemoved(pkgs: Collection<String>): String {
        pkgs.forEach(PackageName::require)
        return appendOnce(REMOVED_FILE, pkgs)
    }

    /**
     * grep -v copies every line except the exact name to a temp file that then replaces the
     * original. If that name was the only line, grep returns failure, but mv still runs after ';'
     * and leaves an empty file.
     */
    fun unmirrorRemoved(pkg: String): String =
        "if [ -e $REMOVED_FILE ]; then grep -vxF ${PackageName.require(pkg)} " +
            "$REMOVED_FILE > $REMOVED_FILE.tmp; mv $REMOVED_FILE.tmp $REMOVED_FILE; fi; echo ok"

    fun unmirror(pkg: String): String =
        "if [ -e $MIRROR_FILE ]; then grep -vxF ${PackageName.require(pkg)} " +
            "$MIRROR_FILE > $MIRROR_FILE.tmp; mv $MIRROR_FILE.tmp $MIRROR_FILE; fi; echo ok"

    fun resolveHomeOf(pkg: String): String = "$RESOLVE_HOME ${PackageName.require(pkg)}"

    fun setHome(component: String): String =
        "cmd package set-home-activity --user 0 ${component(component)}"

    fun addHomeRole(pkg: String): String =
        "cmd role add-role-holder --user 0 android.app.role.HOME ${PackageName.require(pkg)}"

    /**
     * Each look* command builds its paths from this directory.
     */
    fun configDir(pkg: String): String = "/sdcard/Android/data/${PackageName.require(pkg)}/files"

    /** Falls back to the app's theme provider when the config directory cannot be created. */
    fun makeConfigDir(pkg: String): String {
        val name = PackageName.require(pkg)
        // ok means the directory exists or was made. Otherwise the theme provider's read_config is
        // tried, and output that contains config_base64= still counts as ok. Anything else prints
        // CONFIG_UNAVAILABLE.
        return "mkdir -p ${configDir(name)} 2>/dev/null && echo ok || " +
            "{ o=\$(content call --uri content://$name.theme --method read_config 2>/dev/null); " +
            "case \"\$o\" in *config_base64=*) echo ok ;; *) echo CONFIG_UNAVAILABLE ;; esac; }"
    }

    /**
     * revision is a Long, so only digits and perhaps a minus sign reach the quotes.
     */
    fun writeRevision(pkg: String, revision: Long): String =
        "printf '%s' '$revision' > ${configDir(pkg)}/theme_revision && echo ok"

    /**
     * Allows at most one wallpapers/ prefix, then a name of 1 to 64 characters that starts with a
     * letter, digit or underscore. For example, "wallpapers/a.jpg" passes, while "../x", ".hidden"
     * and "a/b" fail.
     */
    private val LOOK_FILE = Regex("^(wallpapers/)?[A-Za-z0-9_][A-Za-z0-9_.-]{0,63}\$")

    private fun lookFile(name: String): String {
        require(LOOK_FILE.matches(name)) { "bad file name" }
        return name
    }

    /**
     * Slashes become dashes so the stage stays flat, e.g. "wallpapers/a.jpg" becomes
     * "/data/local/tmp/daldano-look-wallpapers-a.jpg".
     */
    fun lookStage(name: String): String =
        "/data/local/tmp/daldano-look-" + lookFile(name).replace('/', '-')

    /** Writes the staged file through the theme provider, or copies it when the provider refuses. */
    fun lookPut(pkg: String, name: String): String {
        val dir = configDir(pkg)
        val file = lookFile(name)
        val stage = lookStage(file)
        // Only the wallpapers subdirectory is created here, since the config directory is expected
        // to exist already.
        val mkdir = if (file.startsWith("wallpapers/")) "mkdir -p $dir/wallpapers 2>/dev/null; " else ""
        // The target is removed first, then the staged file is written through the provider. If
        // the write exits non-zero or prints 'Unsupported operation', the group fails and cp runs
        // instead. The stage is removed and put is printed on either path.
        return mkdir + "rm -f $dir/$file 2>/dev/null; " +
            "{ o=\$(content write --uri content://${PackageName.require(pkg)}.theme/$file < $stage 2>&1) && " +
            "case \"\$o\" in *'Unsupported operation'*) false ;; esac; } || " +
            "cp $stage $dir/$file 2>/dev/null; rm -f $stage; echo put"
    }

    /**
     * Deletes both the direct file and the provider copy and hides errors from both, so deleted is
     * always printed.
     */
    fun lookDelete(pkg: String, name: String): String =
        "rm -f ${configDir(pkg)}/${lookFile(name)} 2>/dev/null; " +
            "content delete --uri content://${PackageName.require(pkg)}.theme/${lookFile(name)} 2>/dev/null; " +
            "echo deleted"

    fun lookClearWallpapers(pkg: String): String {
        val dir = configDir(pkg) + "/wallpapers"
        // Only files with these four image extensions are removed; other files in wallpapers stay.
        return "mkdir -p $dir 2>/dev/null; rm -f $dir/*.jpg $dir/*.jpeg $dir/*.png $dir/*.webp 2>/dev/null; " +
            "content delete --uri content://${PackageName.require(pkg)}.theme/wallpapers 2>/dev/null; echo cleared"
    }

    /** Reads the config through the theme provider, else from config.json; a missing file prints an empty line. */
    fun lookReadConfig(pkg: String): String {
        val name = PackageName.require(pkg)
        val dir = configDir(name)
        // Provider output is printed whole when it carries config_base64=. If not, config.json is
        // read directly. When that fails, an empty line means a readable directory with no
        // config.json yet, and INPUT_CONFIG_READ_FAILED covers every other failure.
        return "r=\$(content call --uri content://$name.theme --method read_config 2>/dev/null); " +
            "case \"\$r\" in *config_base64=*) printf '%s\\n' \"\$r\" ;; " +
            "*) cat $dir/config.json 2>/dev/null || { if [ -d $dir ] && [ -r $dir ] && [ ! -e $dir/config.json ]; " +
            "then echo; else echo INPUT_CONFIG_READ_FAILED; fi; } ;; esac"
    }

    /**
     * Stops and restarts the app, as HOME if it is the current launcher; if one of its
     * accessibility services was enabled, the services are toggled off and on again.
     */
    fun restartLook(pkg: String): String {
        val name = PackageName.require(pkg)
        // The accessibility setting is read into a before force-stop. If the last line of
        // RESOLVE_HOME starts with the package, the HOME intent is started; otherwise the app's
        // .MainActivity is started. When a contains the package, the saved value is written,
        // cleared, then written again, one second apart.
        return "a=\$(settings get secure enabled_accessibility_services); am force-stop $name; " +
            "case \"\$($RESOLVE_HOME | tail -n 1)\" in " +
            "$name/*) am start $HOME_ARGS >/dev/null ;; " +
            "*) am start -n $name/.MainActivity >/dev/null ;; esac; " +
            "case \"\$a\" in *$name*) sleep 1; " +
            "settings put secure enabled_accessibility_services \"\$a\"; settings put secure accessibility_enabled 1; " +
            "sleep 1; settings put secure enabled_accessibility_services ''; settings put secure accessibility_enabled 0; " +
            "sleep 1; settings put secure enabled_accessibility_services \"\$a\"; settings put secure accessibility_enabled 1 ;; " +
            "esac; echo restarted"
    }

    /**
     * Errors are hidden, so granted prints even when the grant fails.
     */
    fun grantLocation(pkg: String): String =
        "pm grant ${PackageName.require(pkg)} android.permission.ACCESS_FINE_LOCATION 2>/dev/null; echo granted"

    val EDITABLE_HOME = listOf("tile_menu", "app_library", "launcher_settings_button")

    /** A JSON config with the dock apps and every [EDITABLE_HOME] switch turned on. */
    fun dockConfig(dockApps: List<String>): String {
        // Names are checked here, which lets them sit inside JSON quotes without escaping.
        dockApps.forEach(PackageName::require)
        val editable = EDITABLE_HOME.joinToString(", ") { "\"$it\": true" }
        // Example: [a.b] gives {"dock_apps": ["a.b"], "tile_menu": true, "app_library": true,
        // "launcher_settings_button": true} followed by a newline.
        return "{\"dock_apps\": [${dockApps.joinToString(", ") { "\"$it\"" }}], $editable}\n"
    }

    /** Dock apps go along as a comma-separated extra; with none, the launcher is started bare. */
    fun startLauncher(component: String, dockApps: List<String>, stamp: Long): String {
        // -W makes am wait until the launch completes.
        val base = "am start -W -n ${component(component)}"
        // With no dock apps, stamp is dropped as well.
        if (dockApps.isEmpty()) return base
        val pkgs = dockApps.onEach(PackageName::require)
        // Example: component x.y/.Main, apps [a.b, c.d] and stamp 5 give "am start -W -n x.y/.Main
        // --es stamp 5 --es apps a.b,c.d".
        return "$base --es stamp $stamp --es apps ${pkgs.joinToString(",")}"
    }

    const val SEND_DIR = "/sdcard/Download/DaldaNo"
    /**
     * ok is printed after ';', so it appears even if mkdir fails and ls is skipped.
     */
    const val LIST_SEND_DIR = "mkdir -p $SEND_DIR && ls -1 $SEND_DIR; echo ok"

    fun playStorePage(pkg: String): String =
        "am start -a android.intent.action.VIEW " +
            "-d market://details?id=${PackageName.require(pkg)}"

    /**
     * The name acts as a filter that also matches longer names containing it, so the caller should
     * look for the exact "package:" line.
     */
    fun isInstalled(pkg: String): String = "pm list packages ${PackageName.require(pkg)}"

    /** Accepts only `package/Class` or `package/.Class`. */
    fun component(c: String): String {
        // With no '/', pkg is the whole string and cls falls back to "", so the check below
        // rejects it. "a.b/.Main" and "a.b/a.b.Main" pass.
        val pkg = c.substringBefore('/')
        val cls = c.substringAfter('/', "")
        require(
            PackageName.isValid(pkg) && cls.isNotEmpty() &&
                Regex("^\\.?[A-Za-z_][A-Za-z0-9_\$.]*\$").matches(cls)
        ) { "not a component: ${c.take(80)}" }
        // The string is returned unchanged once it is accepted.
        return c
    }

    const val REBOOT = "reboot"

    const val OPEN_SETTINGS = "am start -a android.settings.SETTINGS"

    const val PROVISIONED = "settings get global device_provisioned"
    const val SETUP_COMPLETE = "settings get secure user_setup_complete"

    const val TV_INPUTS = "dumpsys tv_input"
    const val WIFI_OWNERS = "dumpsys wifi | grep -o 'cname=[^ ]*'"
    const val DEFAULT_IME = "settings get secure default_input_method"
    const val ENABLED_IMES = "settings get secure enabled_input_methods"

    const val MEMINFO = "cat /proc/meminfo"
    const val MEMINFO_PROCS = "dumpsys meminfo"
    const val FOCUSED_APP = "dumpsys activity activities | grep mFocusedApp | head -1"

    const val DF_DATA = "df /data"
    const val DF_SDCARD = "df /sdcard"
    const val CONNECTIVITY = "dumpsys connectivity"

    const val DEFAULT_ROUTE = "ip route show default"

    const val DISKSTATS = "dumpsys diskstats"
    /**
     * 999G asks for far more free space than the storage has, so pm trims as much cache as it can.
     */
    const val TRIM_CACHES = "pm trim-caches 999G; echo trimmed"

    /** Runs the trim detached from the shell that started it; [TRIM_STATUS] polls for the done file. */
    const val TRIM_DONE_FILE = "$MIRROR_DIR/trim.done"
    /**
     * The old done file is removed first so TRIM_STATUS cannot report a stale result. nohup plus
     * the backgrounded subshell lets the trim keep running after this shell exits, and the done
     * file is written only after pm returns.
     */
    const val TRIM_CACHES_BACKGROUND =
        "mkdir -p $MIRROR_DIR && rm -f $TRIM_DONE_FILE && " +
            "(nohup sh -c 'pm trim-caches 999G >/dev/null 2>&1; " +
            "echo done > $TRIM_DONE_FILE' >/dev/null 2>&1 &); echo started"
    const val TRIM_STATUS = "if [ -e $TRIM_DONE_FILE ]; then echo done; else echo running; fi"

    const val SDK = "getprop ro.build.version.sdk"

    const val LEANBACK_APPS = "cmd package query-activities --brief " +
        "-a android.intent.action.MAIN -c android.intent.category.LEANBACK_LAUNCHER"

    fun launch(component: String): String = "am start -n ${component(component)}"

    fun keyEvent(keycode: String): String {
        // Only names like KEYCODE_HOME pass; numeric codes and lowercase names are rejected.
        require(Regex("^KEYCODE_[A-Z0-9_]+\$").matches(keycode)) { "not a key code" }
        return "input keyevent $keycode"
    }

    /** `input text` reads %s as a space; the text is single-quoted, an apostrophe as "'". */
    fun inputText(text: String): String {
        require(text.all { it in ' '..'~' }) { "text input can't type this" }
        // Spaces are replaced before apostrophes. Example: "it's a" becomes input text
        // 'it'"'"'s%sa'.
        return "input text '" + text.replace(" ", "%s").replace("'", "'\"'\"'") + "'"
    }

    private val SETTING_KEY = Regex("^[a-z0-9_]+\$")
    /**
     * Values cannot contain spaces, quotes or shell characters, so any setting that needs them
     * cannot be written through settingsPut.
     */
    private val SETTING_VALUE = Regex("^[A-Za-z0-9._:-]+\$")

    private fun setting(namespace: String, key: String): String {
        require(namespace in NAMESPACES && SETTING_KEY.matches(key)) { "bad setting" }
        return "$namespace $key"
    }

    fun settingsGet(namespace: String, key: String): String = "settings get ${setting(namespace, key)}"

    fun settingsPut(namespace: String, key: String, value: String): String {
        require(SETTING_VALUE.matches(value)) { "bad setting value" }
        return "settings put ${setting(namespace, key)} $value"
    }

    fun settingsDelete(namespace: String, key: String): String = "settings delete ${setting(namespace, key)}"

    fun apkPath(pkg: String): String = "pm path ${PackageName.require(pkg)}"

    /** Only absolute paths of plain characters reach the shell. */
    fun fileSize(path: String): String {
        // The regex permits only a leading slash and plain characters, and the ".." test blocks
        // moving up a directory. stat prints the size in bytes.
        require(Regex("^/[A-Za-z0-9_./~=+-]+\$").matches(path) && ".." !in path) { "bad path" }
        return "stat -c %s $path"
    }
}
