/*
 * Who granted Pro.
 */
package com.bradania.submit.store

enum class ProSource {
    /** The developer override of a debug run. */
    DEBUG,
    /** A licence that verified for the signed-in user. */
    LICENCE,
    /** A Play purchase. */
    PLAY,
}
