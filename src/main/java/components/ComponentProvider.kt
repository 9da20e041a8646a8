/*
 * Builds a component on request from the given dependency container.
 */
package components

import container.DependencyContainer

fun interface ComponentProvider {
    fun provide(container: DependencyContainer): Any
}
