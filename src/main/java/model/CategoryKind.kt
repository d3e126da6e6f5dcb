package model

/** Kinds of categories made by the app itself. */
object CategoryKind {
    /** The sub-categories that an IMIO directory page gives: opening one saves its page address. */
    fun urlSaveKind(): String = "imio"
}
