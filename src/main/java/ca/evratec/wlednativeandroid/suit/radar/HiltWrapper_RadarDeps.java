/*
 * Exposes RadarDeps through an empty subinterface that adds no members of its own.
 */
package ca.evratec.wlednativeandroid.suit.radar;

public interface HiltWrapper_RadarDeps extends RadarDeps {
}
