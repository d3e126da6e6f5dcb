/*
 * Names what to translate and what the user toggled. Each item pairs a message id or sheet id with
 * a request. MainAppViewModel picks the Realm list to store into from the subclass, and the nested
 * Message and Sheet classes let it tell the owner apart with a single is check.
 */
package translationmodel

/** A text to translate: one part (text, subject, description, title) of a message or a sheet. */
sealed class TranslationItem {
    abstract val id: String
    abstract val translation: TranslationRequest

    sealed class Message : TranslationItem() {
        /**
         * Data classes compare by value, so an item with the same id and request counts only once
         * in the set of items in progress.
         */
        data class Text(override val id: String, override val translation: TranslationRequest) : Message()
        data class Subject(override val id: String, override val translation: TranslationRequest) : Message()
    }

    sealed class Sheet : TranslationItem() {
        data class Description(override val id: String, override val translation: TranslationRequest) : Sheet()
        data class Title(override val id: String, override val translation: TranslationRequest) : Sheet()
    }
}

/**
 * Null languages are kept as they are; a stored translation matches only when both languages are
 * equal, null included.
 */
data class TranslationRequest(val originalText: String, val originalLanguage: String?, val targetLanguage: String?)

/** The user switched a message or sheet between its translation (true) and its original. */
sealed class TranslationEvent {
    data class Message(val id: String, val showTranslation: Boolean) : TranslationEvent()
    data class Sheet(val id: String, val showTranslation: Boolean) : TranslationEvent()
}
