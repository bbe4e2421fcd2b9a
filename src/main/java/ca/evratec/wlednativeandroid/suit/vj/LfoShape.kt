package ca.evratec.wlednativeandroid.suit.vj

/** LFO — a time-phase oscillator, metered in BEATS (locked to the music). */

enum class LfoShape { SINE, TRIANGLE, SAW, RAMP, SQUARE, PULSE_UP }
