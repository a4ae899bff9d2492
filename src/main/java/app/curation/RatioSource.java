/*
 * Exposes a single float value through getRatio.
 */
package app.curation;

public interface RatioSource {

	float getRatio();

}
