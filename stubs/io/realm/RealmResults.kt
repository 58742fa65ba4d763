/*
 * Stand-in for Realm Java (see RealmModel.kt): the rows a query found, as a list.
 */
package io.realm

class RealmResults<E : RealmModel> internal constructor(private val realm: Realm, private val rows: List<E>) : AbstractList<E>() {
    override val size: Int get() = rows.size

    override fun get(index: Int): E = rows[index]

    fun deleteAllFromRealm(): Boolean {
        realm.delete(rows)
        return rows.isNotEmpty()
    }
}
