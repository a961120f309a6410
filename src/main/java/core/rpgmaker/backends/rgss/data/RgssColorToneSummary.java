package core.rpgmaker.backends.rgss.data;

/**
 * A Color (red, green, blue, alpha) or Tone (red, green, blue, gray) read from RGSS data.
 */
public record RgssColorToneSummary(int red, int green, int blue, int alphaOrGray) {
}
