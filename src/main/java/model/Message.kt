package model

import io.realm.RealmList
import io.realm.RealmObject

open class Message : RealmObject() {
    var id: String = ""
    var text: String = ""
    var subject: String = ""
    var isRead: Boolean = false
    var language: String? = null
    var translatable: Boolean = false
    var canShowOriginal: Boolean = false
    var textTranslations: RealmList<Translation> = RealmList()
    var subjectTranslations: RealmList<Translation> = RealmList()
}
