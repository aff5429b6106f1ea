/*
 * Checks SourceProfiles, which parses a JSON array of profiles and returns the config of the one
 * that fits the TV's brand, model and Android release, or null when none fits. The profile helper
 * writes each JSON object by hand and leaves out any field passed as null, so the constructor can
 * be shown to refuse incomplete profiles.
 */
package com.daldano.core.lists

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SourceProfilesTest {
    private val tcl = TvInfo("C645", "c645", "c645_eu", "TCL", "TCL", 30, "11.0.1", "serial")
    private fun profile(id: String?, title: String?, config: String?, android: String = "") =
        listOfNotNull(id?.let { "\"id\":\"$it\"" }, title?.let { "\"title\":\"$it\"" }, config?.let { "\"config\":$it" }, android.ifEmpty { null })
            .joinToString(",", "{", "}")
    private val profiles = SourceProfiles(
        listOf(
            profile("tcl-c645", "TCL C645", """{"live_tv_package":"com.tcl.tv","coocaa_sources":true,"foo":1}""", "\"android\":[\"11\"]"),
            profile("sony-kd", "Sony KD55X", """{"live_tv_package":"com.sony.dtv"}"""),
        ).joinToString(",", "[", "]"),
    )

    @Test
    fun picksTheProfileForTheTvsModelAndAndroidVersion() {
        // The unknown key foo is dropped from the returned config, and the profile's "11" matches
        // release 11.0.1.
        assertEquals("""{"live_tv_package":"com.tcl.tv","coocaa_sources":true}""", profiles.select(tcl))
        // Release 12 is not in the profile's android list, so nothing is selected.
        assertNull(profiles.select(tcl.copy(release = "12")))
        assertNull(profiles.select(tcl.copy(brand = "Hisense", manufacturer = "Hisense")))
        // The Sony profile has no android list and is chosen for release 11.0.1.
        assertEquals("""{"live_tv_package":"com.sony.dtv"}""", profiles.select(tcl.copy(model = "KD55X", brand = "Sony", manufacturer = "Sony")))
    }

    @Test
    fun refusesADocumentLackingIdTitleOrConfig() {
        val config = """{"live_tv_package":"x"}"""
        for (doc in listOf(profile(null, "T", config), profile("t", null, config), profile("t", "T", null))) {
            // Leaving out any one of id, title or config makes the constructor throw.
            assertThrows(doc, Exception::class.java) { SourceProfiles("[$doc]") }
        }
    }
}
