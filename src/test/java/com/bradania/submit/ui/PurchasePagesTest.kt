package com.bradania.submit.ui

import androidx.compose.runtime.mutableStateOf
import com.bradania.submit.app.DemoPurchaseStore
import com.bradania.submit.app.PurchaseChannel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PurchasePagesTest {

    private val store = DemoPurchaseStore(PurchaseChannel.DIRECT, canUnlock = false)

    @Test
    fun signInMovesOnOnlyWhenTheStoreAccepts() = runBlocking {
        val email = mutableStateOf("no address")
        val code = mutableStateOf("12")
        val message = mutableStateOf<String?>(null)
        val sent = mutableStateOf(false)
        val busy = mutableStateOf(true)
        sendSignInCode(store, email, message, sent, busy)
        assertEquals("storeEmailInvalid", message.value)
        assertFalse(sent.value)
        assertFalse(busy.value)

        email.value = "a@b.example"
        sendSignInCode(store, email, message, sent, busy)
        assertNull(message.value)
        assertTrue(sent.value)

        busy.value = true
        redeemSignInCode(store, email, code, message, busy)
        assertEquals("storeCodeWrong", message.value)
        assertFalse(busy.value)
        assertNull(store.state.value.signedInEmail)

        code.value = "123456"
        redeemSignInCode(store, email, code, message, busy)
        assertNull(message.value)
        assertEquals("a@b.example", store.state.value.signedInEmail)
    }

    @Test
    fun aRefusedFamilyCodeKeepsTheDialogWithItsReason() = runBlocking {
        var dismissed = false
        val busy = mutableStateOf(true)
        val message = mutableStateOf("")
        submitFamilyCode(store, { dismissed = true }, mutableStateOf("not a code"), busy, message)
        assertEquals("storeCodeInvalid", message.value)
        assertFalse(dismissed)
        assertFalse(busy.value)
    }
}
