package com.mirivia.app720.app.features.audio

/** What an audio track belongs to: its sheet (and the category it was opened from). */
data class AudioInfo(val sheetTitle: String, val sheetId: String, val durationInMillis: Int, val categoryId: String?)
