// Stand-in for React Native's native engine on the JVM host, for the React instance and its
// TurboModule manager, whose native methods take types that react-android keeps Kotlin-internal (so
// the shadows are written in Java): the C++ objects they would hand back (HybridData, runtime
// executors, call invokers) are empty Java peers instead of the nulls that Robolectric returns for a
// native method; their other native methods do nothing.
package com.facebook.react.jvmhost;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.RuntimeExecutor;
import com.facebook.react.bridge.RuntimeScheduler;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.internal.turbomodule.core.TurboModuleManagerDelegate;
import com.facebook.react.turbomodule.core.CallInvokerHolderImpl;
import com.facebook.react.turbomodule.core.NativeMethodCallInvokerHolderImpl;
import com.facebook.react.interfaces.exceptionmanager.ReactJsExceptionHandler;
import com.facebook.react.modules.core.JavaTimerManager;
import com.facebook.react.runtime.BindingsInstaller;
import com.facebook.react.runtime.JSRuntimeFactory;
import com.facebook.react.runtime.JSTimerExecutor;
import com.facebook.react.runtime.ReactHostInspectorTarget;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class InternalHybridShadows {
  private InternalHybridShadows() {}

  /** A Java peer made through its private constructor, as fbjni makes it from C++. */
  static <T> T peer(Class<T> type) {
    try {
      java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Implements(className = "com.facebook.react.runtime.ReactInstance", isInAndroidSdk = false)
  public static class ShadowReactInstance {
    @Implementation
    protected HybridData initHybrid(
        JSRuntimeFactory jsRuntimeFactory,
        MessageQueueThread jsMessageQueueThread,
        MessageQueueThread nativeModulesMessageQueueThread,
        JavaTimerManager timerManager,
        JSTimerExecutor jsTimerExecutor,
        ReactJsExceptionHandler jsExceptionHandler,
        BindingsInstaller bindingsInstaller,
        boolean isProfiling,
        ReactHostInspectorTarget reactHostInspectorTarget) {
      return new HybridData();
    }

    @Implementation
    protected CallInvokerHolderImpl getJSCallInvokerHolder() {
      return peer(CallInvokerHolderImpl.class);
    }

    @Implementation
    protected NativeMethodCallInvokerHolderImpl getNativeMethodCallInvokerHolder() {
      return peer(NativeMethodCallInvokerHolderImpl.class);
    }

    @Implementation
    protected RuntimeExecutor getUnbufferedRuntimeExecutor() {
      return peer(RuntimeExecutor.class);
    }

    @Implementation
    protected RuntimeExecutor getBufferedRuntimeExecutor() {
      return peer(RuntimeExecutor.class);
    }

    @Implementation
    protected RuntimeScheduler getRuntimeScheduler() {
      return peer(RuntimeScheduler.class);
    }
  }

  @Implements(
      className = "com.facebook.react.internal.turbomodule.core.TurboModuleManager",
      isInAndroidSdk = false)
  public static class ShadowTurboModuleManager {
    @Implementation
    protected HybridData initHybrid(
        RuntimeExecutor runtimeExecutor,
        CallInvokerHolderImpl jsCallInvokerHolder,
        NativeMethodCallInvokerHolderImpl nativeMethodCallInvokerHolder,
        TurboModuleManagerDelegate delegate) {
      return new HybridData();
    }
  }
}
