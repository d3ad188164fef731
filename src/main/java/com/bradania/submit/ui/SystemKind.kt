package com.bradania.submit.ui

/**
 * ホストのシステムの種類。
 */
internal enum class SystemKind { ANDROID, DESKTOP }
