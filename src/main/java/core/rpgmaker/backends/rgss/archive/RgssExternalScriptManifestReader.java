package core.rpgmaker.backends.rgss.archive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads RGSS scripts stored as external files instead of fully inside an archive.
 *
 * Supports a Data/!script_order.csv manifest with a Scripts directory, bootstrap
 * SCRIPTS arrays and recursive folder loaders, and turns them into a synthetic
 * Scripts.rxdata summary.
 */
final class RgssExternalScriptManifestReader {

    private static final String MANIFEST_NAME = "!script_order.csv";
    private static final String SCRIPTS_DIRECTORY = "Scripts";
    private static final String BLANK_SUFFIX = "~blank";
    private static final Pattern DUPLICATE_SUFFIX =
        Pattern.compile("~@\\d+$");

    private RgssExternalScriptManifestReader() {
    }

    static RgssArchiveSummary read(Path projectRoot,Path dataDirectory,
            RgssScriptEntry skeleton) throws IOException {
        Path root = projectRoot.toAbsolutePath().normalize();
        Path manifest = root.resolve("Data").resolve(MANIFEST_NAME);
        Path scriptsRoot = root.resolve(SCRIPTS_DIRECTORY).normalize();
        if (!Files.isRegularFile(manifest)) {
            if (Files.isDirectory(scriptsRoot)) {
                RgssArchiveSummary bootstrap =
                    readBootstrapScriptArray(root,dataDirectory,scriptsRoot,skeleton);
                if (bootstrap != null) return bootstrap;
            }
            return readRecursiveFolderLoader(root,dataDirectory,skeleton);
        }
        if (!Files.isDirectory(scriptsRoot)) return null;

        String text = new String(Files.readAllBytes(manifest),StandardCharsets.UTF_8);
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') text = text.substring(1);

        List<String> folders = new ArrayList<>();
        List<RgssScriptEntry> entries = new ArrayList<>();
        byte[] bootstrap = bootstrapPrelude(skeleton);
        if (bootstrap.length > 0) {
            entries.add(new RgssScriptEntry(0,skeleton.id(),skeleton.name(),
                bootstrap.length,bootstrap));
        }
        int record = 1;
        String[] lines = text.split("\\R", -1);
        for (int index = 0; index < lines.length; index++) {
            String rawLine = lines[index];
            if (index == lines.length - 1 && rawLine.isEmpty()) continue;

            String name = DUPLICATE_SUFFIX.matcher(rawLine).replaceFirst("");
            int level = leadingFolderIndicators(name);
            if (level > 0) {
                updateFolders(folders,level,name.substring(level),index + 1);
                continue;
            }
            if (name.isEmpty() || name.endsWith(BLANK_SUFFIX)) {
                // Empty names and ~blank entries become empty script slots.
                byte[] empty = new byte[0];
                if (name.endsWith(BLANK_SUFFIX)) {
                    name = name.substring(0,name.length() - BLANK_SUFFIX.length());
                }
                entries.add(new RgssScriptEntry(record,record,name,0,empty));
                record++;
                continue;
            }

            int lineNumber = index + 1;
            validateSegment(rawLine,"script",lineNumber);
            Path source = scriptsRoot;
            for (String folder : folders) source = source.resolve(folder);
            source = source.resolve(rawLine + ".rb").normalize();
            if (!source.startsWith(scriptsRoot)) {
                throw manifestError(lineNumber,"script path escapes the Scripts directory");
            }
            if (!Files.isRegularFile(source)) {
                throw manifestError(lineNumber,"missing external script: "
                    + root.relativize(source));
            }
            byte[] source_bytes = Files.readAllBytes(source);
            entries.add(new RgssScriptEntry(record,record,name,
                source_bytes.length,source_bytes));
            record++;
        }
        if (entries.isEmpty()) {
            throw new IOException("External RGSS script manifest is empty: " + manifest);
        }
        return new RgssArchiveSummary(dataDirectory,"external-script-manifest",entries);
    }

