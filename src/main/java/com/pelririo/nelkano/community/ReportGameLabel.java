/*
 * Builds a short label for a game report from the title or identifying codes stored in the game
 * file's own header, choosing a reader by system name in resolve. Most readers return a bare title
 * or "" when the header does not check out, and title() turns "" into UNTITLED; the 3DS, Famicom
 * disk, PS1 and 8-bit Sega paths build full labels that add codes to UNTITLED instead. Reads go
 * through hasRange, readRange, multiply and alignedEnd, which throw on out-of-range offsets, and
 * resolve catches any Exception and falls back to UNTITLED. Text is cleaned by decodeAscii,
 * decodeUtf16Le or sanitize, and titles are capped by limit.
 */
package com.pelririo.nelkano.community;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Etiqueta de juego para reportes, leída de las cabeceras internas de cada sistema. */
public final class ReportGameLabel {
  /**
   * Upper bound in characters applied by limit, and so also by sanitize and title, to title text.
   */
  private static final int MAX_LABEL_LENGTH = 180;
  /**
   * NCSD partition entries and NCCH sizes are stored in these units; multiply turns them into
   * bytes, so 4 units become 2048 bytes.
   */
  private static final long MEDIA_UNIT_SIZE = 512L;
  /**
   * Famicom disk data after the optional header must be a whole number of these; a headerless
   * 131000-byte file gives 2 sides.
   */
  private static final long FDS_SIDE_SIZE = 65500L;
  private static final int FDS_MAX_SIDES = 8;

  private ReportGameLabel() {}

  /**
   * Fallback label, and also the prefix of labels that carry only codes.
   */
  public static final String UNTITLED = "Juego sin título interno";

  /**
   * Tries the three System.json paths in order and returns the first non-empty sanitized
   * gameTitle, then falls back to the Title key of Game.ini; returns "" when root is not a
   * directory or nothing matches. Its signature fits TitleReader, so a caller can pass
   * ReportGameLabel::readRpgMakerTitle to resolve.
   */
  public static String readRpgMakerTitle(File root) throws Exception {
    if (!root.isDirectory()) {
      return "";
    }
    for (String rel :
        new String[] {"data/System.json", "www/data/System.json", "Data/System.json"}) {
      File file = new File(root, rel);
      // Files over 1 MiB are skipped because readTitleFile loads the whole file into memory.
      if (file.isFile() && file.length() <= 1024L * 1024L) {
        try {
          // optString yields "" when gameTitle is missing, so the loop moves to the next path.
          String title =
              sanitize(new JSONObject(readTitleFile(file)).optString("gameTitle", ""));
          if (!title.isEmpty()) {
            return title;
          }
        } catch (JSONException ignored) {
          // Un JSON inválido pasa al siguiente candidato.
        }
      }
    }

    // The exact name is tried first; the case-insensitive scan is used only when exactly one entry
    // matches, so a folder holding both "game.ini" and "GAME.INI" gets no ini. listFiles returns
    // null on an I/O error.
    File ini = new File(root, "Game.ini");
    if (!ini.isFile()) {
      File[] matches =
          root.listFiles((dir, name) -> name.equalsIgnoreCase("Game.ini"));
      if (matches != null && matches.length == 1) {
        ini = matches[0];
      }
    }
    if (ini.isFile() && ini.length() <= 1024L * 1024L) {
      // trim drops the \r of CRLF lines. Only the first Title key counts, matched in any case, so
      // "title = My Game" gives "My Game"; split > 0 skips lines that start with '='.
      for (String raw : readTitleFile(ini).split("\n")) {
        String line = raw.trim();
        int split = line.indexOf('=');
        if (split > 0 && line.substring(0, split).trim().equalsIgnoreCase("Title")) {
          return limit(sanitize(line.substring(split + 1)));
        }
      }
    }
    return "";
  }

