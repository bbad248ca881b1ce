/*
 * Names the three phases of a touch.
 */
package app;

/**
 * Touch phases.
 */
public enum TouchAction {
	Up, Down, Move
}
