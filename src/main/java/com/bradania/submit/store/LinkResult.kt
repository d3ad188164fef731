/*
 * What linking a Play purchase to the account came to.
 */
package com.bradania.submit.store

enum class LinkResult { LINKED, TAKEN, NOTHING_TO_LINK, NEEDS_SIGN_IN, OFFLINE, FAILED }
