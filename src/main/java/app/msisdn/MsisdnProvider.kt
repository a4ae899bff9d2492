/*
 * Supplies the MSISDN; MsisdnUrlBuilder treats a null or blank result as absent.
 */
package app.msisdn

interface MsisdnProvider {
    fun getMsisdn(): String?
}
