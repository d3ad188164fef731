package com.bradania.submit.core

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.FunctionBinding
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** [SubmitScript] backed by QuickJS. */
class QuickJsScript private constructor(
    /** Every access to the engine goes through a single dedicated thread. */
    private val dispatcher: CoroutineDispatcher,
    /** Releases the dedicated thread, once the engine is closed. */
    private val close: () -> Unit,
    private val js: QuickJs,
) : SubmitScript {

    /**
     * Held across the whole call so one caller's pending arguments are never overwritten by
     * another before JS has read them.
     */
    private val lock = Mutex()

    /** Arguments of the call in flight, readable from JS through `__submitArg(i)`. */
    private var pending: Array<out Any?> = emptyArray()

    override suspend fun call(name: String, vararg args: Any?): Any? = lock.withLock {
        withContext(dispatcher) {
            require(NAME.matches(name)) { "not a SubmitCore call: $name" }
            // Copied so later changes to the caller's array don't alter what JS reads mid-call.
            pending = args.copyOf()
            try {
                // Arguments travel through __submitArg(i) rather than as literal source code.
                val call = "SubmitCore.$name(${args.indices.joinToString(",") { "__submitArg($it)" }})"
                fromJs(js.evaluate<Any?>(call, "call.js"))
            } finally {
                // Cleared so __submitArg returns null outside a call and arguments are not kept
                // alive afterwards.
                pending = emptyArray()
                js.gc() // Free what the call allocated.
            }
        }
    }

    override suspend fun value(name: String): Any? = lock.withLock {
        withContext(dispatcher) {
            require(NAME.matches(name)) { "not a SubmitCore value: $name" }
            fromJs(js.evaluate<Any?>("SubmitCore.$name", "value.js"))
        }
    }

    override fun close() {
        runBlocking {
            lock.withLock { withContext(dispatcher) { js.close() } }
        }
        // Only after the engine has closed on its thread; shutting down first would leave no
        // thread to close it on.
        close.invoke()
    }

    /** Unwraps `UByteArray` results into their underlying byte arrays. */
    private fun fromJs(value: Any?): Any? =
        if (value is UByteArray) value.asByteArray() else value

    companion object {
        /** Caps the engine's heap. */
        const val MEMORY_LIMIT: Long = 1024L * 1024 * 1024

        /** Caps the engine's stack, kept below [THREAD_STACK]. */
        const val MAX_STACK: Long = 8L * 1024 * 1024

        /** Stack size of the engine thread. */
        const val THREAD_STACK: Long = 16L * 1024 * 1024

        /** Script names a caller may invoke; keeps dispatch away from arbitrary member access. */
        private val NAME = Regex("[A-Za-z][A-Za-z0-9]*")

        suspend fun load(source: String): QuickJsScript {
            val thread = Executors.newSingleThreadExecutor { target ->
                Thread(null, target, "submit-core", THREAD_STACK).apply { isDaemon = true }
            }
            val dispatcher = thread.asCoroutineDispatcher()
            // The engine is created on its own thread.
            val js = withContext(dispatcher) {
                QuickJs.create(dispatcher).apply {
                    memoryLimit = MEMORY_LIMIT
                    maxStackSize = MAX_STACK
                }
            }

            // Built before the binding, which reads runtime.pending.
            val runtime = QuickJsScript(dispatcher, { thread.shutdown() }, js)
            try {
                withContext(dispatcher) {
                    // A non-number or out-of-range index yields null.
                    js.defineBinding("__submitArg", FunctionBinding<Any?> { params ->
                        (params.getOrNull(0) as? Number)?.toInt()
                            ?.let { runtime.pending.getOrNull(it) }
                    })
                    // Runs after the binding is defined, so top-level script code can use it.
                    js.evaluate<Any?>(source, "submit-core.js")
                }
            } catch (e: Throwable) {
                // A script that fails to load releases its engine and thread.
                runtime.close()
                throw e
            }
            return runtime
        }
    }
}
