package model

import io.realm.RealmObject

// Element types named by the io.realm.k*_2 proxy interfaces; nothing stores them.
open class AttachedDetail : RealmObject()
open class ChildRecord : RealmObject()
open class CollectionEntry : RealmObject()
open class DetailEntry : RealmObject()
open class ElementEntry : RealmObject()
open class ExtraEntry : RealmObject()
open class GroupEntry : RealmObject()
open class ItemEntry : RealmObject()
open class JoinedEntry : RealmObject()
open class LineEntry : RealmObject()
open class LinkedEntry : RealmObject()
open class ListedItem : RealmObject()
open class MemberEntry : RealmObject()
open class NestedEntry : RealmObject()
open class NoteEntry : RealmObject()
open class PartEntry : RealmObject()
open class RelatedEntry : RealmObject()
open class SubEntry : RealmObject()
open class WrappedEntry : RealmObject()
