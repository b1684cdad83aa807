package app.git

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.sync.Mutex

/** The screen of an iOS device as its automation runner reads it. */
interface ScreenSnapshot {
    /** The elements on screen, in hierarchy order. */
    fun elements(): List<UiElement>

    /** The name of [element]'s type, such as `Button`. */
    fun typeName(element: UiElement): String

    /** The screen as PNG bytes; null when none can be taken. */
    fun screenshot(): ByteArray?
}

/** One element of an iOS screen: its [type], what it shows, its [frame] and its state. */
data class UiElement(
    val type: String,
    val text: String,
    val id: String,
    val placeholder: String,
    val frame: Frame,
    val isEnabled: Boolean,
    val isSelected: Boolean,
    val isFocused: Boolean,
) {
    /** An element's frame, in points. */
    data class Frame(val x: Double, val y: Double, val width: Double, val height: Double)
}

/** Who drives an iOS device: a run, or a screen read, one at a time. */
object DeviceRunLock {
    /** Held while the device is driven. */
    val mutex = Mutex()

    /** A snapshot of [device]'s screen from its automation runner. */
    fun snapshotFor(device: ConnectedDevice): ScreenSnapshot = IosRunner.snapshot(device)
}
