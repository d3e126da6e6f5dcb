/*
 * Fills a tag view with a sheet's taxonomy tags, grouped by taxonomy and coloured from the
 * TagColors palette. It first loads from Realm each distinct taxonomy the tags refer to. It then
 * sorts those taxonomies by position and, for each one, appends its tags in their own position
 * order. The view is hidden when the sheet has no tags.
 */
package app.helpers

import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import co.lujun.androidtagview.TagContainerLayout
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import models.Product2
import models.Taxonomy
import models.TaxonomyTag
import tools.TagColors

object TaxonomyTagRenderer {
    fun renderTags(activity: AppActivity, tagContainerLayout: TagContainerLayout, sheet: Product2) {
        // Existing tags are cleared first, so calling this again does not add them twice.
        tagContainerLayout.removeAllTags()
        if (sheet.taxonomyTags.isNotEmpty()) {
            var taxonomiesById = hashMapOf<Int, Taxonomy>()
            sheet.taxonomyTags.forEach { tag ->
                if (!taxonomiesById.containsKey(tag.taxonomyId)) {
                    // Each taxonomy id is queried only once. Tags whose taxonomy is not found are
                    // never shown.
                    activity.dao.realm.where(Taxonomy::class.java).equalTo("id", tag.taxonomyId).findFirst()?.also {
                        taxonomiesById[tag.taxonomyId] = it
                    }
                }
            }
            taxonomiesById.values.sortedBy { it.position }.also {

                var orderedTags = arrayListOf<TaxonomyTag>()
                // Example: taxonomy A (position 1) and B (position 0) with tags a1, b2, b1 give
                // the order b1, b2, a1.
                it.forEach { taxonomy ->
                    sheet.taxonomyTags.sortedBy { it.position }.forEach { tag ->
                        if (tag.taxonomyId == taxonomy.id) {
                            orderedTags.add(tag)
                        }
                    }
                }

                var paletteColors = TagColors.getColors(activity.appPreferences)
                orderedTags.forEach {
                    // Colors 1 to 5 come from the palette, anything else is drawn grey
                    val colored = (1..5).contains(it.color)
                    val textColor: Int = if (colored) {
                        Color.WHITE
                    } else {
                        ContextCompat.getColor(activity, R.color.colorGreyDark)
                    }
                    val backgroundColor: Int = if (colored) {
                        // Tag colour 3 maps to paletteColors[2]. The palette must hold at least
                        // five entries.
                        paletteColors[it.color - 1]
                    } else {
                        Color.WHITE
                    }
                    val borderColor: Int = if (colored) {
                        paletteColors[it.color - 1]
                    } else {
                        ContextCompat.getColor(activity, R.color.colorGreyLight)
                    }
                    // The colours are set just before each addTag so that each tag gets its own
                    // colours.
                    tagContainerLayout.setTagBorderColor(borderColor)
                    tagContainerLayout.setTagBackgroundColor(backgroundColor)
                    tagContainerLayout.setTagTextColor(textColor)
                    tagContainerLayout.addTag(it.name)
                }
            }
            tagContainerLayout.setVisibility(View.VISIBLE)
        } else {
            tagContainerLayout.setVisibility(View.GONE)
        }
    }
}
