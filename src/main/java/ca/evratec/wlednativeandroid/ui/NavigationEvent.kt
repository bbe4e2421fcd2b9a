package ca.evratec.wlednativeandroid.ui

/**
 * A request to open one stored device's detail, e.g. from a deep link or a widget. Not a data
 * class: two requests for the same device are two events, so the second one opens it again.
 */
class NavigationEvent(val macAddress: String)
