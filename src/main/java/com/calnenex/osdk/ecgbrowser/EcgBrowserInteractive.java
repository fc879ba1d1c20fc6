/*
 * Callback that carries new gain and speed values as integers.
 */
package com.calnenex.osdk.ecgbrowser;

public abstract interface EcgBrowserInteractive
{
  public abstract void onChangeGainAndSpeed(int gain, int speed);
}
