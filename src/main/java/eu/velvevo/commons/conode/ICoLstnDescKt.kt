@file:JvmName("ICoLstnDescKt")

package eu.velvevo.commons.conode

/**
 * Global switch, off by default; while false, text changes never reach descendant listeners.
 */
var ICoLstnDescEnabled = false
