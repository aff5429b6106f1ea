/*
 * Four feedback categories, each pairing a lowercase wire value with a display label.
 */
package com.daldano.mobile.data

enum class FeedbackKind(val wire: String, val label: String) {
    BUG("bug", "Something went wrong"),
    PRAISE("praise", "It worked great"),
    FEATURE("feature", "An idea"),
    QUESTION("question", "A question")
}
