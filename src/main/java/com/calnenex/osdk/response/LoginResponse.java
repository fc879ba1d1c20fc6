/*
 * Login result. After the base parsing it reads User_ID and User_Accont from the data payload and
 * maps the code string through codeMap to a status. It then drops a 200 status to 0 unless both
 * user fields are non-empty, so isValid means a successful code with a complete account. The
 * private helpers repeat the mapping and reset steps as separate methods.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.Signer;
import com.calnenex.http.escape.EscapeHelper;

import java.util.HashMap;

public final class LoginResponse extends BaseResponse
{
  /**
   * The empty defaults let the final check treat a missing field like an empty one, and keep null
   * out of toString.
   */
  public String userId = "";
  public String userAccount = "";
  /**
   * Keys are code strings and values are boxed ints; the constructor builds a fresh map for each
   * instance.
   */
  public final HashMap codeMap;
  public static final int CODE_SUCCESS = 200;
  public static final int CODE_ZERO = 0;
  public static final int CODE_SDK_0 = 1000;
  public static final int CODE_SDK_6 = 1006;
  public static final int CODE_SDK_7 = 1007;
  public static final int CODE_SDK_1= 1001;
  public LoginResponse(Signer signer) {
    super(signer);
    HashMap codeMap = new HashMap();
    
    codeMap.put("200", Integer.valueOf(CODE_SUCCESS));
    codeMap.put("0", Integer.valueOf(CODE_ZERO));

    codeMap.put("SDK_0", Integer.valueOf(CODE_SDK_0));
    codeMap.put("SDK_6", Integer.valueOf(CODE_SDK_6));
    codeMap.put("SDK_7", Integer.valueOf(CODE_SDK_7));
    codeMap.put("SDK_1", Integer.valueOf(CODE_SDK_1));

    this.codeMap = codeMap;
  }
  
  @Override
  public final void onResponse() {
    super.onResponse();

    if (!(EscapeHelper.isEmpty(this.data))) {
        try {
            String userId = sign("User_ID", this.data);

            if (!(EscapeHelper.isEmpty(userId)))
                this.userId = userId;

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String userAccont = sign("User_Accont", this.data);

            if (!(EscapeHelper.isEmpty(userAccont)))
                this.userAccount = userAccont;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Codes found in the map override the base status, so "SDK_6" becomes 1006. Unmapped codes
    // keep the base result: "404" stays 404 and an unmapped text code stays 0.
    String code = this.code;
    if (!(EscapeHelper.isEmpty(code))) {
        Integer status = ((Integer) this.codeMap.get(code));
        if (status != null) {
            this.status = status;
        }

    }

    // This runs after the mapping, so a "200" code with an empty User_ID or User_Accont ends with
    // status 0 and isValid false.
    if (isValid()) {

        String userId = this.userId;

        if (EscapeHelper.isEmpty(userId)) {
            this.status = 0;
        }
        String userAccount = this.userAccount;

        if(EscapeHelper.isEmpty(userAccount)){
            this.status = 0;
        }
    }
  }
  
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(super.toString());
    sb.append("-[");
    sb.append(" user_id:"+this.userId+",");
    sb.append(" user_account:"+this.userAccount);
    sb.append(" ]");
    return sb.toString();
  }

  private String getUserId() {
    return this.userId;
  }
  
  private String getUserAccount() {
    return this.userAccount;
  }

  // 成功但缺少用户信息时，状态置为0
  private void resetStatusIfAccountMissing() {
    if (!isValid()) {
      return;
    }
    if (EscapeHelper.isEmpty(this.userId)) {
      this.status = 0;
    }
    if (EscapeHelper.isEmpty(this.userAccount)) {
      this.status = 0;
    }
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
    codeMap.put("SDK_0", Integer.valueOf(CODE_SDK_0));
    codeMap.put("SDK_6", Integer.valueOf(CODE_SDK_6));
    codeMap.put("SDK_7", Integer.valueOf(CODE_SDK_7));
    codeMap.put("SDK_1", Integer.valueOf(CODE_SDK_1));
    return codeMap;
  }

}
