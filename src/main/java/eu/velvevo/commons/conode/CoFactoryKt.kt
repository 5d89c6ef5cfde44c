@file:JvmName("CoFactoryKt")

package eu.velvevo.commons.conode

/**
 * Shared default factory; its string map persists across every document that uses it.
 */
val defaultCoFactory = CoFactory()
