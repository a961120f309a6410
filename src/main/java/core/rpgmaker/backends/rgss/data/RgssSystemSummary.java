/*
 * Holds the fields read from a system data file as a read-only value, with four constructors that
 * each chain down to the eight-argument one.
 */
package core.rpgmaker.backends.rgss.data;

import java.nio.file.Path;

public final class RgssSystemSummary {
    private final Path source;
    private final String gameTitle;
    private final String titleName;
    private final String windowskinName;
    private final RgssAudioFileSummary titleBgm;
    private final int startMapId;
    private final int startX;
    private final int startY;

    /**
     * Leaves titleName and windowskinName empty and uses the default audio summary.
     */
    public RgssSystemSummary(Path source, String gameTitle, int startMapId, int startX, int startY) {
        this(source, gameTitle, "", startMapId, startX, startY);
    }

    /**
     * Adds the title name but keeps the default title music summary.
     */
    public RgssSystemSummary(Path source, String gameTitle, String titleName, int startMapId, int startX, int startY) {
        this(source, gameTitle, titleName, "", new RgssAudioFileSummary("", 100, 100), startMapId, startX, startY);
    }

    /**
     * Same as the full constructor, with an empty windowskinName.
     */
    public RgssSystemSummary(Path source, String gameTitle, String titleName, RgssAudioFileSummary titleBgm, int startMapId, int startX, int startY) {
        this(source, gameTitle, titleName, "", titleBgm, startMapId, startX, startY);
    }

    /**
     * Replaces a null titleName or windowskinName with "" and a null titleBgm with an audio
     * summary of name "", volume 100 and pitch 100, so those getters never return null. Source,
     * gameTitle and the three start ints are stored as given.
     */
    public RgssSystemSummary(Path source, String gameTitle, String titleName, String windowskinName, RgssAudioFileSummary titleBgm, int startMapId, int startX, int startY) {
        this.source = source;
        this.gameTitle = gameTitle;
        this.titleName = titleName == null ? "" : titleName;
        this.windowskinName = windowskinName == null ? "" : windowskinName;
        this.titleBgm = titleBgm == null ? new RgssAudioFileSummary("", 100, 100) : titleBgm;
        this.startMapId = startMapId;
        this.startX = startX;
        this.startY = startY;
    }

    public Path source() {
        return source;
    }

    public String gameTitle() {
        return gameTitle;
    }

    public String titleName() {
        return titleName;
    }

    public String windowskinName() {
        return windowskinName;
    }

    public RgssAudioFileSummary titleBgm() {
        return titleBgm;
    }

    public int startMapId() {
        return startMapId;
    }

    public int startX() {
        return startX;
    }

    public int startY() {
        return startY;
    }
}
