/*
 * A cast to a reified type that throws ClassCastException on a mismatch, and helpers that map null
 * or empty text to null.
 */
package eu.velvevo.commons.util.lang

public inline fun <reified T> Any.cast(): T {
    return this as T
}

public inline fun CharSequence?.nullIfEmpty(): CharSequence? {
    return if (this.isNullOrEmpty()) null else this
}

public inline fun String?.nullIfEmpty(): String? {
    return if (this.isNullOrEmpty()) null else this
}
