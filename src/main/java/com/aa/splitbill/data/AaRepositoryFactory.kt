/*
 * Chooses the data backend at startup from two string resources. When both the URL and the key are
 * present, the Supabase repository is used; otherwise the in-memory demo runs, so the app works
 * with no server set up.
 */
package com.aa.splitbill.data

import android.content.Context
import com.aa.splitbill.R

/** Supabase project settings; both are set at build time (res/values/strings.xml). */
data class SupabaseConfig(
    val url: String,
    val anonKey: String,
) {
    /**
     * Whitespace and any trailing '/' characters are removed. A URL made only of spaces becomes
     * empty and counts as not configured.
     */
    val normalizedUrl: String get() = url.trim().trimEnd('/')
    val isConfigured: Boolean get() = normalizedUrl.isNotEmpty() && anonKey.isNotBlank()

    companion object {
        fun fromResources(context: Context) = SupabaseConfig(
            url = context.getString(R.string.supabase_url),
            anonKey = context.getString(R.string.supabase_anon_key),
        )
    }
}

object AaRepositoryFactory {
    /** The Supabase backend when its settings are set, else the in-memory demo. */
    fun create(context: Context, config: SupabaseConfig = SupabaseConfig.fromResources(context)): AaRepository =
        if (config.isConfigured) SupabaseAaRepository(context, config) else InMemoryAaRepository()
}
