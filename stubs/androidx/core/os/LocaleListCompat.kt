// Stands in for androidx.core.os.LocaleListCompat (androidx.core:core), over android.os.LocaleList.
package androidx.core.os

import android.os.LocaleList

/**
 * Needs API 24; androidx also works on older releases.
 */
class LocaleListCompat private constructor(private val list: LocaleList) {

    fun toLanguageTags(): String = list.toLanguageTags()

    companion object {
        @JvmStatic
        fun getEmptyLocaleList(): LocaleListCompat = LocaleListCompat(LocaleList.getEmptyLocaleList())

        @JvmStatic
        fun forLanguageTags(list: String?): LocaleListCompat = LocaleListCompat(LocaleList.forLanguageTags(list))
    }
}
