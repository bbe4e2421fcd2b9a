/*
 * Lists the three statuses that ClassifiedBuddy attaches to a radar Buddy.
 */
package ca.evratec.wlednativeandroid.suit.radar

internal enum class BuddyStatus { ONLINE, KNOWN_OFFLINE, FOREIGN }
