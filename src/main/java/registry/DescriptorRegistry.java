/*
 * Process-wide map from full class name to the latest Descriptor registered for it.
 */
package registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import descriptor.Descriptor;

import naming.NameSource;

/** The descriptors found so far, by class name. */
public final class DescriptorRegistry {
    /**
     * Concurrent, so lookups may register from any thread.
     */
    private static final Map<String, Descriptor> byName = new ConcurrentHashMap<>();

    public static void register(Descriptor desc) {
        byName.put(desc.getFqn(), desc);
    }

    public static Descriptor getByName(String name) {
        return byName.get(name);
    }

    /**
     * The extension is dropped, so the .java and .kt paths of one class find the same entry.
     */
    public static Descriptor getBySource(NameSource source) {
        return byName.get(source.getClassName());
    }
}
