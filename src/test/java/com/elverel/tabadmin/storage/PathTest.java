/*
 * Checks how storage paths are parsed, printed, compared and navigated, and which child names are
 * refused.
 */
package com.elverel.tabadmin.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PathTest {

    @Test
    void parseDropsEmptyPartsAndPrintsBack() {
        // The empty segments from the double slash and the trailing slash are dropped.
        Path path = Path.parse("/a//b/");
        assertEquals("/a/b", path.toString());
        // A path parsed without the leading slash is equal to the absolute one.
        assertEquals(Path.parse("a/b"), path);
        assertEquals("b", path.getNodeName());
        // Two parent steps from /a/b reach the root, and the root itself has no parent, so its
        // parent is null.
        assertEquals(Path.root(), path.parent().parent());
        assertNull(Path.root().parent());
        // resolve appends the segments of the given path to this one.
        assertEquals(Path.parse("/a/b/c/d"), path.resolve(Path.parse("c/d")));
    }

    @Test
    void childRejectsSeparatorsAndPadding() {
        // A child name must be a single non-empty segment: a separator, leading whitespace, or an
        // empty name each throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Path.root().child("x/y"));
        assertThrows(IllegalArgumentException.class, () -> Path.root().child(" x"));
        assertThrows(IllegalArgumentException.class, () -> Path.root().child(""));
    }
}
