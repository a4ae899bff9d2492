package app.msisdn

import com.gallavio.client.customization.Customization

import shared.core.util.Base64

/**
 * Builds the subscription URL, appending the base64-encoded MSISDN as query parameter
 * when one is available. Returns null when the URL is disabled or empty.
 */
class MsisdnUrlBuilder(
    private val customization: Customization,
    private val msisdnProvider: MsisdnProvider
) {

    /**
     * Returns null when the URL is disabled, null or blank, otherwise the URL with or without the
     * msisdn parameter.
     */
    fun buildUrl(): String? {
        val baseUrl = customization.getTvPanelUrl()
        val msisdn = msisdnProvider.getMsisdn()

        return when {
            // URL + MSISDN query parameter
            customization.isTvPanelEnabled() && !baseUrl.isNullOrBlank() -> {
                // A null or blank MSISDN leaves the base URL unchanged instead of disabling it.
                if (msisdn.isNullOrBlank()) {
                    baseUrl.let { it }
                } else {
                    // Only the presence of a "?" is checked, so a URL that already has a query
                    // gets "&msisdn=" and any other gets "?msisdn=". The encoded value is not
                    // URL-escaped.
                    if (baseUrl.contains("?"))
                        "$baseUrl&msisdn=${base64Encode(msisdn)}"
                    else
                        "$baseUrl?msisdn=${base64Encode(msisdn)}"
                }
            }

            else -> null
        }
    }

    /**
     * The MSISDN is encoded from the platform default charset bytes, and the encoded bytes become
     * a String the same way.
     */
    private fun base64Encode(value: String): String {
        return String(Base64.encode(value.toByteArray()))
    }
}
