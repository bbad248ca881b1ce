/*
 * ArrayList subtype with no added behaviour, usable wherever a list is.
 */
package app.core;

import java.util.ArrayList;

public class ObjectList<T> extends ArrayList<T> {
}
