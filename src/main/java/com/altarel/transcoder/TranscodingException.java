/*
 * Exception that carries the State a failed transcode ends in; TranscodeManager copies getResult
 * into the session state.
 */
package com.altarel.transcoder;

import com.altarel.transcoder.HelixVideoTranscoder.State;

public class TranscodingException extends Exception {

	private static final long serialVersionUID = 1L;
	private State mResult;

	public TranscodingException(State result) {
		mResult = result;
	}

	public State getResult() {
		return mResult;
	}

	public TranscodingException(State result, String message) {
		this(result);
	}

}
