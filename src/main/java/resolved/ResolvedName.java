/*
 * Immutable result pairing the name exactly as it was asked for with the parts of the class it
 * resolved to.
 */
package resolved;

public final class ResolvedName {
    public final String name;
    public final String fqn;
    public final String packageName;
    public final String simpleName;
    public final String marker;
    public final String sourceId;

    public ResolvedName(String name, String fqn, String packageName, String simpleName, String marker, String sourceId) {
        this.name = name;
        this.fqn = fqn;
        this.packageName = packageName;
        this.simpleName = simpleName;
        this.marker = marker;
        this.sourceId = sourceId;
    }
}
