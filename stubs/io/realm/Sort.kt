/*
 * Stand-in for Realm Java (see RealmModel.kt): the order RealmQuery.sort takes.
 */
package io.realm

enum class Sort { ASCENDING, DESCENDING }
