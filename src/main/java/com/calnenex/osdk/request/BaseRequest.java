/*
 * Abstract base that every request class here extends; adds nothing to ApiRequest.
 */
package com.calnenex.osdk.request;

import com.calnenex.http.ApiRequest;

public abstract class BaseRequest extends ApiRequest
{
    public BaseRequest()
    {}
}
