/*
 * Names every screen the app can show; Paywall and Paragraph carry the data their screen needs.
 */
package com.bradania.submit.ui

/** What is on screen. */
sealed interface Page {
    data object Settings : Page
    data object Licences : Page
    data class Paywall(val from: String) : Page
    data object SignIn : Page
    data class Paragraph(val index: Int, val finding: String?) : Page
    data object Copy : Page
}
