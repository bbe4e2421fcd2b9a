/*
 * Pairs one BuddyRadar.Buddy with its BuddyStatus; data-class equality compares both fields.
 */
package ca.evratec.wlednativeandroid.suit.radar

internal data class ClassifiedBuddy(val buddy: BuddyRadar.Buddy, val status: BuddyStatus)
