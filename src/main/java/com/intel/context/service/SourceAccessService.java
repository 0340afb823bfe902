/*
 * Turns binder calls into calls on a subclass: mBinder, returned by onBind, builds a
 * SourceEngineAccess for init, wraps the raw publisher binder in a SourcePublisher for
 * activateContext, and passes updateContext straight through.
 */
package com.intel.context.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of a context source: the service binds it and calls it through the ISourceAccess binder
 * that onBind returns, which forwards each call to the methods below.
 */
public abstract class SourceAccessService extends Service {

	public abstract void init(SourceEngineAccess engineAccess);

	public abstract boolean activateContext(SubscriptionTuplet tuplet, DataSetIdent dataSet,
			SourcePublisher publisher) throws CFException;

	public abstract boolean deactivateContext(DataSetIdent dataSet) throws CFException;

	public abstract void updateContext();

	private final ISourceAccess.Stub mBinder = new ISourceAccess.Stub() {

		@Override
		public void init() {
			SourceAccessService.this.init(new SourceEngineAccess());
		}

		@Override
		public boolean activateContext(SubscriptionTuplet tuplet, DataSetIdent dataSet,
				IPublisherBinder publisher, CFExceptionContainer error) {
			// A CFException from the subclass is not thrown across the binder; it is stored in the
			// error container and false is returned, while a normal return clears the container
			// with null so no earlier error stays in it.
			try {
				boolean ret = SourceAccessService.this.activateContext(tuplet, dataSet,
						new SourcePublisher(publisher));
				error.setE(null);
				return ret;
			} catch (CFException e) {
				error.setE(e);
				return false;
			}
		}

		@Override
		public boolean deactivateContext(DataSetIdent dataSet, CFExceptionContainer error) {
			// Same error handling as activateContext: the container ends up holding the
			// CFException or null.
			try {
				boolean ret = SourceAccessService.this.deactivateContext(dataSet);
				error.setE(null);
				return ret;
			} catch (CFException e) {
				error.setE(e);
				return false;
			}
		}

		@Override
		public void updateContext() {
			SourceAccessService.this.updateContext();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
