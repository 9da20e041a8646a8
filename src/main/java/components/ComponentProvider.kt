package components

import container.DependencyContainer

fun interface ComponentProvider {
    fun provide(b: DependencyContainer): Any
}
