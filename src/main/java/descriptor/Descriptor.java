/*
 * Immutable holder for what is known about one loaded class: its full name split into package and
 * simple name, a kind marker, and where it was loaded from. DescriptorLookup fills it in and
 * DescriptorRegistry keys it by getFqn.
 */
package descriptor;

public final class Descriptor {
    private final String fqn;
    private final String packageName;
    private final String simpleName;
    private final String marker;
    private final String sourceId;

    /**
     * Values are stored as given; nothing checks that packageName and simpleName agree with fqn.
     */
    public Descriptor(String fqn, String packageName, String simpleName, String marker, String sourceId) {
        this.fqn = fqn;
        this.packageName = packageName;
        this.simpleName = simpleName;
        this.marker = marker;
        this.sourceId = sourceId;
    }

    public String getFqn() {
        return fqn;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSimpleName() {
        return simpleName;
    }

    /** The kind of type: class, interface, enum or annotation. */
    public String getMarker() {
        return marker;
    }

    /** Where the class was loaded from; "" when that is not known. */
    public String getSourceId() {
        return sourceId;
    }
}
