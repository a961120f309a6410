/*
 * Remembers the BGM, BGS and ME that should currently be playing by folding audio commands into
 * three slots. The slots can then be compared, snapshotted, saved to a binary stream and replayed
 * as resume commands. apply updates the slots, copy and equivalentTo work on snapshots, and
 * write/read serialise the slots in the fixed order BGM, BGS, ME. Every instance method is
 * synchronized on the instance.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class RgssAudioPlaybackState {
    /**
     * Each slot holds either null or a PLAY command of its own channel; apply, copy and read are
     * the only places that set them.
     */
    private RgssAudioCommand bgm;
    private RgssAudioCommand bgs;
    private RgssAudioCommand me;

    /**
     * Commands are applied in list order, so the last one per channel wins; a null list changes
     * nothing.
     */
    synchronized void apply(List<RgssAudioCommand> commands) {
        if (commands == null) {
            return;
        }
        for (RgssAudioCommand command : commands) {
            switch (command.kind()) {
                case PLAY_BGM:
                    bgm = command;
                    break;
                case STOP_BGM:
                // A fade clears the slot at once, the same as a stop, so the remembered state no
                // longer includes the fading track.
                case FADE_BGM:
                    bgm = null;
                    break;
                case PLAY_BGS:
                    bgs = command;
                    break;
                case STOP_BGS:
                case FADE_BGS:
                    bgs = null;
                    break;
                case PLAY_ME:
                    me = command;
                    break;
                case STOP_ME:
                case FADE_ME:
                    me = null;
                    break;
                // SE commands fall here and are not remembered.
                default:
                    break;
            }
        }
    }

    /**
     * Only the three references are copied; the command objects are shared between the two states.
     */
    synchronized RgssAudioPlaybackState copy() {
        RgssAudioPlaybackState copy = new RgssAudioPlaybackState();
        copy.bgm = bgm;
        copy.bgs = bgs;
        copy.me = me;
        return copy;
    }

    /**
     * Order is BGM, BGS, ME, and a new list is built on each call.
     */
    synchronized List<RgssAudioCommand> resumeCommands() {
        List<RgssAudioCommand> commands = new ArrayList<RgssAudioCommand>(3);
        if (bgm != null) {
            commands.add(bgm);
        }
        if (bgs != null) {
            commands.add(bgs);
        }
        if (me != null) {
            commands.add(me);
        }
        return commands;
    }

    synchronized boolean equivalentTo(RgssAudioPlaybackState other) {
        return other != null && sameCommand(bgm, other.bgm) && sameCommand(bgs, other.bgs) && sameCommand(me, other.me);
    }

    synchronized void write(DataOutputStream out) throws IOException {
        writeCommand(out, bgm);
        writeCommand(out, bgs);
        writeCommand(out, me);
    }

    /**
     * Rebuilds each slot as a PLAY command of its channel, matching what apply stores; the stream
     * must hold the three entries in write's order.
     */
    static RgssAudioPlaybackState read(DataInputStream in) throws IOException {
        RgssAudioPlaybackState state = new RgssAudioPlaybackState();
        state.bgm = readCommand(in, RgssAudioCommand.Kind.PLAY_BGM);
        state.bgs = readCommand(in, RgssAudioCommand.Kind.PLAY_BGS);
        state.me = readCommand(in, RgssAudioCommand.Kind.PLAY_ME);
        return state;
    }

    private static void writeCommand(DataOutputStream out, RgssAudioCommand command) throws IOException {
        // Per slot: a presence flag, then name, volume, pitch and duration; a command with a null
        // file is written as absent.
        out.writeBoolean(command != null && command.file() != null);
        if (command == null || command.file() == null) {
            return;
        }
        writeString(out, command.file().name());
        out.writeInt(command.file().volume());
        out.writeInt(command.file().pitch());
        out.writeInt(command.durationMs());
    }

    private static RgssAudioCommand readCommand(DataInputStream in, RgssAudioCommand.Kind kind) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        String name = readString(in);
        int volume = in.readInt();
        int pitch = in.readInt();
        int durationMs = in.readInt();
        return new RgssAudioCommand(kind, new RgssAudioFileSummary(name, volume, pitch), durationMs);
    }

    private static boolean sameCommand(RgssAudioCommand a, RgssAudioCommand b) {
        if (a == b) {
            return true;
        }
        // Commands match when kind, duration and the file's name, volume and pitch are equal, or
        // when both are the same object or both null.
        if (a == null || b == null || a.kind() != b.kind() || a.durationMs() != b.durationMs()) {
            return false;
        }
        RgssAudioFileSummary firstFile = a.file();
        RgssAudioFileSummary secondFile = b.file();
        if (firstFile == secondFile) {
            return true;
        }
        return firstFile != null
            && secondFile != null
            && firstFile.name().equals(secondFile.name())
            && firstFile.volume() == secondFile.volume()
            && firstFile.pitch() == secondFile.pitch();
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Caps the declared length at 1048576 bytes before allocating, so a corrupt length cannot
        // request a huge buffer.
        if (length < 0 || length > 1048576) {
            throw new IOException("Invalid RGSS audio path length");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
