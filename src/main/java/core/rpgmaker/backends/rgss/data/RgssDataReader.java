/*
 * Parses Ruby Marshal data files into RgssMarshalValue trees and can also produce a structural
 * summary of one. read loads the whole file into memory and hands the bytes to RubyMarshalParser.
 * summarize walks the parsed graph once with a SummaryCollector and copies its totals into an
 * RgssDataFileSummary.
 */
package core.rpgmaker.backends.rgss.data;

import core.rpgmaker.backends.rgss.marshal.RgssMarshalIvar;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalPair;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalType;
import core.rpgmaker.backends.rgss.marshal.RgssMarshalValue;
import core.rpgmaker.backends.rgss.marshal.RubyMarshalParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class RgssDataReader {
    public RgssMarshalValue read(Path dataPath) throws IOException {
        return new RubyMarshalParser(Files.readAllBytes(dataPath)).readRoot();
    }

    public RgssDataFileSummary summarize(Path dataPath) throws IOException {
        RgssMarshalValue root = read(dataPath);
        SummaryCollector collector = new SummaryCollector();
        collector.visit(root);
        return new RgssDataFileSummary(
                dataPath,
                root.type(),
                root.className(),
                root.scalarPreview(),
                collector.nodeCount,
                collector.classCounts,
                collector.classFields);
    }

    /**
     * Single-use accumulator; its state is read by summarize only after visit on the root returns.
     */
    private static final class SummaryCollector {
        private int nodeCount;
        /**
         * Tracks values by reference, not by equals. A value shared or referenced from several
         * places is counted once, two equal but distinct values are counted twice, and cycles end
         * because a value is marked before its children are visited.
         */
        private final IdentityHashMap<RgssMarshalValue, Boolean> seen = new IdentityHashMap<>();
        private final Map<String, Integer> classCounts = new LinkedHashMap<>();
        private final Map<String, Set<String>> classFields = new LinkedHashMap<>();

        void visit(RgssMarshalValue value) {
            if (value == null || seen.containsKey(value)) {
                return;
            }
            seen.put(value, Boolean.TRUE);
            nodeCount++;
            // Only Object and user-defined values count towards classCounts. A class's field set
            // is the union of ivar names across all its instances: instances with {@id} and {@id,
            // @name} give [@id, @name].
            if (value.type() == RgssMarshalType.OBJECT || value.type() == RgssMarshalType.USER_DEFINED) {
                String className = value.className();
                classCounts.put(className, classCounts.getOrDefault(className, 0) + 1);
                if (!value.ivars().isEmpty()) {
                    Set<String> fields = classFields.computeIfAbsent(className, ignored -> new LinkedHashSet<>());
                    for (RgssMarshalIvar ivar : value.ivars()) {
                        fields.add(ivar.name());
                    }
                }
            }
            // Children are visited in the order array items, hash keys and values, then ivars. The
            // visit is depth-first and recursive.
            for (RgssMarshalValue item : value.arrayItems()) {
                visit(item);
            }
            for (RgssMarshalPair pair : value.hashPairs()) {
                visit(pair.key());
                visit(pair.value());
            }
            for (RgssMarshalIvar ivar : value.ivars()) {
                visit(ivar.value());
            }
        }
    }
}
