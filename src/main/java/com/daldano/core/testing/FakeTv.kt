/*
 * Keeps an Android TV's state in memory and answers shell command strings the way the TV's shell
 * would, changing that state as it goes. Each call to run goes to answer, which first tries
 * builder for the exact compound scripts that Commands produces, then splits plain command chains,
 * breaks the line into words and hands it to pm, cmd, settings, dumpsys, am, input or a file
 * command by its first word. The package sets, homeClaimants and chosenHome feed resolvedHome,
 * which many replies read. Any command that turns a package off or removes it calls stopped, which
 * can move focus to home. Sizes and files feed the memory and disk figures.
 */
package com.daldano.core.testing

import com.daldano.core.ops.Commands
import com.daldano.core.ops.TvShell
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipInputStream

/**
 * An Android TV kept in memory. It holds the state a TV's package manager, settings,
 * activity manager and file system hold, and answers each shell command with the text
 * the TV's own shell prints, changing that state as the TV would. A command the TV's
 * shell does not know gets the shell's own error.
 */
class FakeTv(props: Map<String, String>) : TvShell {

    /**
     * A mutable copy of the constructor's map, so getprop replies can be changed after
     * construction.
     */
    val props = props.toMutableMap()

    /** Packages installed for user 0 (disabled ones included, as `pm list packages` shows them). */
    val installed: MutableSet<String> = sortedSetOf()
    /**
     * enabled() counts a package as on only when it is installed and not in this set, so pm list
     * -d/-e, launchers, homes and boot receivers all filter through it.
     */
    val disabled: MutableSet<String> = sortedSetOf()
    /** Uninstalled for user 0 only; the system image still holds them, so install-existing brings them back. */
    val removed: MutableSet<String> = sortedSetOf()
    /**
     * Marks packages as system for pm list -s/-3, the SYSTEM flag and apkPath. pm uninstall
     * without --user refuses to remove them.
     */
    val system = mutableSetOf<String>()
    /**
     * pm disable-user refuses these with a SecurityException, and dumpsys package lists them with
     * the PERSISTENT flag.
     */
    val persistent = mutableSetOf<String>()

    /** HOME component → intent-filter priority. */
    val homeClaimants: MutableMap<String, Int> = mutableMapOf()
    /** Package → its LEANBACK_LAUNCHER activity. */
    val launchers = mutableMapOf<String, String>()
    /** Package → its BOOT_COMPLETED receiver. */
    val bootReceivers = mutableMapOf<String, String>()
    /** Package → app, data and cache bytes, and the memory its process holds while it runs (kB). */
    val sizes = mutableMapOf<String, LongArray>()

    /** The home chosen with set-home-activity, or null when none was. */
    var chosenHome: String? = null
    /** The activity in front. */
    var focused: String = ""
    /**
     * The task number shown in the FOCUSED_APP reply. It starts at 20 and goes up by one on each
     * successful am start and each restartLook.
     */
    private var task = 20

    /**
     * The three namespaces are fixed. Only their contents change, and any other namespace gets
     * "Invalid namespace".
     */
    val settings = mapOf("global" to sortedMapOf<String, String>(), "secure" to sortedMapOf(), "system" to sortedMapOf())
    /**
     * Path to contents for pushed files, undo lists, config files and screenshots. Every byte here
     * counts against free space in freeKb.
     */
    val files = sortedMapOf<String, ByteArray>()
    /**
     * Only makeConfigDir, lookReadConfig and writeRevision check this set. ls and names read the
     * files map instead.
     */
    val dirs = mutableSetOf("/data/local/tmp", "/sdcard", "/sdcard/Download")

    /** The app that saved the Wi-Fi network the TV is on. */
    var wifiOwner = "com.android.tv.settings"
    /**
     * Switches the ip route device between eth0 and wlan0 and the dumpsys connectivity transport
     * between ETHERNET and WIFI, the two things ethernetDefault compares.
     */
    var ethernet = false
    /** Opening an app's Play Store page installs it, as a person pressing Install would. */
    var playStoreInstalls = false
    /** Keys pressed and text typed, in order (`KEYCODE_…` or `text:…`). */
    val input = mutableListOf<String>()

    /**
     * MemAvailable is this total minus systemKb minus the PSS of every running process.
     */
    var memTotalKb = 1_969_796L
    /** Memory the system itself holds, apart from the apps' processes. */
    var systemKb = 720_000L
    /**
     * The /data size that df and diskstats report. freeKb subtracts everything held from it.
     */
    var dataTotalKb = 10_187_632L
    /** Bytes on /data held by the system and media, apart from the apps. */
    var systemBytes = 3_100_000_000L

    /** Packages still waiting for a cache trim started in the background. */
    private var trimming: ArrayDeque<String>? = null

    /**
     * Trimming first lets a command with a trailing newline still equal the exact strings builder
     * compares against.
     */
    override suspend fun run(command: String): String = answer(command.trim())

    /**
     * Stores a copy, so changes the caller later makes to its array do not reach the TV's file.
     */
    override suspend fun push(bytes: ByteArray, remotePath: String) {
        files[remotePath] = bytes.copyOf()
    }

    /**
     * A missing path throws FileNotFoundException instead of returning empty bytes, so callers see
     * the same failure a real pull gives.
     */
    override suspend fun pull(remotePath: String): ByteArray =
        files[remotePath]?.copyOf() ?: throw FileNotFoundException("remote object '$remotePath' does not exist")

    /**
     * Installed but not disabled. A package removed for user 0 is not installed, so it also counts
     * as off.
     */
    private fun enabled(pkg: String) = pkg in installed && pkg !in disabled

    /**
     * A claimant whose package is off or removed drops out of HOME resolution until it comes back.
     */
    private fun liveHomes() = homeClaimants.filterKeys { enabled(it.substringBefore('/')) }

