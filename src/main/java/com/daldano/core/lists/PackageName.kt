package com.daldano.core.lists

/**
 * Guards every package name that goes into a shell command: only Java
 * package-name syntax passes, so nothing else can reach the TV's shell.
 */
object PackageName {

    /** Two or more dot-separated parts, each a letter followed by letters, digits or '_'. */
    private val SYNTAX = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    fun isValid(pkg: String): Boolean = pkg.length <= 255 && SYNTAX.matches(pkg)

    /** Returns [pkg] unchanged, or throws IllegalArgumentException when it is not a package name. */
    fun require(pkg: String): String {
        require(isValid(pkg)) { "not a package name: $pkg" }
        return pkg
    }
}
