// Stand-in for the ETL engine's API (the engine can't be had): the exception the engine reports.
package com.semarchy.xdi.engine.common.exceptions;

public class EngineExceptionI extends Exception {
	private static final long serialVersionUID = 1L;

	public EngineExceptionI(String message) {
		super(message);
	}

	public EngineExceptionI(String message, Throwable cause) {
		super(message, cause);
	}
}
