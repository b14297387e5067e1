/*
 * Checks that LocaleManager keeps the chosen language and applies it to contexts wrapped after the
 * choice. The language is read through R.string.language of each context and through getLanguage
 * on the application. The default Locale is restored afterwards because setNewLocale changes it,
 * as the test asserts.
 */
package com.valraren.gamesdk.utils

import android.content.res.Configuration
import com.valraren.splay.R
import com.valraren.tienkiemphithien.AppTest
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class LocaleManagerTest : AppTest() {
    @Test
    fun chosenLanguageIsStoredAndGivenToTheScreensStartedAfter() {
        val app = RuntimeEnvironment.getApplication()
        // A landscape screen of the game. (Under Robolectric a context of the default configuration
        // would reuse the application's resources, which Robolectric sets back to the device's
        // en_US after GameApplication.attachBaseContext gave them the SDK's language.)
        val screen = app.createConfigurationContext(Configuration(app.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        // Saved because setNewLocale sets the process-wide default Locale, which would otherwise
        // leak into later tests.
        val before = Locale.getDefault()
        try {
            // Vietnamese until the user picks a language, whatever the device's language (en_US here).
            assertEquals(listOf("vi", "vi"), listOf(LocaleManager.getLanguage(app), LocaleManager.setLocale(screen).getString(R.string.language)))
            val english = LocaleManager.setNewLocale(screen, LocaleManager.LANGUAGE_ENGLISH)
            assertEquals(listOf("en", "en", "en"), listOf(english.getString(R.string.language), LocaleManager.getLanguage(app),
                    Locale.getDefault().language))
            // AuthenActivity and SplayApplication wrap their base context with setLocale.
            assertEquals("en", LocaleManager.setLocale(screen).getString(R.string.language))
            // Switching back shows that a second choice overwrites the first.
            val vietnamese = LocaleManager.setNewLocale(screen, LocaleManager.LANGUAGE_VIETNAMESE)
            assertEquals(listOf("vi", "vi", "vi"), listOf(vietnamese.getString(R.string.language), LocaleManager.getLanguage(app),
                    LocaleManager.setLocale(screen).getString(R.string.language)))
        } finally {
            Locale.setDefault(before)
        }
    }
}
