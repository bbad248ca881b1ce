package app;

/**
 * Touch phases. The order is read: Up is ordinal 0 and Down ordinal 1.
 */
public enum TouchAction {
	Up, Down, Move
}
