// Stand-in for Realm Java (native librealm-jni.so, can't load here): the interface of the proxy
// classes Realm's bytecode transformer generates. The stand-in generates none, so no model object
// is ever an instance of it; the models only test for it in their constructors.
package io.realm.internal;

/**
 * Realm's interface also declares realmGet$proxyState(); this stub declares only
 * realm$injectObjectContext().
 */
public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
