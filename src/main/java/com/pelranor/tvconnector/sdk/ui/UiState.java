package com.pelranor.tvconnector.sdk.ui;

import com.pelranor.tvconnector.sdk.service.PelranorScanService;

/**
 * Leaves the scan flow: closes the screens the scan service tracks, so a scan may start again.
 */
class UiState {
	static void reset() {
		// Goes through the scan service so that any screen can leave the flow.
		PelranorScanService.finishAllRecords();
	}
}
