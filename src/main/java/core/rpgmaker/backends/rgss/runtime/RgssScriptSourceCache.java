/*
 * Prepares script text for the runtime and fingerprints a script list; both walk the list in order
 * and read each entry's source, which inflates it if needed.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.archive.RgssScriptEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Normalized section sources for evaluation, and a signature of a script list. */
final class RgssScriptSourceCache {
    private RgssScriptSourceCache() { }

    /**
     * One source per section, in order, with CRLF and CR line ends turned into LF. The cache root
     * is only where the compiled forms of these sources are kept later.
     */
    static List<String> normalize(List<RgssScriptEntry> scripts, Path cacheRoot) {
        List<String> sources = new ArrayList<>(scripts.size());
        for (RgssScriptEntry entry : scripts)
            sources.add(entry.sourceText().replace("\r\n", "\n").replace('\r', '\n'));
        return sources;
    }

    /** Hex SHA-256 over each section's slot, ID, name and source, framed by NULs. */
    static String signature(List<RgssScriptEntry> scripts) {
        MessageDigest digest = RgssStateHashes.sha256();
        for (RgssScriptEntry entry : scripts) {
            // The NUL separators and the length keep fields from running together, so name ab with
            // source c hashes differently from name a with source bc. Raw bytes are hashed, so a
            // change to line endings alone changes the signature.
            digest.update((entry.index() + "\0" + entry.id() + "\0" + entry.name() + "\0"
                    + entry.length() + "\0").getBytes(StandardCharsets.UTF_8));
            digest.update(entry.source());
        }
        return RgssStateHashes.hex(digest.digest());
    }
}
