/*
 * What the store made of a typed family code.
 */
package com.bradania.submit.store

import com.bradania.submit.app.FamilyCode

enum class FamilyCodeResult {
    ACCEPTED, INVALID, EXPIRED, USED, SAME_EDITION, UNAVAILABLE;

    companion object {
        /** The result for a code the server refused. */
        fun of(rejection: FamilyCode.Rejection): FamilyCodeResult = when (rejection) {
            FamilyCode.Rejection.INVALID -> INVALID
            FamilyCode.Rejection.EXPIRED -> EXPIRED
            FamilyCode.Rejection.USED -> USED
            FamilyCode.Rejection.SAME_EDITION -> SAME_EDITION
        }
    }
}
