/*
 * Stand-in for Realm Java (see RealmModel.kt): the base class of the stored data classes.
 */
package io.realm

abstract class RealmObject : RealmModel
