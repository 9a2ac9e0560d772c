package io.github.jan.supabase

internal data class OSInformation(
    val name: String,
    val version: String?,
) {

    internal companion object {
        /**
         * Computed once; if the lookup throws, null is cached and never retried.
         */
        val CURRENT: OSInformation? by lazy {
            try {
                getOSInformation()
            } catch (_: Exception) {
                null
            }
        }
    }
}
