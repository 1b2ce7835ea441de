// Stand-in for Realm Java (native librealm-jni.so, can't load here): base class of the stored
// models. An object is "managed" once the in-memory store (MemoryStore) holds it; the store hands
// out that same instance, so writing its fields inside a transaction is what persists.
package io.realm;

/**
 * Lacks Realm's isManaged, isValid and deleteFromRealm.
 */
public abstract class RealmObject {

    /**
     * The store that holds this object, or null while it is a plain (unmanaged) object. Transient
     * so Gson and the store's own field copies never see it.
     */
    transient MemoryStore realmStore;
}
