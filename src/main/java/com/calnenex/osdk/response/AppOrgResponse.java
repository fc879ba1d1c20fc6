/*
 * Extends the base parsing by reading App_Org_ID out of the data payload into appOrgId, which
 * toString appends after the base fields.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.Signer;
import com.calnenex.http.escape.EscapeHelper;

//APPID的返回参数
public final class AppOrgResponse extends BaseResponse
{
	String appOrgId;

	private AppOrgResponse(Signer signer)
	{
		super(signer);
	}

	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append("==[");
		sb.append(getClass().getSimpleName());
		sb.append(" App_Org_ID:");
		sb.append(this.appOrgId);
		sb.append("]");
		return sb.toString();
	}

	@Override
	public final void onResponse()
	{
		super.onResponse();

		// A missing payload or an empty App_Org_ID leaves appOrgId null; lookup errors are only
		// printed.
		if (EscapeHelper.isEmpty(this.data))
			return;

		try
		{
			String appOrgId = sign("App_Org_ID", this.data);

			if (EscapeHelper.isEmpty(appOrgId))
				return;

			this.appOrgId = appOrgId;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
