package com.mirivia.db.entities

import io.realm.RealmObject

open class SheetPhoto : RealmObject() {
    var id: String = ""
    var isMain: Boolean = false
    private var legend: String? = null
    private var url: String = ""
    private var sheetId: String = ""

    fun legend(): String? = legend
    fun url(): String = url
    fun sheetId(): String = sheetId
}
