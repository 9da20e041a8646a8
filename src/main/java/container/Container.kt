/*
 * Marker interfaces for a dependency container and the components it provides.
 */
package container

interface DependencyContainer

interface ProvidedComponent
