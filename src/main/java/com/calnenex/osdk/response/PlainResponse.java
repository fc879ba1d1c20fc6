/*
 * Relies on the base parsing unchanged and adds no fields.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.Signer;

public final class PlainResponse extends BaseResponse {
	public PlainResponse(Signer signer) {
		super(signer);
	}
}
