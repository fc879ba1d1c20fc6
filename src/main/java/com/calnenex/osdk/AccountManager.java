/*
 * Caches the signed-in account in memory and writes its changes through to a SettingsStore. The
 * constructor loads the session id and the stored account, and the public methods are synchronized
 * on the instance so they all see one state.
 */
package com.calnenex.osdk;

import android.content.Context;

import com.calnenex.database.SettingsStore;
import com.calnenex.database.UserAccount;

public final class AccountManager {

    SettingsStore store;
    String accountId;
    
    /**
     * Kept as one object: reload and saveUserInfo copy into it, so a reference taken from getInfo
     * sees later saves.
     */
    private final UserAccount info = new UserAccount();

    public AccountManager(Context context) {
        
        this.store = new SettingsStore(context);
        this.reload();
    }

    private void reload() {
        this.accountId = this.store.getSessionId();
        UserAccount dbInfo = this.store.getAccount();
        this.info.copyFrom(dbInfo);
    }
    
    public synchronized void setAccountId(String userId) {
        this.accountId = userId;
        this.store.setSessionId(userId);
    }
    
    public synchronized String getAccountId() {
        return this.accountId;
    }
    
    /**
     * Resets the id to "" only when id equals the current non-empty id. With current "u1", id "u1"
     * stores "" and id "u2" changes nothing; a null id does nothing.
     */
    private synchronized void clearIfCurrent(String id) {
        if (null == id) return;
        String current = getAccountId();
        if (!current.equals("") && current.equals(id)) {
            setAccountId("");
        }
    }
    
    /**
     * Only the store and the cached fields are cleared here; accountId in memory keeps its value.
     */
    public synchronized void clear() {
        this.store.clearAll();
        this.info.clearFields();
    }

    public synchronized void saveUserInfo(String userId, String phone, String name, String email, String token, String nickname,
            String address, String deviceId) {
        UserAccount value = new UserAccount();
        value.userId = userId;
        value.phone = phone;
        value.nickname = nickname;
        value.token = token;
        value.email = email;
        value.name = name;
        value.deviceId = deviceId;
        value.address = address;
        this.info.copyFrom(value);
        this.store.saveAccount(userId, phone, name, email, token, nickname, address, deviceId);
    }

    public synchronized void setSettings(test.com.filter.FilterMode f) {
        this.store.setPowerFilter(f);
    }

    public synchronized UserAccount getInfo() {
        return this.info;
    }

    public synchronized test.com.filter.FilterMode getSettings() {
        return this.store.getPowerFilter();
    }
}
