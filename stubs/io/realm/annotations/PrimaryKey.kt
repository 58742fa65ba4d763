/*
 * Stand-in for Realm Java (see ../RealmModel.kt): marks the field whose value identifies a row,
 * so that Realm.insertOrUpdate replaces the row with the same value.
 */
package io.realm.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
