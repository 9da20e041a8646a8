/*
 * Names a constructor for messages; the no-arg constructor of app.bridge.Thrower gives
 * app.bridge.Thrower#Thrower().
 */
package reflect

import java.lang.reflect.Constructor

object ReflectionDescriber {
    /** The declaring class and its parameter types, as Foo#Foo(int, java.lang.String). */
    @JvmStatic
    fun describe(constructor: Constructor<*>): String =
        "${constructor.declaringClass.name}#${constructor.declaringClass.simpleName}(" +
            constructor.parameterTypes.joinToString(", ") { it.name } + ")"
}
