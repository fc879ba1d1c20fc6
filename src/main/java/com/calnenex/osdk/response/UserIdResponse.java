/*
 * User-id result. After the base parsing it stores user_id from the data payload and maps the code
 * string through its own four-entry codeMap to a status. A 200 status stands even when user_id is
 * missing or empty.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.Signer;
import com.calnenex.http.escape.EscapeHelper;

import java.util.HashMap;

public final class UserIdResponse extends BaseResponse
{
  private String userId;
  public final HashMap codeMap;
  public static final int CODE_SUCCESS = 200;
  public static final int CODE_ZERO = 0;
  public static final int CODE_SDK_6 = 1006;
  public static final int CODE_SDK_1= 1001;

  public UserIdResponse(Signer signer) {
    super(signer);

    HashMap codeMap = new HashMap();

    codeMap.put("200", Integer.valueOf(CODE_SUCCESS));
    codeMap.put("0", Integer.valueOf(CODE_ZERO));
    codeMap.put("SDK_6", Integer.valueOf(CODE_SDK_6));
    codeMap.put("SDK_1",Integer.valueOf(CODE_SDK_1));
    this.codeMap = codeMap;
  }
  
  @Override
  public final void onResponse() {
    super.onResponse();

    try {
        if (!(EscapeHelper.isEmpty(this.data))) {
          String userId = sign("user_id", this.data);
          // Whatever sign returns is stored, including null or an empty string.
          this.userId = userId;
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    String code = this.code;
    // Only "200", "0", "SDK_6" and "SDK_1" are remapped. Other codes keep the base status, so
    // "SDK_7" stays 0 here.
    if (!(EscapeHelper.isEmpty(code))) {
      Integer status = ((Integer) this.codeMap.get(code));

      if (status != null) {
          this.status = status;
      }

    }
  }
  
  
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(super.toString());
    sb.append("==[");
    sb.append(getClass().getSimpleName());
    sb.append(" user_id:");
    sb.append(this.userId);
    sb.append("]");
    return sb.toString();
  }

  private String getUserId() {
    return this.userId;
  }

  private void applyCodeMap() {
    Integer status;
    if (!(EscapeHelper.isEmpty(this.code)) && (status = (Integer) this.codeMap.get(this.code)) != null) {
      this.status = status;
    }
  }

  private static HashMap createCodeMap() {
    HashMap codeMap = new HashMap();
    codeMap.put("200", Integer.valueOf(CODE_SUCCESS));
    codeMap.put("0", Integer.valueOf(CODE_ZERO));
    codeMap.put("SDK_6", Integer.valueOf(CODE_SDK_6));
    codeMap.put("SDK_1", Integer.valueOf(CODE_SDK_1));
    return codeMap;
  }

}
