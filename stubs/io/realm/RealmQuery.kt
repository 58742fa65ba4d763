/*
 * Stand-in for Realm Java (see RealmModel.kt): filters and orders the rows of one class, reading
 * field values by their names.
 */
package io.realm

import java.util.Date

class RealmQuery<E : RealmModel> internal constructor(private val realm: Realm, private var rows: List<E>) {

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = filter { Realm.fieldValue(it, fieldName) == value }

    fun between(fieldName: String, from: Date, to: Date): RealmQuery<E> = filter {
        val date = Realm.fieldValue(it, fieldName) as Date?
        date != null && date >= from && date <= to
    }

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> {
        val ascending = rows.sortedWith(compareBy { Realm.fieldValue(it, fieldName) as Comparable<*>? })
        rows = if (sortOrder == Sort.ASCENDING) ascending else ascending.reversed()
        return this
    }

    /**
     * The results are a fixed snapshot of the rows, unlike Realm, whose RealmResults update live
     * as the store changes.
     */
    fun findAll(): RealmResults<E> = RealmResults(realm, rows)

    fun findFirst(): E? = rows.firstOrNull()

    private fun filter(predicate: (E) -> Boolean): RealmQuery<E> {
        rows = rows.filter(predicate)
        return this
    }
}