  /**
   * Decodes the whole file: a FF FE or FE FF byte-order mark selects UTF-16, which reads the mark
   * to pick byte order; otherwise UTF-8 is used unless it produced U+FFFD, in which case the bytes
   * are read again as windows-1252.
   */
  private static String readTitleFile(File file) throws Exception {
    // Needed because readRange rejects a count of zero.
    if (file.length() == 0) {
      return "";
    }
    byte[] bytes = readRange(file, 0, (int) file.length());
    if (bytes.length >= 2
        && ((bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE)
            || (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF))) {
      return new String(bytes, StandardCharsets.UTF_16);
    }

    String utf8 = new String(bytes, StandardCharsets.UTF_8);
    if (utf8.indexOf('\uFFFD') >= 0) {
      return new String(bytes, Charset.forName("windows-1252"));
    }
    // A leading UTF-8 byte-order mark decodes to U+FEFF and is removed here.
    return utf8.startsWith("\uFEFF") ? utf8.substring(1) : utf8;
  }

  /**
   * Never lets a checked exception out: blank input, an unknown system, a null reader, or any
   * exception from a reader (bounds failures, short files, I/O errors) all give UNTITLED. Each
   * system's reader is tried only on an exact, case-sensitive name match.
   */
  public static String resolve(
      String system,
      String commandPath,
      TitleReader rpgMakerReader,
      TitleReader ps1SerialReader) {
    if (system == null || commandPath == null || commandPath.trim().isEmpty()) {
      return UNTITLED;
    }
    File file = new File(commandPath);
    try {
      if (system.equals("GAME_BOY")) {
        return title(readGameBoyTitle(file));
      }
      if (system.equals("GBA")) {
        return title(readGameBoyAdvanceTitle(file));
      }
      if (system.equals("NES")) {
        return title(readNesTitle(file));
      }
      if (system.equals("NEO_GEO_POCKET")) {
        return title(readNeoGeoPocketTitle(file));
      }
      if (system.equals("MEGADRIVE")) {
        return title(readMegaDriveTitle(file));
      }
      if (system.equals("MASTER_SYSTEM") || system.equals("GAME_GEAR")) {
        return readSega8BitIdentity(file);
      }
      // The caller's reader output is sanitized here, since readers may return raw text or null.
      if (system.equals("RPG_MAKER")) {
        return rpgMakerReader == null
            ? UNTITLED
            : title(sanitize(rpgMakerReader.read(file)));
      }
      if (system.equals("N3DS")) {
        return readNintendo3dsIdentity(file);
      }
      if (system.equals("FAMICOM")) {
        return readFamicomIdentity(file);
      }
      // A non-empty normalized serial is added in parentheses after UNTITLED; an empty one gives
      // plain UNTITLED.
      if (system.equals("PS1")) {
        String serial =
            ps1SerialReader == null ? "" : normalizePs1Serial(ps1SerialReader.read(file));
        return serial.isEmpty()
            ? UNTITLED
            : UNTITLED + " (" + serial + ")";
      }
      if (system.equals("NDS")) {
        return title(readNintendoDsTitle(file));
      }
      // CHIP8 y los sistemas desconocidos no tienen título interno.
      return UNTITLED;
    } catch (Exception ignored) {
      return UNTITLED;
    }
  }

  private static String title(String value) {
    return value.isEmpty() ? UNTITLED : limit(value);
  }

  /**
   * Picks the 3DS format by magic: "3DSX" at 0, then "NCCH" or "NCSD" at 0x100; any other file is
   * parsed as a CIA, whose own header checks decide the result. The reader is closed by
   * try-with-resources.
   */
  private static String readNintendo3dsIdentity(File file) throws Exception {
    try (RandomAccessFile reader = openFile(file)) {
      long size = reader.length();
      if (hasMagic(reader, size, 0, "3DSX")) {
        return read3dsxTitle(reader, size);
      }
      if (hasMagic(reader, size, 0x100, "NCCH")) {
        return readNcchIdentity(reader, size, 0, size);
      }
      if (hasMagic(reader, size, 0x100, "NCSD")) {
        return readNcsdIdentity(reader, size);
      }
      return readCiaIdentity(reader, size);
    }
  }

  /**
   * The header size at offset 4 must be at least 32, a multiple of 4 and within the file; the SMDH
   * offset and size at 32 and 36 are used only when both are non-zero and the range fits.
   */
  private static String read3dsxTitle(RandomAccessFile reader, long size) throws Exception {
    if (!hasRange(size, 0, 32)) {
      return UNTITLED;
    }
    // Reads at most 44 bytes so files of 32 to 43 bytes still load; header.length >= 40 then
    // guards the fields at 32 to 39.
    byte[] header = readRange(reader, 0, (int) Math.min(size, 44));
    int headerSize = readLe16(header, 4);
    if (headerSize >= 32
        && (headerSize & 3) == 0
        && headerSize <= size
        && header.length >= 40) {
      long smdhOffset = readLe32(header, 32);
      long smdhSize = readLe32(header, 36);
      if (smdhOffset != 0
          && smdhSize != 0
          && hasRange(size, smdhOffset, smdhSize)) {
        String title = readSmdhTitle(reader, size, smdhOffset, smdhSize);
        return title.isEmpty() ? UNTITLED : limit(title);
      }
    }
    return UNTITLED;
  }

