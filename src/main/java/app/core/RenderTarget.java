package app.core;

/**
 * Where the game's frames are drawn.
 */
public interface RenderTarget {
}
