/*
 * Records a template category as paid with the given value by running markTemplateAsPaid inside a
 * RealmDatabaseManager transaction, with no success or error callback supplied.
 */
package app.kontakt.extensions

import app.data.RealmDatabaseManager
import com.alsarex.kontakt.model.TemplateCategory
import io.realm.Realm

internal class WriteRewardedCategoryAction(
    private val category: TemplateCategory,
    private val value: Int
) {

    fun execute() {
        RealmDatabaseManager
            .runTransaction(Realm.Transaction { realm: Realm ->
                writeCategory(category, value, realm)
            }, null, null)
    }

    private fun writeCategory(category: TemplateCategory, value: Int, realm: Realm) {
        realm.markTemplateAsPaid(category.id, value)
    }
}
