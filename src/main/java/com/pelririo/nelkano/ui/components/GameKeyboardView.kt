/*
 * Links the Android input method to a game by turning keyboard edits into GameTextInput events:
 * text chunks plus RETURN, BACKSPACE and ESCAPE keys. The view reports itself as a text editor.
 * When the IME connects, it gets a BaseInputConnection that remembers the current composing text.
 * Each composition update is compared code point by code point with the previous one and replayed
 * as backspaces followed by the new tail. Non-system hardware keys pass through the same
 * connection's sendKeyEvent.
 */
package com.pelririo.nelkano.ui.components

import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.pelririo.nelkano.domain.GameTextInput

class GameKeyboardView(
    context: Context,
    private val send: (GameTextInput) -> Unit
) : View(context) {
    /**
     * Holds the most recently created connection. It is null until the IME first connects, and
     * until then onKeyDown falls back to View's default handling.
     */
    private var connection: InputConnection? = null
    init {
        isFocusable = true
        isFocusableInTouchMode = true
        tag = "nelkano-game-keyboard"
    }

    /**
     * System keys such as back and volume keep their default handling. All other keys go to the
     * connection, whose sendKeyEvent always returns true.
     */
    override fun onKeyDown(code: Int, event: KeyEvent): Boolean =
        if (event.isSystem) super.onKeyDown(code, event)
        else connection?.sendKeyEvent(event) ?: super.onKeyDown(code, event)

    override fun onCreateInputConnection(info: EditorInfo): InputConnection {
        // TYPE_TEXT_FLAG_CAP_SENTENCES asks the keyboard to capitalize sentences.
        // IME_FLAG_NO_EXTRACT_UI stops the IME from opening its full-screen extract editor.
        info.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        info.imeOptions = EditorInfo.IME_ACTION_DONE or
            EditorInfo.IME_FLAG_NO_EXTRACT_UI
        return object : BaseInputConnection(this, false) {
            /**
             * Mirrors the text already sent for the current composition, so the next update can be
             * compared against it.
             */
            private var composing = ""
            /**
             * Splits a string into code points, so surrogate pairs count as one; "a😀" has 3 chars
             * but yields 2 entries.
             */
            private fun points(value: String): IntArray {
                val out = IntArray(value.codePointCount(0, value.length))
                var offset = 0
                for (index in out.indices) {
                    val code = value.codePointAt(offset)
                    offset += Character.charCount(code)
                    out[index] = code
                }
                return out
            }

            /**
             * Normalizes every line ending to \n, sends each non-empty line capped at 4096 chars,
             * and sends RETURN between lines. For example, "ab\r\ncd\n" sends "ab", RETURN, "cd",
             * RETURN, and the empty last piece adds nothing.
             */
            private fun text(value: String) {
                val lines = value.replace("\r\n", "\n").replace('\r', '\n')
                    .split('\n')
                lines.forEachIndexed { row, line ->
                    if (line.isNotEmpty()) send(GameTextInput(text = line.take(4096)))
                    if (row < lines.lastIndex) send(GameTextInput(key = "RETURN"))
                }
            }

            // Replays only the part of the composition that changed since the last update.
            private fun compose(value: String) {
                val old = points(composing)
                val next = points(value)
                var shared = 0
                // Counts the common code-point prefix. Going from "helo" to "hello", shared is 3,
                // so one BACKSPACE removes "o" and then "lo" is sent.
                while (shared < minOf(old.size, next.size) && old[shared] == next[shared]) shared++
                repeat(old.size - shared) { send(GameTextInput(key = "BACKSPACE")) }
                text(value.substring(value.offsetByCodePoints(0, shared)))
                composing = value
            }

            override fun setComposingText(value: CharSequence?, position: Int): Boolean {
                compose(value?.toString().orEmpty())
                return true
            }

            override fun commitText(value: CharSequence?, position: Int): Boolean {
                // While composing, the commit is compared against the composition so already-sent
                // text is not sent twice. Without a composition, the whole value is sent.
                if (composing.isNotEmpty()) compose(value?.toString().orEmpty()) else text(value?.toString().orEmpty())
                composing = ""
                return true
            }

            /**
             * Text already sent stays as is. Only the comparison base is cleared, so the next
             * composition starts fresh.
             */
            override fun finishComposingText(): Boolean {
                composing = ""
                return true
            }

            override fun deleteSurroundingText(before: Int, after: Int): Boolean {
                // before is clamped to 1..256, so a 0 request still sends one BACKSPACE, and after
                // is ignored. Each backspace also drops the last code point of composing, keeping
                // the comparison base in step with what the game holds.
                repeat(before.coerceIn(1, 256)) {
                    send(GameTextInput(key = "BACKSPACE"))
                    if (composing.isNotEmpty()) composing = composing.substring(0, composing.offsetByCodePoints(composing.length, -1))
                }
                return true
            }

            override fun deleteSurroundingTextInCodePoints(before: Int, after: Int): Boolean =
                deleteSurroundingText(before, after)

            override fun sendKeyEvent(event: KeyEvent): Boolean {
                // Only key-down events act; key-up events are consumed by returning true.
                if (event.action != KeyEvent.ACTION_DOWN) return true
                // For any other key, a positive unicodeChar is sent as text, and a key with no
                // character is dropped.
                when (event.keyCode) {
                    KeyEvent.KEYCODE_ENTER -> send(GameTextInput(key = "RETURN"))
                    KeyEvent.KEYCODE_DEL -> send(GameTextInput(key = "BACKSPACE"))
                    KeyEvent.KEYCODE_ESCAPE -> send(GameTextInput(key = "ESCAPE"))
                    else -> if (event.unicodeChar > 0) text(String(Character.toChars(event.unicodeChar)))
                }
                return true
            }

            /**
             * Every editor action, not only DONE, ends the composition and sends RETURN.
             */
            override fun performEditorAction(action: Int): Boolean {
                composing = ""
                send(GameTextInput(key = "RETURN"))
                return true
            }
        }.also { connection = it }
    }
    /**
     * Returning true tells the input method that this view accepts text, so a soft keyboard can
     * attach to it.
     */
    override fun onCheckIsTextEditor(): Boolean = true
}
