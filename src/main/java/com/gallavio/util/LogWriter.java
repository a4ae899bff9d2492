/*
 * Sink that AppLogger writes formatted lines to. init calls reset on it.
 */
package com.gallavio.util;

import java.io.IOException;

public interface LogWriter {
	
	void write(String levelname, String string) throws IOException;
	
	LogContent getLogContent() throws IOException;

	void setLevel(int newLevel);

	void reset();
}
