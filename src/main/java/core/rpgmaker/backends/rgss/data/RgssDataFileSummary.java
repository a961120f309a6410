/*
 * Read-only result of RgssDataReader.summarize. It holds the source path, root kind, class name
 * and scalar preview, plus the distinct node count and per-class instance counts and ivar names.
 * The constructor is package-private, so instances come only from this package.
 */
package core.rpgmaker.backends.rgss.data;

import core.rpgmaker.backends.rgss.marshal.RgssMarshalType;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class RgssDataFileSummary {
    private final Path source;
    private final RgssMarshalType rootType;
    private final String rootClassName;
    private final String rootPreview;
    private final int nodeCount;
    private final Map<String, Integer> classCounts;
    private final Map<String, Set<String>> classFields;

    RgssDataFileSummary(
            Path source,
            RgssMarshalType rootType,
            String rootClassName,
            String rootPreview,
            int nodeCount,
            Map<String, Integer> classCounts,
            Map<String, Set<String>> classFields) {
        this.source = source;
        this.rootType = rootType;
        this.rootClassName = rootClassName;
        this.rootPreview = rootPreview;
        this.nodeCount = nodeCount;
        // Copied so that later use of the collector's maps cannot change this summary. Linked
        // types keep first-seen order.
        this.classCounts = Collections.unmodifiableMap(new LinkedHashMap<>(classCounts));
        // The inner sets are copied as well, one level deeper than classCounts, because the
        // collector keeps adding to its own sets.
        Map<String, Set<String>> copiedFields = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : classFields.entrySet()) {
            copiedFields.put(entry.getKey(), Collections.unmodifiableSet(new LinkedHashSet<>(entry.getValue())));
        }
        this.classFields = Collections.unmodifiableMap(copiedFields);
    }

    public Path source() {
        return source;
    }

    public RgssMarshalType rootType() {
        return rootType;
    }

    public String rootClassName() {
        return rootClassName;
    }

    public String rootPreview() {
        return rootPreview;
    }

    public int nodeCount() {
        return nodeCount;
    }

    public Map<String, Integer> classCounts() {
        return classCounts;
    }

    public Map<String, Set<String>> classFields() {
        return classFields;
    }
}
