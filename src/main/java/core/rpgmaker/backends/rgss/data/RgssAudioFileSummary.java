/*
 * Immutable audio reference holding a name, volume and pitch. A null name is stored as "", so
 * isEmpty reports both null and empty names as no audio.
 */
package core.rpgmaker.backends.rgss.data;

public final class RgssAudioFileSummary {
    private final String name;
    private final int volume;
    private final int pitch;

    public RgssAudioFileSummary(String name, int volume, int pitch) {
        this.name = name == null ? "" : name;
        this.volume = volume;
        this.pitch = pitch;
    }

    public String name() {
        return name;
    }

    public int volume() {
        return volume;
    }

    public int pitch() {
        return pitch;
    }

    public boolean isEmpty() {
        return name.isEmpty();
    }
}
