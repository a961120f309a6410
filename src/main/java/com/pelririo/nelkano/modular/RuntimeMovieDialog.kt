/*
 * The dialog appears as soon as the object is built, and done guards finished so that it runs at
 * most once. The owner passes session pause and volume through update, and calls close to stop the
 * movie without calling finished.
 */
package com.pelririo.nelkano.modular

import android.app.Activity
import android.app.Dialog
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import com.pelririo.nelkano.domain.RuntimeMovie
import java.io.File

/**
 * Plays a movie that the running game asked for, full screen over the player. [finished] gets true
 * when the movie played to its end and false when it was skipped (back, when the movie is
 * cancelable) or could not be played.
 */
class RuntimeMovieDialog(
    activity: Activity,
    movie: RuntimeMovie,
    private val finished: (Boolean) -> Unit,
) {
    private val video = VideoView(activity)
    private val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    /**
     * Null until the video is prepared; a volume set before then is applied once preparation
     * completes.
     */
    private var player: MediaPlayer? = null
    private val movieVolume = movie.volume.coerceIn(0, 100)
    /** The session volume, 70 until the first update, as the session starts with. */
    private var volume = 70
    /**
     * Set by close, and checked by finish so that completion, error and cancel report only once.
     */
    private var done = false

    init {
        video.setVideoURI(Uri.fromFile(File(movie.content.value)))
        video.setOnPreparedListener { prepared ->
            player = prepared
            applyVolume()
        }
        video.setOnCompletionListener { finish(true) }
        video.setOnErrorListener { _, _, _ -> finish(false); true }
        dialog.setContentView(video)
        dialog.setCancelable(movie.cancelable)
        dialog.setOnCancelListener { finish(false) }
        dialog.show()
        video.start()
    }

    /** Follows the session: a paused game pauses the movie; the volume scales the movie's own. */
    fun update(paused: Boolean, volume: Int) {
        this.volume = volume
        applyVolume()
        // After close, resuming is skipped so a closed movie stays stopped.
        if (paused) video.pause() else if (!done) video.start()
    }

    fun close() {
        done = true
        video.stopPlayback()
        dialog.dismiss()
    }

    private fun applyVolume() {
        // Example: a session volume of 50 and a movie volume of 80 give 0.5 × 0.8 = 0.4 for both
        // channels.
        val level = (volume.coerceIn(0, 100) / 100f) * (movieVolume / 100f)
        // Any failure while setting the volume is ignored.
        runCatching { player?.setVolume(level, level) }
    }

    private fun finish(completed: Boolean) {
        if (done) return
        close()
        finished(completed)
    }
}
