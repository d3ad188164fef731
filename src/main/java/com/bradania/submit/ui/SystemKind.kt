package com.bradania.submit.ui

/**
 * ホストのシステムの種類。
 */
enum class SystemKind { ANDROID, DESKTOP }
