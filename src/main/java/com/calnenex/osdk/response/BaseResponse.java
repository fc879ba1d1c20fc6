/*
 * Splits a raw response into code, data, msg and mark by calling the handler's sign method once
 * per key on the response string. Subclasses call this first and then read their own fields out of
 * data. A numeric code also becomes status, and isValid holds only for status 200.
 */
package com.calnenex.osdk.response;

import com.calnenex.http.ResultHandler;
import com.calnenex.http.Signer;
import com.calnenex.http.escape.EscapeHelper;
import com.calnenex.http.escape.UnicodeEscaper;

public class BaseResponse extends ResultHandler {
  
  public static final String CODE_KEY = "code";
  public static final String DATA_KEY = "data";
  public static final String MSG_KEY = "msg";
  public static final String MARK_KEY="mark";

  protected String code;
  protected String data;
  protected String msg;
  protected String mark;

  /**
   * Stays 0 until a code parses as an integer or a subclass sets it.
   */
  public int status = 0;

  public BaseResponse(Signer valueReader) {
    super(valueReader);
  }
  
  @Override
  public void onResponse() {
    String response = this.response.responseString;
    try {
      String data = sign(DATA_KEY, response);
      if (!(EscapeHelper.isEmpty(data)))
      {
        this.data = data;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Each key has its own try, so one failed lookup does not stop the others from being read.
    // Empty values leave the field null.
    try {
        String code = sign(CODE_KEY, response);
        if (!(EscapeHelper.isEmpty(code))) {
        this.code = code;
        // A code such as "200" gives status 200. A non-numeric code such as "SDK_6" throws here
        // and is swallowed silently, leaving code set but status 0.
        this.status = Integer.parseInt(this.code);
      }
    } catch (Exception e) {
    }

    try {
        String msg = sign(MSG_KEY, response);
        if ((!(EscapeHelper.isEmpty(msg)))) {
            this.msg = UnicodeEscaper.unescape(msg);
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    try {
        String mark = sign(MARK_KEY, response);
        if ((EscapeHelper.isEmpty(mark)))
            return;
        this.mark = mark;
      }
      catch (Exception e) {
        e.printStackTrace();
    }
  }

  @Override
  public String toString() {
    String name = getClass().getSimpleName();

    StringBuilder sb = new StringBuilder();
    sb.append("[ ");
    sb.append(name + "::");

    sb.append(" code:" + this.code + ",");
    sb.append(" data:" + this.data + ",");
    sb.append(" msg:" + this.msg + ",");
    sb.append(" mark:"+this.mark);
    sb.append(" ]");
    return sb.toString();
  }

  /**
   * Returns the raw code string; null when the body had no code.
   */
  public final String getCode()
  {
    return this.code;
  }

  private String getData()
  {
    return this.data;
  }
  
  @Override
  public final boolean isValid() {
    return (this.status == 200);
  }

  private String getMsg() {
    return this.msg;
  }
  
  private String getMark(){
    return this.mark;
  }
  
}
