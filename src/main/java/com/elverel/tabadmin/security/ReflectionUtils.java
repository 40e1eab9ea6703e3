/*
 * Creates a T by loading a named class through the given class loader and calling a public,
 * static, no-argument factory method on it. Loading also initialises the class. Lookup and
 * invocation failures are logged with the class and method names and then rethrown: unchecked ones
 * unchanged, checked ones wrapped in RuntimeException.
 */
package com.elverel.tabadmin.security;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReflectionUtils<T> {
	private static Logger s_logger = LoggerFactory.getLogger(ReflectionUtils.class);

    public T createInstance(String methodName, String className, ClassLoader classLoader)
    {
		Preconditions.checkNotNull(methodName);
		Preconditions.checkNotNull(className);
		Preconditions.checkNotNull(classLoader);

		Method factoryMethod = null;
		T instance = null;

		try {
			factoryMethod = getFactoryMethod(methodName, className, classLoader);
		}
		catch(ClassNotFoundException | NoSuchMethodException | SecurityException e) {
			s_logger.error("Failed to get factory method " + "{}" + "." + "{}", className, methodName, e);
			// SecurityException is unchecked and passes through unchanged, while
			// ClassNotFoundException and NoSuchMethodException get wrapped.
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
        }

		try {
			// A null target works only for static methods. An exception thrown by the factory
			// arrives wrapped in InvocationTargetException and ends up as the cause.
			instance = (T)factoryMethod.invoke(null);
		}
        catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            s_logger.error("Failed to create instance from " + "{}" + "." + "{}", className, methodName, e);
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
        }

		return instance;
	}

    private static Method getFactoryMethod(String methodName, String className, ClassLoader classLoader)
        throws ClassNotFoundException, NoSuchMethodException, SecurityException
    {
        s_logger.debug("Loading {}", className);
        Class<?> classDesc = Class.forName(className, true, classLoader);
        // getMethod finds only public methods, inherited ones included, and the lookup here is
        // limited to a parameterless method.
        return classDesc.getMethod(methodName);
    }
}
