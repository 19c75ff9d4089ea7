/*
 * Unit tests for LocalFileBrowserRepository on a JUnit temporary folder. Each test checks the
 * Result an operation returns and the files left on disk: name rules, rename, conflict detection,
 * copy and move under each conflict choice, and search. The repository is created lazily and gets
 * the root path through a lambda.
 */
package pro.jalvalin.resman.data.storage

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import pro.jalvalin.resman.domain.model.ConflictResolution

class LocalFileBrowserRepositoryTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val repository by lazy { LocalFileBrowserRepository({ tmp.root.path }) }

    /**
     * Creates parent folders as needed and uses the path itself as the default content.
     */
    private fun file(path: String, text: String = path) = File(tmp.root, path).apply {
        parentFile?.mkdirs()
        writeText(text)
    }

    private fun dir(path: String) = File(tmp.root, path).apply { mkdirs() }

    @Test
    fun namesAreTrimmedAndInvalidOnesRefused() = runBlocking {
        // Empty, blank, "." and ".." names fail, as do names containing either slash.
        listOf("", "  ", ".", "..", "a/b", "a\\b").forEach { name ->
            assertTrue(name, repository.createDirectory(tmp.root.path, name).isFailure)
        }
        // Surrounding spaces are trimmed before creating, and creating the same name a second time
        // fails.
        assertEquals("docs", repository.createDirectory(tmp.root.path, "  docs ").getOrThrow().name)
        assertTrue(File(tmp.root, "docs").isDirectory)
        assertTrue(repository.createDirectory(tmp.root.path, "docs").isFailure)
    }

    @Test
    fun renameKeepsTheSameNameAndRefusesMissingOrTakenOnes() = runBlocking {
        val notes = file("notes.txt")
        file("taken.txt")
        // Renaming to the same name after trimming succeeds and returns the unchanged path. A
        // missing source or a taken name fails, and the file keeps its content.
        assertEquals(notes.path, repository.rename(notes.path, " notes.txt ").getOrThrow().path)
        assertTrue(repository.rename(File(tmp.root, "missing").path, "x").isFailure)
        assertTrue(repository.rename(notes.path, "taken.txt").isFailure)
        assertEquals("notes.txt", notes.readText())
    }

    @Test
    fun conflictsLeaveOutASourceAlreadyInTheTarget() = runBlocking {
        val target = dir("target")
        file("target/a.txt")
        val sources = listOf(file("a.txt").path, file("b.txt").path, file("target/c.txt").path)
        // Only a.txt conflicts. target/c.txt already lives in the target, so it is not counted
        // against itself, and b.txt has no match there.
        assertEquals(listOf("a.txt"), repository.findConflicts(sources, target.path).getOrThrow())
    }

    @Test
    fun copyResolvesConflictsBySkipOverwriteOrKeepBoth() = runBlocking {
        val target = dir("target")
        file("target/a.txt", "old")
        // pics.v2 is a folder, so its copy number goes after the whole name ("pics.v2 (1)"), while
        // a.txt gets it before the extension ("a (1).txt").
        dir("target/pics.v2")
        val sources = listOf(file("a.txt", "new").path, dir("pics.v2").path)

        // SKIP keeps "old" and OVERWRITE writes "new". Each KEEP_BOTH run then takes the next free
        // number, so two runs give (1) and (2) for both sources.
        repository.copy(sources, target.path, ConflictResolution.SKIP).getOrThrow()
        assertEquals("old", File(target, "a.txt").readText())
        repository.copy(sources, target.path, ConflictResolution.OVERWRITE).getOrThrow()
        assertEquals("new", File(target, "a.txt").readText())
        repository.copy(sources, target.path, ConflictResolution.KEEP_BOTH).getOrThrow()
        repository.copy(sources, target.path, ConflictResolution.KEEP_BOTH).getOrThrow()
        assertEquals(
            listOf("a (1).txt", "a (2).txt", "a.txt", "pics.v2", "pics.v2 (1)", "pics.v2 (2)"),
            target.list()!!.sorted(),
        )
        // A missing source makes the copy fail.
        assertTrue(repository.copy(listOf(File(tmp.root, "gone").path), target.path, ConflictResolution.SKIP).isFailure)
    }

    @Test
    fun moveRemovesTheSourceButNotIntoItself() = runBlocking {
        val folder = dir("d")
        file("d/x.txt")
        val inner = dir("d/inner")
        // Moving or copying a folder into itself or into its own subfolder fails, and its contents
        // stay.
        assertTrue(repository.move(listOf(folder.path), inner.path, ConflictResolution.OVERWRITE).isFailure)
        assertTrue(repository.copy(listOf(folder.path), folder.path, ConflictResolution.KEEP_BOTH).isFailure)
        assertTrue(File(folder, "x.txt").exists())

        // Overwriting the folder that holds the source would delete the source with it.
        val nested = dir("p/p")
        file("p/p/y.txt")
        assertTrue(repository.move(listOf(nested.path), tmp.root.path, ConflictResolution.OVERWRITE).isFailure)
        // The refused move leaves the source file in place.
        assertTrue(File(nested, "y.txt").exists())

        val sibling = dir("dd")
        // An ordinary move into a sibling removes the source and keeps its contents under the new
        // parent.
        repository.move(listOf(folder.path), sibling.path, ConflictResolution.OVERWRITE).getOrThrow()
        assertFalse(folder.exists())
        assertTrue(File(sibling, "d/x.txt").exists())
    }

    @Test
    fun searchSkipsHiddenFoldersUnlessAsked() = runBlocking {
        file(".hidden/match.txt")
        file("docs/MATCH.md")
        file("other.txt")
        val root = tmp.root.path
        // Matching ignores case, and the contents of a hidden folder are skipped unless
        // includeHidden is true. The query is trimmed, so " match " finds both files.
        assertEquals(listOf("MATCH.md"), repository.search(root, "match", includeHidden = false).getOrThrow().map { it.name })
        assertEquals(
            listOf("MATCH.md", "match.txt"),
            repository.search(root, " match ", includeHidden = true).getOrThrow().map { it.name }.sorted(),
        )
        // A blank query finds nothing, even with hidden files included.
        assertTrue(repository.search(root, "  ", includeHidden = true).getOrThrow().isEmpty())
    }
}
