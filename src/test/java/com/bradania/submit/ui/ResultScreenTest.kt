package com.bradania.submit.ui

import com.bradania.submit.core.CheckGroup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ResultScreenTest {

    @Test
    fun startOfTakesEightWordsOrThirtyCharacters() {
        assertEquals("a b c d e f g h", startOf("a b c d e f g h i j"))
        assertEquals("two words", startOf("  two  words "))
        assertEquals("x".repeat(30), startOf("x".repeat(50)))
        assertEquals(120, startOf(List(8) { "w".repeat(20) }.joinToString(" ")).length)
        assertEquals("", startOf(""))
    }

    @Test
    fun scenesOpenTheirGroups() {
        fun group(key: String) = CheckGroup(key, key)
        assertTrue(opens("leftovers", group("highlighted")))
        assertTrue(opens("leftovers", group("broken")))
        assertFalse(opens("leftovers", group("noSuchCaption")))
        assertTrue(opens("sample", group("noSuchCaption")))
        assertTrue(opens("paragraph", group("noSuchCaption")))
        assertFalse(opens("paragraph", group("broken")))
        assertFalse(opens(null, group("highlighted")))
        assertFalse(opens("copy", group("noSuchCaption")))
    }
}
