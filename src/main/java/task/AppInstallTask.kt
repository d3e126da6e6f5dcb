/*
 * Turns a JSON payload into Realm records by reflection and reports progress and the outcome to
 * the screen. doInBackground maps each group name in entities to a model class and builds every
 * record with fromJson. fromJson fills fields through valueOf and convert, which recurse into
 * nested objects and lists. All writes share one transaction, so an exception part way through
 * leaves the database unchanged. Progress flows through onProgressUpdate into the view model's
 * loading state, and onPostExecute hands the outcome to the activity.
 */
package task

import android.content.Context
import android.os.AsyncTask
import app.res.AppPreferences
import app.res.UpdateOutcome
import base.BaseActivity
import com.mirivia.db.entities.AdEntity
import com.mirivia.db.entities.SheetPhoto
import com.mirivia.lessines.R
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import logging.Logger
import model.AddressRecord
import model.AppPreference
import model.Category
import model.FavoriteEntity
import model.ImageContent
import model.GeofenceEntity
import model.Message
import model.Order
import model.Product
import models.MediaFile
import models.Product2
import models.Shipping
import models.Taxonomy
import org.json.JSONArray
import org.json.JSONObject
import queries.RealmQueries
import state.ViewState
import viewmodel.PreferencesViewModel
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Installs (dbid 0) or updates an app from the server's "app" answer: every record of its
 * "entities" is written into Realm in one transaction, then the app's preference gets the
 * language and the request time. Records are keyed by entity name; their keys are field names.
 */
