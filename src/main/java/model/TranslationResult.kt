package model

import translationmodel.TranslationItem

sealed class TranslationResult {
    abstract val translationItem: TranslationItem

    data class Success(val translatedText: String, override val translationItem: TranslationItem) : TranslationResult()
    data class Failure(val errorMessage: String, override val translationItem: TranslationItem) : TranslationResult()
}
