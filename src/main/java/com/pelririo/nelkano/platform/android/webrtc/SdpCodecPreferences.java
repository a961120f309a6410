/*
 * Rewrites SDP text by splitting it on LF or CRLF and rejoining with CRLF, keeping a final line
 * break when the input had one. preferVideoCodec reads the rtpmap lines of the last m=video
 * section and moves matching payload types to the front of that m-line, in the order the names
 * were given. withVideoBitrateHints matches rtpmap lines in every section and writes bitrate hints
 * into their fmtp lines, creating fmtp lines where none exist. Null, empty or unmatched input is
 * returned as given.
 */
package com.pelririo.nelkano.platform.android.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Small SDP transformations for WebRTC video codec selection. */
public final class SdpCodecPreferences {
  private SdpCodecPreferences() {}

  /** Moves the payload types of the given codecs to the front of the m=video payload list. */
  public static String preferVideoCodec(String sdp, String... codecNames) {
    if (sdp == null || sdp.isEmpty() || codecNames == null || codecNames.length == 0) return sdp;
    // split drops trailing empty strings, so the final break is remembered here and restored as
    // CRLF.
    boolean trailingCrlf = sdp.endsWith("\r\n") || sdp.endsWith("\n");
    String[] lines = sdp.split("\\r?\\n");
    int mediaIndex = -1;
    List<String> payloadTypes = new ArrayList<>();
    List<String> rtpmaps = new ArrayList<>();
    boolean inVideoSection = false;
    for (int index = 0; index < lines.length; index++) {
      String line = lines[index];
      // Any m= line ends the previous section, and only m=video starts collecting rtpmaps.
      if (line.startsWith("m=")) inVideoSection = line.startsWith("m=video ");
      if (line.startsWith("m=video ")) {
        mediaIndex = index;
        // Clearing here keeps only the last video section's rtpmaps, matching mediaIndex.
        rtpmaps.clear();
      }
      if (inVideoSection && line.startsWith("a=rtpmap:")) rtpmaps.add(line);
    }
    // Looping over names first keeps the caller's priority: with VP8 then H264, all VP8 types come
    // before any H264 type, and each type is listed once.
    for (String codec : codecNames) {
      if (codec == null) continue;
      for (String rtpmap : rtpmaps) {
        int firstSpace = rtpmap.indexOf(' ');
        if (firstSpace < 0) continue;
        String mapping = rtpmap.substring(firstSpace + 1).toLowerCase(Locale.US);
        // The match is case-insensitive on the name plus '/', so H264 matches H264/90000 but VP
        // does not match VP8/90000.
        if (mapping.startsWith(codec.toLowerCase(Locale.US) + "/")) {
          // Index 9 skips the 'a=rtpmap:' prefix, leaving the payload type before the first space.
          String payloadType = rtpmap.substring(9, firstSpace);
          if (!payloadTypes.contains(payloadType)) payloadTypes.add(payloadType);
        }
      }
    }
    if (mediaIndex < 0 || payloadTypes.isEmpty()) return sdp;
    String[] media = lines[mediaIndex].split(" ");
    // An m-line needs media, port and protocol plus at least one format.
    if (media.length < 4) return sdp;
    List<String> reordered = new ArrayList<>();
    reordered.add(media[0]);
    reordered.add(media[1]);
    reordered.add(media[2]);
    reordered.addAll(payloadTypes);
    // The remaining formats keep their order, so preferring 98 in 'm=video 9 UDP/TLS/RTP/SAVPF 96
    // 97 98' gives '... 98 96 97'.
    for (int index = 3; index < media.length; index++) {
      if (!payloadTypes.contains(media[index])) reordered.add(media[index]);
    }
    lines[mediaIndex] = String.join(" ", reordered);
    String result = String.join("\r\n", lines);
    return trailingCrlf ? result + "\r\n" : result;
  }

  /** Adds x-google bitrate hints to the fmtp lines of one codec, adding fmtp lines where missing. */
  public static String withVideoBitrateHints(String sdp, String codecName,
                                             int minKbps, int startKbps, int maxKbps) {
    if (sdp == null || sdp.isEmpty() || codecName == null || codecName.isEmpty()) return sdp;
    boolean trailingCrlf = sdp.endsWith("\r\n") || sdp.endsWith("\n");
    String[] original = sdp.split("\\r?\\n");
    List<String> payloadTypes = new ArrayList<>();
    for (String line : original) {
      if (!line.startsWith("a=rtpmap:")) continue;
      int space = line.indexOf(' ');
      if (space < 0) continue;
      String mapping = line.substring(space + 1).toLowerCase(Locale.US);
      if (mapping.startsWith(codecName.toLowerCase(Locale.US) + "/")) {
        payloadTypes.add(line.substring(9, space));
      }
    }
    if (payloadTypes.isEmpty()) return sdp;
    // Each value is raised to at least 1, and the values are not checked against each other.
    String hints = "x-google-min-bitrate=" + Math.max(1, minKbps)
        + ";x-google-start-bitrate=" + Math.max(1, startKbps)
        + ";x-google-max-bitrate=" + Math.max(1, maxKbps);
    List<String> output = new ArrayList<>();
    List<String> fmtpPayloadTypes = new ArrayList<>();
    for (String line : original) {
      if (line.startsWith("a=fmtp:")) {
        int space = line.indexOf(' ');
        // 'a=fmtp:' is 7 characters long. A line without a space yields an empty type, which
        // matches nothing.
        String pt = space < 0 ? "" : line.substring(7, space);
        if (payloadTypes.contains(pt)) {
          // Old hints are removed first so repeated calls replace them. For example, 'a=fmtp:96
          // x-google-min-bitrate=100' becomes 'a=fmtp:96 ', which ends in a space and so gets the
          // new hints with no ';'.
          String cleaned = removeBitrateHints(line);
          line = cleaned + (cleaned.endsWith(" ") || cleaned.endsWith(";") ? "" : ";") + hints;
          fmtpPayloadTypes.add(pt);
        }
      }
      output.add(line);
      // A new fmtp line goes right after the rtpmap only when the original has no fmtp line for
      // that type. An fmtp line that appears later is handled by the branch above.
      if (line.startsWith("a=rtpmap:")) {
        int space = line.indexOf(' ');
        if (space < 0) continue;
        String pt = line.substring(9, space);
        if (payloadTypes.contains(pt) && !fmtpPayloadTypes.contains(pt)
            && !hasFmtp(original, pt)) {
          output.add("a=fmtp:" + pt + " " + hints);
          fmtpPayloadTypes.add(pt);
        }
      }
    }
    String result = String.join("\r\n", output);
    return trailingCrlf ? result + "\r\n" : result;
  }

  private static boolean hasFmtp(String[] lines, String payloadType) {
    // The trailing space keeps the prefix for type 9 from matching 'a=fmtp:96 ...'.
    String prefix = "a=fmtp:" + payloadType + " ";
    for (String line : lines) {
      if (line.startsWith(prefix)) return true;
    }
    return false;
  }

  private static String removeBitrateHints(String fmtp) {
    // The optional leading ';' is removed with each hint, so
    // 'profile=1;x-google-start-bitrate=800' becomes 'profile=1'.
    return fmtp.replaceAll(";?x-google-(?:min|start|max)-bitrate=\\d+", "");
  }
}
