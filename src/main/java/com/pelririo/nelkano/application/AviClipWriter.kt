/*
 * Streams an AVI clip to disk. The constructor writes a full header with zero placeholders for
 * every size and length not yet known and records where they sit. video and audio append chunks to
 * the movi list and collect a matching idx1 entry in memory. finalize appends that index, seeks
 * back to fill the placeholders and returns the file pointer to the end, after which further
 * chunks are refused.
 */
package com.pelririo.nelkano.application

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes a clip as an AVI file: Motion-JPEG video frames ('00dc') and, when [rate] is above zero,
 * 16-bit PCM audio ('01wb'). finalize() (or close()) appends the index and fills in the sizes and lengths.
 */
internal class AviClipWriter(
    file: File,
    private val width: Int,
    private val height: Int,
    private val fps: Int,
    private val rate: Int,
    private val channels: Int,
) : Closeable {
    private val out = RandomAccessFile(file, "rw")
    private val audible = rate > 0 && channels > 0
    /**
     * Bytes per audio sample frame: two per channel because samples are 16-bit, so stereo gives 4.
     */
    private val blockAlign = channels * 2
    /**
     * idx1 entries of 16 bytes per chunk, held in memory until finalize.
     */
    private val index = ByteArrayOutputStream()
    private var frames = 0
    private var audioBytes = 0L
    private var totalFramesAt = 0L
    private var videoLengthAt = 0L
    private var audioLengthAt = 0L
    private var moviAt = 0L
    private var finished = false

    init {
        // Truncates an existing file so no bytes of an earlier clip remain past the new data.
        out.setLength(0)
        writeHeader()
    }

    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    private fun ByteBuffer.fourcc(value: String) = put(value.toByteArray(Charsets.US_ASCII))

    private fun writeHeader() {
        val streams = if (audible) 2 else 1
        // A list's size counts its type fourcc plus each child's 8-byte header and body: 4 + 64 +
        // 48 = 116 for video, 4 + 64 + 26 = 94 for audio. Without audio, hdrl is 4 + 64 + 124 =
        // 192 and the header 12 + 8 + 192 + 12 = 224 bytes.
        val videoList = 4 + (8 + 56) + (8 + 40)
        val audioList = 4 + (8 + 56) + (8 + 18)
        val hdrl = 4 + (8 + 56) + (8 + videoList) + if (audible) 8 + audioList else 0
        val header = le(12 + 8 + hdrl + 12)
        header.fourcc("RIFF").putInt(0).fourcc("AVI ")
        header.fourcc("LIST").putInt(hdrl).fourcc("hdrl")
        header.fourcc("avih").putInt(56)
            .putInt(1_000_000 / fps).putInt(width * height * 3 * fps).putInt(0).putInt(0x10)
        totalFramesAt = header.position().toLong()
        header.putInt(0).putInt(0).putInt(streams).putInt(width * height * 3).putInt(width).putInt(height)
            .putInt(0).putInt(0).putInt(0).putInt(0)
        header.fourcc("LIST").putInt(videoList).fourcc("strl")
        header.fourcc("strh").putInt(56).fourcc("vids").fourcc("MJPG").putInt(0).putShort(0).putShort(0)
            .putInt(0).putInt(1).putInt(fps).putInt(0)
        // Position of the video stream length, which finalize sets to the frame count; scale 1 and
        // rate fps above give fps frames per second.
        videoLengthAt = header.position().toLong()
        header.putInt(0).putInt(width * height * 3).putInt(-1).putInt(0)
            .putShort(0).putShort(0).putShort(width.toShort()).putShort(height.toShort())
        header.fourcc("strf").putInt(40).putInt(40).putInt(width).putInt(height).putShort(1).putShort(24)
            .fourcc("MJPG").putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0)
        if (audible) {
            header.fourcc("LIST").putInt(audioList).fourcc("strl")
            header.fourcc("strh").putInt(56).fourcc("auds").putInt(0).putInt(0).putShort(0).putShort(0)
                .putInt(0).putInt(blockAlign).putInt(rate * blockAlign).putInt(0)
            // Scale blockAlign over rate times blockAlign gives rate samples per second, so this
            // length is counted in sample frames: audioBytes / blockAlign.
            audioLengthAt = header.position().toLong()
            header.putInt(0).putInt(rate * blockAlign).putInt(-1).putInt(blockAlign)
                .putShort(0).putShort(0).putShort(0).putShort(0)
            header.fourcc("strf").putInt(18).putShort(1).putShort(channels.toShort()).putInt(rate)
                .putInt(rate * blockAlign).putShort(blockAlign.toShort()).putShort(16).putShort(0)
        }
        // The movi list size stays 0 until finalize writes it at moviAt - 4; moviAt is where the
        // movi fourcc starts, the base that index offsets count from.
        header.fourcc("LIST").putInt(0)
        moviAt = header.position().toLong()
        header.fourcc("movi")
        out.write(header.array())
    }

    @Synchronized
    private fun chunk(id: String, data: ByteArray) {
        check(!finished) { "recording-finished" }
        // After a 224-byte header, moviAt is 220, so the first chunk's offset is 4.
        val offset = out.filePointer - moviAt
        out.write(le(8).fourcc(id).putInt(data.size).array())
        out.write(data)
        // Chunks are padded to an even length, while the chunk header and index keep the unpadded
        // size.
        if (data.size % 2 == 1) out.write(0)
        // Every chunk, audio included, is indexed with flag 0x10, marking it a key frame.
        index.write(le(16).fourcc(id).putInt(0x10).putInt(offset.toInt()).putInt(data.size).array())
    }

    /** Adds one JPEG-encoded frame. */
    fun video(jpeg: ByteArray) {
        chunk("00dc", jpeg)
        synchronized(this) { frames++ }
    }

    /** Adds interleaved 16-bit PCM in the clip's own rate and channel count. */
    fun audio(pcm: ByteArray, sampleRate: Int, channelCount: Int) {
        require(audible && sampleRate == rate && channelCount == channels) { "recording-audio-format" }
        // An empty buffer writes nothing, so no zero-length chunk gets indexed.
        if (pcm.isEmpty()) return
        chunk("01wb", pcm)
        synchronized(this) { audioBytes += pcm.size }
    }

    /** Frames and audio bytes written so far. */
    @Synchronized
    fun status(): Pair<Int, Long> = frames to audioBytes

    /** Appends the index and fills in the sizes and lengths the header left open. */
    @Synchronized
    fun finalize() {
        // A repeated call returns at once, so close after finalize never appends a second index.
        if (finished) return
        finished = true
        val moviEnd = out.filePointer
        out.write(le(8).fourcc("idx1").putInt(index.size()).array())
        out.write(index.toByteArray())
        val end = out.filePointer
        fun patch(at: Long, value: Int) { out.seek(at); out.write(le(4).putInt(value).array()) }
        // The RIFF size excludes its own 8-byte header; the movi size covers the fourcc and every
        // padded chunk, but not idx1.
        patch(4, (end - 8).toInt())
        patch(moviAt - 4, (moviEnd - moviAt).toInt())
        patch(totalFramesAt, frames)
        patch(videoLengthAt, frames)
        if (audible) patch(audioLengthAt, (audioBytes / blockAlign).toInt())
        out.seek(end)
    }

    /** Finalizes the clip if that has not happened yet, then closes the file. */
    override fun close() {
        if (out.channel.isOpen) finalize()
        out.close()
    }
}
