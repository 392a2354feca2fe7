// Stand-in for Fabric's Kit (io.fabric.sdk.android), which no registry serves: a component Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
	/**
	 * Fabric's Kit has no onStart; its subclasses implement doInBackground, getIdentifier and
	 * getVersion instead.
	 */
	protected abstract void onStart(Context context);
}
