package app.core;

/**
 * Marks a part that follows the activity's lifecycle.
 */
public interface LifecycleListener {
}
