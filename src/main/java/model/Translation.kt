package model

import io.realm.RealmObject

open class Translation : RealmObject() {
    var sourceLanguage: String? = null
    var targetLanguage: String? = null
    var translatedText: String? = null
    var transliteration: String? = null
}
