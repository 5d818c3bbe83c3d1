// Stands in for androidx.appcompat.app.AppCompatDelegate (androidx.appcompat:appcompat): only the
// per-app language, handed on to the framework's LocaleManager (API 33+).
package androidx.appcompat.app

import android.app.ActivityThread
import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList
import androidx.core.os.LocaleListCompat

abstract class AppCompatDelegate {
    companion object {
        /** Below API 33 nothing happens here (AppCompat would store the list for its activities). */
        @JvmStatic
        fun setApplicationLocales(locales: LocaleListCompat) {
            if (Build.VERSION.SDK_INT < 33) return
            ActivityThread.currentApplication().getSystemService(LocaleManager::class.java)
                .applicationLocales = LocaleList.forLanguageTags(locales.toLanguageTags())
        }
    }
}
