/*
 * Signer that parses the source as a JSON object and returns the named key's value as a string, or
 * null when the key is absent. Malformed JSON throws JSONException.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.Signer;
import com.calnenex.http.escape.EscapeHelper;

import org.json.JSONObject;

public final class JsonValueReader
  implements Signer
{
  @Override
  public final String sign(String param, String source)
    throws Exception
  {
    JSONObject jsonObj = new JSONObject(source);

    if (jsonObj.has(param)) {
      return jsonObj.getString(param);
    }
    
    return null;
  }
  
  private static boolean isNullOrEmpty(String str) {
    return EscapeHelper.isEmpty(str);
  }
}