    /** What HOME resolves to: the chosen home, else the one claimant of highest priority, else the chooser. */
    private fun resolvedHome(): String? {
        // With no live claimant, HOME resolves to nothing and resolve-activity answers "No
        // activity found".
        val live = liveHomes()
        if (live.isEmpty()) return null
        // A chosen home only counts while it is still live. A disabled choice falls through to
        // priorities but stays recorded, so it returns once its package is on again.
        chosenHome?.takeIf { it in live }?.let { return it }
        // Example: claimants at priority 2 and -1 give the priority-2 one. Two claimants both at
        // the top priority with no choice give RESOLVER, the chooser, as Android does.
        val top = live.values.max()
        return live.filterValues { it == top }.keys.singleOrNull() ?: RESOLVER
    }

    /**
     * Two lines, the match details and then the component. isDefault is true only for the home
     * picked with set-home-activity.
     */
    private fun brief(component: String, priority: Int, default: Boolean, indent: String = "") =
        "${indent}priority=$priority preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=$default\n$indent$component\n"

    /**
     * An empty map gives "No <kinds> found". Otherwise the reply is a count header and one indexed
     * block per entry. With two launchers it gives "2 activities found:", then "  Activity #0:"
     * and "  Activity #1:".
     */
    private fun found(kind: String, kinds: String, entries: Map<String, Int>): String {
        if (entries.isEmpty()) return "No $kinds found\n"
        val label = kind.replaceFirstChar { it.uppercase() }
        return "${entries.size} $kinds found:\n" + entries.entries.withIndex().joinToString("") { (i, e) ->
            "  $label #$i:\n" + brief(e.key, e.value, e.key == chosenHome, "    ")
        }
    }

    /**
     * builder must come first. The compound scripts contain "; ", quotes and $, and splitting or
     * tokenising them would break their exact match.
     */
    private fun answer(c: String): String {
        builder(c)?.let { return it }
        // Only chains without quotes or $ are split. Each part is answered on its own and the
        // outputs are joined in order, as the shell would print them.
        if ("; " in c && "'" !in c && "$" !in c) return c.split("; ").joinToString("") { answer(it.trim()) }
        // Only a trailing redirection is dropped, " 2>/dev/null" first and then " 2>&1". One
        // placed elsewhere stays in the words.
        val argv = words(c.removeSuffix(" 2>/dev/null").removeSuffix(" 2>&1"))
        if (argv.isEmpty()) return ""
        // Drops "toybox", "timeout" and the duration word, then answers the rest as its own
        // command. The time limit itself is not enforced.
        if (argv[0] == "toybox" && argv.getOrNull(1) == "timeout") return answer(argv.drop(3).joinToString(" "))
        // An unknown first word gets the shell's "inaccessible or not found" line, not an
        // exception, so callers see it in the output as they would on the TV.
        return when (argv[0]) {
            "getprop" -> argv.getOrNull(1)?.let { "${props[it].orEmpty()}\n" }
                ?: props.toSortedMap().entries.joinToString("") { "[${it.key}]: [${it.value}]\n" }
            "pm" -> pm(argv)
            "cmd" -> cmd(argv)
            "settings" -> settings(argv)
            "dumpsys" -> dumpsys(argv)
            "am" -> am(argv)
            "input" -> input(argv)
            "ip" -> if (argv.drop(1) == listOf("route", "show", "default")) {
                "default via 192.168.1.1 dev ${if (ethernet) "eth0" else "wlan0"} proto dhcp\n"
            } else "Error: either \"to\" is duplicate, or \"${argv.last()}\" is a garbage.\n"
            "cat" -> argv.drop(1).joinToString("") { p ->
                if (p == "/proc/meminfo") meminfo() else files[p]?.decodeToString() ?: "cat: $p: No such file or directory\n"
            }
            "rm" -> argv.drop(1).filter { !it.startsWith("-") }.joinToString("") { p ->
                if (files.remove(p) == null && "-f" !in argv) "rm: $p: No such file or directory\n" else ""
            }
            "stat" -> files[argv.last()]?.let { "${it.size}\n" } ?: "stat: '${argv.last()}': No such file or directory\n"
            "mkdir" -> { argv.drop(1).filter { !it.startsWith("-") }.forEach(dirs::add); "" }
            "ls" -> argv.last().let { d -> names(d).joinToString("") { "$it\n" } }
            "df" -> df(argv.last())
            "echo" -> argv.drop(1).joinToString(" ") + "\n"
            "screencap" -> { files[argv.last()] = screen(); "" }
            "reboot" -> { focused = resolvedHome() ?: focused; "" }
            else -> "/system/bin/sh: ${argv[0]}: inaccessible or not found\n"
        }
    }