  /**
   * Sections follow the header in order, certificate, ticket, TMD, content, then metadata, each
   * starting on a 64-byte boundary. With headerSize 0x2020, align64 gives 0x2040, and a 0xA00
   * certificate ends at 0x2A40. alignedEnd throws when a section passes the file end, which
   * resolve turns into UNTITLED.
   */
  private static String readCiaIdentity(RandomAccessFile reader, long size) throws Exception {
    if (!hasRange(size, 0, 32)) {
      return UNTITLED;
    }
    byte[] header = readRange(reader, 0, 32);
    long headerSize = readLe32(header, 0);
    long certificateSize = readLe32(header, 8);
    long ticketSize = readLe32(header, 12);
    long tmdSize = readLe32(header, 16);
    long metadataSize = readLe32(header, 20);
    long contentSize = readLe64(header, 24);
    if (headerSize < 32 || (headerSize & 3) != 0 || contentSize == 0) {
      return UNTITLED;
    }
    long cursor = align64(headerSize);
    cursor = alignedEnd(size, cursor, certificateSize);
    cursor = alignedEnd(size, cursor, ticketSize);
    cursor = alignedEnd(size, cursor, tmdSize);
    long contentOffset = cursor;
    cursor = alignedEnd(size, cursor, contentSize);

    // The SMDH sits 0x400 bytes into the metadata, and 0x404 bytes are needed for its magic to
    // fit; an SMDH title wins, otherwise the first NCCH in the content is read.
    if (metadataSize > 0 && hasRange(size, cursor, metadataSize) && metadataSize >= 0x404) {
      long smdhOffset = cursor + 0x400;
      if (hasMagic(reader, size, smdhOffset, "SMDH")) {
        // The region size passed is what remains after the 0x400 skip, so readSmdhTitle bounds its
        // entries by the metadata.
        String title =
            readSmdhTitle(reader, size, smdhOffset, metadataSize - 0x400);
        if (!title.isEmpty()) {
          return limit(title);
        }
      }
    }
    if (hasRange(size, contentOffset, contentSize)
        && hasMagic(reader, size, contentOffset + 0x100, "NCCH")) {
      return readNcchIdentity(reader, size, contentOffset, contentSize);
    }
    return UNTITLED;
  }

  /**
   * Reads the 8-entry table at 0x120, each entry an LE32 offset and LE32 size in media units,
   * which needs a file of at least 0x160 bytes. Entries with a zero field or without NCCH magic
   * are skipped; the first label other than plain UNTITLED is returned, which includes a
   * product-code label.
   */
  private static String readNcsdIdentity(RandomAccessFile reader, long size) throws Exception {
    if (!hasRange(size, 0, 0x160)) {
      return UNTITLED;
    }
    byte[] table = readRange(reader, 0x120, 64);
    for (int i = 0; i < 8; i++) {
      long offsetUnits = readLe32(table, i * 8);
      long sizeUnits = readLe32(table, i * 8 + 4);
      if ((offsetUnits == 0 && sizeUnits == 0) || offsetUnits == 0 || sizeUnits == 0) {
        continue;
      }
      // An offset of 0x4000 units becomes byte 0x800000; overflow would throw, ending in resolve's
      // catch.
      long offset = multiply(offsetUnits, MEDIA_UNIT_SIZE);
      long length = multiply(sizeUnits, MEDIA_UNIT_SIZE);
      if (!hasRange(size, offset, length) || !hasMagic(reader, size, offset + 0x100, "NCCH")) {
        continue;
      }
      String label = readNcchIdentity(reader, size, offset, length);
      if (!UNTITLED.equals(label)) {
        return label;
      }
    }
    return UNTITLED;
  }

