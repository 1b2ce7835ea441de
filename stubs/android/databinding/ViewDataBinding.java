// Stand-in for Android Data Binding's ViewDataBinding (com.android.databinding:library, Google's
// repository only): com.obrotor's BaseMVVMActivity and ViewModelBinder use it only as a type.
package android.databinding;

/**
 * Empty here; the library class has getRoot(), executePendingBindings() and more.
 */
public abstract class ViewDataBinding {
}
