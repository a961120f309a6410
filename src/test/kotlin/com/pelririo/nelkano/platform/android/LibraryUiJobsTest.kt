/*
 * Runs whole user journeys through MainActivity under Robolectric and the Compose test rule. Tabs
 * are tapped, document-picker requests are answered through the activity's shadow, and the outcome
 * is read back from the screen or from the app's library and resource classes. The helpers follow
 * one sequence: a click opens a picker, answer() feeds the chosen files into that pending request,
 * and waitFor() polls the semantics tree for up to 20 seconds, because imports finish
 * asynchronously. Order on screen is checked by sorting titles by their position, so the
 * assertions compare layout, not list order.
 */
package com.pelririo.nelkano.platform.android

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen
import com.pelririo.nelkano.modular.MainActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** Library, saves, system files and RTP, from the app's start through its pages, as a user does them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LibraryUiJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule(order = 9) val usageNotice = com.pelririo.nelkano.modular.UsageNoticeAnswer(compose)
    /**
     * Lazy, so compose.activity is read only inside a test body, once the rule has launched the
     * activity.
     */
    private val pick by lazy { TestDocuments.install(File(compose.activity.cacheDir, "picked")) }

    /**
     * Bytes follow index * 7 + marker, so ROMs with different markers differ throughout; for
     * example index 1 with marker 1 gives 8.
     */
    private fun rom(size: Int, marker: Int) = ByteArray(size) { (it * 7 + marker).toByte() }.also { it[0x100] = 0 }

    /**
     * Builds the zip in memory, each entry holding its bytes under the name given, folders
     * included.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
    }.toByteArray()

    /**
     * The entry takes its name from [name], not from the file passed to createArchiveEntry, so the
     * archive holds exactly one file at that path.
     */
    private fun sevenZ(name: String, data: ByteArray): ByteArray {
        val file = File.createTempFile("pack", ".7z", compose.activity.cacheDir)
        SevenZOutputFile(file).use { out ->
            out.putArchiveEntry(out.createArchiveEntry(File(file.parentFile, "x"), name))
            out.write(data)
            out.closeArchiveEntry()
        }
        return file.readBytes()
    }

    /**
     * Needs the selectable node, so a tab is told apart from headings or buttons with the same
     * text.
     */
    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable())

    /** Opens [page]; the first tap only puts Robolectric's window in touch mode (see MainActivityTest). */
    private fun open(page: String) {
        tab("Inicio").performClick()
        tab(page).performClick()
    }

    /**
     * Matches either visible text or content description, for icon-only buttons, and takes the
     * first match.
     */
    private fun click(label: String) {
        val node = compose.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst()
        // Not every node sits in a scrollable container, and performScrollTo then throws, so the
        // scroll is only tried.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        // Text may be a substring, so "juegos" matches "3 juegos"; a content description must
        // match whole.
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the document picker the last click opened with the files, as the user picks them. */
    private fun answer(vararg files: Pair<String, ByteArray>) {
        val uris = files.map { (name, bytes) -> pick(name, bytes) }
        val shadow = Shadows.shadowOf(compose.activity)
        // Lets the click that opens the picker finish, so its request is queued before it is read.
        compose.waitForIdle()
        // Drains every queued request until none is left and keeps the last, that of the most
        // recent click.
        val request = generateSequence { shadow.nextStartedActivityForResult }.last()
        val data = Intent().setData(uris.first())
        // A single file goes back as the intent's data alone; several also go back as ClipData,
        // with the first URI as the first item and the rest added after it.
        if (uris.size > 1) data.clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // Delivers the result as if the picker returned RESULT_OK to that request.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    private fun importGames(vararg files: Pair<String, ByteArray>) {
        click("Importar juegos")
        answer(*files)
    }

    /** The titles shown, in reading order. */
    private fun shown(vararg titles: String) = titles.sortedWith(compareBy({ top(it) }, { left(it) }))
    /**
     * Takes the first node with that text; a title that appears twice on screen resolves to the
     * first.
     */
    private fun node(title: String) = compose.onAllNodes(hasText(title)).onFirst().fetchSemanticsNode()
    /**
     * Sorting is by y first, then x, so tiles on one row come left to right, for example (top 10,
     * left 200) before (top 50, left 0).
     */
    private fun top(title: String) = node(title).positionInRoot.y
    private fun left(title: String) = node(title).positionInRoot.x

    @Test
    fun importsRomsZip7zAndCueIntoTheLibrary() {
        open("Biblioteca")
        importGames(
            "Tetris.gb" to rom(0x8000, 1),
            "Pack.zip" to zip("inner/Kirby.gbc" to rom(0x8000, 4)),
            "Wario.7z" to sevenZ("roms/Wario.gba", rom(0x4000, 8)),
            "Disc.cue" to "FILE \"Disc.bin\" BINARY\n  TRACK 01 MODE2/2352\n    INDEX 01 00:00:00\n".toByteArray(),
            "Disc.bin" to rom(2352 * 4, 5),
        )
        // Five files give four games, because the .cue and the .bin it names import as one disc.
        waitFor("4 juegos")
        // Archives are titled after the archive, "Pack" and "Wario", not after the inner files
        // "Kirby" and "Wario" under roms/.
        assertEquals(listOf("Disc", "Pack", "Tetris", "Wario"), shown("Wario", "Tetris", "Pack", "Disc"))
        // Each tile names its game's system, in the same order.
        assertEquals(
            listOf("PlayStation", "Game Boy Color", "Game Boy", "Game Boy Advance"),
            shown("Game Boy Advance", "Game Boy", "Game Boy Color", "PlayStation"),
        )
    }

    /** An ISO 9660 image whose root directory holds one entry, [name]. */
    private fun iso(name: String) = ByteArray(19 * 2048).also { image ->
        "\u0001CD001".toByteArray().copyInto(image, 16 * 2048)
        // The root directory: sector 18, 2048 bytes.
        image[16 * 2048 + 158] = 18
        // With the lower byte left at zero, 8 here makes the root directory's length 8 × 256 =
        // 2048, as the comment above says.
        image[16 * 2048 + 167] = 8
        // The record's length byte is 34 plus the name length; "PSP_GAME" gives 42.
        image[18 * 2048] = (34 + name.length).toByte()
        image[18 * 2048 + 25] = 2
        // The name's length, followed at offset 33 by the name itself, which is what tells the
        // images apart.
        image[18 * 2048 + 32] = name.length.toByte()
        name.toByteArray().copyInto(image, 18 * 2048 + 33)
    }

    @Test
    fun discImagesLandUnderTheirSystems() {
        open("Biblioteca")
        importGames(
            "Cube.iso" to ByteArray(0x8000).also { byteArrayOf(0xC2.toByte(), 0x33, 0x9F.toByte(), 0x3D).copyInto(it, 0x1C) },
            "Umd.iso" to iso("PSP_GAME"),
            "Packed.cso" to "CISO".toByteArray() + ByteArray(0x800),
            "Disc.iso" to iso("SYSTEM.CNF;1"),
        )
        waitFor("4 juegos")
        // Reads the library straight from storage with its own resources, to check the system each
        // disc was filed under.
        val games = runBlocking { AndroidGameLibrary(compose.activity, AndroidGameResources(compose.activity)).games() }
        // Two ISO images with the same layout go to different systems on the root entry's name
        // alone: PSP_GAME to psp, SYSTEM.CNF;1 to ps1.
        assertEquals(
            mapOf("Cube" to "gamecube", "Umd" to "psp", "Packed" to "psp", "Disc" to "ps1"),
            games.associate { it.title to it.systemId },
        )
    }

    @Test
    fun refusesAFileThatIsNoGameWithTheMessageInTransfers() {
        // Stays on the home page; the tap only puts the window in touch mode, as open() explains.
        tab("Inicio").performClick()
        importGames("notes.txt" to "hola".toByteArray())
        tab("Biblioteca").performClick()
        click("Más opciones")
        click("Transferencias")
        // The refusal is reported on the Transferencias page, naming the file.
        waitFor("Formato no reconocido: notes.txt.")
        // Exactly one node shows the empty-library text, so nothing was added.
        compose.onAllNodes(hasText("Tu biblioteca está vacía")).fetchSemanticsNodes().let { assertEquals(1, it.size) }
    }

    @Test
    fun renamesAGameSortsAndFiltersTheLibrary() {
        open("Biblioteca")
        importGames("b.gb" to rom(0x8000, 1))
        waitFor("1 juego")
        // Moves the clock on, so the two imports carry different times and "oldest first" has a
        // fixed order.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        importGames("A.nes" to rom(0x6010, 2))
        waitFor("2 juegos")
        click("b")
        click("Cambiar nombre")
        // Picks the editable field that holds "b"; the surrounding spaces must be trimmed, since
        // the title then reads "Zelda".
        compose.onNode(hasText("b") and SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).performTextReplacement("  Zelda  ")
        click("Guardar")
        waitFor("Zelda")
        // Back to the library from the game's page.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("2 juegos")
        // The default order puts "A" before "Zelda".
        assertEquals(listOf("A", "Zelda"), shown("Zelda", "A"))
        click("Nombre")
        // Oldest first puts Zelda, imported as "b" five seconds earlier, before A.
        click("Más antiguos primero")
        compose.waitForIdle()
        assertEquals(listOf("Zelda", "A"), shown("Zelda", "A"))
        // Only the games of the system picked stay (the picker's entry is the last one named so).
        click("Todos los sistemas")
        // The filter keeps only NES games, so the Game Boy one goes and the .nes one stays.
        compose.onAllNodes(hasText("Nintendo Entertainment System")).onLast().performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Zelda")).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasText("A")).assertExists()
    }

    @Test
    fun deletesTheSelectedGamesAfterTheReview() {
        open("Biblioteca")
        importGames("Alfa.gb" to rom(0x8000, 1), "Beta.gb" to rom(0x8000, 2), "Gamma.gb" to rom(0x8000, 3))
        waitFor("3 juegos")
        // A module action first (the favourite) leaves the basics module's Biblioteca answer cached.
        favourite("Beta", "Añadir a favoritos", "Quitar de favoritos")
        // Maps each title to its content file before deletion, so it can be checked afterwards
        // that the files are gone.
        val files = runBlocking { AndroidGameLibrary(compose.activity).games() }.associate { it.title to File(it.content.value) }
        // A long press starts selection with Alfa; the plain click on Gamma then adds it.
        compose.onNode(hasText("Alfa")).performTouchInput { longClick() }
        click("Gamma")
        waitFor("Eliminar")
        click("Eliminar")
        waitFor("¿Eliminar estos juegos?")
        // The confirmation dialog's button is the last "Eliminar" node on screen.
        compose.onAllNodes(hasText("Eliminar")).onLast().performClick()
        waitFor("1 juego")
        assertEquals(listOf("Beta"), runBlocking { AndroidGameLibrary(compose.activity).games() }.map { it.title })
        // Only the kept game's content file survives on disk.
        assertEquals(mapOf("Alfa" to false, "Beta" to true, "Gamma" to false), files.mapValues { it.value.exists() })
    }

    @Test
    fun favouriteGamesShowOnTheHomePage() {
        open("Biblioteca")
        importGames("Alfa.gb" to rom(0x8000, 1), "Beta.gb" to rom(0x8000, 2))
        waitFor("2 juegos")
        favourite("Alfa", "Añadir a favoritos", "Quitar de favoritos")
        favourite("Beta", "Añadir a favoritos", "Quitar de favoritos")
        tab("Inicio").performClick()
        waitFor("Favoritos")
        // Both favourites must be on the home page at once.
        compose.waitUntil(20_000) { listOf("Alfa", "Beta").all { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
        tab("Biblioteca").performClick()
        favourite("Alfa", "Quitar de favoritos", "Añadir a favoritos")
        tab("Inicio").performClick()
        // After Alfa is unmarked, the home page drops it and keeps Beta.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Alfa")).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasText("Beta")).assertExists()
    }

    /** Marks or unmarks [game] from its page with the button labelled [label], which then reads [then]. */
    private fun favourite(game: String, label: String, then: String) {
        click(game)
        waitFor(label)
        click(label)
        waitFor(then)
        // Back from the game page to the library.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Waits for the games count, which shows the library again.
        waitFor("juegos")
    }

    @Test
    fun importsABiosAndAnRtpFromSettings() {
        open("Ajustes")
        click("Importar claves de 3DS")
        // 0x4000 bytes is the 16 KiB the BIOS size check in LibraryJobsTest demands.
        answer("gba_bios.bin" to ByteArray(0x4000) { 3 })
        // The copy into filesDir/keys happens in the background, so the test polls for the file.
        compose.waitUntil(20_000) { File(compose.activity.filesDir, "keys/gba_bios.bin").exists() }
        compose.waitForIdle()
        // A toast confirms the import by file name.
        assertEquals("Importado gba_bios.bin", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(ByteArray(0x4000) { 3 }, File(compose.activity.filesDir, "keys/gba_bios.bin").readBytes())
        click("Recursos de RPG Maker")
        click("Importar ZIP")
        // Two files under RTP/ in the zip; the message counts them.
        answer("rtp.zip" to zip("RTP/Graphics/Characters/Actor1.png" to byteArrayOf(1, 2, 3), "RTP/Audio/SE/Bell.ogg" to byteArrayOf(4, 5)))
        waitFor("Standard importado · 2 archivos")
    }

    @Test
    fun listsSavesAndCapturesOfAPlayedGameAndDeletesThem() {
        open("Biblioteca")
        importGames("Pokemon.gb" to rom(0x8000, 6))
        waitFor("1 juego")
        // What a played game leaves behind: a battery save, a save state with its picture, a capture.
        val resources = AndroidGameResources(compose.activity)
        val game = runBlocking {
            val id = AndroidGameLibrary(compose.activity, resources).games().single().id
            // A battery save of 0x2000 bytes, all 1; it must survive the deletions below.
            resources.writeBattery(id, ByteArray(0x2000) { 1 })
            // A save state in slot 2 with its picture, a 2×1 frame; the Galería lists it as "S2".
            resources.writeCaptured(id, 2, byteArrayOf(9, 9, 9), VideoFrame(2, 1, argb = intArrayOf(-1, 0)))
            resources.capture(id, VideoScreen(2, 1, IntArray(2) { -1 }))
            id
        }
        // Coming back to the app reads the saves again.
        compose.activityRule.scenario.recreate()
        tab("Galería").performClick()
        waitFor("S2")
        click("Imágenes")
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Captura de Pokemon")).fetchSemanticsNodes().isNotEmpty() }
        click("Captura de Pokemon")
        click("Eliminar imagen")
        click("Eliminar")
        waitFor("No hay capturas.")
        click("Savestates")
        click("Opciones del guardado")
        click("Eliminar guardado")
        click("Eliminar")
        waitFor("No hay savestates.")
        // After the deletions, slot 2 reads null and the capture list is empty.
        assertEquals(null to emptyList<Any>(), runBlocking { resources.read(game, 2) to resources.captures(game) })
        // Deleting the save state and capture leaves the battery save untouched.
        assertArrayEquals(ByteArray(0x2000) { 1 }, runBlocking { resources.readBattery(game) })
    }
}
