/*
 * Keeps the asset name given at construction, next to a public stream field.
 */
package app.core;

import java.io.InputStream;

/**
 * A named asset and, once opened, its stream.
 */
public class AssetSource {
	public String name;
	public InputStream stream;

	public AssetSource(AppContext context, String name) {
		this.name = name;
	}
}
