package models

import io.realm.RealmObject

/**
 * A delivery mode or a pickup point of the shop: its cost (free from freeAbove), the express cost
 * (free from expressThreshold), and which payments it takes.
 */
open class Shipping : RealmObject() {
    private var id: Long = 0
    var active: Boolean = true
    private var delivery: Boolean = false
    private var label: String = ""
    private var addressHidden: Boolean? = null
    private var address: String? = null
    private var instructions: String? = null
    private var cost: Float? = null
    var freeAbove: Float? = null
    var expressCost: Float? = null
    var expressThreshold: Float? = null
    var removalPaymentEnabled: Boolean = false
    var appPaymentEnabled: Boolean = false
    var notesRequired: Boolean = false
    var remark: String? = null

    fun getId(): Long = id
    fun isDelivery(): Boolean = delivery
    fun getLabel(): String = label
    fun isAddressHidden(): Boolean? = addressHidden
    fun getAddress(): String? = address
    fun getInstructions(): String? = instructions
    fun getCost(): Float? = cost
}
