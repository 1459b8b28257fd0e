/*
 * Thin wrappers over Java reflection that turn each checked exception they catch into a
 * BridgeException, so callers need no try blocks. The lookups by name (findMethod, findField and
 * findConstructor) make the member accessible before returning it. The chaining methods pair a
 * lookup with the matching get, invoke or construct call. Name-based calls derive their parameter
 * types from the runtime types of the arguments. The Context-based methods create a context for
 * another installed package that includes its code, and load classes through that context's class
 * loader without initializing them.
 */
package com.velnenor.areffect;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A collection of convenience methods for easier access to the reflection API.
 */
final class Reflections {
    /**
     * Class.forName with one argument uses the loader that defined this class and runs the class's
     * static initializers.
     */
    public static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new BridgeException(e);
        }
    }

    /**
     * Unlike the one-argument form, the caller picks the loader and whether static initializers
     * run; the Context overloads at the end pass false, so loading another package's class does
     * not execute its static code yet.
     */
    public static Class<?> loadClass(String className, boolean initialize, ClassLoader classLoader) {
        try {
            return Class.forName(className, initialize, classLoader);
        } catch (ClassNotFoundException e) {
            throw new BridgeException(e);
        }
    }

    /**
     * Searches the methods declared on clazz, then each superclass in turn, so it finds private
     * and inherited methods alike. Parameter types must match exactly, and superinterfaces are
     * never searched because only getSuperclass is followed. When the chain runs out, the
     * BridgeException wraps the NoSuchMethodException from the last class tried, not from clazz.
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        Method method;
        try {
            method = clazz.getDeclaredMethod(name, parameterTypes);
            // Accessibility is set before the method is returned, so private or package-private
            // targets can be called later through invokeMethod.
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Class<?> superClass = clazz.getSuperclass();
            if (superClass != null) {
                method = findMethod(superClass, name, parameterTypes);
            } else {
                throw new BridgeException(e);
            }
        }
        return method;
    }

    /**
     * Same superclass walk as findMethod, for fields; the nearest declaration wins, so a subclass
     * field hides one of the same name further up.
     */
    public static Field findField(Class<?> clazz, String name) {
        Field field;
        try {
            field = clazz.getDeclaredField(name);
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Class<?> superClass = clazz.getSuperclass();
            if (superClass != null) {
                field = findField(superClass, name);
            } else {
                throw new BridgeException(e);
            }
        }
        return field;
    }

    /**
     * Constructors are not inherited, so unlike findMethod there is no superclass fallback; the
     * types must match a constructor declared on clazz itself.
     */
    public static <E> Constructor<E> findConstructor(Class<E> clazz, Class<?>... parameterTypes) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor;
        } catch (NoSuchMethodException e) {
            throw new BridgeException(e);
        }
    }

    /**
     * A null obj addresses a static field. Type mismatches raise IllegalArgumentException, which
     * is unchecked and passes through unwrapped.
     */
    public static void setField(Object obj, Field field, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new BridgeException(e);
        }
    }

    public static Object getField(Object obj, Field field) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new BridgeException(e);
        }
    }

    /**
     * Only the two checked exceptions are wrapped. For InvocationTargetException, the exception
     * the called method threw is that exception's cause, one level below the BridgeException.
     */
    public static Object invokeMethod(Object obj, Method method, Object... args) {
        try {
            return method.invoke(obj, args);
        } catch (IllegalAccessException e) {
            throw new BridgeException(e);
        } catch (InvocationTargetException e) {
            throw new BridgeException(e);
        }
    }

    public static Object invokeStatic(Method method, Object... args) {
        return invokeMethod(null, method, args);
    }

    public static <E> E newInstance(Constructor<E> constructor, Object... initArgs) {
        try {
            return constructor.newInstance(initArgs);
        } catch (InstantiationException e) {
            throw new BridgeException(e);
        } catch (IllegalAccessException e) {
            throw new BridgeException(e);
        } catch (InvocationTargetException e) {
            throw new BridgeException(e);
        }
    }

    /**
     * Uses the no-argument constructor declared on clazz, made accessible first so that private
     * constructors work; a class without one fails with BridgeException.
     */
    public static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new BridgeException(e);
        } catch (IllegalAccessException e) {
            throw new BridgeException(e);
        } catch (InstantiationException e) {
            throw new BridgeException(e);
        } catch (InvocationTargetException e) {
            throw new BridgeException(e);
        }
    }

    // Chaining methods //
    public static Object getFieldValue(Object obj, String fieldName) {
        // The lookup starts at the runtime class of obj, so fields declared in any superclass are
        // found too; a null obj fails here with NullPointerException.
        Field field = findField(obj.getClass(), fieldName);
        return getField(obj, field);
    }

    public static Object getStaticField(Class<?> clazz, String fieldName) {
        Field field = findField(clazz, fieldName);
        return getField(null, field);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        // Parameter types come from the argument values: (5, "x") looks up m(int, String), so a
        // method declared with Integer, Object or CharSequence parameters is not matched by these
        // arguments.
        Method method = findMethod(clazz, methodName, toParamTypes(args));
        return invokeStatic(method, args);
    }

    public static Object newInstanceByName(String className, Object... args) {
        // The class is resolved with initialization through this class's loader, not through a
        // package context.
        Class<?> clazz = loadClass(className);
        Constructor<?> constructor = findConstructor(clazz, toParamTypes(args));
        return newInstance(constructor, args);
    }

    // Helpers //
    private static Class<?>[] toParamTypes(Object... args) {
        // Maps each boxed primitive to its primitive class and any other value to its exact
        // runtime class; a null argument has no class and throws NullPointerException at getClass.
        Class<?>[] classes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            Class<?> type;
            if (arg instanceof Byte) {
                type = byte.class;
            } else if (arg instanceof Short) {
                type = short.class;
            } else if (arg instanceof Integer) {
                type = int.class;
            } else if (arg instanceof Long) {
                type = long.class;
            } else if (arg instanceof Float) {
                type = float.class;
            } else if (arg instanceof Double) {
                type = double.class;
            } else if (arg instanceof Boolean) {
                type = boolean.class;
            } else if (arg instanceof Character) {
                type = char.class;
            } else {
                type = arg.getClass();
            }
            classes[i] = type;
        }
        return classes;
    }

    public static Context createPackageContext(Context context, String packageName) {
        try {
            // CONTEXT_INCLUDE_CODE gives the returned context a class loader for the package's
            // code, which the two loadClass overloads below rely on; a package that is not
            // installed raises BridgeException.
            return context.createPackageContext(packageName,
                    Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
        } catch (PackageManager.NameNotFoundException e) {
            throw new BridgeException(e);
        }
    }

    public static Class<?> loadClass(Class<?> c, Context context) {
        // The class is looked up again by name in the context's loader, so the returned Class can
        // differ from c when that loader defines its own copy, and instances of the two are then
        // not assignable to each other.
        return loadClass(c.getName(), false, context.getClassLoader());
    }

    public static Class<?> loadClass(String className, Context context) {
        return loadClass(className, false, context.getClassLoader());
    }
}
