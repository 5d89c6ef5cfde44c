@file:JvmName("JsonSerialKt")

package eu.velvevo.commons.syntax.json

/**
 * A null value writes neither the key nor a value, so the entry is left out of the output.
 */
fun IJsonSerial.kStr(k: CharSequence, str: CharSequence?) { if(str != null) this.k(k).str(str) }

/**
 * A null number omits both the key and the value.
 */
fun IJsonSerial.kNum(k: CharSequence, n: Number?) { if(n != null) this.k(k).num(n) }
