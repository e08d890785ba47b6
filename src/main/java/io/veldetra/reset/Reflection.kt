/*
 * Calls public methods by name through Java reflection, either static methods on a class loaded by
 * name or instance methods on a given object. Both public entry points feed one private helper,
 * which looks the method up by its parameter types and then invokes it.
 */
package io.veldetra.reset

import java.lang.reflect.Method

object Reflection {

    @Throws(Exception::class)
    private fun invokeMethod(`class`: Class<*>, methodName: String, receiver: Any?,
                       types: Array<Class<*>>?, vararg args: Any): Any? {
        if (types == null) {
            throw NullPointerException()
        }
        // getMethod finds only public methods, including inherited ones, and throws
        // NoSuchMethodException when no signature matches.
        val method: Method? = `class`.getMethod(methodName, *types)
        return method?.invoke(receiver, *args)
    }

    @Throws(Exception::class)
    fun invokeStatic(className: String, methodName: String,
                            cArgs: Array<Class<*>>, vararg args: Any): Any? {
        val clazz = Class.forName(className)
        // A null receiver makes Method.invoke call the method statically.
        return invokeMethod(clazz, methodName, null, cArgs, *args)
    }

    @Throws(Exception::class)
    fun invokeInstance(receiver: Any?, methodName: String,
                             types: Array<Class<*>>?, vararg args: Any): Any? {
        if (receiver == null) {
            throw NullPointerException()
        }
        // Lookup uses the receiver's runtime class.
        return invokeMethod(receiver.javaClass, methodName, receiver, types, *args)
    }
}