@Suppress("DEPRECATION")
class AppInstallTask(
    private val context: Context,
    private val activity: BaseActivity,
    private val appid: Long,
    private val appPreferences: AppPreferences,
    private val isManualInstallation: Boolean?,
    private val data: String,
    private val dbid: Long,
    private val language: String,
    private val timestamp: Long,
    private val inventoryMode: Boolean,
    private val viewModel: PreferencesViewModel
) : AsyncTask<Void, Int, UpdateOutcome>() {

    companion object {
        private const val TAG = "AppInstallTask"
        const val errorCodeInvalidData = 1L

        /**
         * A group name must equal a model's simple class name, such as Category; any other group
         * is skipped with a warning.
         */
        private val entityTypes: Map<String, Class<out RealmObject>> = listOf(
            AppPreference::class.java, AddressRecord::class.java, Category::class.java, Product2::class.java,
            Message::class.java, FavoriteEntity::class.java, SheetPhoto::class.java, MediaFile::class.java,
            Shipping::class.java, Product::class.java, Order::class.java, ImageContent::class.java,
            AdEntity::class.java, Taxonomy::class.java, GeofenceEntity::class.java
        ).associateBy { it.simpleName }
    }

    /**
     * Timestamps carry no zone and are parsed in the device's default time zone; Locale.ROOT only
     * fixes digits and symbols.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)

    override fun doInBackground(vararg params: Void?): UpdateOutcome {
        val realm = Realm.getDefaultInstance()
        return try {
            val groups = JSONObject(data).getJSONObject("entities")
            // Counts the records of every group, skipped ones included, to size the percentage.
            // The count is at least 1, so an empty payload never divides by zero.
            val total = groups.keys().asSequence().sumOf { groups.getJSONArray(it).length() }.coerceAtLeast(1)
            var done = 0
            // Runs synchronously on this background thread; an exception inside rolls back every
            // write and then reaches the catch below.
            realm.executeTransaction { r ->
                for (name in groups.keys()) {
                    val items = groups.getJSONArray(name)
                    val type = entityTypes[name]
                    if (type == null) {
                        Logger.tag(TAG).warn("Unknown entity $name skipped")
                        continue
                    }
                    for (i in 0 until items.length()) {
                        // Inserts or overwrites by primary key, which the model must have, so
                        // installing the same data again replaces records instead of duplicating
                        // them.
                        r.copyToRealmOrUpdate(fromJson(type, items.getJSONObject(i)))
                        // Publishes an integer percent after each record: with 3 records the
                        // values are 33, 66 and 100.
                        publishProgress(++done * 100 / total)
                    }
                }
                // The preference for appid may have arrived in the payload; if it did not, one is
                // created with only its id and then given the language and the time.
                val preference = RealmQueries.appPreferenceQuery(r, appid).findFirst()
                    ?: r.copyToRealmOrUpdate(AppPreference().apply { id = appid })
                preference.language = language
                preference.updateTime = timestamp
                // Before the commit notifies the GeofenceManager: it registers the new geotifications.
                appPreferences.setNeedRefreshGeofences(true)
            }
            // Reached only after the commit succeeded, because a failed transaction jumps to the
            // catch.
            appPreferences.setAppLanguage(appid, language)
            // A dbid of 0 marks a fresh install, and any other value marks an update.
            if (dbid == 0L) UpdateOutcome.SUCCESS_DOWNLOAD else UpdateOutcome.SUCCESS_UPDATE
        } catch (e: Exception) {
            Logger.tag(TAG).error(e)
            UpdateOutcome.FAILED
        } finally {
            // Closes this thread's Realm instance on both success and failure.
            realm.close()
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // values[0] is the percent passed to publishProgress; the message text never changes.
        viewModel.setViewState(ViewState.Loading(context.getString(R.string.saving_data), values[0]))
    }

    override fun onPostExecute(result: UpdateOutcome) {
        // Every failure is reported with the same invalid-data code, whatever the exception was.
        if (result == UpdateOutcome.FAILED) {
            activity.onUpdateFailed(errorCodeInvalidData, appid)
        } else {
            activity.onUpdateStateChanged(result, appid)
        }
    }

    private fun <T : RealmObject> fromJson(type: Class<T>, json: JSONObject): T {
        // Requires a no-argument constructor. Only JSON keys that match a field name are set;
        // other keys are ignored, and missing ones keep the constructor's defaults.
        val entity = type.getDeclaredConstructor().newInstance()
        for (field in fieldsOf(type)) {
            if (json.has(field.name)) {
                // Kotlin properties are backed by private fields, so access has to be opened
                // before they can be set.
                field.isAccessible = true
                field.set(entity, valueOf(field, json.get(field.name)))
            }
        }
        return entity
    }

    /**
     * Collects instance fields from the class and its superclasses, stopping at RealmObject so its
     * internals are never set. Static fields, such as a companion reference, and synthetic fields
     * are left out.
     */
    private fun fieldsOf(type: Class<*>): List<Field> =
        generateSequence(type) { it.superclass }.takeWhile { it != RealmObject::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .toList()

    private fun valueOf(field: Field, raw: Any): Any? {
        // Only a RealmList field reads the raw value as a JSON array; any other field converts the
        // value directly.
        if (field.type != RealmList::class.java) return convert(field.type, raw)
        // The element type comes from the field's declared generic type, for example String for
        // RealmList<String>, and each element converts by the same rules.
        val elementType = (field.genericType as ParameterizedType).actualTypeArguments[0] as Class<*>
        val array = raw as JSONArray
        return RealmList<Any?>().apply { for (i in 0 until array.length()) add(convert(elementType, array.get(i))) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun convert(type: Class<*>, raw: Any): Any? = when {
        // JSON null becomes null, which throws when set on a primitive field and so fails the
        // whole install.
        raw == JSONObject.NULL -> null
        // Nested objects are built recursively and then written along with their parent's copy.
        RealmObject::class.java.isAssignableFrom(type) -> fromJson(type as Class<RealmObject>, raw as JSONObject)
        type == Date::class.java -> dateFormat.parse(raw as String)
        // Numbers are narrowed to the field's type, so 3.9 in an Int field becomes 3. A string in
        // a numeric field throws a ClassCastException.
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (raw as Number).toLong()
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (raw as Number).toInt()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (raw as Number).toFloat()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (raw as Number).toDouble()
        // Any JSON value, even a number, becomes its string form in a String field.
        type == String::class.java -> raw.toString()
        else -> raw
    }
}
