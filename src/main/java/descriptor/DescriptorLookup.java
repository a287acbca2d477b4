/*
 * Loads a class by name without running its static initializers, builds a Descriptor from it and
 * records that descriptor in the shared registry before returning it. Source paths are first
 * turned into dotted names by NameSource. A class that cannot be loaded gives null and is not
 * registered.
 */
package descriptor;

import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

import naming.NameSource;

import registry.DescriptorRegistry;

/**
 * Describes classes found on the class path, without initializing them, and registers each one
 * it finds in {@link DescriptorRegistry}.
 */
public final class DescriptorLookup {

    /** Returns null when no class of that name can be loaded. */
    public static Descriptor getByName(String name) {
        Class<?> cls;
        try {
            // Passing false leaves the class uninitialized. A linkage failure is caught like a
            // missing class, so both give null.
            cls = Class.forName(name, false, DescriptorLookup.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
        String fqn = cls.getName();
        // For a nested class getName uses '$', so "a.B$C" gives package "a" and simple name "C". A
        // name with no dot is in the default package and gets "".
        int dot = fqn.lastIndexOf('.');
        Descriptor desc = new Descriptor(fqn, dot < 0 ? "" : fqn.substring(0, dot), cls.getSimpleName(),
                markerOf(cls), sourceIdOf(cls));
        // Every successful lookup registers, replacing any earlier descriptor for the same name.
        DescriptorRegistry.register(desc);
        return desc;
    }

    public static Descriptor getBySource(NameSource source) {
        return getByName(source.getClassName());
    }

    private static String markerOf(Class<?> cls) {
        // Annotation types also count as interfaces, so this test must come first.
        if (cls.isAnnotation()) return "annotation";
        if (cls.isInterface()) return "interface";
        if (cls.isEnum()) return "enum";
        return "class";
    }

    private static String sourceIdOf(Class<?> cls) {
        ProtectionDomain domain = cls.getProtectionDomain();
        // Any link in this chain may be absent, and any absent link yields "".
        CodeSource source = domain == null ? null : domain.getCodeSource();
        URL location = source == null ? null : source.getLocation();
        return location == null ? "" : location.toString();
    }
}
