package app.resolve;

import naming.NameSource;

import descriptor.Descriptor;
import descriptor.DescriptorLookup;

import registry.DescriptorRegistry;

import resolved.ResolvedName;

public class TypeResolver {

    /** Resolves a name to a {@link ResolvedName}, or {@code null} if no lookup knows it. */
    public static ResolvedName resolve(String name) {
        // Try the registry first, then the lookup, each by the plain name and by the parsed source.
        Descriptor desc = DescriptorRegistry.getByName(name);
        if (desc == null) {
            try {
                // A name NameSource rejects with IllegalArgumentException only leaves desc null,
                // so the search moves on to the next lookup instead of failing.
                NameSource ns = new NameSource(name);
                desc = DescriptorRegistry.getBySource(ns);
            } catch (IllegalArgumentException ignored) {}

            if (desc == null) {
                desc = DescriptorLookup.getByName(name);
                if (desc == null) {
                    try {
                        NameSource ns = new NameSource(name);
                        desc = DescriptorLookup.getBySource(ns);
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }
        // The first non-null result of the four lookups wins.
        if (desc == null) return null;

        // The caller's original name is kept beside the descriptor's fields.
        return new ResolvedName(name, desc.getFqn(), desc.getPackageName(), desc.getSimpleName(),
                desc.getMarker(), desc.getSourceId());
    }
}
