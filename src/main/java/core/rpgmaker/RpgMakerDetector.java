/*
 * Identifies which RPG Maker engine a folder holds by probing for marker files. Checks run in a
 * fixed order: MV/MZ, then RGSS (XP, VX, VX Ace), then 2000/2003. The first match wins, so a
 * folder carrying markers of several engines is reported as the earliest. Null, non-directory and
 * unrecognized roots yield empty.
 */
package core.rpgmaker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

public final class RpgMakerDetector {
    public Optional<RpgMakerVersion> detect(Path root) {
        if (root == null || !Files.isDirectory(root)) {
            return Optional.empty();
        }

        Optional<RpgMakerVersion> mvMz = detectMvMz(root);
        if (mvMz.isPresent()) {
            return mvMz;
        }

        Optional<RpgMakerVersion> rgss = detectRgss(root);
        if (rgss.isPresent()) {
            return rgss;
        }

        if (looksLikeRm2k3(root)) {
            return Optional.of(RpgMakerVersion.RM2000_2003);
        }
        return Optional.empty();
    }

    private Optional<RpgMakerVersion> detectMvMz(Path root) {
        Path runtimeRoot = mvMzRuntimeRoot(root);
        if (runtimeRoot == null) {
            return Optional.empty();
        }
        Path js = runtimeRoot.resolve("js");
        // The core script decides the version: rmmz_core.js means MZ, otherwise rpg_core.js means
        // MV. If neither file is present, detection falls through to the package.json guess.
        if (!Files.isRegularFile(js.resolve("rmmz_core.js"))) {
            if (Files.isRegularFile(js.resolve("rpg_core.js"))) {
                return Optional.of(RpgMakerVersion.MV);
            }
        } else {
            return Optional.of(RpgMakerVersion.MZ);
        }
        // This is a fallback guess from the folder name. A root named, for example, MyMzGame
        // contains "mz" and yields MZ, while any other name, or a root with no file name, yields
        // MV.
        if (Files.isRegularFile(root.resolve("package.json")) || Files.isRegularFile(runtimeRoot.resolve("package.json"))) {
            String name = root.getFileName() == null ? "" : root.getFileName().toString().toLowerCase(Locale.ROOT);
            return name.contains("mz") ? Optional.of(RpgMakerVersion.MZ) : Optional.of(RpgMakerVersion.MV);
        }
        return Optional.empty();
    }

    /**
     * The runtime lives in the root or in a www subfolder. Null means neither holds index.html, so
     * the folder is not MV/MZ.
     */
    private Path mvMzRuntimeRoot(Path root) {
        if (Files.isRegularFile(root.resolve("index.html"))) {
            return root;
        }
        Path www = root.resolve("www");
        if (Files.isRegularFile(www.resolve("index.html"))) {
            return www;
        }
        return null;
    }

    private Optional<RpgMakerVersion> detectRgss(Path root) {
        // Unpacked script data is checked before archives, and within each kind newer formats come
        // first. So a folder with both Scripts.rvdata2 and a .rgssad archive is reported as VX
        // Ace.
        Path data = root.resolve("Data");
        if (Files.isRegularFile(data.resolve("Scripts.rvdata2"))) {
            return Optional.of(RpgMakerVersion.VX_ACE);
        }
        if (Files.isRegularFile(data.resolve("Scripts.rvdata"))) {
            return Optional.of(RpgMakerVersion.VX);
        }
        if (Files.isRegularFile(data.resolve("Scripts.rxdata"))) {
            return Optional.of(RpgMakerVersion.XP);
        }
        if (hasRgssArchive(root, ".rgss3a")) {
            return Optional.of(RpgMakerVersion.VX_ACE);
        }
        if (hasRgssArchive(root, ".rgss2a")) {
            return Optional.of(RpgMakerVersion.VX);
        }
        if (hasRgssArchive(root, ".rgssad")) {
            return Optional.of(RpgMakerVersion.XP);
        }
        return Optional.empty();
    }

    /**
     * Only direct children of root are listed, and they are matched by suffix case-insensitively.
     * The .rgssad check also accepts one exact extra file name. Any failure while listing counts
     * as no archive.
     */
    private boolean hasRgssArchive(Path root, String extension) {
        try (Stream<Path> stream = Files.list(root)) {
            return stream.filter(Files::isRegularFile).anyMatch(path -> {
                String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                return name.endsWith(extension) || (".rgssad".equals(extension) && ".nelkano-rgssad-source".equals(name));
            });
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Any one of the three RPG_RT files is enough.
     */
    private boolean looksLikeRm2k3(Path root) {
        return Files.isRegularFile(root.resolve("RPG_RT.ldb"))
            || Files.isRegularFile(root.resolve("RPG_RT.lmt"))
            || Files.isRegularFile(root.resolve("RPG_RT.ini"));
    }
}
