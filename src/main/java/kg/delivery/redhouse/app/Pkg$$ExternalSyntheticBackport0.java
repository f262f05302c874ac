/*
 * Empty public final class that declares no members and holds no state.
 */
package kg.delivery.redhouse.app;

public final class Pkg$$ExternalSyntheticBackport0 {}