    /** The compound commands that [Commands] builds, each answered as the TV's shell runs it. */
    private fun builder(c: String): String? {
        // These constants are matched whole. Any change to their text in Commands makes builder
        // miss them, and answer then replies as the plain shell would.
        when (c) {
            // Every undo-list read ends with END, even when the file is absent. Restorer and
            // TvCheck throw away a list whose last line is not END and treat the read as
            // unfinished.
            Commands.READ_MIRROR -> return text(Commands.MIRROR_FILE) + "END\n"
            Commands.READ_REMOVED -> return text(Commands.REMOVED_FILE) + "END\n"
            Commands.CLEAR_MIRROR -> { files.remove(Commands.MIRROR_FILE); return "cleared\n" }
            Commands.CLEAR_REMOVED -> { files.remove(Commands.REMOVED_FILE); return "cleared\n" }
            // An empty owner gives empty output. SetupWraithGuard then finds no cname= line and
            // reports Unknown when the TV is not on Ethernet.
            Commands.WIFI_OWNERS -> return if (wifiOwner.isEmpty()) "" else "cname=$wifiOwner\n"
            // The focused component and task number sit inside an ActivityRecord line, the form
            // dumpsys prints for mFocusedApp.
            Commands.FOCUSED_APP -> return "  mFocusedApp=ActivityRecord{5c3a1e2 u0 $focused t$task}\n"
            // Creates the send directory, lists its direct files one per line, then prints ok as
            // the last line.
            Commands.LIST_SEND_DIR -> {
                dirs += Commands.SEND_DIR
                return names(Commands.SEND_DIR).joinToString("") { "$it\n" } + "ok\n"
            }
            // The foreground trim clears every cache column at once and prints trimmed, which
            // freeCaches looks for.
            Commands.TRIM_CACHES -> { sizes.values.forEach { it[2] = 0 }; return "trimmed\n" }
            // Removes any earlier done file and queues, in sorted order, only the packages whose
            // cache is above zero. TRIM_STATUS then works through the queue.
            Commands.TRIM_CACHES_BACKGROUND -> {
                files.remove(Commands.TRIM_DONE_FILE)
                trimming = ArrayDeque(sizes.filterValues { it[2] > 0 }.keys.sorted())
                return "started\n"
            }
            // Polling is what makes the trim progress. Without TRIM_STATUS calls, the caches stay
            // full.
            Commands.TRIM_STATUS -> {
                // Each poll finds a few more packages' caches cleared, until the trim writes its done file.
                trimming?.let { q ->
                    repeat(minOf(3, q.size)) { sizes[q.removeFirst()]?.set(2, 0) }
                    // Example with seven queued packages: the polls clear 3, 3 and then 1, and the
                    // third poll writes the done file and answers done. An empty queue finishes on
                    // the first poll.
                    if (q.isEmpty()) { trimming = null; files[Commands.TRIM_DONE_FILE] = "done\n".toByteArray() }
                }
                // The reply depends only on the done file, so a status poll with no trim ever
                // started answers running.
                return if (Commands.TRIM_DONE_FILE in files) "done\n" else "running\n"
            }
        }
        // Each dotted part must start with a letter, so version-like or numeric tokens never count
        // as a package.
        val pkg = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
        // Returns the first package-shaped word after the marker, or null when the marker does not
        // appear at all.
        fun pkgAfter(marker: String) = c.substringAfter(marker, "").let { pkg.find(it)?.value }
        // The append scripts are recognised by rebuilding them with Commands.mirror or
        // mirrorRemoved from the package words and comparing the whole string.
        if (c.startsWith("mkdir -p ${Commands.MIRROR_DIR} && for p in ")) {
            val pkgs = c.substringAfter(" for p in ").substringBefore("; do").split(" ")
            val file = when (c) {
                // runCatching turns any exception from rebuilding into no match, so the command
                // falls through to the next case.
                runCatching { Commands.mirror(pkgs) }.getOrNull() -> Commands.MIRROR_FILE
                runCatching { Commands.mirrorRemoved(pkgs) }.getOrNull() -> Commands.REMOVED_FILE
                else -> return null
            }
            // Lines already in the file are kept and new ones are appended only when missing.
            // Example: a file holding a and b, given b and c, becomes a, b, c, so repeated runs
            // add no duplicates.
            val lines = text(file).lines().filter { it.isNotEmpty() }.toMutableList()
            pkgs.forEach { if (it !in lines) lines += it }
            files[file] = lines.joinToString("") { "$it\n" }.toByteArray()
            return "ok\n"
        }
        // An unmirror script removes exactly the line equal to the package. Which file it targets
        // is found by rebuilding both forms and comparing.
        if (c.startsWith("if [ -e ") && " grep -vxF " in c) {
            val p = pkgAfter(" grep -vxF ") ?: return null
            val file = if (c == Commands.unmirror(p)) Commands.MIRROR_FILE else if (c == Commands.unmirrorRemoved(p)) Commands.REMOVED_FILE else return null
            // A missing file is not created, and the reply is ok either way, as grep -v over an
            // absent file prints nothing.
            if (file in files) files[file] = text(file).lines().filter { it.isNotEmpty() && it != p }.joinToString("") { "$it\n" }.toByteArray()
            return "ok\n"
        }
        // Each package gets an "@pkg" line. The pkgFlags line follows only for packages installed
        // or removed for user 0, so an unknown package yields just its header.
        if (c.startsWith("for p in ") && "dumpsys package" in c) {
            val pkgs = c.substringAfter("for p in ").substringBefore("; do").split(" ")
            if (c != runCatching { Commands.flags(pkgs) }.getOrNull()) return null
            return pkgs.joinToString("") { p ->
                "@$p\n" + if (p in installed || p in removed) "    pkgFlags=[ ${flagsOf(p)} ]\n" else ""
            }
        }
        // The order of markers decides which package the rest of the script is keyed to. A script
        // with none of them gets null and falls through to normal word parsing.
        val p = pkgAfter("/sdcard/Android/data/") ?: pkgAfter(" am force-stop ") ?: pkgAfter("pm grant ") ?: return null
        val dir = Commands.configDir(p)
        return when (c) {
            // Creating the config directory is what later lets lookReadConfig, writeRevision and
            // the wallpapers folder work.
            Commands.makeConfigDir(p) -> { dirs += dir; "ok\n" }
            // When the config file is present its text comes back. Otherwise the reply is a blank
            // line if the directory exists, or the failure marker if it does not.
            Commands.lookReadConfig(p) -> files["$dir/config.json"]?.decodeToString()
                ?: if (dir in dirs) "\n" else "INPUT_CONFIG_READ_FAILED\n"
            Commands.lookClearWallpapers(p) -> {
                dirs += "$dir/wallpapers"
                // Removes only files under wallpapers whose extension is an exact, case-sensitive
                // match in IMAGES. An upper-case JPG stays.
                files.keys.removeAll { it.startsWith("$dir/wallpapers/") && it.substringAfterLast('.') in IMAGES }
                "cleared\n"
            }
            Commands.restartLook(p) -> {
                // If HOME already resolves into this package, focus goes to that component.
                // Otherwise it goes to the package's .MainActivity.
                focused = resolvedHome()?.takeIf { it.startsWith("$p/") } ?: "$p/.MainActivity"
                task++
                "restarted\n"
            }
            Commands.grantLocation(p) -> "granted\n"
            else -> {
                val name = c.substringAfter("content://$p.theme/", "").substringBefore(' ')
                val revision = c.substringAfter("printf '%s' '", "").substringBefore('\'')
                when {
                    name.isNotEmpty() && c == runCatching { Commands.lookPut(p, name) }.getOrNull() -> {
                        if (name.startsWith("wallpapers/")) dirs += "$dir/wallpapers"
                        // Moves the staged file into the config directory. When nothing was
                        // staged, nothing is placed, but the reply is still put.
                        files.remove(Commands.lookStage(name))?.let { files["$dir/$name"] = it }
                        "put\n"
                    }
                    name.isNotEmpty() && c == runCatching { Commands.lookDelete(p, name) }.getOrNull() -> {
                        files.remove("$dir/$name"); "deleted\n"
                    }
                    // Matches only when the quoted revision parses as a Long and the rebuilt
                    // command is identical.
                    revision.toLongOrNull()?.let { c == Commands.writeRevision(p, it) } == true -> {
                        // Without the config directory, the reply is the shell's redirect error,
                        // as on a real TV.
                        if (dir !in dirs) "/system/bin/sh: can't create $dir/theme_revision: No such file or directory\n"
                        else { files["$dir/theme_revision"] = revision.toByteArray(); "ok\n" }
                    }
                    else -> null
                }
            }
        }
    }

