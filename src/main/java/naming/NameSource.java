/*
 * Turns a source file path into the dotted class name it stands for, rejecting anything else. The
 * whole path must match, so "" or "a/B.txt" throws.
 */
package naming;

import java.util.regex.Pattern;

/**
 * A class named by its source file path, such as {@code a/b/C.java} or {@code a/b/C.kt}.
 */
public final class NameSource {
    /**
     * Zero or more identifier segments, each followed by '/', then one identifier and ".java" or
     * ".kt".
     */
    private static final Pattern SOURCE_PATH = Pattern.compile(
            "(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*/)*"
                    + "\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.(java|kt)");

    private final String className;

    /**
     * Throws IllegalArgumentException for anything that is not such a path.
     */
    public NameSource(String path) {
        if (!SOURCE_PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("Not a source path: " + path);
        }
        // Cuts at the last dot, which is the extension's, then swaps slashes: "a/b/C.kt" gives
        // "a.b.C".
        className = path.substring(0, path.lastIndexOf('.')).replace('/', '.');
    }

    public String getClassName() {
        return className;
    }
}
