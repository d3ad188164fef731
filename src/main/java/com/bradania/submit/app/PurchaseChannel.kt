package com.bradania.submit.app

/** Where purchases are made. */
enum class PurchaseChannel { PLAY, DIRECT }
