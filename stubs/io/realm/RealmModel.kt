/*
 * Stand-in for Realm Java, whose native library is built for Android only and can't load on the
 * JVM: a small in-memory store with only the members this app calls.
 */
package io.realm

interface RealmModel
