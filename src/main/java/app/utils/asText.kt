package app.utils

/** The characters as a String. */
fun CharSequence.asText(): String = toString()
