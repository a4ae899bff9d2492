/*
 * Checks FolderPath, a list of FolderPathEntry items, each with a name, a guid and a shared flag.
 * pathToChildFolder appends an entry. pathToParent drops the last entry or cuts the path back to a
 * given entry. renamed and shared change the current entry on the same path, and those changes
 * show in other paths that share that entry object. A copy keeps the old values. EMPTY has no
 * current folder.
 */
package com.gallavio.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.Test;

/** The folders screen's breadcrumb path: going into a child, back to a parent, renaming and sharing the current folder. */
public class FolderPathTest {

    /**
     * Only rome is shared, so isShared after descending reflects the last entry alone.
     */
    private final FolderPathEntry root = new FolderPathEntry("My folders", "g-root", false);
    private final FolderPathEntry trips = new FolderPathEntry("Trips", "g-trips", false);
    private final FolderPathEntry rome = new FolderPathEntry("Rome", "g-rome", true);

    @Test
    public void navigatesIntoChildAndBackToAnyParent() {
        // The true flag marks this path as starting at the root; the false case at the end of this
        // test never counts as the root folder.
        FolderPath path = FolderPath.Companion.fromEntry(root, true)
                .pathToChildFolder(trips)
                .pathToChildFolder(rome);
        assertEquals("g-rome", path.guid());
        assertEquals("Rome", path.name());
        assertTrue(path.isShared());
        assertTrue(path.hasParent());
        assertFalse(path.isRootFolder());

        // With no argument the last entry is dropped: root, trips, rome becomes root, trips.
        FolderPath up = path.pathToParent();
        assertEquals(Arrays.asList(root, trips), up.getEntries());
        // With an entry, the path is cut back to end at that entry.
        assertEquals(Arrays.asList(root), path.pathToParent(root).getEntries());
        assertTrue(path.pathToParent(root).isRootFolder());
        // the path picked from the breadcrumbs must exist; an unknown entry gives an empty path
        assertTrue(path.pathToParent(new FolderPathEntry("x", "g-x", false)).isEmpty());
        // a path not starting at the root never counts as the root folder
        assertFalse(FolderPath.Companion.fromEntry(trips, false).isRootFolder());
    }

    @Test
    public void renameChangesSharedEntryButNotADeepCopy() {
        FolderPath path = FolderPath.Companion.fromEntry(root, true).pathToChildFolder(trips);
        FolderPath copy = path.copy();
        // parentView ends at the same trips object as path, so the rename below shows through it;
        // copy was taken before and holds its own entries.
        FolderPath parentView = path.pathToParent(trips);

        // Both calls return the path itself, which lets them be chained.
        assertSame(path, path.renamed("Holidays").shared(true));
        assertEquals("Holidays", parentView.name());
        assertTrue(parentView.isShared());
        assertEquals("Trips", copy.name());
        assertFalse(copy.isShared());
    }

    @Test
    public void emptyPathHasNoCurrentFolder() {
        FolderPath empty = FolderPath.Companion.getEMPTY();
        assertTrue(empty.isEmpty());
        // Going up from an empty path stays empty instead of throwing.
        assertTrue(empty.pathToParent().isEmpty());
        try {
            empty.guid();
            fail("an empty path has no guid");
        } catch (NoSuchElementException expected) {
        }
    }
}
