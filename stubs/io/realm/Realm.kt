/*
 * Stand-in for Realm Java (see RealmModel.kt): one in-memory store per application, holding the
 * rows of each class in insertion order. Writes need an open transaction, as in Realm.
 */
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey

class Realm private constructor(private val app: Context) {
    private val tables = HashMap<Class<*>, MutableList<RealmModel>>()
    private var inTransaction = false

    fun beginTransaction() {
        check(!inTransaction) { "A write transaction is already open" }
        inTransaction = true
    }

    fun commitTransaction() {
        check(inTransaction) { "No write transaction is open" }
        inTransaction = false
    }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(this, rows(clazz))

    /**
     * Adds the row even when its primary key value is already stored, unlike Realm, which throws
     * on a duplicate key; it also keeps the caller's object itself, where Realm copies it into the
     * store.
     */
    fun insert(obj: RealmModel) {
        table(obj.javaClass).add(obj)
    }

    fun insertOrUpdate(obj: RealmModel) {
        val rows = table(obj.javaClass)
        val key = obj.javaClass.declaredFields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        val index = if (key == null) -1 else rows.indexOfFirst { fieldValue(it, key.name) == fieldValue(obj, key.name) }
        if (index < 0) rows.add(obj) else rows[index] = obj
    }

    internal fun <E : RealmModel> rows(clazz: Class<E>): List<E> {
        @Suppress("UNCHECKED_CAST")
        return (tables[clazz] ?: emptyList<E>()).toList() as List<E>
    }

    internal fun delete(rows: Collection<RealmModel>) {
        rows.forEach { row -> table(row.javaClass).removeAll { it === row } }
    }

    private fun table(clazz: Class<*>): MutableList<RealmModel> {
        check(inTransaction) { "Cannot modify managed objects outside of a write transaction" }
        return tables.getOrPut(clazz) { ArrayList() }
    }

    companion object {
        private var defaultRealm: Realm? = null

        fun init(context: Context) {
            val app = context.applicationContext
            if (defaultRealm?.app !== app) defaultRealm = Realm(app)
        }

        fun getDefaultInstance(): Realm =
            checkNotNull(defaultRealm) { "Call Realm.init(Context) before creating a Realm instance" }

        internal fun fieldValue(row: Any, name: String): Any? =
            row.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(row)
    }
}
