package com.talvonex.Magnifier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Map;

/**
 * Robolectric's runner with the stand-in for the device's EGL (stubs/egl/eglstandin.c).
 * Robolectric leaves javax classes, EGLContext among them, outside its sandbox, and EGLImpl with
 * them, where it can't take the sandbox's SurfaceTexture. This runner has the sandbox load the
 * EGL classes too, so that EGLImpl's natives are looked up in the stand-in library, which
 * DeviceStandIn loads inside the sandbox.
 */
public class EglStandInRunner extends RobolectricTestRunner {
    public EglStandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new EglConfiguration(super.createClassLoaderConfig(method));
    }

    static class EglConfiguration extends InstrumentationConfiguration {
        EglConfiguration(InstrumentationConfiguration base) {
            // Every list and rule of Robolectric's own configuration is carried over, read from
            // its fields by name, so only shouldAcquire and equality differ.
            super(ReflectionHelpers.<Map<String, String>>getField(base, "classNameTranslations"),
                    ReflectionHelpers.getField(base, "interceptedMethods"),
                    ReflectionHelpers.<Collection<String>>getField(base, "instrumentedPackages"),
                    ReflectionHelpers.<Collection<String>>getField(base, "instrumentedClasses"),
                    ReflectionHelpers.<Collection<String>>getField(base, "classesToNotAcquire"),
                    ReflectionHelpers.<Collection<String>>getField(base, "packagesToNotAcquire"),
                    ReflectionHelpers.<Collection<String>>getField(base, "classesToNotInstrument"),
                    ReflectionHelpers.<Collection<String>>getField(base, "packagesToNotInstrument"),
                    ReflectionHelpers.<String>getField(base, "classesToNotInstrumentRegex"));
        }

        @Override
        public boolean shouldAcquire(String name) {
            return name.startsWith("javax.microedition.khronos.egl.") || super.shouldAcquire(name);
        }

        // Robolectric shares a sandbox between equal configurations: this one has its own.
        @Override
        public boolean equals(Object other) {
            return other instanceof EglConfiguration && super.equals(other);
        }

        @Override
        public int hashCode() {
            return super.hashCode() + 1;
        }
    }
}
