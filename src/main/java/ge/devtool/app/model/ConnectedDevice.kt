package ge.devtool.app.model

/** The platform a device runs. */
enum class DevicePlatform { ANDROID, IOS }

/** A device the tool can see: its [serial], [platform], [model] when known, and whether it is online. */
data class ConnectedDevice(
    val serial: String,
    val platform: DevicePlatform,
    val model: String? = null,
    val isOnline: Boolean = true,
)
