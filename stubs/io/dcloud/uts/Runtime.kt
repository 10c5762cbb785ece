/* Stand-in for the uni-app x runtime io.dcloud.uts (not served): plain, written from its callers in this project. */
package io.dcloud.uts

import android.util.Log
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.text.split as ktSplit

/** A JS array: an ArrayList with push and length. */
open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }
}

fun <E> utsArrayOf(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

/** A JS Map built from [key, value] pairs. */
open class Map<K, V>(entries: Iterable<List<Any?>>? = null) : LinkedHashMap<K, V>() {
    init {
        @Suppress("UNCHECKED_CAST")
        entries?.forEach { put(it[0] as K, it[1] as V) }
    }
}

/** A JSON object: built from a map of keys and values, or subclassed by an object whose properties are its fields. */
open class UTSJSONObject() {
    private val values = LinkedHashMap<String, Any?>()

    constructor(map: kotlin.collections.Map<String, Any?>) : this() {
        values.putAll(map)
    }

    /** The value of a key: from the map it was built from, else the field of that name. */
    operator fun get(key: String): Any? {
        if (values.containsKey(key)) return values[key]
        var type: Class<*>? = javaClass
        while (type != null && type != UTSJSONObject::class.java) {
            type.declaredFields.firstOrNull { it.name == key }?.let {
                it.isAccessible = true
                return it.get(this)
            }
            type = type.superclass
        }
        return null
    }
}

/** JS String.split: every part, empty ones included. */
fun String.split(separator: String): UTSArray<String> = UTSArray<String>().apply { addAll(ktSplit(separator)) }

object console {
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" "))
    }

    fun error(vararg args: Any?) {
        Log.e("console", args.joinToString(" "))
    }
}

/** JS numbers: compared, divided and shown as doubles; a whole number shows without a fraction. */
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.plus(other: String): String {
    val value = toDouble()
    return (if (value % 1.0 == 0.0 && !value.isInfinite()) value.toLong().toString() else value.toString()) + other
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/**
 * NaN or an infinity makes BigDecimal throw NumberFormatException here, while JS toFixed returns
 * "NaN" or "Infinity".
 */
fun Number.toFixed(digits: Number): String =
    BigDecimal(toDouble()).setScale(digits.toInt(), RoundingMode.HALF_UP).toPlainString()
