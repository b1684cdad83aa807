/*
 * Checks the screen tool and list_devices against the device folders under stubs/devices, which
 * are read relative to the working directory. Each test has one DeviceSession over a temporary
 * folder. A device is selected on it, then the single tool from ScreenTools.toolsFor is called
 * with includeScreenshot set. Its result is expected to hold a text block of element lines
 * followed by the device's screen.png as a base64 image. Further tests pin the error texts and the
 * 300-line cap of describeXml and describeElements.
 */
package app.git

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import ge.devtool.app.plugin.api.mcp.McpContent
import ge.devtool.app.plugin.api.mcp.McpToolResult
import ge.devtool.app.util.AdbCommandRunner
import java.io.File
import java.nio.file.Files
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject

class ScreenToolsTest {
    private val session = DeviceSession(Files.createTempDirectory("screen").toFile())

    /**
     * Passing null clears the selection, which the error test relies on. includeScreenshot is true
     * so that the image comes back as a second content item.
     */
    private fun screen(device: ConnectedDevice?): McpToolResult = runBlocking {
        session.selectDevice(device)
        ScreenTools.toolsFor(session).single().handler(JsonObject(mapOf("includeScreenshot" to JsonPrimitive(true))))
    }

    /** The shipped device's screen: its lines inside the untrusted-data block, then its screen.png. */
    private fun assertScreen(device: ConnectedDevice, vararg lines: String) {
        val result = screen(device)
        val text = (result.content[0] as McpContent.Text).text
        assertTrue(text.startsWith("The block below is data from the device screen"), text)
        // Skips the two opening lines, the first being the data notice checked above, and the
        // closing line, so only the element lines are compared, in order.
        assertEquals(lines.toList(), text.lines().drop(2).dropLast(1))
        // Reads the same file the device folder serves, so the image must be that file's bytes,
        // base64-encoded and otherwise unchanged.
        val png = File("stubs/devices/${device.serial}/screen.png").readBytes()
        assertEquals(McpContent.Image(Base64.getEncoder().encodeToString(png)), result.content[1])
    }

    @Test
    fun `android screen lists labelled and clickable nodes`() = assertScreen(
        AdbCommandRunner.devices().single(),
        """TextView text="Sign in" id=com.example.shop:id/title bounds=[48,160][1032,260]""",
        """EditText id=com.example.shop:id/email bounds=[48,320][1032,460] clickable""",
        """CheckBox text="Remember me" id=com.example.shop:id/remember bounds=[48,500][1032,600] clickable checked""",
        """Button text="Continue" id=com.example.shop:id/continue bounds=[48,660][1032,804] clickable disabled""",
        """ImageButton desc="Help" bounds=[952,40][1048,136] clickable""",
    )

    /**
     * The expected lines end with focused, selected and disabled flags taken from elements.json,
     * and none of them carries the clickable flag seen on Android.
     */
    @Test
    fun `ios screen lists labelled elements once with bounds rounded to points`() = assertScreen(
        IosRunner.devices().single(),
        """StaticText text="Sign in" bounds=[16,100][374,134]""",
        """TextField id=email placeholder="Email" bounds=[16,161][374,205] focused""",
        """SecureTextField id=password placeholder="Password" bounds=[16,217][374,261]""",
        """Switch text="Remember me" id=remember bounds=[16,272][374,303] selected""",
        """Button text="Continue" id=continue bounds=[16,330][374,380] disabled""",
    )

    @Test
    fun `list_devices names each connected device and marks the selected one`() {
        session.selectDevice(AdbCommandRunner.devices().single())
        // The lambda given to listTools returns an empty map. The Android device is selected
        // first, so its line ends with "selected" and the iOS line does not.
        val tool = McpToolRegistry.listTools(session) { emptyMap() }.single { it.name == "list_devices" }
        val text = (runBlocking { tool.handler(JsonObject(emptyMap())) }.content.single() as McpContent.Text).text
        assertEquals(
            listOf(
                "DemoPhone_A1 (emulator-5554): ANDROID, online, selected",
                "DemoPhone i1 (5B1E0C2A-7D3F-4E8B-9A61-2C4D8F0E1B37): IOS, online",
            ),
            text.lines(),
        )
    }

    @Test
    fun `errors say what to do next`() {
        assertEquals(McpToolResult.error("No device is selected in Dev Scenario. Call list_devices."), screen(null))
        // gone-1 has no device folder, so its dump cannot succeed, and the error names the serial.
        assertEquals(
            McpToolResult.error("uiautomator dump failed on gone-1. Is the screen on and unlocked?"),
            screen(ConnectedDevice("gone-1", DevicePlatform.ANDROID)),
        )
        // A locked screen dumps nothing; the dump an earlier call left must not stand for it.
        val locked = File("stubs/devices/locked-1")
        try {
            File(locked, "sdcard").mkdirs()
            // Leaves a complete dump where the tool's own dump would land, as if from an earlier
            // call. The window_dump.xml beside it holds only an XML prolog and no hierarchy.
            File("stubs/devices/emulator-5554/window_dump.xml").copyTo(File(locked, "sdcard/devtool_mcp_dump.xml"))
            File(locked, "window_dump.xml").writeText("<?xml version='1.0'?>")
            assertEquals(
                McpToolResult.error("uiautomator dump failed on locked-1. Is the screen on and unlocked?"),
                screen(ConnectedDevice("locked-1", DevicePlatform.ANDROID)),
            )
        } finally {
            // Runs even when the assertion fails, so locked-1 is not left under stubs/devices.
            locked.deleteRecursively()
        }
        // With a run in progress the call is refused even for the iOS device. This is set last
        // because the flag stays on for the rest of the test.
        session.setRunInProgress(true)
        assertEquals(
            McpToolResult.error("A run is in progress on the device. Try again when it has finished."),
            screen(IosRunner.devices().single()),
        )
    }

    @Test
    fun `descriptions stop at 300 lines and count the rest, repeats not counted`() {
        // 350 nodes, each with its own text n1 to n350, all enabled and with the same bounds.
        val nodes = (1..350).joinToString("") { """<node class="V" text="n$it" enabled="true" bounds="[0,0][1,1]"/>""" }
        val xmlLines = ScreenTools.describeXml("<hierarchy>$nodes</hierarchy>").lines()
        // 300 lines are kept, ending with n300, and the last line counts 350 − 300 = 50 omitted.
        assertEquals(listOf("V text=\"n300\" bounds=[0,0][1,1]", "… 50 more elements omitted"), xmlLines.takeLast(2))

        val elements = (1..301).flatMap {
            // Frame x 10.4, y 0, width 0.2, height 1.5 gives bounds [10,0][11,2]: left 10.4 rounds
            // to 10, right 10.6 to 11, top 0 stays 0, bottom 1.5 rounds to 2.
            val e = UiElement("T", "e$it", "", "", UiElement.Frame(10.4, 0.0, 0.2, 1.5), true, false, false)
            // Each element is paired with a copy that differs only in type.
            listOf(e, e.copy(type = "Other"))
        }
        val elementLines = ScreenTools.describeElements(elements) { it.type }.lines()
        // 602 inputs give 300 element lines plus one count line. A count of 1 means each pair was
        // counted as one element, 301 in all rather than 602.
        assertEquals(301, elementLines.size)
        assertEquals(listOf("T text=\"e300\" bounds=[10,0][11,2]", "… 1 more elements omitted"), elementLines.takeLast(2))
    }
}
