package com.example.vpnservice.network

/**
 * @property probes      Результаты по каждому пробному хосту.
 * @property verdict     Итоговый вердикт.
 */
data class WhitelistReport(
    val probes: List<SiteProbe>,
    val verdict: Verdict,
) {
    /** Открылся ли собственный сайт; null, если он не проверялся. */
    val ownSiteOpen: Boolean? get() = probes.firstOrNull { it.host == WhitelistCheck.OWN_SITE }?.let { it.latencyMs != null }

}
