// Stand-in for Realm Java (native librealm-jni.so, can't load here): marks the field that keys a
// model class's objects in the in-memory store. Kept at run time, because the store finds the
// field by reflection.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