    private static RgssArchiveSummary readBootstrapScriptArray(Path projectRoot,
            Path dataDirectory,Path scriptsRoot,RgssScriptEntry skeleton) throws IOException {
        List<Path> bootstrapFiles = new ArrayList<>();
        Matcher pathMatcher = BOOTSTRAP_SCRIPT.matcher(skeleton.sourceText());
        while (pathMatcher.find()) {
            Path candidate = projectRoot.resolve(pathMatcher.group(1).replace('\\','/'))
                .normalize();
            if (candidate.startsWith(scriptsRoot) && Files.isRegularFile(candidate)
                    && !bootstrapFiles.contains(candidate)) {
                bootstrapFiles.add(candidate);
            }
        }
        if (bootstrapFiles.isEmpty()) return null;

        List<String> referencedNames = new ArrayList<>();
        for (Path bootstrapFile : bootstrapFiles) {
            String source = new String(Files.readAllBytes(bootstrapFile),StandardCharsets.UTF_8);
            for (String arrayBody : assignedArrayBodies(source,"SCRIPTS")) {
                Matcher names = QUOTED_SCRIPT.matcher(arrayBody);
                while (names.find()) {
                    String name = names.group(1);
                    if (!referencedNames.contains(name)) referencedNames.add(name);
                }
            }
        }
        if (referencedNames.isEmpty()) return null;

        List<RgssScriptEntry> entries = new ArrayList<>();
        int index = 0;
        byte[] bootstrap = bootstrapPrelude(skeleton);
        if (bootstrap.length > 0) {
            entries.add(new RgssScriptEntry(index,skeleton.id(),skeleton.name(),
                bootstrap.length,bootstrap));
            index++;
        }
        for (Path bootstrapFile : bootstrapFiles) {
            byte[] source = Files.readAllBytes(bootstrapFile);
            String name = projectRoot.relativize(bootstrapFile).toString().replace('\\','/');
            entries.add(new RgssScriptEntry(index,index,name,source.length,source));
            index++;
        }
        for (String reference : referencedNames) {
            String normalized = reference.replace('\\','/');
            if (normalized.startsWith(SCRIPTS_DIRECTORY + "/")) {
                normalized = normalized.substring(SCRIPTS_DIRECTORY.length() + 1);
            }
            String extension = normalized.toLowerCase(Locale.ROOT).endsWith(".rb")
                ? "" : ".rb";
            Path script = scriptsRoot.resolve(normalized + extension).normalize();
            if (!script.startsWith(scriptsRoot) || !Files.isRegularFile(script)) continue;
            byte[] source = Files.readAllBytes(script);
            entries.add(new RgssScriptEntry(index,index,normalized,source.length,source));
            index++;
        }
        if (entries.size() <= bootstrapFiles.size()) return null;
        return new RgssArchiveSummary(dataDirectory,"external-bootstrap-list",entries);
    }

    private static RgssArchiveSummary readRecursiveFolderLoader(Path projectRoot,
            Path dataDirectory,RgssScriptEntry skeleton) throws IOException {
        String source = skeleton.sourceText();
        boolean loader = source.matches("(?s).*\\bDir\\s*\\.\\s*(?:foreach|glob|entries)\\b.*")
            && source.matches("(?s).*\\bFile\\s*\\.\\s*(?:open|read|binread)\\b.*")
            && source.matches("(?s).*\\beval\\s*\\(.*");
        if (!loader) return null;

        List<Path> roots = new ArrayList<>();
        Matcher pathMatcher = QUOTED_SCRIPT.matcher(source);
        while (pathMatcher.find()) {
            String relative = pathMatcher.group(1).replace('\\','/');
            if (relative.isBlank() || ".".equals(relative) || "..".equals(relative)
                    || relative.indexOf('\u0000') >= 0) continue;
            Path candidate = projectRoot.resolve(relative).normalize();
            if (!candidate.equals(projectRoot) && candidate.startsWith(projectRoot)
                    && Files.isDirectory(candidate) && containsRubySource(candidate)
                    && !roots.contains(candidate)) {
                roots.add(candidate);
            }
        }
        if (roots.isEmpty()) return null;

        boolean numberedOnly = source.contains("^\\d{4}");
        List<Path> ordered = new ArrayList<>();
        for (Path candidate : roots) collectLoaderOrder(candidate,numberedOnly,ordered);
        if (ordered.isEmpty()) return null;

        List<RgssScriptEntry> entries = new ArrayList<>();
        int index = 0;
        byte[] bootstrap = folderLoaderPrelude(skeleton,roots,projectRoot);
        if (bootstrap.length > 0) {
            entries.add(new RgssScriptEntry(index,skeleton.id(),skeleton.name(),
                bootstrap.length,bootstrap));
            index++;
        }
        for (Path script : ordered) {
            byte[] bytes = Files.readAllBytes(script);
            String name = projectRoot.relativize(script).toString().replace('\\','/');
            entries.add(new RgssScriptEntry(index,index,name,bytes.length,bytes));
            index++;
        }
        return new RgssArchiveSummary(dataDirectory,"external-folder-loader",entries);
    }

