/*
 * Drives BrowserViewModel through its events against a real local file repository rooted at the
 * temporary folder, and checks its static path helpers. UnconfinedTestDispatcher is installed as
 * Main and also passed to both repositories. Work started by onEvent therefore runs eagerly on the
 * calling thread until it suspends, and uiState can be read right after each event without
 * waiting. The permission flag given to model decides whether the root is listed before any event
 * arrives.
 */
package pro.jalvalin.resman.ui.browser

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.jalvalin.resman.data.preferences.InMemoryPreferencesRepository
import pro.jalvalin.resman.data.storage.LocalFileBrowserRepository
import pro.jalvalin.resman.data.zip.Zip4jRepository
import pro.jalvalin.resman.domain.model.ZipLocation
import pro.jalvalin.resman.domain.repository.FileBrowserRepository

/** Under Robolectric: the Main dispatcher lookup loads android.os.Build, which must come from its sandbox. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class BrowserViewModelTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * One dispatcher is shared by Main, the file repository and the zip repository, so all work
     * runs on the same test scheduler.
     */
    private val dispatcher = UnconfinedTestDispatcher()

    /**
     * Runs before each test, ahead of any model being built.
     */
    @Before
    fun setMain() = Dispatchers.setMain(dispatcher)

    @After
    fun resetMain() = Dispatchers.resetMain()

    /**
     * The root is passed with a trailing slash, while the tests compare current paths without one.
     * That relies on the view model normalizing paths.
     */
    private val files by lazy { LocalFileBrowserRepository({ tmp.root.path + "/" }, dispatcher) }

    /**
     * The preferences are in memory and the version is a fixed string, so only the file repository
     * and the permission flag vary between tests.
     */
    private fun model(granted: Boolean, fileRepository: FileBrowserRepository = files) = BrowserViewModel(
        fileRepository = fileRepository,
        zipRepository = Zip4jRepository(dispatcher),
        preferencesRepository = InMemoryPreferencesRepository(),
        appVersion = "1.4.0",
        initialPermissionGranted = granted,
    )

    @Test
    fun breadcrumbsForRootNestedFolderAndArchive() {
        // When the current path equals the root, even with the root written with a trailing slash,
        // there is a single root segment with an empty name.
        assertEquals(listOf(BreadcrumbSegment("", "/r", isRoot = true)), BrowserViewModel.buildBreadcrumbs("/r/", "/r", null))
        // There is one segment per level from the root down, and the trailing slash on the current
        // path is ignored.
        assertEquals(
            listOf("/r", "/r/a", "/r/a/b"),
            BrowserViewModel.buildBreadcrumbs("/r", "/r/a/b/", null).map { it.path },
        )
        // A root of "/" works the same way, without producing a doubled slash.
        assertEquals(listOf("/", "/a"), BrowserViewModel.buildBreadcrumbs("/", "/a", null).map { it.path })
        // Inside an archive, one segment names the archive with an empty inner path, then one
        // follows per inner folder. All of them point at the archive file. drop(2) skips the "/r"
        // and "/r/a" folder segments.
        assertEquals(
            listOf(
                BreadcrumbSegment("p.zip", "/r/a/p.zip", isRoot = false, zipInnerPath = ""),
                BreadcrumbSegment("x", "/r/a/p.zip", isRoot = false, zipInnerPath = "x"),
                BreadcrumbSegment("y", "/r/a/p.zip", isRoot = false, zipInnerPath = "x/y"),
            ),
            BrowserViewModel.buildBreadcrumbs("/r", "/r/a", ZipLocation("/r/a/p.zip", "x/y")).drop(2),
        )
    }

    @Test
    fun normalizePathDropsTrailingSlashesButKeepsTheRoot() {
        // Several trailing slashes are removed, but a path of only the root keeps its slash, and
        // an empty path becomes the root.
        assertEquals("/a/b", BrowserViewModel.normalizePath("/a/b//"))
        assertEquals("/", BrowserViewModel.normalizePath("/"))
        assertEquals("/", BrowserViewModel.normalizePath(""))
    }

    @Test
    fun upNeverGoesAboveTheRoot() {
        File(tmp.root, "a/b").mkdirs()
        val model = model(granted = true)
        // The opened path carries a trailing slash that must not survive into currentPath.
        model.onEvent(BrowserUiEvent.OpenDirectory("${tmp.root}/a/b/"))
        model.onEvent(BrowserUiEvent.NavigateUp)
        assertEquals("${tmp.root}/a", model.uiState.value.currentPath)
        model.onEvent(BrowserUiEvent.NavigateUp)
        // The first step reaches the root and the second is a no-op.
        model.onEvent(BrowserUiEvent.NavigateUp)
        assertEquals(tmp.root.path, model.uiState.value.currentPath)
        assertFalse(model.uiState.value.canNavigateUp)
    }

    @Test
    fun aListingThatEndsAfterTheNextFolderOpenedIsDropped() {
        File(tmp.root, "slow/old.txt").apply { parentFile!!.mkdirs() }.writeText("o")
        File(tmp.root, "fast/new.txt").apply { parentFile!!.mkdirs() }.writeText("n")
        val slowListed = CompletableDeferred<Unit>()
        // Without permission the model lists nothing on creation. The wrapper lists "slow"
        // normally but then suspends until released.
        val model = model(granted = false, object : FileBrowserRepository by files {
            override suspend fun listDirectory(path: String) =
                files.listDirectory(path).also { if (path.endsWith("slow")) slowListed.await() }
        })
        model.onEvent(BrowserUiEvent.OpenDirectory("${tmp.root}/slow"))
        model.onEvent(BrowserUiEvent.OpenDirectory("${tmp.root}/fast"))
        // By now "fast" has already been listed. Releasing "slow" lets its stale result finish,
        // and that result must not replace the newer folder.
        slowListed.complete(Unit)
        assertEquals("${tmp.root}/fast", model.uiState.value.currentPath)
        assertEquals(listOf("new.txt"), model.uiState.value.entries.map { it.name })
    }

    @Test
    fun grantedPermissionLoadsTheRootOnce() {
        val notes = File(tmp.root, "notes.txt").apply { writeText("n") }
        val model = model(granted = false)
        // Without permission nothing is listed.
        assertEquals(emptyList<Any>(), model.uiState.value.entries)
        model.onEvent(BrowserUiEvent.PermissionStatusChanged(true))
        assertEquals(listOf("notes.txt"), model.uiState.value.entries.map { it.name })
        // A reload would clear the selection.
        model.onEvent(BrowserUiEvent.ToggleSelection(notes.path))
        // A repeated grant of the same status must not list the root again.
        model.onEvent(BrowserUiEvent.PermissionStatusChanged(true))
        assertEquals(setOf(notes.path), model.uiState.value.selectedPaths)
    }
}
