/*
 * Encodes byte arrays and is configured with an encoding name and a file name.
 */
package com.gallavio.util;

public interface StreamCodec {	

	public void setEncoding(String encoding);
	
	public byte[] encode(byte[] plain) throws CodedException;
	
	public void setFileName(String fileName);
}
