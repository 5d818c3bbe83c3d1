package de.jw69.todo

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Sprache der App: 'system' (Standard), 'de' oder 'en'.
 *
 * Deutsch/Englisch werden FEST gesetzt (Locale erzwingen), unabhaengig von der
 * Geraetesprache; 'system' = Geraete-/Systemsprache. Umsetzung per
 * ContextWrapper. Auf Android 13+ werden zusaetzlich die AppCompat-Locales
 * (per-App) gesetzt.
 * Die Mail-Sprache folgt der gewaehlten Sprache (bzw. bei 'system' der
 * Geraetesprache).
 */
object LangPrefs {
    const val MODE_SYSTEM = "system"
    const val MODE_DE = "de"
    const val MODE_EN = "en"
    private const val KEY = "appLanguage"

    /**
     * An unset key falls back to 'system', and unknown stored values also behave as 'system' in
     * every function below.
     */
    fun mode(ctx: Context): String =
        ctx.getSharedPreferences(Api.PREFS, Context.MODE_PRIVATE)
            .getString(KEY, MODE_SYSTEM) ?: MODE_SYSTEM

    /** Speichert den Modus. */
    fun setMode(ctx: Context, mode: String) {
        ctx.getSharedPreferences(Api.PREFS, Context.MODE_PRIVATE).edit().putString(KEY, mode).apply()
        // Per-app locales exist only from API 33, so older versions rely on wrap() alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pushSystemLocales(ctx, mode)
    }

    /** Festgelegte Sprache oder null (-> Systemsprache). */
    fun fixedLocale(mode: String): Locale? = when (mode) {
        MODE_DE -> Locale("de")
        MODE_EN -> Locale("en")
        else -> null
    }

    private fun pushSystemLocales(ctx: Context, mode: String) {
        try {
            // An empty tag yields an empty locale list, which returns the app to the system
            // language.
            val tag = when (mode) { MODE_DE -> "de"; MODE_EN -> "en"; else -> "" }
            AppCompatDelegate.setApplicationLocales(
                if (tag.isEmpty()) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag)
            )
        } catch (_: Throwable) {}
    }

    /**
     * Liefert einen Context, dessen Ressourcen in der erzwungenen Sprache
     * aufloesen (bei 'system' unveraendert).
     */
    fun wrap(base: Context): Context {
        val locale = fixedLocale(mode(base)) ?: return base
        // Copy the configuration so the base context's resources stay unchanged.
        val config = Configuration(base.resources.configuration).apply { setLocale(locale) }
        return base.createConfigurationContext(config)
    }

    /** Sprache setzen und UI sofort neu erzeugen. */
    fun applyNow(ctx: Context, mode: String) {
        // Save first, so the recreated activity's wrap() reads the new mode. A non-Activity
        // context only saves it.
        setMode(ctx, mode)
        (ctx as? Activity)?.recreate()
    }

    /** Mail-Sprache: "de" oder "en" (bei 'system' = Geraetesprache). */
    fun mailLanguage(ctx: Context): String = when (mode(ctx)) {
        MODE_DE -> "de"
        MODE_EN -> "en"
        else -> if (ctx.resources.configuration.locales.get(0).language.equals("de", ignoreCase = true)) "de" else "en"
    }
}
