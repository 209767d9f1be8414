/*
 * Holds stateless static wrappers, each making one Android platform call: building a Binder, a
 * TracingConfig builder or a DelegateLastClassLoader, setting autofill importance on a
 * FlutterView, or fetching an activity's back-invoked dispatcher. The overloads all share the name
 * m and are told apart only by parameter types.
 */
package androidx.transition;

import android.os.Binder;
import android.webkit.TracingConfig;
import android.window.OnBackInvokedDispatcher;

import dalvik.system.DelegateLastClassLoader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

public final /* synthetic */ class ViewUtilsApi21$$ExternalSyntheticApiModelOutline1 {
    public static /* bridge */ /* synthetic */ Binder m(String descriptor) {
        return new Binder(descriptor);
    }

    public static /* bridge */ /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    /**
     * Passes mode through to the view unchanged, without checking its value.
     */
    public static /* bridge */ /* synthetic */ void m(FlutterView flutterView, int mode) {
        flutterView.setImportantForAutofill(mode);
    }

    public static /* bridge */ /* synthetic */ OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }

    /**
     * The returned loader searches dexPath before delegating to parent, apart from boot classes.
     */
    public static /* bridge */ /* synthetic */ DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    /**
     * The empty body means a call has no effect.
     */
    public static /* bridge */ /* synthetic */ void noOp() {
    }
}
