package com.intel.context.service;

/**
 * Error reported by the context service or by this client library. It is Serializable, so it
 * travels in a Parcel through writeValue inside a CFExceptionContainer.
 */
public class CFException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Source {
		CFERROR_SRC_INTERFACE, CFERROR_SRC_SERVICE
	}

	public enum ErrorCode {
		CFERROR_INTERNAL, CFERROR_INVALID_PARAM
	}

	private final Source source;
	private final ErrorCode errorCode;

	public CFException() {
		this("Undefined error", Source.CFERROR_SRC_INTERFACE, ErrorCode.CFERROR_INTERNAL);
	}

	public CFException(String message, Source source, ErrorCode errorCode) {
		super(message);
		this.source = source;
		this.errorCode = errorCode;
	}
}
