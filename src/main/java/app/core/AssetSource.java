package app.core;

import java.io.InputStream;

/**
 * A named asset and, once opened, its stream.
 */
public class AssetSource {
	public AppContext context;
	public String name;
	public InputStream stream;

	public AssetSource(AppContext context, String name) {
		this.context = context;
		this.name = name;
	}
}
