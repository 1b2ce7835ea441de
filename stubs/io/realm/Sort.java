// Stand-in for Realm Java (native librealm-jni.so, can't load here): sort order for
// RealmQuery.findAllSorted.
package io.realm;

/**
 * Realm's Sort also has getValue(); this stub has only the constants.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
