package com.pelranor.tvconnector.sdk.ui;

import com.pelranor.tvconnector.sdk.ConfigManager;

/**
 * The config is loaded (or failed to load): the splash may go on once its timer is done too.
 */
class LoadCfgListener implements ConfigManager.ConfigListener {
	private final LoadCfgActivity activity;

	LoadCfgListener(LoadCfgActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfigLoaded() {
		// Mark first, then post, because the posted check reads this flag.
		LoadCfgActivity.markDataReady(activity);
		LoadCfgActivity.postNextStep(activity);
	}
}
