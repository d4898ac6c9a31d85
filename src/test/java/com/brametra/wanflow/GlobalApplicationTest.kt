/*
 * Checks what GlobalApplication.onCreate sets: the version comes from the manifest (1.5.0), the
 * login flag is cleared, night mode is forced off, and the app registers itself as the app
 * context.
 */
package com.brametra.wanflow

import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlobalApplicationTest {
    @Test
    fun onCreateTakesManifestVersionAndResetsLoginAndNightMode() {
        val app = RuntimeEnvironment.getApplication() as GlobalApplication
        // Each global starts at a value onCreate must overwrite, so each passing assertion shows
        // that onCreate wrote that value.
        GlobalVariables.curVersion = "0"
        GlobalApplication.isLoggedIn = true
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

        app.onCreate()

        assertEquals("1.5.0", GlobalVariables.curVersion)
        assertFalse(GlobalApplication.isLoggedIn)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(app, GlobalVariables.getAppContext())
    }
}
