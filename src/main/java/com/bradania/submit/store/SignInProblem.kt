/*
 * Why a sign-in step failed; a step that succeeded has no problem (null).
 */
package com.bradania.submit.store

enum class SignInProblem { INVALID_EMAIL, CODE_INVALID, RATE_LIMITED, MAIL_UNAVAILABLE, OFFLINE }
