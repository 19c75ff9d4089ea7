/*
 * Checks the zip repository against real archives built in a temporary folder. It covers listing
 * one level at a time, extraction that drops entries whose paths climb out of the target, password
 * handling, conflict policies and archive creation. Each repository call returns a Result, so
 * success is read with getOrThrow and failure with isFailure or exceptionOrNull rather than caught
 * exceptions. runBlocking lets the suspend calls run inside plain JUnit tests.
 */
package pro.jalvalin.resman.data.zip

import java.io.File
import kotlinx.coroutines.runBlocking
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import pro.jalvalin.resman.domain.model.ConflictResolution
import pro.jalvalin.resman.domain.model.ZipPasswordRequiredException
import pro.jalvalin.resman.writeZip

class Zip4jRepositoryTest {
    /**
     * JUnit gives each test a fresh temporary root and deletes it afterwards, so archives and
     * outputs never leak between tests.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * JUnit 4 builds a new test instance per test method, so each test gets its own repository.
     */
    private val repository = Zip4jRepository()

    /**
     * Every call writes to the same a.zip. Each pair is an entry name and its text, which the size
     * check in the listing test relies on.
     */
    private fun zip(vararg entries: Pair<String, String>) = File(tmp.root, "a.zip").apply { writeZip(this, *entries) }

    /**
     * With the default empty path this is the out folder itself, since File drops the trailing
     * slash. Nothing here creates the folder.
     */
    private fun out(path: String = "") = File(tmp.root, "out/$path")

    @Test
    fun listingShowsOneLevelWithSynthesizedFoldersAndNoUnsafeEntries() = runBlocking {
        // The last entry's name climbs out of any folder it is extracted into.
        val archive = zip("top.txt" to "t", "dir/inner.txt" to "i", "dir/deep/x.txt" to "x", "../evil.txt" to "e")
        val top = repository.listEntries(archive.path).getOrThrow()
        // Only direct children appear. dir has no entry of its own but is listed as a folder,
        // dir/deep stays hidden one level down, and ../evil.txt is left out.
        assertEquals(listOf("top.txt" to false, "dir" to true), top.map { it.name to it.isDirectory })
        // One byte, the length of the text "t".
        assertEquals(1L, top.first().sizeBytes)
        // The inner path is accepted with leading and trailing slashes, while the returned paths
        // carry neither. dir/deep is again a folder made up from a deeper entry.
        assertEquals(
            listOf("dir/inner.txt", "dir/deep"),
            repository.listEntries(archive.path, "/dir/").getOrThrow().map { it.path },
        )
        // A missing archive is reported as a failed Result, not thrown.
        assertTrue(repository.listEntries(File(tmp.root, "missing.zip").path).isFailure)
    }

    @Test
    fun extractionLeavesOutUnsafeEntries() = runBlocking {
        val archive = zip("top.txt" to "t", "../evil.txt" to "e")
        // The out folder does not exist yet, so extraction has to create it.
        repository.extractAll(archive.path, out().path).getOrThrow()
        assertEquals(listOf("top.txt"), out().list()!!.toList())
        // out/../evil.txt would resolve to this file in the temporary root.
        assertFalse(File(tmp.root, "evil.txt").exists())
        assertTrue(repository.extractAll(File(tmp.root, "missing.zip").path, out().path).isFailure)
    }

    @Test
    fun encryptedArchiveExtractsOnlyWithTheRightPassword() = runBlocking {
        val source = File(tmp.root, "s.txt").apply { writeText("secret text") }
        val archive = File(tmp.root, "enc.zip")
        // Built directly with zip4j, using standard zip encryption and the password "pw".
        ZipFile(archive, "pw".toCharArray()).addFile(
            source,
            ZipParameters().apply { isEncryptFiles = true; encryptionMethod = EncryptionMethod.ZIP_STANDARD },
        )
        // A missing password and a wrong one both surface as the same exception type. The message
        // names the case that failed.
        listOf(null, "bad").forEach { password ->
            val error = repository.extractAll(archive.path, out().path, password).exceptionOrNull()
            assertTrue("$password: $error", error is ZipPasswordRequiredException)
        }
        // addFile stores the file under its bare name, so the entry is selected as s.txt.
        repository.extractEntries(archive.path, listOf("s.txt"), out().path, "pw").getOrThrow()
        assertEquals("secret text", out("s.txt").readText())
    }

    @Test
    fun extractionSkipsOrKeepsBothUnderANewName() = runBlocking {
        // .env tests the renaming of a name that is all extension-like text with no stem before
        // the dot.
        val archive = zip("a.txt" to "new", ".env" to "new")
        // Creating the parent here also creates the out folder for the next line.
        out("a.txt").apply { parentFile!!.mkdirs() }.writeText("old")
        out(".env").writeText("old")
        // SKIP leaves the existing file's text untouched.
        repository.extractAll(archive.path, out().path, conflictResolution = ConflictResolution.SKIP).getOrThrow()
        assertEquals("old", out("a.txt").readText())
        repository.extractAll(archive.path, out().path, conflictResolution = ConflictResolution.KEEP_BOTH).getOrThrow()
        // KEEP_BOTH puts " (1)" before the extension of a.txt, but appends it to the end of .env.
        // The old files stay.
        assertEquals(listOf(".env", ".env (1)", "a (1).txt", "a.txt"), out().list()!!.sorted())
        // The new copy holds the archive's text.
        assertEquals("new", out("a (1).txt").readText())
    }

    @Test
    fun extractConflictsForAllOrSelectedEntries() = runBlocking {
        val archive = zip("a.txt" to "1", "dir/b.txt" to "2", "c.txt" to "3")
        out("dir").mkdirs()
        out("a.txt").writeText("x")
        out("dir/b.txt").writeText("x")
        // Passing null checks every entry. The result lists the entry paths whose target files
        // already exist.
        assertEquals(listOf("a.txt", "dir/b.txt"), repository.findExtractConflicts(archive.path, null, out().path).getOrThrow())
        // Selecting dir covers the entries under it, so only dir/b.txt is reported.
        assertEquals(listOf("dir/b.txt"), repository.findExtractConflicts(archive.path, listOf("dir"), out().path).getOrThrow())
        // A target folder that does not exist yields an empty list, not a failure.
        assertEquals(emptyList<String>(), repository.findExtractConflicts(archive.path, null, out("none").path).getOrThrow())
    }

    @Test
    fun createArchiveHoldsTheSourcesAndRefusesAnExistingTarget() = runBlocking {
        val file = File(tmp.root, "f.txt").apply { writeText("f") }
        val folder = File(tmp.root, "d").apply { mkdirs() }
        File(folder, "x.txt").writeText("x")
        val target = File(tmp.root, "new.zip")
        repository.createArchive(listOf(file.path, folder.path), target.path).getOrThrow()
        // The folder is stored under its own name with a d/ folder entry, and the file sits at the
        // top level.
        assertEquals(listOf("d/", "d/x.txt", "f.txt"), ZipFile(target).fileHeaders.map { it.fileName }.sorted())
        // A target that already exists makes the job fail.
        assertTrue(repository.createArchive(listOf(file.path), target.path).isFailure)
        // A failed job leaves no partial archive, so the same name can be used again.
        val partial = File(tmp.root, "partial.zip")
        // One missing source among the inputs fails the whole job.
        assertTrue(repository.createArchive(listOf(file.path, File(tmp.root, "gone").path), partial.path).isFailure)
        assertFalse(partial.exists())
    }
}
