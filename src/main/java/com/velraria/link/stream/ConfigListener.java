/*
 * Receives stream lifecycle notifications, one no-argument callback per event, such as connect or
 * pause.
 */
package com.velraria.link.stream;

public interface ConfigListener {
    void onStart();
    
    void onStop();
    
    void onReset();
    
    void onError();

    void onConnect();

    void onDisconnect();

    void onPause();

    void onReady();
}
