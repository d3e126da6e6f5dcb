/*
 * A Realm-stored sheet photo; legend, url and sheetId are private with getters, so only the full
 * constructor sets them.
 */
package com.mirivia.db.entities

import io.realm.RealmObject

/**
 * Realm needs the no-argument constructor to create instances.
 */
open class SheetPhoto() : RealmObject() {
    var id: String = ""
    var isMain: Boolean = false
    private var legend: String? = null
    private var url: String = ""
    private var sheetId: String = ""

    constructor(id: String, isMain: Boolean, legend: String?, url: String, sheetId: String) : this() {
        this.id = id
        this.isMain = isMain
        this.legend = legend
        this.url = url
        this.sheetId = sheetId
    }

    fun legend(): String? = legend
    fun url(): String = url
    fun sheetId(): String = sheetId
}
