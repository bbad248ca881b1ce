/*
 * Static min, max, abs and angle wrapping on primitives; the private constructor keeps the class
 * from being instantiated.
 */
package app;

public final class MathUtils {
	private MathUtils() {}

	public static int min(int a, int b) { return a < b ? a : b; }
	public static int max(int a, int b) { return a > b ? a : b; }
	public static float min(float a, float b) { return a < b ? a : b; }
	public static float max(float a, float b) { return a > b ? a : b; }
	public static float abs(float a) { return a < 0 ? -a : a; }

	/**
	 * Wraps an angle in radians into -pi..pi.
	 */
	public static float wrapAngle(float angle) {
		// Subtracts whole turns chosen by flooring: 4 gives floor(7.14 / 6.28) = 1, so 4 − 2π ≈
		// −2.28. π itself gives −π, so the range includes −π and excludes π.
		double wrapped = angle - 2 * Math.PI * Math.floor((angle + Math.PI) / (2 * Math.PI));
		return (float)wrapped;
	}
}
