/*
 * Reads metadata for an RPG Maker MV/MZ game from either a directory or a .zip archive. The probe
 * must first report an OK MV/MZ source; its game root then locates package.json, data/System.json
 * and js/plugins.js. These texts go through regular expressions rather than a JSON parser, with a
 * small JSON string unescaper, and build assembles the result into MvMzMetadata. Missing optional
 * files or fields fall back to "" or -1.
 */
package core.rpgmaker.backends.mvmz;

import core.rpgmaker.RpgMakerProbe;
import core.rpgmaker.RpgMakerProbeResult;
import core.rpgmaker.RpgMakerProbeVerdict;
import core.rpgmaker.RpgMakerVersionGroup;
import core.rpgmaker.RpgMakerZipSupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MvMzMetadataReader {
    /**
     * The %s is replaced with the quoted key at call time. The capture accepts any backslash
     * escape or any character other than a quote or backslash, so "gameTitle": "A \"B\"" captures
     * the raw A \"B\".
     */
    private static final Pattern STRING_FIELD =
            Pattern.compile("\"%s\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");
    private static final Pattern INT_FIELD =
            Pattern.compile("\"%s\"\\s*:\\s*(-?\\d+)");
    /**
     * Matches one plugin entry only when name, status and description appear in that order. DOTALL
     * lets the lazy .*? gaps span line breaks between the fields.
     */
    private static final Pattern PLUGIN_OBJECT = Pattern.compile(
            "\\{\\s*\"name\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\""
                    + ".*?\"status\"\\s*:\\s*(true|false)"
                    + ".*?\"description\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"",
            Pattern.DOTALL);

    private final RpgMakerProbe probe = new RpgMakerProbe();

    public MvMzMetadata read(Path source) throws IOException {
        RpgMakerProbeResult probeResult = probe.probe(source);
        if (probeResult.verdict() != RpgMakerProbeVerdict.OK
                || probeResult.version() == null
                || probeResult.version().group() != RpgMakerVersionGroup.MV_MZ) {
            // Every non-OK verdict, a missing version or another version group all end here before
            // any file is read.
            throw new IOException("Not a ready RPG Maker MV/MZ source: " + source
                    + " verdict=" + probeResult.verdict());
        }
        if (Files.isDirectory(source)) {
            return readDirectory(source, probeResult);
        }
        // Non-directory sources are accepted by extension alone, and the check ignores case, so
        // "GAME.ZIP" also qualifies.
        if (!source.toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            throw new IOException("Unsupported MV/MZ metadata source: " + source);
        }
        return readZip(source, probeResult);
    }

    private MvMzMetadata readDirectory(Path source, RpgMakerProbeResult probeResult) throws IOException {
        // The probe's game root string is turned into an absolute normalized path. The web root is
        // the game root itself when index.html sits there, and otherwise its www subfolder.
        Path root = Paths.get(probeResult.gameRoot()).toAbsolutePath().normalize();
        Path www = Files.isRegularFile(root.resolve("index.html")) ? root : root.resolve("www");
        // package.json is looked up first beside the game root and then inside the web root.
        String packageJson = readOptionalFile(root.resolve("package.json"));
        if (packageJson == null) {
            packageJson = readOptionalFile(www.resolve("package.json"));
        }
        return build(source, probeResult, packageJson,
                readRequiredFile(www.resolve("data").resolve("System.json")),
                readOptionalFile(www.resolve("js").resolve("plugins.js")));
    }

    private MvMzMetadata readZip(Path source, RpgMakerProbeResult probeResult) throws IOException {
        String root = probeResult.gameRoot();
        // When the probe's root is the www folder, package.json is searched one level up. For
        // example, "Game/www/" gives "Game/" and then "Game/package.json" before
        // "Game/www/package.json".
        String packageRoot = root.endsWith("www/")
                ? root.substring(0, root.length() - "www/".length()) : root;
        String packageJson = RpgMakerZipSupport.readOptionalText(source, packageRoot + "package.json");
        if (packageJson == null) {
            packageJson = RpgMakerZipSupport.readOptionalText(source, root + "package.json");
        }
        return build(source, probeResult, packageJson,
                RpgMakerZipSupport.readRequiredText(source, root + "data/system.json"),
                RpgMakerZipSupport.readOptionalText(source, root + "js/plugins.js"));
    }

    private MvMzMetadata build(Path source, RpgMakerProbeResult probeResult,
            String packageJson, String systemJson, String pluginsJs) {
        // Title, window settings and version come from the first match of each key. startMapId
        // comes from the last match, and a value that cannot be found becomes "" or -1.
        String gameTitle = stringField(systemJson, "gameTitle").orElse("");
        String windowTitle = packageJson == null
                ? "" : stringField(packageJson, "title").orElse("");
        String main = packageJson == null
                ? "" : stringField(packageJson, "main").orElse("");
        int windowWidth = packageJson == null
                ? -1 : intField(packageJson, "width").orElse(-1);
        int windowHeight = packageJson == null
                ? -1 : intField(packageJson, "height").orElse(-1);
        int versionId = intField(systemJson, "versionId").orElse(-1);
        int startMapId = intFieldLast(systemJson, "startMapId").orElse(-1);
        List<MvMzPluginInfo> plugins = pluginsJs == null
                ? new ArrayList<>() : parsePlugins(pluginsJs);
        return new MvMzMetadata(source, probeResult.version(), probeResult.gameRoot(),
                gameTitle, windowTitle, main, windowWidth, windowHeight, versionId,
                startMapId, plugins);
    }

    private List<MvMzPluginInfo> parsePlugins(String pluginsJs) {
        List<MvMzPluginInfo> plugins = new ArrayList<>();
        Matcher matcher = PLUGIN_OBJECT.matcher(pluginsJs);
        while (matcher.find()) {
            // Group 2 is always "true" or "false", so parseBoolean maps it directly. The name and
            // description are unescaped like other strings.
            plugins.add(new MvMzPluginInfo(unescapeJson(matcher.group(1)),
                    Boolean.parseBoolean(matcher.group(2)),
                    unescapeJson(matcher.group(3))));
        }
        return plugins;
    }

    private Optional<String> stringField(String json, String key) {
        // Pattern.quote makes keys match literally, and a new Pattern is compiled on every call.
        Matcher matcher = Pattern.compile(String.format(STRING_FIELD.pattern(),
                Pattern.quote(key))).matcher(json);
        if (matcher.find()) {
            return Optional.of(unescapeJson(matcher.group(1)));
        }
        return Optional.empty();
    }

    private Optional<Integer> intField(String json, String key) {
        Matcher matcher = Pattern.compile(String.format(INT_FIELD.pattern(),
                Pattern.quote(key))).matcher(json);
        if (matcher.find()) {
            return Optional.of(Integer.parseInt(matcher.group(1)));
        }
        return Optional.empty();
    }

    // Returns the value of the last occurrence of the key
    private Optional<Integer> intFieldLast(String json, String key) {
        Matcher matcher = Pattern.compile(String.format(INT_FIELD.pattern(),
                Pattern.quote(key))).matcher(json);
        Integer value = null;
        while (matcher.find()) {
            value = Integer.parseInt(matcher.group(1));
        }
        return value == null ? Optional.empty() : Optional.of(value);
    }

    private String readRequiredFile(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    private String readOptionalFile(Path path) throws IOException {
        return Files.isRegularFile(path) ? readRequiredFile(path) : null;
    }

    private String unescapeJson(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash is copied literally when it is the last character, because no escape
            // letter follows it.
            if (c != '\\' || i + 1 >= value.length()) {
                out.append(c);
                continue;
            }
            // The pre-increment consumes the escape letter, so the loop's own increment moves past
            // it.
            char next = value.charAt(++i);
            switch (next) {
                case '"': out.append('"'); break;
                case '\\': out.append('\\'); break;
                case '/': out.append('/'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    // A truncated \\u escape is dropped
                    if (i + 4 < value.length()) {
                        out.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    break;
                // Unrecognised escapes keep the letter and drop the backslash, so "\q" becomes
                // "q".
                default: out.append(next); break;
            }
        }
        return out.toString();
    }
}