  /**
   * Parses an NCCH that starts at offset and may span at most limit bytes. Its size in media units
   * is at 0x104, a 16-byte ASCII product code at 0x150 and the extended header size at 0x180. When
   * bit value 4 of byte 0x18F is set and that size is at least 8, the first 8 bytes after the
   * 0x200 header are tried as the name; otherwise the product code is added after UNTITLED.
   */
  private static String readNcchIdentity(
      RandomAccessFile reader, long size, long offset, long limit) throws Exception {
    if (!hasRange(size, offset, 0x200)
        || limit < 0x200
        || !hasMagic(reader, size, offset + 0x100, "NCCH")) {
      return UNTITLED;
    }
    byte[] header = readRange(reader, offset, 0x200);
    long mediaUnits = readLe32(header, 0x104);
    long ncchSize = multiply(mediaUnits, MEDIA_UNIT_SIZE);
    // A zero size, or one larger than the containing partition or content, is rejected.
    if (mediaUnits == 0 || ncchSize > limit || !hasRange(size, offset, ncchSize)) {
      return UNTITLED;
    }
    // decodeAscii returns "" for any non-printable byte, which leaves plain UNTITLED at the end.
    String productCode = decodeAscii(slice(header, 0x150, 16), 16);
    long extendedHeaderSize = readLe32(header, 0x180);
    if (extendedHeaderSize != 0 && extendedHeaderSize > ncchSize - 0x200) {
      return UNTITLED;
    }
    if ((header[0x18F] & 4) != 0
        && extendedHeaderSize >= 8
        && extendedHeaderSize <= ncchSize - 0x200
        && hasRange(size, offset + 0x200, 8)) {
      String extendedTitle =
          decodeAscii(readRange(reader, offset + 0x200, 8), 8);
      if (isHumanLabel(extendedTitle)) {
        return limit(extendedTitle);
      }
    }
    return productCode.isEmpty()
        ? UNTITLED
        : UNTITLED + " (producto " + productCode + ")";
  }

