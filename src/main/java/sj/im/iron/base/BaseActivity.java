/*
 * Base for the app's screens. onCreate sets the subclass layout, binds views and registers on
 * EventBus only when a subscriber method exists. onResume and onPause keep the shared foreground
 * flag. onDestroy unregisters, disposes the collected Rx subscriptions and closes the wait dialog.
 * Subclasses must call super.onCreate before touching views, since the layout is set there.
 */
package sj.im.iron.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import java.lang.reflect.Method;

import butterknife.ButterKnife;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import sj.im.iron.widget.WaitDialog;

/**
 * 所有页面的基类: sets the layout of getLayoutId, binds the ButterKnife views, registers on EventBus
 * when the screen has @Subscribe methods, shows the wait dialog, and keeps the Rx subscriptions
 * until onDestroy.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * True while one of these screens is resumed, i.e. the app is in the foreground; NotifiManager
     * only raises IM notifications when it is false.
     */
    public static boolean isActive;

    /**
     * Collects the subscriptions handed to addDisposable; clear() in onDestroy disposes them all,
     * so their callbacks no longer reach a destroyed screen.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Created on the first showWait and reused for the rest of the screen's life.
     */
    private WaitDialog waitDialog;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // The binding is not unbound in onDestroy: several screens still use their views after
        // super.onDestroy().
        ButterKnife.bind(this);
        // EventBus throws on register for a class without @Subscribe methods.
        if (hasSubscriberMethods()) {
            EventBus.getDefault().register(this);
        }
    }

    private boolean hasSubscriberMethods() {
        // Walks from the concrete class up to, but not including, BaseActivity, because
        // getDeclaredMethods sees only one class's own methods. A subscriber declared in an
        // intermediate superclass therefore still counts.
        for (Class<?> c = getClass(); c != null && c != BaseActivity.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When moving between two of these screens, the old one pauses before the new one resumes,
        // so the flag ends up true.
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Some screens unregister themselves earlier (RedPagDetailActivity).
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        compositeDisposable.clear();
        stopWait();
    }

    public void addDisposable(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    public void showWait() {
        // No dialog is shown on a finishing activity, since its window is going away.
        if (isFinishing()) {
            return;
        }
        if (waitDialog == null) {
            waitDialog = new WaitDialog(this);
        }
        if (!waitDialog.isShowing()) {
            waitDialog.show();
        }
    }

    /**
     * Safe without a prior showWait and when called twice.
     */
    public void stopWait() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }
}