    private fun pm(a: List<String>): String = when (a.getOrNull(1)) {
        "list" -> {
            // Flags are the words after "list packages" that start with "-". The filter is the
            // last word that does not, matched as a substring, so no filter matches everything.
            val flags = a.drop(3).filter { it.startsWith("-") }
            val filter = a.drop(3).lastOrNull { !it.startsWith("-") }.orEmpty()
            // With -u, packages removed for user 0 are listed too, as pm does for uninstalled
            // system apps.
            val pool = if ("-u" in flags) installed + removed else installed
            pool.sorted().filter { p ->
                filter in p && ("-d" !in flags || p in disabled) && ("-e" !in flags || p !in disabled) &&
                    ("-3" !in flags || p !in system) && ("-s" !in flags || p in system)
            }.joinToString("") { "package:$it\n" }
        }
        "path" -> a.last().let { p -> if (p in installed) "package:${apkPath(p)}\n" else "" }
        "disable-user" -> a.last().let { p ->
            when {
                // An unknown package gets Android's IllegalArgumentException text in the output,
                // not an exception thrown.
                p !in installed -> unknown("disable-user", p)
                // Persistent packages can never be disabled here, which SetupWraithGuard's
                // PERSISTENT check relies on.
                p in persistent -> "Exception occurred while executing 'disable-user':\n" +
                    "java.lang.SecurityException: Cannot disable a protected package: $p\n"
                else -> { disabled += p; stopped(p); "Package $p new state: disabled-user\n" }
            }
        }
        "enable" -> a.last().let { p ->
            if (p !in installed) unknown("enable", p) else { disabled -= p; "Package $p new state: enabled\n" }
        }
        "uninstall" -> a.last().let { p ->
            when {
                "--user" in a && p in installed -> { installed -= p; removed += p; stopped(p); "Success\n" }
                "--user" in a -> "Failure [not installed for 0]\n"
                // A full uninstall works only for installed non-system packages. It erases the
                // homes, launcher entry, boot receiver, sizes and APK file, whereas --user only
                // moves the package to removed and keeps its sizes.
                p in installed && p !in system -> {
                    installed -= p; disabled -= p; stopped(p)
                    homeClaimants.keys.removeAll { it.startsWith("$p/") }
                    launchers -= p; bootReceivers -= p; sizes -= p; files.remove(apkPath(p))
                    "Success\n"
                }
                else -> "Failure [DELETE_FAILED_INTERNAL_ERROR]\n"
            }
        }
        "install" -> install(a.last())
        "grant" -> if (a.getOrNull(2) in installed) "" else unknown("grant", a.getOrNull(2).orEmpty())
        "trim-caches" -> { sizes.values.forEach { it[2] = 0 }; "" }
        else -> "Unknown command: ${a.getOrNull(1)}\n"
    }

    /**
     * Builds the text Android prints when pm is given a package it does not know.
     */
    private fun unknown(verb: String, p: String) =
        "Exception occurred while executing '$verb':\njava.lang.IllegalArgumentException: Unknown package: $p\n"

    /** A package turned off or removed leaves the screen and, if it was home, home with it. */
    private fun stopped(p: String) {
        // Callers change state before calling this, so a package that was home is already excluded
        // when home is resolved again. Focus goes blank when no home remains.
        if (focused.startsWith("$p/")) focused = resolvedHome() ?: ""
    }

    /**
     * The reply is keyed on the service and its first verb, such as "package resolve-activity".
     */
    private fun cmd(a: List<String>): String {
        val rest = a.drop(2)
        return when ("${a.getOrNull(1)} ${a.getOrNull(2)}") {
            "package resolve-activity" -> {
                // When -c is absent, indexOf gives -1 and rest[0] is read, which is the verb
                // itself, so the reply is "No activity found".
                val category = rest.getOrNull(rest.indexOf("-c") + 1)
                // Only a command longer than six words after cmd is read as naming a package in
                // its last word.
                val only = rest.last().takeIf { rest.size > 6 }
                if (category != HOME) return "No activity found\n"
                if (only != null) {
                    // Picks the first live home claimant of that package. A disabled or
                    // non-claiming package gets "No activity found".
                    val c = liveHomes().keys.firstOrNull { it.startsWith("$only/") } ?: return "No activity found\n"
                    return brief(c, homeClaimants.getValue(c), c == chosenHome)
                }
                val home = resolvedHome() ?: return "No activity found\n"
                brief(home, homeClaimants[home] ?: 0, home == chosenHome)
            }
            "package query-activities" -> when (rest.getOrNull(rest.indexOf("-c") + 1)) {
                // Home queries list every live claimant with its priority, whereas
                // resolve-activity gives only the winner.
                HOME -> found("activity", "activities", liveHomes())
                // Only launchers of enabled packages are listed. Each is given priority 0, as the
                // reply format needs one.
                LEANBACK -> found("activity", "activities", launchers.filterKeys(::enabled).values.associateWith { 0 })
                else -> "No activities found\n"
            }
            "package query-receivers" ->
                if (rest.getOrNull(rest.indexOf("-a") + 1) != BOOT) "No receivers found\n"
                else found("receiver", "receivers", bootReceivers.filterKeys(::enabled).values.associateWith { 0 })
            "package set-home-activity" -> rest.last().let { c ->
                if (c in liveHomes()) { chosenHome = c; "Success\n" }
                else "Error: java.lang.IllegalArgumentException: Component $c cannot be home on user 0\n"
            }
            "package install-existing" -> rest.last().let { p ->
                when (p) {
                    in installed -> "Package $p installed for user: 0\n"
                    in removed -> { removed -= p; installed += p; "Package $p installed for user: 0\n" }
                    else -> "Package $p doesn't exist\n"
                }
            }
            "role add-role-holder" -> {
                // Makes the first live home of the named package the chosen home. A package with
                // none changes nothing, and the reply is empty either way.
                liveHomes().keys.firstOrNull { it.startsWith("${rest.last()}/") }?.let { chosenHome = it }
                ""
            }
            else -> "cmd: Can't find service: ${a.getOrNull(1)}\n"
        }
    }