  /**
   * size is the byte count of the SMDH region. Entries are 0x200 bytes apart starting at 0x8, and
   * the first 128 bytes of each are decoded as UTF-16LE; entry 1 (offset + 0x208) is tried before
   * entry 0, then 2 to 15. The first value with a letter or digit is returned, else "".
   */
  private static String readSmdhTitle(
      RandomAccessFile reader, long sourceSize, long offset, long size)
      throws Exception {
    if (size < 8 || !hasMagic(reader, sourceSize, offset, "SMDH")) {
      return "";
    }
    int[] iconOrder =
        new int[] {1, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    for (int language : iconOrder) {
      long titleOffset = 0x8L + (long) language * 0x200L;
      // Entries past the region are skipped; in a 0x36C0-byte region entry 15 at 0x1E08 still
      // fits.
      if (!hasRange(size, titleOffset, 128)) {
        continue;
      }
      byte[] title = readRange(reader, offset + titleOffset, 128);
      String value = decodeUtf16Le(title);
      if (isHumanLabel(value)) {
        return value;
      }
    }
    return "";
  }

  /**
   * Accepts an optional 16-byte header starting "FDS" plus 0x1A, then requires 1 to 8 whole
   * 65500-byte sides; a header of 16 bytes plus 2 sides is a 131016-byte file. A non-zero side
   * count at byte 4 must agree.
   */
  private static String readFamicomIdentity(File file) throws Exception {
    try (RandomAccessFile reader = openFile(file)) {
      long size = reader.length();
      boolean hasHeader =
          hasRange(size, 0, 16)
              && startsWith(readRange(reader, 0, 4), new byte[] {'F', 'D', 'S', 0x1A});
      long headerSize = hasHeader ? 16 : 0;
      long dataSize = size - headerSize;
      if (dataSize <= 0 || dataSize % FDS_SIDE_SIZE != 0) {
        return UNTITLED;
      }
      long sides = dataSize / FDS_SIDE_SIZE;
      if (sides < 1 || sides > FDS_MAX_SIDES) {
        return UNTITLED;
      }
      if (hasHeader) {
        int declared = readRange(reader, 4, 1)[0] & 0xFF;
        if (declared != 0 && declared != sides) {
          return UNTITLED;
        }
      }
      // The first block must be byte 1, then "*NINTENDO-HVC*", with a 3-character code in bytes 16
      // to 18 and a maker byte at 15; at least one whole side is present, so 19 bytes are always
      // readable here.
      byte[] block = readRange(reader, headerSize, 19);
      if ((block[0] & 0xFF) != 1 || !matchesAscii(block, 1, "*NINTENDO-HVC*")) {
        return UNTITLED;
      }
      String productCode = decodeAscii(slice(block, 16, 3), 3);
      if (!isHeaderCode(productCode, 3)) {
        return UNTITLED;
      }
      int manufacturer = block[15] & 0xFF;
      // Maker 0x01 gives ", fabricante 01", for a label ending "(código FDS ABC, fabricante 01)";
      // 0 and 0xFF add nothing.
      String maker =
          manufacturer == 0 || manufacturer == 0xFF
              ? ""
              : String.format(Locale.ROOT, ", fabricante %02X", manufacturer);
      return UNTITLED + " (código FDS " + productCode + maker + ")";
    }
  }

  /**
   * Files starting "NES" plus 0x1A give "" because that header carries no name. UNIF files are
   * walked as chunks from offset 32, each a 4-byte id, an LE32 length and the payload; the first
   * NAME chunk decides the result, and a chunk running past the end gives "".
   */
  private static String readNesTitle(File file) throws Exception {
    try (RandomAccessFile reader = openFile(file)) {
      long size = reader.length();
      if (!hasRange(size, 0, 4)) {
        return "";
      }
      byte[] magic = readRange(reader, 0, 4);
      if (startsWith(magic, new byte[] {'N', 'E', 'S', 0x1A})) {
        return "";
      }
      if (!startsWith(magic, "UNIF".getBytes(StandardCharsets.US_ASCII))) {
        return "";
      }
      if (size < 32) {
        return "";
      }
      long position = 32;
      // readLe32 is never negative, so position grows by at least 8 per pass and the loop ends.
      while (hasRange(size, position, 8)) {
        byte[] chunk = readRange(reader, position, 8);
        long chunkSize = readLe32(chunk, 4);
        long payload = position + 8;
        if (!hasRange(size, payload, chunkSize)) {
          return "";
        }
        if (matchesAscii(chunk, 0, "NAME")) {
          // Reads at most 181 bytes; if those hold no zero byte and the chunk is longer, the name
          // is treated as unterminated and "" results.
          String title =
              decodeZeroTerminatedAscii(
                  readRange(reader, payload, (int) Math.min(chunkSize, 181)), chunkSize);
          return isHumanLabel(title) ? title : "";
        }
        position = payload + chunkSize;
      }
      return "";
    }
  }

  /**
   * Opens a fresh reader per call. A missing file, negative offset, non-positive count or file
   * shorter than offset + count throws, which is how the single-read header parsers reject short
   * files.
   */
  private static byte[] readRange(File file, long offset, int count) throws Exception {
    if (!file.isFile() || offset < 0 || count <= 0) {
      throw new IllegalArgumentException();
    }
    try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
      if (reader.length() < offset + count) {
        throw new IllegalArgumentException();
      }
      byte[] result = new byte[count];
      reader.seek(offset);
      reader.readFully(result);
      return result;
    }
  }

  /**
   * The caller owns the returned reader and must close it.
   */
  private static RandomAccessFile openFile(File file) throws Exception {
    if (file == null || !file.isFile()) {
      throw new IllegalArgumentException();
    }
    return new RandomAccessFile(file, "r");
  }

  /**
   * Unlike the File overload, a count of zero is allowed and gives an empty array.
   */
  private static byte[] readRange(RandomAccessFile reader, long offset, int count)
      throws Exception {
    if (offset < 0 || count < 0 || !hasRange(reader.length(), offset, count)) {
      throw new IllegalArgumentException();
    }
    byte[] result = new byte[count];
    reader.seek(offset);
    reader.readFully(result);
    return result;
  }

  /**
   * Returns false instead of throwing when the magic would run past the end.
   */
  private static boolean hasMagic(
      RandomAccessFile reader, long size, long offset, String magic) throws Exception {
    return hasRange(size, offset, magic.length())
        && matchesAscii(readRange(reader, offset, magic.length()), 0, magic);
  }

  private static long multiply(long count, long unit) {
    if (count < 0 || unit < 0 || (count != 0 && unit > Long.MAX_VALUE / count)) {
      throw new IllegalArgumentException();
    }
    return count * unit;
  }