    private static boolean containsRubySource(Path directory) throws IOException {
        try (Stream<Path> stream = Files.walk(directory)) {
            return stream.anyMatch(path -> Files.isRegularFile(path)
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".rb"));
        }
    }

    private static void collectLoaderOrder(Path directory,boolean numberedOnly,
            List<Path> ordered) throws IOException {
        List<Path> children;
        try (Stream<Path> stream = Files.list(directory)) {
            children = stream.sorted(Comparator.comparing(
                (Path path) -> path.getFileName().toString(),String::compareTo))
                .collect(Collectors.toList());
        }
        for (Path child : children) {
            String name = child.getFileName().toString();
            if (numberedOnly && !name.matches("^\\d{4}.*")) continue;
            if (!Files.isRegularFile(child)
                    || !name.toLowerCase(Locale.ROOT).endsWith(".rb")) continue;
            ordered.add(child);
        }
        for (Path child : children) {
            String name = child.getFileName().toString();
            if (numberedOnly && !name.matches("^\\d{4}.*")) continue;
            if (!Files.isDirectory(child)) continue;
            collectLoaderOrder(child,numberedOnly,ordered);
        }
    }

    private static byte[] folderLoaderPrelude(RgssScriptEntry skeleton,List<Path> roots,
            Path projectRoot) {
        StringBuilder prelude = new StringBuilder();
        String[] lines = skeleton.sourceText().split("\\R", -1);
        for (String line : lines) {
            String comparable = line.replace('\\','/');
            boolean insideLoader = false;
            for (Path folder : roots) {
                String relative = projectRoot.relativize(folder).toString().replace('\\','/');
                if (comparable.contains(relative) && comparable.contains("(")) {
                    insideLoader = true;
                    break;
                }
            }
            if (insideLoader) continue;
            prelude.append(line).append('\n');
        }
        if (prelude.toString().isBlank()) return new byte[0];
        return prelude.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static List<String> assignedArrayBodies(String source,String name) {
        List<String> bodies = new ArrayList<>();
        Matcher assignment = Pattern.compile("\\b" + Pattern.quote(name)
            + "\\s*=\\s*\\[").matcher(source);
        while (assignment.find()) {
            int start = assignment.end();
            int index = start;
            int depth = 1;
            char quote = 0;
            boolean escaped = false;
            boolean comment = false;
            while (index < source.length()) {
                char character = source.charAt(index);
                if (comment) {
                    if (character == '\n') comment = false;
                } else if (quote != 0) {
                    if (escaped) escaped = false;
                    else if (character == '\\') escaped = true;
                    else if (character == quote) quote = 0;
                } else if (character == '#') {
                    comment = true;
                } else if (character == '\'' || character == '"') {
                    quote = character;
                } else if (character == '[') {
                    depth++;
                } else if (character == ']') {
                    depth--;
                    if (depth == 0) {
                        bodies.add(source.substring(start,index));
                        break;
                    }
                }
                index++;
            }
        }
        return bodies;
    }

    private static byte[] bootstrapPrelude(RgssScriptEntry skeleton) {
        StringBuilder prelude = new StringBuilder();
        String[] lines = skeleton.sourceText().split("\\R", -1);
        for (String line : lines) {
            String comparable = line.toLowerCase(Locale.ROOT).replace('\\','/');
            boolean bootstrapLoader = comparable.contains("scripts/")
                && comparable.contains(".rb")
                && (comparable.contains("file.open")
                || comparable.contains("file.read")
                || comparable.contains("file.binread")
                || comparable.matches(".*\\b(?:load|require)\\b.*"));
            if (bootstrapLoader) {
                // Only the lines before the first external loader form the prelude.
                if (!prelude.toString().isBlank()) {
                    return prelude.toString().getBytes(StandardCharsets.UTF_8);
                }
                break;
            }
            prelude.append(line).append('\n');
        }
        return new byte[0];
    }

    private static void updateFolders(List<String> folders,int level,String name,int line)
            throws IOException {
        int current = folders.size();
        if (level > current + 1) {
            throw manifestError(line,"invalid folder level " + level + " after level " + current);
        }
        while (folders.size() > level) folders.remove(folders.size() - 1);
        if (level <= folders.size()) {
            if (name.isEmpty()) {
                if (folders.isEmpty()) throw manifestError(line,"folder stack underflow");
                folders.remove(folders.size() - 1);
            } else {
                validateSegment(name,"folder",line);
                folders.set(level - 1,name);
            }
            return;
        }
        if (name.isEmpty()) {
            throw manifestError(line,"a nested folder requires a name");
        }
        validateSegment(name,"folder",line);
        folders.add(name);
    }

    private static int leadingFolderIndicators(String value) {
        int level = 0;
        while (level < value.length() && value.charAt(level) == '@') level++;
        return level;
    }

    private static void validateSegment(String value,String kind,int line)
            throws IOException {
        if (value.isEmpty() || ".".equals(value) || "..".equals(value)
                || value.indexOf('/') >= 0 || value.indexOf('\\') >= 0
                || value.indexOf('\u0000') >= 0) {
            throw manifestError(line,"invalid " + kind + " name: " + value);
        }
    }

    private static IOException manifestError(int line,String detail) {
        return new IOException("Invalid external RGSS script manifest at line "
            + line + ": " + detail);
    }
    private static final Pattern QUOTED_SCRIPT =
        Pattern.compile("[\\\"']([^\\\"']+)[\\\"']");
    private static final Pattern BOOTSTRAP_SCRIPT =
        Pattern.compile("[\\\"'](Scripts[/\\\\][^\\\"']+?\\.rb)[\\\"']",
            Pattern.CASE_INSENSITIVE);

}
