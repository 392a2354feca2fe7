// Stand-in for Tune's activity lifecycle tracker (com.tune.ma.application), an ad-measurement service no registry
// serves: it logs the activities that resume.
package com.tune.ma.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class TuneActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
	@Override
	public void onActivityResumed(Activity activity) {
		Log.i("Tune", "session " + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
