/*
 * After the base parsing, copies a non-empty data payload into cachedData; with no payload,
 * cachedData stays null.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.Signer;
import com.calnenex.http.escape.EscapeHelper;

public final class DataResponse extends BaseResponse {
	private String cachedData;

	public DataResponse(Signer signer) {
		super(signer);
	}

	@Override
	public final void onResponse() {
		super.onResponse();

		if (EscapeHelper.isEmpty(this.data))
			return;

		this.cachedData = this.data;
	}
}
