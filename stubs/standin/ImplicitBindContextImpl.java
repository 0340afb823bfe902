/*
 * Part of the device stand-in for running the app here; not part of the app. Robolectric refuses
 * every implicit service Intent; a device refuses one only for apps that target Lollipop or later.
 * This shadow keeps the device's rule, so that the app (targetSdkVersion 19) binds the context
 * service with its implicit Intent as it does on a device.
 */
package standin;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ImplicitBindContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
				>= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
