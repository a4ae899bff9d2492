/*
 * A final class with no fields or methods, so it holds no state.
 */
package app.media2;

public final class MediaTypeSwitchMap {
}
