/*
 * Empty internal object with no members, state or behavior.
 */
package ca.evratec.wlednativeandroid.suit

internal object CompatImports
