package com.bradania.submit.core

/**
 * Decides from the update manifest whether an app update is required or
 * recommended for the running version and build.
 */
object AppUpdatePolicy {
    /** Minimum time between two update checks. */
    const val CHECK_INTERVAL_MILLIS: Long = 6L * 60L * 60L * 1000L

    enum class Kind { NONE, RECOMMENDED, REQUIRED }

    data class Decision(
        val kind: Kind,
        val version: String? = null,
        val build: Int? = null,
        val url: String? = null,
    ) {
        /** Key made of the target version and build, as "version+build". */
        val noticeKey: String get() = "${version.orEmpty()}+${build?.toString().orEmpty()}"

        companion object {
            val NONE = Decision(Kind.NONE)
        }
    }

    /**
     * Returns NONE when the running version does not parse, so a malformed version never prompts.
     */
    fun decide(version: String, build: Int?, info: AppUpdateInfo): Decision {
        if (!AppUpdateInfo.isVersion(version)) return Decision.NONE
        // Target is the higher of latest and minimum, so a minimum above latest still becomes the
        // target.
        val target = listOfNotNull(info.latestVersion, info.minimumVersion).maxWithOrNull(AppUpdateInfo::compareVersions)
        // Stays null when the running build is unknown, since builds are then never compared.
        val targetBuild = build?.let { listOfNotNull(info.latestBuild, info.minimumBuild).maxOrNull() }

        fun Kind.result() = Decision(this, target, targetBuild, info.url)

        return when {
            // Checked first, so being below the minimum reports REQUIRED even when also below
            // latest.
            below(version, info.minimumVersion) || belowBuild(build, info.minimumBuild) -> Kind.REQUIRED.result()
            below(version, info.latestVersion) || belowBuild(build, info.latestBuild) -> Kind.RECOMMENDED.result()
            else -> Decision.NONE
        }
    }

    /** Whether the last check is old enough that the manifest should be refetched. */
    fun isStale(lastCheckedAtMillis: Long?, nowMillis: Long): Boolean =
        lastCheckedAtMillis == null ||
            nowMillis - lastCheckedAtMillis >= CHECK_INTERVAL_MILLIS ||
            nowMillis < lastCheckedAtMillis // clock moved backwards: re-check rather than skip indefinitely

    private fun below(version: String, other: String?): Boolean =
        other != null && AppUpdateInfo.compareVersions(version, other) < 0

    private fun belowBuild(build: Int?, other: Int?): Boolean =
        build != null && other != null && build < other
}
