/*
 * Classifies a path as an RPG Maker game folder, a zip holding one, or something else, and returns
 * a verdict, the detected version, the game root and a list of detail codes. probe sends existing
 * directories to the detector, with a fallback search of subfolders. It sends zips to ZipIndex,
 * which holds every entry name, lowercased, in one sorted set. A zip is checked for MV/MZ, then
 * 2000/2003, then RGSS, and the first layout found decides the result. Missing required pieces
 * give MISSING_ASSETS with one code each, while .rar and .7z give NEEDS_EXTRACT.
 */
package core.rpgmaker;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class RpgMakerProbe {
    /**
     * One detector serves every call; probeDirectory and findNestedDirectoryRoot both ask it for a
     * version.
     */
    private final RpgMakerDetector detector = new RpgMakerDetector();

    /**
     * A null or absent source gives NOT_FOUND, keeping the source as given even when it is null.
     * The extension checks run on a lowercased name, so "Game.ZIP" is probed as a zip.
     * IOExceptions from walking folders or reading zips propagate to the caller.
     */
    public RpgMakerProbeResult probe(Path source) throws IOException {
        if (source == null || !Files.exists(source))
            return result(source, RpgMakerProbeVerdict.NOT_FOUND, null, null, "source_not_found");
        if (Files.isDirectory(source))
            return probeDirectory(source);

        String name = source.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".zip"))
            return probeZip(source);

        // The detail ends with the text after the last dot, so "game.7z" gives
        // "archive_format_not_supported_yet:7z".
        if (name.endsWith(".rar") || name.endsWith(".7z"))
            return result(source, RpgMakerProbeVerdict.NEEDS_EXTRACT, null, null,
                    "archive_format_not_supported_yet:" + name.substring(name.lastIndexOf('.') + 1));

        return result(source, RpgMakerProbeVerdict.UNSUPPORTED, null, null, "not_a_folder_or_zip");
    }

    /**
     * Recursion stops after one step, because a nested folder is only chosen when the detector
     * already finds a version there. The game root is returned as an absolute, normalized path
     * string.
     */
    private RpgMakerProbeResult probeDirectory(Path root) throws IOException {
        Optional<RpgMakerVersion> detected = detector.detect(root);
        if (detected.isEmpty()) {
            // The game may sit in a subfolder of the selected directory.
            Optional<Path> nested = findNestedDirectoryRoot(root);
            if (nested.isPresent())
                return probeDirectory(nested.get());
            return result(root, RpgMakerProbeVerdict.UNSUPPORTED, null, null, "no_rpgmaker_markers");
        }

        List<String> missing = validateDirectory(root, detected.get());
        RpgMakerProbeVerdict verdict = missing.isEmpty() ? RpgMakerProbeVerdict.OK : RpgMakerProbeVerdict.MISSING_ASSETS;
        return new RpgMakerProbeResult(root, verdict, detected.get(), root.toAbsolutePath().normalize().toString(), missing);
    }

    private Optional<Path> findNestedDirectoryRoot(Path source) throws IOException {
        // Files.walk with depth 3 also yields source itself, which is filtered out. The shallowest
        // match wins, so root/a/game (2 names) beats root/b/c/game (3 names). A deeper game is not
        // found.
        try (Stream<Path> stream = Files.walk(source, 3)) {
            return stream
                    .filter(Files::isDirectory)
                    .filter(path -> !path.equals(source))
                    .filter(path -> detector.detect(path).isPresent())
                    .min(Comparator.comparingInt(path -> source.relativize(path).getNameCount()));
        }
    }

    /**
     * Each group checks its own required pieces and appends a code for each one missing, in check
     * order. An empty list means the layout is complete.
     */
    private List<String> validateDirectory(Path root, RpgMakerVersion version) {
        List<String> missing = new ArrayList<>();
        if (version.group() == RpgMakerVersionGroup.MV_MZ) {
            Path gameRoot = mvMzAssetBase(root);
            requireDirectory(missing, gameRoot.resolve("data"), "missing_data_dir");
            requireDirectory(missing, gameRoot.resolve("img"), "missing_img_dir");
            requireDirectory(missing, gameRoot.resolve("audio"), "missing_audio_dir");
            requireFile(missing, gameRoot.resolve("data/System.json"), "missing_data_System_json");
        } else if (version.group() == RpgMakerVersionGroup.RM2K_2K3) {
            // These names are matched exactly as written, so on a case-sensitive file system a
            // differently cased file counts as missing.
            if (!Files.isRegularFile(root.resolve("RPG_RT.ldb")))
                missing.add("missing_RPG_RT_ldb");
            if (!Files.isRegularFile(root.resolve("RPG_RT.lmt")))
                missing.add("missing_RPG_RT_lmt");
        } else if (version.group() == RpgMakerVersionGroup.RGSS) {
            // RGSS games can ship their data packed in one archive, so either a Data folder or an
            // archive matching this edition is accepted.
            if (!Files.isDirectory(root.resolve("Data")) && !hasRgssArchive(root, version))
                missing.add("missing_Data_dir");
        }
        return missing;
    }

    /**
     * Only the file-name suffix is compared, case-insensitively, and only files directly in root
     * are listed. Any error while listing gives false, so the probe reports missing_Data_dir
     * instead of failing.
     */
    private boolean hasRgssArchive(Path root, RpgMakerVersion version) {
        String ext = switch (version) {
            case XP -> ".rgssad";
            case VX -> ".rgss2a";
            case VX_ACE -> ".rgss3a";
            default -> null;
        };
        if (ext == null)
            return false;
        try (Stream<Path> stream = Files.list(root)) {
            return stream.filter(Files::isRegularFile)
                    .anyMatch(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(ext));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A www subfolder holding index.html is taken as the asset base; otherwise the chosen folder
     * itself is used.
     */
    private Path mvMzAssetBase(Path root) {
        Path www = root.resolve("www");
        if (Files.isDirectory(www) && Files.isRegularFile(www.resolve("index.html")))
            return www;
        return root;
    }

    /**
     * Zip checks run in a fixed order, so an archive holding both an MV/MZ project and rpg_rt
     * files is reported as MV/MZ. Roots here are lowercase entry-name prefixes ending in '/', or
     * empty for the archive top level, not file system paths.
     */
    private RpgMakerProbeResult probeZip(Path zip) throws IOException {
        ZipIndex index = ZipIndex.from(zip);
        Optional<String> mvMzRoot = index.findMvMzRoot();
        if (mvMzRoot.isPresent()) {
            // MZ is chosen only when rmmz_core.js sits under the found root; otherwise the
            // rpg_core.js match means MV.
            RpgMakerVersion version = index.has(mvMzRoot.get() + "js/rmmz_core.js") ? RpgMakerVersion.MZ : RpgMakerVersion.MV;
            List<String> missing = validateMvMzZip(index, mvMzRoot.get());
            RpgMakerProbeVerdict verdict = missing.isEmpty() ? RpgMakerProbeVerdict.OK : RpgMakerProbeVerdict.MISSING_ASSETS;
            return new RpgMakerProbeResult(zip, verdict, version, mvMzRoot.get(), missing);
        }

        Optional<String> rm2k3Root = index.findRm2k3Root();
        if (rm2k3Root.isPresent()) {
            List<String> missing = new ArrayList<>();
            // The names are lowercase because every indexed entry name is lowercased.
            if (!index.has(rm2k3Root.get() + "rpg_rt.ldb"))
                missing.add("missing_RPG_RT_ldb");
            if (!index.has(rm2k3Root.get() + "rpg_rt.lmt"))
                missing.add("missing_RPG_RT_lmt");
            RpgMakerProbeVerdict verdict = missing.isEmpty() ? RpgMakerProbeVerdict.OK : RpgMakerProbeVerdict.MISSING_ASSETS;
            return new RpgMakerProbeResult(zip, verdict, RpgMakerVersion.RM2000_2003, rm2k3Root.get(), missing);
        }

        Optional<RgssZipRoot> rgssRoot = index.findRgssRoot();
        if (rgssRoot.isPresent()) {
            List<String> warnings = new ArrayList<>();
            // An encrypted RGSS archive still yields OK; the code goes into details as a warning,
            // not as a missing asset.
            if (rgssRoot.get().encrypted)
                warnings.add("rgss_encrypted_archive");
            return new RpgMakerProbeResult(zip, RpgMakerProbeVerdict.OK, rgssRoot.get().version, rgssRoot.get().root, warnings);
        }

        // These last checks only choose the detail code; every path from here is UNSUPPORTED.
        if (index.hasExtension(".halva2"))
            return result(zip, RpgMakerProbeVerdict.UNSUPPORTED, null, null, "halva2_package_not_rpgmaker_mv_mz");
        if (index.looksLikeNwjsShell())
            return result(zip, RpgMakerProbeVerdict.UNSUPPORTED, null, null, "nwjs_shell_without_visible_rpgmaker_project");
        return result(zip, RpgMakerProbeVerdict.UNSUPPORTED, null, null, "no_rpgmaker_markers");
    }

    /**
     * Folders are checked by prefix because a zip may omit explicit directory entries;
     * "www/data/map001.json" alone satisfies "www/data/".
     */
    private List<String> validateMvMzZip(ZipIndex index, String gameRoot) {
        List<String> missing = new ArrayList<>();
        requireZipDirectory(index, missing, gameRoot + "data/", "missing_data_dir");
        requireZipDirectory(index, missing, gameRoot + "img/", "missing_img_dir");
        requireZipDirectory(index, missing, gameRoot + "audio/", "missing_audio_dir");
        if (!index.has(gameRoot + "data/system.json"))
            missing.add("missing_data_System_json");
        return missing;
    }

    /**
     * Where an RGSS game sits in a zip, with encrypted set when it was found through a packed
     * archive and not through a Scripts data file.
     */
    private static final class RgssZipRoot {
        final String root;
        final RpgMakerVersion version;
        final boolean encrypted;

        RgssZipRoot(String root, RpgMakerVersion version, boolean encrypted) {
            this.root = root;
            this.version = version;
            this.encrypted = encrypted;
        }
    }

    /**
     * Normalized names live in a TreeSet so a single ceiling lookup answers prefix queries, and
     * prefixCache memoizes those answers per lowercased prefix.
     */
    private static final class ZipIndex {
        private final TreeSet<String> entries;
        private final Map<String, Boolean> prefixCache = new HashMap<>();

        private ZipIndex(TreeSet<String> entries) {
            this.entries = entries;
        }

        /**
         * Every charset is tried with random-access ZipFile before any sequential read. A
         * ZipException or IllegalArgumentException moves on to the next attempt, and any other
         * IOException propagates at once. If all attempts fail, the last ZipException is thrown,
         * or else the last IllegalArgumentException.
         */
        static ZipIndex from(Path zip) throws IOException {
            List<Charset> charsets = zipCharsets();
            ZipException firstZipError = null;
            IllegalArgumentException firstArgError = null;
            // Try random access with each charset first, then fall back to sequential streaming.
            for (Charset charset : charsets) {
                try (ZipFile file = new ZipFile(zip.toFile(), charset)) {
                    return from(file);
                } catch (ZipException e) {
                    firstZipError = e;
                } catch (IllegalArgumentException e) {
                    firstArgError = e;
                }
            }
            for (Charset charset : charsets) {
                try {
                    return fromStream(zip, charset);
                } catch (ZipException e) {
                    firstZipError = e;
                } catch (IllegalArgumentException e) {
                    firstArgError = e;
                }
            }
            if (firstZipError != null) throw firstZipError;
            if (firstArgError != null) throw firstArgError;
            throw new ZipException("could not read zip entries");
        }

        private static ZipIndex from(ZipFile file) {
            TreeSet<String> names = new TreeSet<>();
            Enumeration<? extends ZipEntry> entries = file.entries();
            while (entries.hasMoreElements())
                names.add(normalize(entries.nextElement()));
            return new ZipIndex(names);
        }

        private static ZipIndex fromStream(Path zip, Charset charset) throws IOException {
            TreeSet<String> names = new TreeSet<>();
            // ZipInputStream walks local entry headers in order, so it can list names when ZipFile
            // cannot open the archive.
            try (ZipInputStream input = new ZipInputStream(Files.newInputStream(zip), charset)) {
                ZipEntry entry;
                while ((entry = input.getNextEntry()) != null) {
                    names.add(normalize(entry));
                    input.closeEntry();
                }
            }
            return new ZipIndex(names);
        }

        private static List<Charset> zipCharsets() {
            return RpgMakerZipSupport.zipCharsets();
        }

        private static String normalize(ZipEntry entry) {
            return RpgMakerZipSupport.normalize(entry);
        }

        /**
         * The argument is lowercased first, so callers may pass mixed-case paths.
         */
        boolean has(String path) {
            return entries.contains(path.toLowerCase(Locale.ROOT));
        }

        /**
         * Example: with entries "www/audio/a.ogg" and "www/data/map.json", prefix "www/data/" has
         * ceiling "www/data/map.json", which starts with it, so the result is true. "www/img/" has
         * no ceiling, so it is false.
         */
        boolean hasPrefix(String prefix) {
            String lower = prefix.toLowerCase(Locale.ROOT);
            Boolean cached = prefixCache.get(lower);
            if (cached != null)
                return cached.booleanValue();
            // The smallest entry not below the prefix starts with it if any entry does.
            String ceiling = entries.ceiling(lower);
            boolean exists = ceiling != null && ceiling.startsWith(lower);
            prefixCache.put(lower, exists);
            return exists;
        }

        /**
         * A linear suffix scan over lowercased names, so ext must be given in lowercase to match.
         */
        boolean hasExtension(String ext) {
            for (String entry : entries) {
                if (entry.endsWith(ext))
                    return true;
            }
            return false;
        }

        /**
         * The three suffixes may appear anywhere in the archive, not necessarily in the same
         * folder.
         */
        boolean looksLikeNwjsShell() {
            return hasExtension(".pak") && hasExtension(".dll") && hasExtension(".exe");
        }

        /**
         * Entries are visited in sorted order, so the alphabetically first index.html that has a
         * core script beside it in js/ wins. A top-level index.html gives the empty prefix.
         */
        Optional<String> findMvMzRoot() {
            for (String entry : entries) {
                if (!entry.endsWith("index.html"))
                    continue;
                String prefix = entry.substring(0, entry.length() - "index.html".length());
                if (has(prefix + "js/rpg_core.js") || has(prefix + "js/rmmz_core.js"))
                    return Optional.of(prefix);
            }
            return Optional.empty();
        }

        /**
         * The first sorted entry ending in any of the three names sets the root, and probeZip then
         * checks for the two required ones. For "game/rpg_rt.ini" the root is "game/"; a top-level
         * file has no slash, so lastIndexOf returns -1 and the root is "".
         */
        Optional<String> findRm2k3Root() {
            for (String entry : entries) {
                if (entry.endsWith("rpg_rt.ldb") || entry.endsWith("rpg_rt.lmt") || entry.endsWith("rpg_rt.ini")) {
                    int slash = entry.lastIndexOf('/');
                    return Optional.of(entry.substring(0, slash + 1));
                }
            }
            return Optional.empty();
        }

        /**
         * Two passes make a plain Scripts data file anywhere outrank any encrypted archive. The
         * root is the text before the matched suffix, so "mygame/data/scripts.rvdata2" gives
         * "mygame/" and VX_ACE.
         */
        Optional<RgssZipRoot> findRgssRoot() {
            for (String entry : entries) {
                if (entry.endsWith("data/scripts.rvdata2"))
                    return Optional.of(new RgssZipRoot(entry.substring(0, entry.length() - "data/scripts.rvdata2".length()), RpgMakerVersion.VX_ACE, false));
                if (entry.endsWith("data/scripts.rvdata"))
                    return Optional.of(new RgssZipRoot(entry.substring(0, entry.length() - "data/scripts.rvdata".length()), RpgMakerVersion.VX, false));
                if (entry.endsWith("data/scripts.rxdata"))
                    return Optional.of(new RgssZipRoot(entry.substring(0, entry.length() - "data/scripts.rxdata".length()), RpgMakerVersion.XP, false));
            }
            for (String entry : entries) {
                if (entry.endsWith("game.rgssad"))
                    return Optional.of(new RgssZipRoot(entry.substring(0, entry.length() - "game.rgssad".length()), RpgMakerVersion.XP, true));
                if (entry.endsWith("game.rgss2a"))
                    return Optional.of(new RgssZipRoot(entry.substring(0, entry.length() - "game.rgss2a".length()), RpgMakerVersion.VX, true));
                if (entry.endsWith("game.rgss3a"))
                    return Optional.of(new RgssZipRoot(entry.substring(0, entry.length() - "game.rgss3a".length()), RpgMakerVersion.VX_ACE, true));
            }
            return Optional.empty();
        }
    }

    private void requireFile(List<String> missing, Path path, String label) {
        if (!Files.isRegularFile(path))
            missing.add(label);
    }

    private void requireDirectory(List<String> missing, Path path, String label) {
        if (!Files.isDirectory(path))
            missing.add(label);
    }

    private void requireZipDirectory(ZipIndex index, List<String> missing, String prefix, String label) {
        if (!index.hasPrefix(prefix))
            missing.add(label);
    }

    /**
     * Wraps a single detail code in a list for results that carry no further findings.
     */
    private RpgMakerProbeResult result(Path source, RpgMakerProbeVerdict verdict, RpgMakerVersion version, String gameRoot, String detail) {
        List<String> details = new ArrayList<>();
        details.add(detail);
        return new RpgMakerProbeResult(source, verdict, version, gameRoot, details);
    }
}