  /**
   * Rounds up to the next multiple of 64: 0x2020 becomes 0x2040, 64 stays 64.
   */
  private static long align64(long value) {
    if (value < 0 || value > Long.MAX_VALUE - 63) {
      throw new IllegalArgumentException();
    }
    return (value + 63) & ~63L;
  }

  /**
   * With size 0x3000, offset 0x2A40 and length 0x5C0 the end is 0x3000 and passes; any aligned end
   * past size throws.
   */
  private static long alignedEnd(long size, long offset, long length) {
    if (!hasRange(size, offset, length)) {
      throw new IllegalArgumentException();
    }
    long end = align64(offset + length);
    if (end > size) {
      throw new IllegalArgumentException();
    }
    return end;
  }

  /**
   * Unsigned little-endian value in a long, so results range from 0 to 0xFFFFFFFF and are never
   * negative.
   */
  private static long readLe32(byte[] bytes, int offset) {
    return ((long) bytes[offset] & 0xFF)
        | (((long) bytes[offset + 1] & 0xFF) << 8)
        | (((long) bytes[offset + 2] & 0xFF) << 16)
        | (((long) bytes[offset + 3] & 0xFF) << 24);
  }

  /**
   * A set top bit would make the long negative, so it is rejected.
   */
  private static long readLe64(byte[] bytes, int offset) {
    long low = readLe32(bytes, offset);
    long high = readLe32(bytes, offset + 4);
    if ((high & 0x8000_0000L) != 0) {
      throw new IllegalArgumentException();
    }
    return low | (high << 32);
  }

  private static int readLe16(byte[] bytes, int offset) {
    return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
  }

  /**
   * Decodes up to the first zero byte; when no zero is found in the bytes read but the chunk holds
   * more, the text is taken as cut off and "" is returned.
   */
  private static String decodeZeroTerminatedAscii(byte[] bytes, long chunkSize) {
    int length = 0;
    while (length < bytes.length && bytes[length] != 0) {
      length++;
    }
    if (length == bytes.length && chunkSize > bytes.length) {
      return "";
    }
    return decodeAscii(slice(bytes, 0, length), length);
  }

