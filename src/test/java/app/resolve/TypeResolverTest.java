/*
 * Checks TypeResolver.resolve on dotted class names and on source paths. The tests cover the
 * fields it reports, the marker for each kind of type, the fact that resolving fills
 * DescriptorRegistry, and null for unknown or malformed names.
 */
package app.resolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import naming.NameSource;
import registry.DescriptorRegistry;
import resolved.ResolvedName;

public class TypeResolverTest {

    @Test
    public void resolvesAClassOnTheClassPath() {
        ResolvedName resolved = TypeResolver.resolve("jp.valdefen.cup.core.OnSnsLogin");

        assertEquals("jp.valdefen.cup.core.OnSnsLogin", resolved.name);
        assertEquals("jp.valdefen.cup.core.OnSnsLogin", resolved.fqn);
        assertEquals("jp.valdefen.cup.core", resolved.packageName);
        assertEquals("OnSnsLogin", resolved.simpleName);
        assertEquals("interface", resolved.marker);
        // A class loaded from a directory has a location ending in /classes/. The value itself is
        // the failure message.
        assertTrue(resolved.sourceId, resolved.sourceId.endsWith("/classes/"));
    }

    @Test
    public void resolvesASourcePathAndGivesEachKind() {
        assertEquals("class", TypeResolver.resolve("jp/valdefen/cup/line/LineClient.kt").marker);
        assertEquals("enum", TypeResolver.resolve("com/linecorp/linesdk/Scope.java").marker);
        ResolvedName annotation = TypeResolver.resolve("java/lang/Deprecated.java");
        assertEquals("java/lang/Deprecated.java", annotation.name);
        assertEquals("java.lang.Deprecated", annotation.fqn);
        assertEquals("annotation", annotation.marker);
        // A JDK class has no code source location, so sourceId is empty, while name keeps the path
        // as it was given.
        assertEquals("", annotation.sourceId);
    }

    @Test
    public void aSecondResolveIsAnsweredByTheRegistry() {
        // The registry is static, so this holds only if nothing earlier in the same JVM resolved
        // this class.
        assertNull(DescriptorRegistry.getByName("jp.valdefen.cup.core.OnLoginListener"));
        TypeResolver.resolve("jp/valdefen/cup/core/OnLoginListener.java");
        assertNotNull(DescriptorRegistry.getByName("jp.valdefen.cup.core.OnLoginListener"));
        // A .kt path finds the entry too, because NameSource drops the extension.
        assertNotNull(DescriptorRegistry.getBySource(new NameSource("jp/valdefen/cup/core/OnLoginListener.kt")));
    }

    @Test
    public void unknownAndRejectedNamesGiveNull() {
        assertNull(TypeResolver.resolve("jp.valdefen.Missing"));
        assertNull(TypeResolver.resolve("jp/valdefen/Missing.kt"));
        // ".txt" fails NameSource's pattern, and "" is neither a path nor a loadable class.
        assertNull(TypeResolver.resolve("jp/valdefen/Missing.txt"));
        assertNull(TypeResolver.resolve(""));
    }
}
