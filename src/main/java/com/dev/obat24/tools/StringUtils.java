/*
 * Lazily created singleton that picks the fee label: "CIMB CLICK" gets the service-fee string, and
 * every other method gets the admin-fee string.
 */
package com.dev.obat24.tools;

import com.dev.obat24.R;

public class StringUtils {
	private static StringUtils stringUtils;

	public int getBiayaAdminLabelRes(String mMetodePembayaran) {
		return (mMetodePembayaran.equals("CIMB CLICK") ?
				R.string.transaction_biaya_layanan : R.string.transaction_biaya_admin);
	}

	public static StringUtils getInstance() {
		if (stringUtils == null) {
			stringUtils = new StringUtils();
		}
		return stringUtils;
	}
}
