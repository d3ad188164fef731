package com.bradania.submit.core

import kotlin.jvm.JvmInline

/** Opaque document handle. */
@JvmInline
value class DocumentRef(val value: String)
