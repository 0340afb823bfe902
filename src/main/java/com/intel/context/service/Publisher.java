package com.intel.context.service;

import android.os.RemoteException;

public class Publisher {

	IPublisherBinder binder;
	CFException genericException;

	public Publisher(IPublisherBinder binder) {
		this.binder = binder;
		this.genericException = new CFException(
				"There was a problem communicating with CAC",
				CFException.Source.CFERROR_SRC_INTERFACE,
				CFException.ErrorCode.CFERROR_INTERNAL);
	}

	/**
	 * Registers a local context source that implements the
	 * {@link ISourceAccess} interface.
	 * 
	 * @param contextType
	 *            Identifier of the context source
	 * 
	 * @param userSource
	 *            An ContextSource object created by the user source class.
	 * 
	 * @throws CFException
	 *             Thrown if communication with the service fails.
	 */
	public void RegisterContextSource(String contextType,
			ISourceAccess userSource) throws CFException {
		if (contextType == null || userSource == null) {
			throw new IllegalArgumentException();
		}

		try {
			CFExceptionContainer error = new CFExceptionContainer();
			binder.RegisterContextSource(contextType, userSource, error);
			if (!error.isEmpty()) {
				throw error.getE();
			}
		} catch (RemoteException e) {
			throw this.genericException;
		}

	}

	/**
	 * Registers a new source
	 * 
	 * 
	 * @param xmlRepresentation
	 *            The XML representation of the source
	 * 
	 * @param fileName
	 *            The name of the .xml file representing this source
	 */

	public boolean RegisterNewContextSource(String sourceID,
			String xmlRepresentation, String fileName) throws CFException {
		if (sourceID == null || xmlRepresentation == null || fileName == null) {
			throw new IllegalArgumentException();
		}

		try {
			CFExceptionContainer error = new CFExceptionContainer();
			boolean result = binder.RegisterNewContextSource(sourceID,
					xmlRepresentation, fileName, error);
			// A service error is thrown only when the call also returned false.
			if (!result && !error.isEmpty())
				throw error.getE();
			else
				return result;
		} catch (RemoteException e) {
			throw genericException;
		}

	}

}
