package app.git

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Reads a tool call's arguments; a missing or mistyped argument reads as null. */
object JsonArgs {
    /** The string argument [key], or null. */
    fun string(args: JsonObject, key: String): String? =
        (args[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** The whole-number argument [key], or null. */
    fun long(args: JsonObject, key: String): Long? = (args[key] as? JsonPrimitive)?.longOrNull

    /** The boolean argument [key], or null. */
    fun booleanArg(args: JsonObject, key: String): Boolean? = (args[key] as? JsonPrimitive)?.booleanOrNull

    /** The string-array argument [key]: empty when absent, a failure when it isn't strings. */
    fun stringList(args: JsonObject, key: String): Result<List<String>> {
        val raw = args[key] ?: return Result.success(emptyList())
        val items = (raw as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
        if (items == null || items.any { it == null }) {
            return Result.failure(IllegalArgumentException("`$key` must be an array of strings."))
        }
        return Result.success(items.filterNotNull())
    }
}

/** The string argument [key]; throws when it is missing or blank. */
fun JsonObject.requiredString(key: String): String =
    JsonArgs.string(this, key)?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("`$key` is required.")

/** The string argument [key], or null. */
fun JsonObject.arg(key: String): String? = JsonArgs.string(this, key)

/** The boolean argument [key], or null. */
fun JsonObject.bool(key: String): Boolean? = JsonArgs.booleanArg(this, key)

/** The strings as a JSON array. */
fun List<String>.toJsonArray(): JsonArray = JsonArray(map(::JsonPrimitive))