    private fun settings(a: List<String>): String {
        // The namespace is the third word. A missing or unknown one is rejected before the verb is
        // read.
        val ns = settings[a.getOrNull(2)] ?: return "Invalid namespace '${a.getOrNull(2)}'\n"
        // The key is the fourth word. get on a missing key prints null, put with no value stores
        // an empty string, and delete reports 1 or 0 rows.
        val key = a.getOrNull(3)
        return when (a.getOrNull(1)) {
            "get" -> "${ns[key] ?: "null"}\n"
            "put" -> { ns[key!!] = a.getOrElse(4) { "" }; "" }
            "delete" -> "Deleted ${if (ns.remove(key) != null) 1 else 0} rows\n"
            "list" -> ns.entries.joinToString("") { "${it.key}=${it.value}\n" }
            else -> "Invalid command: ${a.getOrNull(1)}\n"
        }
    }

    /**
     * Replies to the dumpsys sections used: connectivity, tv_input, meminfo, diskstats and
     * package. Any other gets "Can't find service".
     */
    private fun dumpsys(a: List<String>): String = when (a.getOrNull(1)) {
        "connectivity" -> {
            // Exactly one network is shown, on eth0 as ETHERNET or on wlan0 as WIFI, matching the
            // device that ip route reports.
            val (kind, iface) = if (ethernet) "ETHERNET" to "eth0" else "WIFI" to "wlan0"
            "NetworkProviders for:\n\nActive default network: 100\n\nCurrent Networks:\n" +
                "  NetworkAgentInfo{network{100}  handle{430242353165}  ni{$kind CONNECTED extra: }  " +
                "lp{{InterfaceName: $iface LinkAddresses: [ 192.168.1.57/24 ] Routes: [ 0.0.0.0/0 -> 192.168.1.1 $iface ]}}  " +
                "nc{[ Transports: $kind Capabilities: NOT_METERED&INTERNET&NOT_RESTRICTED&TRUSTED&NOT_VPN&VALIDATED]}}\n"
        }
        "tv_input" -> "TvInputManagerService (dumpsys tv_input):\nUser Ids (Current user: 0):\n  0\nUserState (0):\n" +
            "  inputMap: inputId -> TvInputState\n" +
            TV_INPUTS.filter { enabled(it.substringBefore('/')) }.joinToString("") { "    $it/HW5: TvInputState(info=$it)\n" } +
            "  serviceStateMap: ComponentName -> ServiceState\n" +
            TV_INPUTS.filter { enabled(it.substringBefore('/')) }.joinToString("") {
                // A class starting with "." gets the package prepended, so a.b/.Svc is shown as
                // a.b/a.b.Svc, the full form Android prints.
                val (p, cls) = it.split('/')
                "    ComponentInfo{$p/${if (cls.startsWith('.')) p + cls else cls}}: ServiceState(isHardware=true)\n"
            }
        "meminfo" -> "Applications Memory Usage (in Kilobytes):\n\nTotal PSS by process:\n" +
            running().sortedByDescending { it.second }.joinToString("") { (p, pss) -> "    ${kb(pss)}K: $p (pid ${1000 + p.length * 37})\n" } +
            "\nTotal RAM: ${kb(memTotalKb)}K (status normal)\n Free RAM: ${kb(memAvailableKb())}K\n"
        "diskstats" -> {
            // Only installed packages with sizes appear, sorted. Every column is built from the
            // same list, so index i in each array belongs to name i.
            val pkgs = sizes.keys.filter { it in installed }.sorted()
            // Joins one size column for all listed packages into a JSON-style array, the form
            // TvFacts.diskstats parses.
            fun col(i: Int) = pkgs.joinToString(",", "[", "]") { sizes.getValue(it)[i].toString() }
            "Latency: 2ms [512B Data Write]\nData-Free: ${freeKb()}K / ${dataTotalKb}K total = ${freeKb() * 100 / dataTotalKb}% free\n" +
                "File-based Encryption: true\nApp Size: ${pkgs.sumOf { sizes.getValue(it)[0] }}\n" +
                "App Data Size: ${pkgs.sumOf { sizes.getValue(it)[1] }}\nApp Cache Size: ${pkgs.sumOf { sizes.getValue(it)[2] }}\n" +
                "Package Names: ${pkgs.joinToString(",", "[", "]") { "\"$it\"" }}\n" +
                "App Sizes: ${col(0)}\nApp Data Sizes: ${col(1)}\nCache Sizes: ${col(2)}\n"
        }
        "package" -> a.getOrNull(2)?.takeIf { it in installed || it in removed }?.let { p ->
            "Packages:\n  Package [$p] (4c2d0f1):\n    userId=${10000 + p.length}\n    pkg=Package{6a1b3e $p}\n" +
                "    codePath=${apkPath(p).substringBeforeLast('/')}\n    flags=[ ${flagsOf(p)} ]\n" +
                "    pkgFlags=[ ${flagsOf(p)} ]\n    User 0: installed=${p in installed} enabled=${if (p in disabled) 3 else 0}\n"
        } ?: "Unable to find package: ${a.getOrNull(2)}\n"
        else -> "Can't find service: ${a.getOrNull(1)}\n"
    }

    /**
     * Handles am start, force-stop and broadcast. Any other verb gets "Unknown command".
     */
    private fun am(a: List<String>): String {
        // Returns the word after the flag. When the flag is absent, indexOf gives -1, which would
        // read word 0, so the takeIf turns it into null.
        val opt = { flag: String -> a.getOrNull(a.indexOf(flag) + 1)?.takeIf { flag in a } }
        return when (a.getOrNull(1)) {
            "start" -> {
                // The -n component, the -a action and the -d data are the only start options read.
                val component = opt("-n")
                val action = opt("-a")
                val target = when {
                    // An explicit component must belong to an enabled package and be a home
                    // claimant, a launcher or one of the two fixed activities, or am reports Error
                    // type 3.
                    component != null -> component.takeIf { exists(it) }
                        ?: return "Starting: Intent { cmp=$component }\nError type 3\n" +
                            "Error: Activity class {${expand(component)}} does not exist.\n"
                    action == "android.settings.SETTINGS" -> SETTINGS_ACTIVITY
                    // A store details link opens the store. With playStoreInstalls set, it also
                    // installs the named app as a non-system launcher app first.
                    action == "android.intent.action.VIEW" && opt("-d").orEmpty().startsWith("market://details?id=") -> {
                        val p = opt("-d")!!.substringAfter("id=")
                        if (playStoreInstalls && p !in installed) addApp(p, system = false, launcher = true)
                        STORE_ACTIVITY
                    }
                    // The HOME main intent starts whatever HOME resolves to. With no live home,
                    // the start fails with the unable-to-resolve error.
                    action == "android.intent.action.MAIN" && opt("-c") == HOME -> resolvedHome()
                    else -> null
                } ?: return "Starting: Intent { act=$action }\nError: Activity not started, unable to resolve Intent { act=$action flg=0x10000000 }\n"
                // A successful start moves focus to the target and bumps the task number, which
                // FOCUSED_APP then shows.
                focused = target
                task++
                val intent = "Starting: Intent { ${component?.let { "cmp=$it" } ?: "act=$action"}${if ("--es" in a) " (has extras)" else ""} }\n"
                // Only with -W does the reply add the wait lines ending in Complete.
                if ("-W" in a) intent + "Status: ok\nLaunchState: COLD\nActivity: $target\nTotalTime: 612\nWaitTime: 618\nComplete\n" else intent
            }
            "force-stop" -> { stopped(a.last()); "" }
            "broadcast" -> "Broadcasting: Intent { flg=0x400000${opt("-n")?.let { " cmp=$it" }.orEmpty()} (has extras) }\n" +
                "Broadcast completed: result=0\n"
            else -> "Unknown command: ${a.getOrNull(1)}\n"
        }
    }

    /**
     * Every key and text entry is logged in order in input, so callers can check what was sent.
     */
    private fun input(a: List<String>): String = when (a.getOrNull(1)) {
        "keyevent" -> {
            a.drop(2).forEach { key ->
                input += key
                // The && binds tighter than ||. HOME always goes to the resolved home, while BACK
                // does so only when focus is not already on home. Focus stays put when no home
                // resolves.
                if (key == "KEYCODE_HOME" || key == "KEYCODE_BACK" && focused != resolvedHome()) focused = resolvedHome() ?: focused
            }
            ""
        }
        "text" -> { input += "text:" + a.drop(2).joinToString(" ").replace("%s", " "); "" }
        else -> "Error: Unknown command: ${a.getOrNull(1)}\n"
    }

    /** Installs the APK at [path] as the package its manifest names. */
    private fun install(path: String): String {
        // The APK must already be pushed to path, so push before install. Otherwise the reply is
        // the open-file error.
        val apk = files[path] ?: return "Error: Unable to open file: $path\nConsider using a file under /data/local/tmp/\n"
        // The manifest entry is read as plain text, not binary XML. An unreadable zip or a missing
        // entry gives the NOT_APK failure.
        val manifest = runCatching {
            ZipInputStream(ByteArrayInputStream(apk)).use { zip ->
                generateSequence { zip.nextEntry }.firstOrNull { it.name == "AndroidManifest.xml" }?.let { zip.readBytes().decodeToString() }
            }
        }.getOrNull() ?: return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse $path: Failed to load asset path $path]\n"
        // The package comes from the first package="…" attribute. Without one, the install fails
        // as malformed.
        val p = Regex("package=\"([^\"]+)\"").find(manifest)?.groupValues?.get(1)
            ?: return "Failure [INSTALL_PARSE_FAILED_MANIFEST_MALFORMED: Failed to parse $path: <manifest> does not specify package]\n"
        // An installed package keeps its system mark if it had one. addApp's getOrPut keeps any
        // earlier sizes, so only the app size is replaced next.
        addApp(p, system = p in system, launcher = false)
        // The app size becomes the APK's byte count, and the APK is also stored at its install
        // path, so it counts in freeKb.
        sizes.getValue(p)[0] = apk.size.toLong()
        files[apkPath(p)] = apk
        // Each activity with a HOME or LEANBACK_LAUNCHER filter becomes a claimant or the app's launcher entry.
        for (block in manifest.split("<activity").drop(1)) {
            val name = Regex("android:name=\"([^\"]+)\"").find(block)?.groupValues?.get(1) ?: continue
            // A name that starts with the package is shortened to relative form. For example,
            // package a.b with name a.b.Home gives a.b/.Home.
            val component = "$p/" + if (name.startsWith("$p.")) name.removePrefix(p) else name
            // putIfAbsent keeps an existing claimant's priority. New ones start at 0.
            if ("android.intent.category.HOME" in block) homeClaimants.putIfAbsent(component, 0)
            if ("android.intent.category.LEANBACK_LAUNCHER" in block) launchers[p] = component
        }
        return "Success\n"
    }

    /** Adds [pkg] as installed, with sizes made from its name so each app differs. */
    fun addApp(pkg: String, system: Boolean, launcher: Boolean, home: Int? = null, boot: Boolean = false) {
        // Adding also clears the removed mark, so a package removed for user 0 and added again
        // counts as installed.
        installed += pkg
        removed -= pkg
        if (system) this.system += pkg
        if (launcher) launchers[pkg] = "$pkg/.MainActivity"
        if (boot) bootReceivers[pkg] = "$pkg/.BootReceiver"
        home?.let { homeClaimants["$pkg/.MainActivity"] = it }
        // h is the low 16 bits of the name's hash, from 0 to 65535.
        val h = pkg.hashCode().toLong() and 0xffff
        // Sizes are app 8 to 97 MB, data 0 to 36 MB, cache 0 to 52 MB, and RAM in kB only for boot
        // apps. For h = 100 that gives 18, 26 and 47 MB and 30,100 kB. getOrPut keeps sizes
        // already set.
        sizes.getOrPut(pkg) { longArrayOf((8 + h % 90) * MB, (h % 37) * MB, (h % 53) * MB, if (boot) 30_000 + h % 60_000 else 0) }
    }

    /**
     * A component exists only while its package is enabled and it is a home claimant, a launcher
     * or one of the two fixed activities.
     */
    private fun exists(component: String) =
        enabled(component.substringBefore('/')) &&
            (component in homeClaimants || component in launchers.values || component in listOf(SETTINGS_ACTIVITY, STORE_ACTIVITY))

    /**
     * Turns a relative class into a full one for error text. For example, a.b/.Main becomes
     * a.b/a.b.Main.
     */
    private fun expand(c: String) = c.substringBefore('/').let { p -> "$p/" + c.substringAfter('/').let { if (it.startsWith('.')) p + it else it } }

    /**
     * SYSTEM and PERSISTENT appear only when the package is in those sets. The other three flags
     * are always listed.
     */
    private fun flagsOf(p: String) = listOfNotNull(
        "SYSTEM".takeIf { p in system }, "HAS_CODE", "ALLOW_CLEAR_USER_DATA", "PERSISTENT".takeIf { p in persistent }, "ALLOW_BACKUP",
    ).joinToString(" ")

    /**
     * System packages live under /system/app, and others under /data/app with a -1 suffix.
     */
    private fun apkPath(p: String) = if (p in system) "/system/app/$p/$p.apk" else "/data/app/$p-1/base.apk"

    /**
     * A missing file reads as empty text, so appending to an absent undo list starts from nothing.
     */
    private fun text(path: String) = files[path]?.decodeToString().orEmpty()

    /**
     * Lists only direct children of dir, by file name, and skips anything deeper.
     */
    private fun names(dir: String) = files.keys.filter { it.startsWith("$dir/") && '/' !in it.removePrefix("$dir/") }.map { it.substringAfterLast('/') }

    /** Processes running: the focused app, home and the apps that start at boot, while they are on. */
    private fun running() = (bootReceivers.keys + focused.substringBefore('/') + resolvedHome().orEmpty().substringBefore('/'))
        .filter(::enabled).map { it to (sizes[it]?.get(3)?.takeIf { kb -> kb > 0 } ?: 90_000L) }

    /**
     * The boot apps, the focused package and the home package run while enabled. Each uses its
     * recorded kB, or 90,000 kB when it has none, so each change of focus or home changes this
     * figure.
     */
    private fun memAvailableKb() = memTotalKb - systemKb - running().sumOf { it.second }

    /**
     * MemFree and Cached are set at a quarter and a half of MemAvailable.
     */
    private fun meminfo() = "MemTotal:       ${memTotalKb} kB\nMemFree:         ${memAvailableKb() / 4} kB\n" +
        "MemAvailable:   ${memAvailableKb()} kB\nBuffers:           12888 kB\nCached:          ${memAvailableKb() / 2} kB\n"

    /**
     * Used space is systemBytes, the sizes of installed and removed packages, and every stored
     * file. Dividing by 1024 turns those bytes into kB before they are subtracted from the total.
     */
    private fun freeKb() = dataTotalKb - (systemBytes + sizes.filterKeys { it in installed || it in removed }.values.sumOf { it[0] + it[1] + it[2] } +
        files.values.sumOf { it.size.toLong() }) / 1024

    /**
     * The path only picks the filesystem and mount names. The numbers always come from /data.
     */
    private fun df(path: String): String {
        val (fs, mount) = if (path.startsWith("/sdcard") || path.startsWith("/storage")) "/dev/fuse" to "/storage/emulated" else "/dev/block/dm-5" to "/data"
        val used = dataTotalKb - freeKb()
        return "Filesystem       1K-blocks    Used Available Use% Mounted on\n" +
            "$fs ${dataTotalKb} $used ${freeKb()} ${used * 100 / dataTotalKb}% $mount\n"
    }

    /** A PNG of the screen: one solid colour, set by the app in front. */
    private fun screen(): ByteArray {
        // The image is 320 by 180, filled with one colour taken from the focused component's hash,
        // so each app in front gives a different screenshot.
        val w = 320
        val h = 180
        val rgb = focused.hashCode()
        val raw = ByteArrayOutputStream()
        // Each row begins with a filter byte of 0 followed by one RGB triple per pixel. write
        // keeps only the low 8 bits of each shifted value.
        repeat(h) { raw.write(0); repeat(w) { raw.write(rgb shr 16); raw.write(rgb shr 8); raw.write(rgb) } }
        val out = ByteArrayOutputStream().apply { write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        // Each chunk is written as its data length, then type and data, then the CRC32 of type and
        // data, in that order.
        fun chunk(type: String, data: ByteArray) {
            val body = type.toByteArray() + data
            out.write(int(data.size)); out.write(body)
            out.write(int(CRC32().apply { update(body) }.value.toInt()))
        }
        chunk("IHDR", int(w) + int(h) + byteArrayOf(8, 2, 0, 0, 0))
        // The raw rows are deflated into a single IDAT chunk.
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> raw.writeTo(d) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /**
     * Thousands separators in US format, as dumpsys prints. For example, 1969796 gives 1,969,796.
     */
    private fun kb(n: Long) = "%,d".format(Locale.US, n)

    /**
     * Big-endian four bytes, most significant first.
     */
    private fun int(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    /** Splits a command line into words, as the shell does, honouring single and double quotes. */
    private fun words(line: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var quote: Char? = null
        // any records that a quote was seen, so '' still yields an empty word.
        var any = false
        for (ch in line) {
            when {
                // Inside quotes, spaces and the other quote kind are kept as plain characters. The
                // closing quote ends the quoting but not the word, so a'b c'd gives one word, ab
                // cd.
                quote != null && ch == quote -> quote = null
                quote != null -> cur.append(ch)
                ch == '\'' || ch == '"' -> { quote = ch; any = true }
                // Runs of spaces yield no empty words unless a quote was seen since the last word.
                ch == ' ' -> { if (cur.isNotEmpty() || any) out += cur.toString(); cur.clear(); any = false }
                else -> cur.append(ch)
            }
        }
        if (cur.isNotEmpty() || any) out += cur.toString()
        return out
    }

    companion object {
        private const val HOME = "android.intent.category.HOME"
        private const val LEANBACK = "android.intent.category.LEANBACK_LAUNCHER"
        private const val BOOT = "android.intent.action.BOOT_COMPLETED"
        /**
         * What HOME resolves to when two live claimants tie at the top priority and none was
         * chosen.
         */
        private const val RESOLVER = "android/com.android.internal.app.ResolverActivity"
        private const val SETTINGS_ACTIVITY = "com.android.tv.settings/.MainSettings"
        private const val STORE_ACTIVITY = "com.android.vending/com.google.android.finsky.tvmainactivity.TvMainActivity"
        private const val MB = 1_048_576L
        private val IMAGES = setOf("jpg", "jpeg", "png", "webp")
        /**
         * The only input service listed by dumpsys tv_input, and only while its package is
         * enabled.
         */
        private val TV_INPUTS = listOf("com.tcl.tvinput/.hdmi.HdmiInputService")

        /** A TCL G06 Google TV as it comes out of the box, with Google TV Home as its home. */
        fun tclG06(): FakeTv = FakeTv(
            mapOf(
                "ro.product.model" to "G06", "ro.product.brand" to "TCL", "ro.product.manufacturer" to "TCL",
                "ro.product.device" to "g06", "ro.product.name" to "g06_tcl", "ro.build.version.sdk" to "31",
                "ro.build.version.release" to "12", "ro.build.display.id" to "G06-V8.2.061.0419",
                "ro.serialno" to "G06TCL4C2D0F1A", "ro.build.characteristics" to "tv", "ro.product.cpu.abi" to "armeabi-v7a",
            ),
        ).apply {
            // System packages go in first, then launcher apps, then boot apps, then two user apps.
            // Each goes through addApp, so each gets its derived sizes.
            SYSTEM_PKGS.forEach { addApp(it, system = true, launcher = false) }
            TV_APPS.forEach { addApp(it, system = true, launcher = true) }
            BOOT_PKGS.forEach { addApp(it, system = true, launcher = false, boot = true) }
            addApp("com.spotify.tv.android", system = false, launcher = true)
            addApp("com.plexapp.android", system = false, launcher = true, boot = true)
            // The priority-2 claimant outranks the -1 one, so HOME resolves to it while both are
            // enabled. If the first is turned off, HOME falls to the second.
            homeClaimants["com.google.android.apps.tv.launcherx/.home.HomeActivity"] = 2
            homeClaimants["com.google.android.tungsten.setupwraith/.MainActivity"] = -1
            launchers["com.android.tv.settings"] = SETTINGS_ACTIVITY
            launchers["com.android.vending"] = STORE_ACTIVITY
            // These four can never be disabled on this TV.
            persistent += listOf("android", "com.android.systemui", "com.android.networkstack", "com.android.phone")
            // device_provisioned and user_setup_complete are 1, so SetupWraithGuard finds setup
            // complete.
            settings.getValue("global").putAll(mapOf("device_provisioned" to "1", "adb_enabled" to "1", "device_name" to "TCL Smart TV Pro"))
            settings.getValue("secure").putAll(
                mapOf(
                    "user_setup_complete" to "1", "tv_user_setup_complete" to "1",
                    "default_input_method" to "com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME",
                    "enabled_input_methods" to "com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME",
                ),
            )
            settings.getValue("system").putAll(mapOf("screen_brightness" to "128", "volume_music" to "9"))
            // Focus is set last, after the claimants exist, so the TV starts out showing its
            // resolved home.
            focused = resolvedHome().orEmpty()
        }

        /**
         * Installed as system packages with no launcher entry.
         */
        private val SYSTEM_PKGS = listOf(
            "android", "com.android.systemui", "com.android.tv.settings", "com.android.providers.settings",
            "com.android.providers.media", "com.android.providers.tv", "com.android.providers.downloads",
            "com.android.shell", "com.android.vending", "com.google.android.gms", "com.google.android.gsf",
            "com.android.bluetooth", "com.android.networkstack", "com.android.phone", "com.google.android.inputmethod.latin",
            "com.google.android.webview", "com.google.android.permissioncontroller", "com.android.externalstorage",
            "com.google.android.packageinstaller", "com.tcl.tvinput", "com.google.android.apps.tv.launcherx",
            "com.google.android.tungsten.setupwraith", "com.google.android.tvrecommendations",
            "com.google.android.backdrop", "com.google.android.feedback", "com.google.android.partnersetup",
            "com.tcl.tv.healthcheck", "com.tcl.micontrol", "com.tcl.gallery",
        )
        /**
         * System apps that appear in the launcher list.
         */
        private val TV_APPS = listOf(
            "com.google.android.youtube.tv", "com.google.android.youtube.tvmusic", "com.google.android.videos",
            "com.google.android.play.games", "com.netflix.ninja", "com.amazon.amazonvideo.livingroom",
            "com.disney.disneyplus", "com.tcl.tv.tclchannel", "com.tcl.ui_mediaCenter",
        )
        /**
         * System packages with boot receivers. They count as running, so their RAM lowers
         * MemAvailable.
         */
        private val BOOT_PKGS = listOf(
            "com.google.android.katniss", "com.google.android.apps.mediashell", "com.google.android.tv.remote.service",
            "com.tcl.t_cast", "com.tcl.guard", "com.tcl.waterfall.overseas", "com.tcl.esticker", "com.tcl.ota",
            "com.tcl.appmarket2",
        )
    }
}
