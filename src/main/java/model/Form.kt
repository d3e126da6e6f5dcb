package model

import io.realm.RealmList
import io.realm.RealmObject

/**
 * A form that a category carries: its fields, in order, as the form screen shows and sends them.
 */
open class Form : RealmObject() {
    var id: Long = 0
    var title: String = ""
    var description: String = ""
    var components: RealmList<FormComponent> = RealmList()
}

/**
 * One field of a form. type is fieldset, image, list, radio or switch; key names the value sent. A
 * fieldset lays its image components out in rows of columnCount.
 */
open class FormComponent : RealmObject() {
    var id: Long = 0
    var type: String = ""
    var key: String = ""
    var title: String? = null
    var description: String? = null
    var required: Boolean = false
    var defaultValue: String? = null
    var columnCount: Int = 1
    var options: RealmList<FormOption> = RealmList()
    var components: RealmList<FormComponent> = RealmList()
}

/** A choice of a list or radio field: key is sent, label is shown. */
open class FormOption : RealmObject() {
    var key: String = ""
    var label: String = ""
}