  /**
   * Reads 16-bit little-endian units up to the first zero unit. A high surrogate must be followed
   * by a low one; a broken pair, lone low surrogate or control character makes the whole result
   * "".
   */
  private static String decodeUtf16Le(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length / 2);
    for (int i = 0; i + 1 < bytes.length; i += 2) {
      char unit = (char) ((bytes[i] & 0xFF) | ((bytes[i + 1] & 0xFF) << 8));
      if (unit == 0) {
        break;
      }
      if (Character.isHighSurrogate(unit)) {
        if (i + 3 >= bytes.length) {
          return "";
        }
        char trailing = (char) ((bytes[i + 2] & 0xFF) | ((bytes[i + 3] & 0xFF) << 8));
        if (!Character.isLowSurrogate(trailing)) {
          return "";
        }
        value.append(unit).append(trailing);
        i += 2;
      } else if (Character.isLowSurrogate(unit) || Character.isISOControl(unit)) {
        return "";
      } else {
        value.append(unit);
      }
    }
    return sanitize(value.toString());
  }

  /**
   * True only when at least one letter or digit appears, so labels of spaces or punctuation are
   * refused.
   */
  private static boolean isHumanLabel(String value) {
    if (value == null || value.isEmpty()) {
      return false;
    }
    for (int i = 0; i < value.length(); i++) {
      if (Character.isLetterOrDigit(value.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares unsigned byte values to the string's chars; a range past the array gives false
   * instead of throwing.
   */
  private static boolean matchesAscii(
      byte[] bytes, int offset, String value) {
    if (offset < 0 || offset + value.length() > bytes.length) {
      return false;
    }
    for (int i = 0; i < value.length(); i++) {
      if ((bytes[offset + i] & 0xFF) != value.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Both nibbles must be 0 to 9: 0x47 passes, 0x4A fails.
   */
  private static boolean isBcdByte(int value) {
    return (value & 0x0F) <= 9 && ((value >>> 4) & 0x0F) <= 9;
  }

  /**
   * Caller-supplied reader for the RPG Maker and PS1 paths; whatever it throws is caught by
   * resolve.
   */
  public interface TitleReader {
    String read(File file) throws Exception;
  }

  /**
   * Turns each run of whitespace or control characters into one space and drops those at the start
   * and end, so "\tMy\n\nGame " gives "My Game"; null gives "".
   */
  private static String sanitize(String value) {
    if (value == null) {
      return "";
    }
    StringBuilder clean =
        new StringBuilder(Math.min(value.length(), MAX_LABEL_LENGTH));
    boolean pendingSpace = false;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isISOControl(c)) {
        pendingSpace = clean.length() > 0;
      } else if (Character.isWhitespace(c)) {
        pendingSpace = clean.length() > 0;
      } else {
        if (pendingSpace) {
          clean.append(' ');
        }
        clean.append(c);
        pendingSpace = false;
      }
    }
    return limit(clean.toString().trim());
  }

  /**
   * Reads 26 bytes from 0x134. The check byte at index 25 must equal the value made by starting at
   * 0 and subtracting each of bytes 0 to 24 plus 1, modulo 256. The title is 15 bytes when byte 15
   * is 0x80 or 0xC0, otherwise 16.
   */
  private static String readGameBoyTitle(File file) throws Exception {
    byte[] header = readRange(file, 0x134, 26);
    int complement = 0;
    for (int i = 0; i < 25; i++) {
      complement = (complement - (header[i] & 0xFF) - 1) & 0xFF;
    }
    if (complement != (header[25] & 0xFF)) {
      return "";
    }
    int cgb = header[15] & 0xFF;
    return decodeAscii(header, cgb == 0x80 || cgb == 0xC0 ? 15 : 16);
  }

  /**
   * Exact length and only A-Z or 0-9.
   */
  private static boolean isHeaderCode(String value, int expectedLength) {
    if (value.length() != expectedLength) {
      return false;
    }
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares length with size - offset so that offset + length cannot overflow.
   */
  private static boolean hasRange(long size, long offset, long length) {
    return size >= 0
        && offset >= 0
        && length >= 0
        && offset <= size
        && length <= size - offset;
  }

  private static String normalizePs1Serial(String value) {
    if (value == null) {
      return "";
    }
    String normalized = value.toUpperCase(Locale.ROOT).replaceAll("", "");
    if (!normalized.matches("")) {
      return "";
    }
    return normalized.substring(0, 4) + '-' + normalized.substring(4);
  }

  private static String limit(String value) {
    return value.length() <= MAX_LABEL_LENGTH
        ? value
        : value.substring(0, MAX_LABEL_LENGTH);
  }

  private static boolean startsWith(byte[] bytes, byte[] prefix) {
    if (bytes.length < prefix.length) {
      return false;
    }
    for (int i = 0; i < prefix.length; i++) {
      if (bytes[i] != prefix[i]) {
        return false;
      }
    }
    return true;
  }

  private static byte[] slice(byte[] bytes, int offset, int length) {
    byte[] result = new byte[length];
    System.arraycopy(bytes, offset, result, 0, length);
    return result;
  }

  /**
   * Looks at the first maxLength bytes, drops trailing zeros and spaces, and folds inner zeros and
   * spaces into single spaces, so "A\0\0B" gives "A B". Any remaining byte outside 0x20 to 0x7E
   * makes the result "".
   */
  private static String decodeAscii(byte[] bytes, int maxLength) {
    StringBuilder result = new StringBuilder(Math.min(bytes.length, maxLength));
    int end = Math.min(bytes.length, maxLength);
    while (end > 0 && (bytes[end - 1] == 0 || bytes[end - 1] == ' ')) {
      end--;
    }

    boolean pendingSpace = false;
    for (int i = 0; i < end; i++) {
      int value = bytes[i] & 0xFF;
      if (value == 0) {
        pendingSpace = result.length() > 0;
      } else if (value < 0x20 || value > 0x7E) {
        return "";
      } else if (value == ' ') {
        pendingSpace = result.length() > 0;
      } else {
        if (pendingSpace) {
          result.append(' ');
        }
        result.append((char) value);
        pendingSpace = false;
      }
    }
    return result.toString().trim();
  }

  /**
   * The 48-byte header must start with one of the two 28-byte strings; the title is the 12 bytes
   * at offset 36.
   */
  private static String readNeoGeoPocketTitle(File file) throws Exception {
    byte[] header = readRange(file, 0, 48);
    byte[] framed =
        " LICENSED BY SNK CORPORATION".getBytes(StandardCharsets.US_ASCII);
    byte[] frameless =
        "COPYRIGHT BY SNK CORPORATION".getBytes(StandardCharsets.US_ASCII);
    if (!startsWith(header, framed) && !startsWith(header, frameless)) {
      return "";
    }
    byte[] title = new byte[12];
    System.arraycopy(header, 36, title, 0, title.length);
    return decodeAscii(title, title.length);
  }

  /**
   * The first 16 bytes from 0x100 must decode and contain "SEGA"; a non-ASCII byte there makes
   * decodeAscii return "" and fails the check.
   */
  private static String readMegaDriveTitle(File file) throws Exception {
    byte[] header = readRange(file, 0x100, 128);
    if (!decodeAscii(header, 16).contains("SEGA")) {
      return "";
    }

    // Primero el nombre internacional; si falta, el doméstico.
    String overseas = decodeAscii(slice(header, 0x50, 48), 48);
    return overseas.isEmpty() ? decodeAscii(slice(header, 0x20, 48), 48) : overseas;
  }

  /**
   * Requires a 4-character game code at 0x0C, a 2-character maker code at 0x10 and a unit byte of
   * 0, 2 or 3 at 0x12; the title is the first 12 bytes.
   */
  private static String readNintendoDsTitle(File file) throws Exception {
    byte[] header = readRange(file, 0, 0x90);
    String gameCode = decodeAscii(slice(header, 0x0C, 4), 4);
    String makerCode = decodeAscii(slice(header, 0x10, 2), 2);
    int unitCode = header[0x12] & 0xFF;
    if (!isHeaderCode(gameCode, 4)
        || !isHeaderCode(makerCode, 2)
        || (unitCode != 0 && unitCode != 2 && unitCode != 3)) {
      return "";
    }
    return decodeAscii(header, 12);
  }

  /**
   * Reads 30 bytes from 0xA0: byte 18 must be 0x96, and byte 29 must equal the negated sum of
   * bytes 0 to 28 minus 0x19, modulo 256. The title is the first 12 bytes.
   */
  private static String readGameBoyAdvanceTitle(File file) throws Exception {
    byte[] header = readRange(file, 0xA0, 30);
    if ((header[18] & 0xFF) != 0x96) {
      return "";
    }
    int checksum = 0;
    for (int i = 0; i < 29; i++) {
      checksum = (checksum + (header[i] & 0xFF)) & 0xFF;
    }
    if (((-checksum - 0x19) & 0xFF) != (header[29] & 0xFF)) {
      return "";
    }
    return decodeAscii(header, 12);
  }

  /**
   * For each entry in headers, reads 16 bytes and needs the prefix, BCD bytes 12 and 13 and a high
   * nibble of byte 14 no greater than 9. Bytes 0x26, 0x47 and 0x41 give code 44726 and revision 1,
   * that is "(código Sega 44726, rev 1)"; if no offset matches, the result is UNTITLED.
   */
  private static String readSega8BitIdentity(File file) throws Exception {
    try (RandomAccessFile reader = openFile(file)) {
      long size = reader.length();
      long[] headers = new long[] {};
      for (long headerOffset : headers) {
        if (!hasRange(size, headerOffset, 16)) {
          continue;
        }
        byte[] block = readRange(reader, headerOffset, 16);
        if (!startsWith(block, "".getBytes(StandardCharsets.US_ASCII))) {
          continue;
        }
        int lowCode = block[12] & 0xFF;
        int highCode = block[13] & 0xFF;
        int regionAndSize = (block[14] >>> 4) & 0x0F;
        if (!isBcdByte(lowCode) || !isBcdByte(highCode) || regionAndSize > 9) {
          continue;
        }
        int revision = block[14] & 0x0F;
        int codeDigits =
            regionAndSize * 10000
                + ((highCode >>> 4) & 0x0F) * 1000
                + (highCode & 0x0F) * 100
                + ((lowCode >>> 4) & 0x0F) * 10
                + (lowCode & 0x0F);
        return String.format(
            Locale.ROOT,
            UNTITLED + " (código Sega %05d, rev %d)",
            codeDigits,
            revision);
      }
      return UNTITLED;
    }
  }
}
