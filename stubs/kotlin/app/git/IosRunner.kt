// Stand-in for iOS devices and the automation runner that reads their screens.
// A device is a folder under the folder that the DEVTOOL_DEVICES environment variable names
// (default: stubs/devices, relative to the working directory) holding elements.json: a list of
// {type, text, id, placeholder, x, y, width, height, enabled, selected, focused}. The folder's name
// is the device's serial; an optional `model` file gives its model, an optional screen.png its screen.
package app.git

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** iOS devices and their automation runner. */
object IosRunner {
    @Serializable
    private class Element(
        val type: String,
        val text: String = "",
        val id: String = "",
        val placeholder: String = "",
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
        val enabled: Boolean = true,
        val selected: Boolean = false,
        val focused: Boolean = false,
    )

    private val root get() = File(System.getenv("DEVTOOL_DEVICES") ?: "stubs/devices")

    /** The iOS devices, all online: the folders holding elements.json. */
    fun devices(): List<ConnectedDevice> =
        root.listFiles().orEmpty().filter { File(it, "elements.json").isFile }.sortedBy { it.name }.map {
            ConnectedDevice(
                serial = it.name,
                platform = DevicePlatform.IOS,
                model = File(it, "model").takeIf(File::isFile)?.readText()?.trim(),
            )
        }

    /** [device]'s screen: elements.json as read at each call, and screen.png when present. */
    fun snapshot(device: ConnectedDevice): ScreenSnapshot = object : ScreenSnapshot {
        private val folder = File(root, device.serial)

        override fun elements(): List<UiElement> =
            Json.decodeFromString<List<Element>>(File(folder, "elements.json").readText()).map {
                UiElement(
                    type = it.type,
                    text = it.text,
                    id = it.id,
                    placeholder = it.placeholder,
                    frame = UiElement.Frame(x = it.x, y = it.y, width = it.width, height = it.height),
                    isEnabled = it.enabled,
                    isSelected = it.selected,
                    isFocused = it.focused,
                )
            }

        override fun typeName(element: UiElement): String = element.type

        override fun screenshot(): ByteArray? = File(folder, "screen.png").takeIf(File::isFile)?.readBytes()
    }
}
