/*
 * A family code the server issued to a Pro owner, to pass on.
 */
package com.bradania.submit.store

data class IssuedCode(val code: String)
