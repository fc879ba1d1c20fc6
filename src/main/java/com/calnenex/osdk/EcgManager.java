package com.calnenex.osdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.monitor.ecg.DeviceConfig;
import com.monitor.ecg.RecorderController;
import com.monitor.ecg.RecordFormats;
import com.monitor.ecg.RecorderSession;
import com.velraria.session.EcgProcessor;
import com.velraria.session.ReadSession;
import com.velraria.session.RecordListener;
import com.velraria.session.ReadState;
import com.velraria.session.SensorRecorder;
import com.velraria.session.Listeners.IndexListener;
import com.velraria.session.Listeners.IntValueListener;
import com.velraria.session.Listeners.ShortArrayListener;
import com.dallatec.reader.MapCodec;
import com.dallatec.reader.RecordInfo;
import com.dallatec.reader.RecordParams;
import com.dallatec.control.EcgMeasurement;
import com.calnenex.http.escape.EscapeHelper;
import com.calnenex.osdk.data.LoginParams;
import com.calnenex.osdk.server.RequestSender;
import com.calnenex.osdk.server.ServerInfo;
import com.calnenex.osdk.request.AppVersionRequest;
import com.calnenex.osdk.request.RegisterUserRequest;
import com.calnenex.osdk.request.ValidateUserRequest;
import com.calnenex.osdk.response.DataResponse;
import com.calnenex.osdk.response.JsonValueReader;
import com.calnenex.osdk.response.LoginResponse;
import com.calnenex.osdk.response.UserIdResponse;
import com.calnenex.database.RecordDao;
import com.calnenex.database.DateUtils;
import com.calnenex.database.UserAccount;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import test.com.TestCallEcgActivity;
import test.com.filter.FilterMode;

/**
 * Singleton ECG device manager that wraps the native ECG engine, handles
 * login, recording, data upload, and device lifecycle.
 */
public final class EcgManager {

    static EcgManager instance;

    // Application context and identity
    Context context;
    private String appName;
    private String packageName;
    private String versionName;
    private int versionCode;
    String storageDir = null;
    private String appKey;
    private String appSecret;
    private String orgCode;
    private String appId;

    // ECG engine references
    RecorderController ecgEngine;
    EcgMeasurement ecgDevice;
    RecordDao database = null;
    AccountManager sessionManager;
    private RequestSender httpSender;

    // Read session of the running recording
    private ReadSession collector;
    private EcgOpenApiCallback.RecordCallback recordCallback;
    private EcgOpenApiCallback.OsdkCallback osdkCallback;

    // Server configuration; the system property osdk.server, read when the manager is built, replaces
    // the host (for example http://127.0.0.1:8080)
    private final String serverHost = System.getProperty("osdk.server", "https://ecg.vendor.example");
    private final ServerInfo serverConfig = new ServerInfo(serverHost + "/ecg", serverHost + "/ecg/up");
    /** Binary device info serialized for server upload */
    private byte[] clientInfo = null;

    /** Physical unit per ADC count from the connected device */
    private float bitUv = 1f;
    /** ECG sample rate in Hz from the connected device */
    int sampleRate = 500;

    /** Whether login has succeeded */
    AtomicBoolean loggedIn = new AtomicBoolean(false);
    /** Whether one-time initialization has completed */
    private boolean initialized = false;
    /** Whether a release has been requested to stop accepting new operations */
    private AtomicBoolean released = new AtomicBoolean(false);
    /** Whether the USB device is ready for data collection */
    AtomicBoolean deviceReady = new AtomicBoolean(false);
    /** Whether all required Android permissions are declared */
    private AtomicBoolean permissionsOk = new AtomicBoolean(false);
    /** Whether the file upload manager has been started */
    private AtomicBoolean uploaderStarted = new AtomicBoolean(false);

    // Recording state -- used to track the current recording session
    AtomicBoolean recording = new AtomicBoolean(false);
    private AtomicBoolean collecting = new AtomicBoolean(false);
    private EcgOpenApiHelper.RECORD_MODE recordMode = EcgOpenApiHelper.RECORD_MODE.RECORD_MODE_30;

    // Background upload workers
    RecordUploader uploadTask = null;
    private UploadManager fileTask = null;

    /** User identifier of the current recording */
    private String userId = null;

    // Recording progress counters
    private int totalSamples = 0;
    private int samplesInSecond = 0;
    private int elapsedSeconds = 0;

    /**
     * Provides current client parameters to {@link RecordUploader}.
     */
    private RecordUploader.ClientProvider infoProvider = new RecordUploader.ClientProvider() {
        @Override
        public LoginParams getClient(String openId) {
            return toLoginParams(openId);
        }
    };

    EcgManager() {
        this.initialized = false;
    }

    /**
     * Called by the native engine with a new R-R interval.
     * Forwards it to the application layer via RecordCallback.RR().
     */
    private IndexListener rrListener = new IndexListener() {

        @Override
        public void onIndex(int index) {
            if (recordCallback != null) {
                recordCallback.RR(index);
            }
        }
    };
    /**
     * Called by the native engine with the current real-time heart rate.
     * Forwards to the application layer via RecordCallback.heartRate().
     */
    private IntValueListener heartRateListener = new IntValueListener() {

        @Override
        public void onTrigger() {
        }

        @Override
        public void onIntValue(int value) {
            if (recordCallback != null) {
                recordCallback.heartRate(value);
            }
        }
    };
    /**
     * Called by the native engine when the read session goes idle.
     * Closes the engine and resets the device state.
     */
    private ReadSession.ReadListener stopListener = new ReadSession.ReadListener() {

        @Override
        public void onIdle() {
            try {
                // Runs when the read session goes idle. The engine is closed here and then closed
                // again inside resetEngine(), so close() is reached twice on this path.
                ecgEngine.stopAll();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // resetEngine() also clears deviceReady, so a new recording is refused with
            // RECORD_FAIL_DEVICE_NOT_READY until the device reports ready again.
            resetEngine();
        }

        @Override
        public void onReady() {
        }
    };
    /**
     * Called by the native engine with raw ECG data samples.
     *
     * Applies gain conversion, forwards to the callback, and tracks
     * recording progress by counting samples.
     */
    private ShortArrayListener ecgDataListener = new ShortArrayListener() {

        @Override
        public void onSamples(short[] samples) {
            // The scaled copy is built only when a callback is set, but the progress counting
            // below runs either way.
            if (recordCallback != null) {
                int[] scaledData = new int[samples.length];
                for (int i = 0; i < samples.length; i++) {
                    // Multiplies each raw count by bitUv and truncates toward zero. With bitUv
                    // 2.5, a raw value of 3 becomes 7 and -3 becomes -7.
                    scaledData[i] = (int) (samples[i] * bitUv);
                }
                recordCallback.ecg(scaledData);
            }

            // Update recording progress.
            if (collecting.get()) {
                totalSamples++;
                samplesInSecond++;
                // Each array is one sample frame (one value per lead), so sampleRate calls make
                // one second.
                if (samplesInSecond >= sampleRate) {
                    samplesInSecond = 0;
                    elapsedSeconds++;
                    // A snapshot of elapsedSeconds, so the callback and the target check below see
                    // the same value.
                    int recordTime = elapsedSeconds;

                    if (recordCallback != null) {
                        recordCallback.recordTime(recordTime);
                    }

                    boolean shouldFinish = false;
                    // Only RECORD_MODE_30 and RECORD_MODE_60 end a recording on their own; any
                    // other mode keeps collecting until stopCollect() or release() is called.
                    switch (recordMode) {
                        case RECORD_MODE_30:
                            shouldFinish = (recordTime >= 30);
                            break;
                        case RECORD_MODE_60:
                            shouldFinish = (recordTime >= 60);
                            break;
                        default:
                            shouldFinish = false;
                            break;
                    }
                    if (shouldFinish) {
                        try {
                            // finishRecord() clears collecting first, so later sample arrays no
                            // longer advance the counters and a second auto-stop cannot run.
                            finishRecord();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    static final boolean USE_SERVER = true;
    private static final boolean LOG_DEBUG = false;
    private static final boolean LOG_VERBOSE = false;
    static final boolean USE_UPLOAD = true;
    static final boolean USE_TEST_DATA = false;

    /**
     * Lazily initializes all components: ECG engine, database
     * and device information.
     */
    private void initialize() {
        if (initialized) {
            return;
        }

        ecgEngine = new RecorderController();
        ecgDevice = new EcgMeasurement();
        ecgDevice.registerUsbReceivers();

        ecgEngine.recorder = ecgDevice;
        ecgDevice.engine = ecgEngine.session.processor;
        ecgDevice.connectUsb();

        ecgEngine.handler = messageHandler;
        ecgEngine.recorder.setHandler(messageHandler);

        ReadSession session = ecgEngine.session.pipeline;
        session.motionListener = osdkListeners;
        session.buttonListener = osdkListeners;
        session.dataListener = osdkListeners;
        session.idleListener = osdkListeners;
        session.statusListener = osdkListeners;
        session.timeListener = osdkListeners;
        session.progressListener = osdkListeners;
        session.eventListener = osdkListeners;
        session.alarmListener = osdkListeners;
        session.tempListener = osdkListeners;
        session.sensorListener = osdkListeners;
        session.extraListener = osdkListeners;

        RecorderSession controller = ecgEngine.session;
        controller.listener = recordStateListener;
        if (controller.sensorRecorder != null) {
            controller.sensorRecorder.setListener(recordStateListener);
        }

        boolean hasPermissions = checkPermissions();
        permissionsOk.set(hasPermissions);

        sessionManager = new AccountManager(context);

        httpSender = new RequestSender(serverConfig);

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            storageDir = context.getCacheDir().getAbsolutePath();
        }
        storageDir += "/ecgvendor/osdk/" + context.getPackageName();
        ensureDir(storageDir);

        database = new RecordDao(context);

        purgeLoggedOutUser();

        loadDeviceInfo();

        trimRecords();

        startDevice();

        initialized = true;
    }

    public boolean isNetworkAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();

        if (netWorkInfo == null) {
            return false;
        }

        if (!netWorkInfo.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Clears the saved session of a user marked for logout and marks
     * that user's records as deleted (status 42).
     */
    final void purgeLoggedOutUser() {
        UserAccount savedSession = sessionManager.getInfo();
        // An empty saved session is cleared outright. The pending logout id is reset at the end in
        // both branches.
        if (savedSession.isIncomplete()) {
            sessionManager.clear();
        } else {
            String currentUserId = sessionManager.getAccountId();
            // An empty pending id means no logout was requested. The saved session is then kept.
            if (!currentUserId.equals("")) {
                // Only the user named by the pending logout id is purged. That user's records are
                // marked 42, and a different saved user stays logged in.
                if (savedSession.userId.equals(currentUserId)) {
                    sessionManager.clear();
                    ArrayList<com.calnenex.database.RecordInfo> orphanedRecords = database.findByUserId(savedSession.phone);
                    for (com.calnenex.database.RecordInfo record : orphanedRecords) {
                        record.status = RecordUploader.STATUS_FAILED;
                        database.updateRecord(record);
                    }
                }
            }
        }
        sessionManager.setAccountId("");
    }

    /**
     * Removes excess records beyond the 500-record cache limit.
     * Oldest records are marked for deletion (status 42).
     */
    final void trimRecords() {
        int MAX_RECORDS = 500;

        ArrayList<com.calnenex.database.RecordInfo> allRecords = database.findAllAsc();
        int recordCount = allRecords.size();

        // Nothing is trimmed below 500. At exactly 500 the excess is zero, so nothing is marked
        // either.
        if (recordCount < MAX_RECORDS) {
            return;
        }

        int excess = recordCount - MAX_RECORDS;
        // Marks the first `excess` records from findAllAsc() as 42. With 520 records, indices 0 to 19
        // are marked, the oldest first, as findAllAsc() returns them.
        for (int i = 0; i < excess; i++) {
            com.calnenex.database.RecordInfo oldRecord = allRecords.get(i);
            oldRecord.status = RecordUploader.STATUS_FAILED;
            database.updateRecord(oldRecord);
        }
    }

    /**
     * Sums the data size values of a list of records.
     *
     * @param records the list of ECG records
     * @return total of all parsable values
     */
    private static int sumRecordValues(ArrayList<com.calnenex.database.RecordInfo> records) {
        int sum = 0;
        for (com.calnenex.database.RecordInfo record : records) {
            try {
                // A dataSize that is not a number is skipped. Integer overflow on a very large sum
                // is not checked.
                sum += Integer.valueOf(record.sourceType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sum;
    }

    /**
     * Loads app metadata and encodes the device info into the clientInfo byte array.
     */
    private void loadDeviceInfo() {
        String packName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(packName, 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // If the package lookup above failed, info is null and is passed on as-is.
        appName = (String) pm.getApplicationLabel(info);

        try {
            // getPackageInfo is looked up twice, once for each field. If it fails, versionCode and
            // versionName keep their previous values.
            versionCode = context.getPackageManager().getPackageInfo(packName, 0).versionCode;
            versionName = context.getPackageManager().getPackageInfo(packName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        HashMap<String, String> deviceInfoMap = buildDeviceInfoMap();
        clientInfo = MapCodec.encode(deviceInfoMap);
    }

    /**
     * Checks that all required Android permissions are declared
     * in the package's manifest.
     *
     * @return true if all required permissions are present
     */
    final boolean checkPermissions() {
        String pkgName = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            // GET_PERMISSIONS is the flag that fills requestedPermissions.
            packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // packageInfo is null if the lookup above failed, so this line would throw in that case.
        String[] declaredPermissions = packageInfo.requestedPermissions;
        if (declaredPermissions == null) {
            return false;
        } else {
            ArrayList<String> permList = new ArrayList<>();
            for (String perm : declaredPermissions) {
                permList.add(perm);
            }
            // Every name listed must be declared in the manifest. A single missing name makes the
            // result false. The check is only on the exact string compared.
            if (!permList.contains("android.permission.ACCESS_NETWORK_STATE")) {
                return false;
            }
            if (!permList.contains("android.permission.ACCESS_WIFI_STATE")) {
                return false;
            }
            if (!permList.contains("android.permission.INTERNET")) {
                return false;
            }
            if (!permList.contains("android.permission.MOUNT_UNMOUT_FILESYSTEMS")) {
                return false;
            }
            if (!permList.contains("android.permission.READ_PHONE_STATE")) {
                return false;
            }
            if (!permList.contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                return false;
            }
            return true;
        }
    }

    /**
     * Constructs a map of device and app metadata for server upload.
     *
     * Fields:
     * - T02: device model
     * - T01: manufacturer
     * - T03: platform ("Android")
     * - T04: OS version
     * - T06: app version string
     * - T05: app name
     * - openSdk: OSDK library version
     * - T07: ECG engine version
     */
    private HashMap<String, String> buildDeviceInfoMap() {
        HashMap<String, String> infoMap = new HashMap<>();
        infoMap.put("T02", Build.MODEL);
        infoMap.put("T01", Build.MANUFACTURER);
        infoMap.put("T03", "Android");
        infoMap.put("T04", Build.VERSION.RELEASE);
        infoMap.put("T06", versionName + "(" + versionCode + ")");
        infoMap.put("T05", appName);
        infoMap.put("openSdk", EcgOpenApiHelper.getOsdkVer());
        infoMap.put("T07", TestCallEcgActivity.ECG_getVersion() + "");
        return infoMap;
    }

    /**
     * Starts the upload workers: restarts the upload task and starts
     * the file task once.
     */
    private void startUploadTasks() {
        if (uploadTask != null) {
            uploadTask.stop();
        }
        uploadTask = new RecordUploader(storageDir, database, httpSender, sessionManager, infoProvider);
        // A fresh RecordUploader has just been created, so this check does not decide anything
        // here. Each call always starts a new "upload" thread after stopping the old task.
        if (!uploadTask.running.get()) {
            uploadTask.running.set(true);
            uploadTask.uploadThread = new Thread(uploadTask.uploadTask, "upload");
            uploadTask.uploadThread.start();
        }
        // The file task is started at most once per process, tracked by uploaderStarted. release()
        // stops it without resetting that flag, so it is not restarted afterwards.
        if (!uploaderStarted.get()) {
            fileTask = new UploadManager(storageDir, database, sessionManager);
            fileTask.start();
            uploaderStarted.set(true);
        }
    }

    /**
     * Builds a LoginParams snapshot from the current context and
     * device info using the given openId as the user identifier.
     *
     * @param openId the current user's openId
     * @return populated LoginParams, or null if not initialized
     */
    final LoginParams toLoginParams(String openId) {
        // Returns null before initialization. login() uses the result without a null check, which
        // relies on tryLogin having already required initialized.
        if (!initialized) return null;
        LoginParams result = new LoginParams();
        result.openId = openId;
        result.appId = appKey;
        result.appPackageId = packageName;
        result.appSecret = appSecret;
        result.thirdPartyId = appId;
        // clientType "9" and platform "1" are fixed values sent with every request. Nothing here
        // derives them.
        result.loginAppType = "9";
        result.loginAppVer = versionName + "(" + versionCode + ")";
        result.loginTermManufacturer = Build.MANUFACTURER;
        result.loginTermModel = Build.MODEL;
        result.loginTermOsVer = Build.VERSION.RELEASE;
        result.loginTermType = "1";
        result.sdkVersion = EcgOpenApiHelper.getOsdkVer();
        // Reading the device id needs READ_PHONE_STATE, one of the permissions checkPermissions()
        // looks for.
        result.imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        return result;
    }

    /**
     * Starts the UploadManager once.
     */
    private void startFileTask() {
        if (uploaderStarted.get()) {
            return;
        }
        fileTask = new UploadManager(storageDir, database, sessionManager);
        fileTask.start();
        uploaderStarted.set(true);
    }

    /**
     * Checks whether the device supports USB host mode.
     *
     * @return true if USB host feature is present
     */
    private boolean hasUsbHostFeature() {
        return context.getPackageManager().hasSystemFeature("android.hardware.usb.host");
    }

    /**
     * Stores the application identity, initializes the components on first use
     * and starts the upload workers.
     */
    void init(Context ctx, String appIdVal, String appKey, String appSecret, String orgCode, EcgOpenApiCallback.OsdkCallback callback) {
        // Once release() has run, init does nothing; released is never reset.
        if (released.get()) {
            return;
        }
        // Only the application context is kept, so a singleton holding it does not keep an
        // Activity alive.
        context = ctx.getApplicationContext();
        packageName = context.getPackageName();
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.orgCode = orgCode;
        this.appId = appIdVal;
        this.osdkCallback = callback;

        // Same steps as initialize(). The engine, device, database and storage dir are created
        // once, while the identity fields above are overwritten on every call.
        if (!initialized) {
            ecgEngine = new RecorderController();
            ecgDevice = new EcgMeasurement();
            ecgDevice.registerUsbReceivers();

            ecgEngine.recorder = ecgDevice;
            ecgDevice.engine = ecgEngine.session.processor;
            ecgDevice.connectUsb();

            ecgEngine.handler = messageHandler;
            ecgEngine.recorder.setHandler(messageHandler);

            ReadSession session = ecgEngine.session.pipeline;
            session.motionListener = osdkListeners;
            session.buttonListener = osdkListeners;
            session.dataListener = osdkListeners;
            session.idleListener = osdkListeners;
            session.statusListener = osdkListeners;
            session.timeListener = osdkListeners;
            session.progressListener = osdkListeners;
            session.eventListener = osdkListeners;
            session.alarmListener = osdkListeners;
            session.tempListener = osdkListeners;
            session.sensorListener = osdkListeners;
            // Every slot of the engine's own session gets the no-op osdkListeners. Recording
            // events reach the app through the separate collector set up in startRecord().
            session.extraListener = osdkListeners;

            RecorderSession controller = ecgEngine.session;
            controller.listener = recordStateListener;
            if (controller.sensorRecorder != null) {
                controller.sensorRecorder.setListener(recordStateListener);
            }

            boolean hasPermissions = checkPermissions();
            permissionsOk.set(hasPermissions);

            sessionManager = new AccountManager(context);

            httpSender = new RequestSender(serverConfig);

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                storageDir = context.getCacheDir().getAbsolutePath();
            }
            storageDir += "/ecgvendor/osdk/" + context.getPackageName();
            ensureDir(storageDir);

            database = new RecordDao(context);

            // purgeLoggedOutUser() needs sessionManager and database, so both must be created
            // before it runs. trimRecords() likewise needs database.
            purgeLoggedOutUser();

            loadDeviceInfo();

            trimRecords();

            startDevice();

            initialized = true;
        }

        // Upload workers are restarted on every init call, even when initialization was skipped.
        if (uploadTask != null) {
            uploadTask.stop();
        }
        uploadTask = new RecordUploader(storageDir, database, httpSender, sessionManager, infoProvider);
        if (!uploadTask.running.get()) {
            uploadTask.running.set(true);
            uploadTask.uploadThread = new Thread(uploadTask.uploadTask, "upload");
            uploadTask.uploadThread.start();
        }

        if (!uploaderStarted.get()) {
            fileTask = new UploadManager(storageDir, database, sessionManager);
            fileTask.start();
            uploaderStarted.set(true);
        }
    }

    private String getVersionString() {
        return new StringBuilder().append(versionName).append("(").append(versionCode).append(")").toString();
    }

    private String getDeviceSerial() {
        return deviceReady.get() ? ecgDevice.getName() : null;
    }

    private Context getContext() {
        return context;
    }

    private void stopEngine() throws IOException {
        ecgEngine.stopAll();
    }

    public synchronized void release() throws IOException {
        if (uploadTask != null) {
            uploadTask.stop();
        }
        if (fileTask != null) {
            UploadManager task = fileTask;
            // Stops the file task by clearing its flag and dropping its worker reference. The
            // thread is not joined.
            task.running.set(false);
            task.uploadThread = null;
        }
        stopCollect();
        // After stopCollect, the engine is closed here directly as well. released is set only
        // after both have finished.
        ecgEngine.stopAll();
        released.set(true);
    }

    public void startDevice() {
        if (released.get()) {
            return;
        }
        ecgDevice.connectUsb();
    }

    private void reinitDevice() {
        ecgDevice = new EcgMeasurement();
        ecgDevice.registerUsbReceivers();

        ecgEngine.recorder = ecgDevice;
        ecgDevice.engine = ecgEngine.session.processor;
        ecgDevice.connectUsb();
    }

    /**
     * Singleton accessor. Creates the instance on first call.
     *
     * @return the singleton EcgManager instance
     */
    private static EcgManager getInstance() {
        // Not synchronized; two threads calling this first could create two instances.
        if (instance == null) {
            instance = new EcgManager();
        }
        return instance;
    }

    /**
     * Returns the saved filter mode.
     */
    private FilterMode getFilterMode() {
        return sessionManager.getSettings();
    }

    /**
     * Whether the saved filter mode is the 50Hz mode.
     */
    private boolean is50Hz() {
        return sessionManager.getSettings() == FilterMode._50HZ;
    }

    /**
     * Enables or disables the 50Hz filter mode.
     */
    private void set50HzFilter(boolean enabled) {
        if (enabled) {
            setFilterMode(FilterMode._50HZ);
        } else {
            setFilterMode(FilterMode.NO);
        }
    }

    /**
     * Saves the filter mode and immediately applies it
     * to the native ECG engine.
     *
     * @param mode the filter mode to enable
     */
    final void setFilterMode(FilterMode mode) {
        sessionManager.setSettings(mode);
        ecgEngine.session.setProcessingMode(sessionManager.getSettings());
    }

    /**
     * Applies the currently saved filter mode to the native engine.
     */
    private void applyFilterMode() {
        ecgEngine.session.setProcessingMode(sessionManager.getSettings());
    }

    /**
     * Whether the current user is logged in.
     */
    private boolean isLoggedIn() {
        return loggedIn.get();
    }

    /**
     * Checks the state and the openId, then runs login() on a background thread
     * when the network is available.
     */
    void tryLogin(final String openId, final EcgOpenApiCallback.LoginCallback callback) {
        if (!initialized || released.get()) {
            // Failing early means callbacks run on the caller's thread here, but on the "login"
            // thread once the request is sent.
            callback.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_OSDK_INIT_ERROR);
            return;
        }
        // Tracks the login state before passing the result on
        final EcgOpenApiCallback.LoginCallback wrappedCallback = new EcgOpenApiCallback.LoginCallback() {
            @Override
            public void loginOk() {
                // loggedIn and the upload session are updated before the caller hears of success.
                loggedIn.set(true);
                setSessionInfo(sessionManager.getInfo());
                callback.loginOk();
            }

            @Override
            public void loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG msg) {
                loggedIn.set(false);
                callback.loginFailed(msg);
            }
        };
        if (EcgManager.isEmptyString(openId)) {
            wrappedCallback.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_OPENID);
            return;
        }
        // Offline login succeeds only when openId matches the user already saved in the session.
        if (isNetworkAvailable()) {
            new Thread(new Runnable() {
                public void run() {
                    login(openId, wrappedCallback);
                }
            }, "login").start();
        } else if (isSameUser(openId)) {
            wrappedCallback.loginOk();
        } else {
            wrappedCallback.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_NET);
        }
    }

    /**
     * Performs the actual login server call: checks server version,
     * then sends the validate user request.
     */
    final synchronized void login(String openId, EcgOpenApiCallback.LoginCallback callback) {
        if (!isNetworkAvailable()) {
            callback.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_NET);
            return;
        }
        int versionCheck = checkServerApiVersion();
        // -1 means the server answered that the API version is rejected; login stops here.
        if (versionCheck == -1) {
            callback.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.SYS_LOW_VERSION);
            return;
        }
        // 0 means no HTTP 200 from the version check. Only the saved user is let in, without a
        // server round trip.
        if (versionCheck == 0) {
            if (isSameUser(openId)) {
                callback.loginOk();
            } else {
                callback.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_RESPOND);
            }
        } else {
            new StringBuilder().append("login---serverUrl:").append(serverConfig.toString());
            LoginParams loginParams = toLoginParams(openId);
            ValidateUserRequest loginRequest = new ValidateUserRequest();
            LoginResponse loginResult = new LoginResponse(new JsonValueReader());
            String loginAppKey = loginParams.appId;
            String loginAppId = loginParams.thirdPartyId;
            new StringBuilder().append("login---mlogRequest:").append(loginRequest.toString());
            loginRequest.setValues(loginParams.openId, loginAppKey, loginAppId, loginParams.appPackageId);
            try {
                httpSender.execute(loginRequest, loginResult);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            loginResult.toString();
            // A send error is swallowed above, so the HTTP status alone decides between the
            // server-answer path and the offline fallback below.
            if (loginResult.getResponseCode() == 200) {
                new StringBuilder().append("login--- code:").append(loginResult.getCode()).append(",codeValue:").append(loginResult.status);
                if (loginResult.isValid()) {
                    String loginTime = Long.valueOf(System.currentTimeMillis()).toString();
                    // Only the openId, userId, login time and token are stored. The four empty
                    // strings take the remaining session fields.
                    sessionManager.saveUserInfo(openId, loginResult.userId, loginTime, "", "", "", "", loginResult.userAccount);
                    callback.loginOk();
                    return;
                }
                EcgOpenApiCallback.LOGIN_FAIL_MSG failMsg = EcgOpenApiCallback.LOGIN_FAIL_MSG.SYS_0;
                // 1000, 1001 and 1007 all map to SYS_APP_ID_ERROR, and 1006 maps to
                // LOGIN_FAIL_NO_USER. Any other code keeps SYS_0.
                switch (loginResult.status) {
                    case LoginResponse.CODE_ZERO:
                        failMsg = EcgOpenApiCallback.LOGIN_FAIL_MSG.SYS_0;
                        break;
                    case LoginResponse.CODE_SDK_0:
                        failMsg = EcgOpenApiCallback.LOGIN_FAIL_MSG.SYS_APP_ID_ERROR;
                        break;
                    case LoginResponse.CODE_SDK_1:
                        failMsg = EcgOpenApiCallback.LOGIN_FAIL_MSG.SYS_APP_ID_ERROR;
                        break;
                    case LoginResponse.CODE_SDK_6:
                        failMsg = EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_USER;
                        break;
                    case LoginResponse.CODE_SDK_7:
                        failMsg = EcgOpenApiCallback.LOGIN_FAIL_MSG.SYS_APP_ID_ERROR;
                        break;
                }
                // A rejected login drops the saved session, so a later offline login for this user
                // will fail.
                sessionManager.clear();
                callback.loginFailed(failMsg);
                return;
            }
            if (isSameUser(openId)) {
                callback.loginOk();
            } else {
                callback.loginFailed(EcgOpenApiCallback.LOGIN_FAIL_MSG.LOGIN_FAIL_NO_RESPOND);
            }
        }
    }

    /**
     * Checks if the given openId matches the saved session's user.
     */
    final boolean isSameUser(String openId) {
        UserAccount savedSession = sessionManager.getInfo();
        // Relies on getInfo() never returning null and openId never being null.
        return savedSession.userId.equals(openId);
    }

    /**
     * Queries the server for the API version compatibility.
     *
     * @return 1 if compatible, 0 if the server did not respond,
     *         or -1 if the API version is too old
     */
    private int checkServerApiVersion() {
        new StringBuilder().append("checkServerApiVersion---serverUrl:").append(serverConfig.toString());
        AppVersionRequest orgCheckRequest = new AppVersionRequest();
        DataResponse orgCheckResult = new DataResponse(new JsonValueReader());
        new StringBuilder().append("checkServerApiVersion---orgCheckRequest:").append(orgCheckRequest.toString());
        try {
            httpSender.execute(orgCheckRequest, orgCheckResult);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        orgCheckResult.toString();
        // A 200 with success counts as compatible (1), a 200 without success as too old (-1), and
        // anything else as no response (0).
        if (orgCheckResult.getResponseCode() == 200) {
            if (orgCheckResult.isValid()) {
                return 1;
            }
            return -1;
        }
        return 0;
    }

    /**
     * Hands a non-empty session to the upload task.
     *
     * @param session the logged-in user's session
     */
    private void setSessionInfo(UserAccount session) {
        // uploadTask must already exist, as init creates it. A null or empty session is ignored.
        RecordUploader task = uploadTask;
        if (session != null && !session.isIncomplete()) {
            synchronized (task.lock) {
                task.pendingInfo = session;
            }
        }
    }

    /**
     * Asynchronously starts recording: validates state,
     * then runs StartRecordTask (device probe, then startRecord()) on a background thread.
     */
    void tryStartRecord(final EcgOpenApiHelper.RECORD_MODE mode, final EcgOpenApiCallback.RecordCallback recordCallback) {
        if (released.get()) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_OSDK_INIT_ERROR);
            return;
        }
        if (!initialized) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_OSDK_INIT_ERROR);
            return;
        }
        if (recording.get()) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_A_RECORD_RUNNING);
            return;
        }
        if (!loggedIn.get()) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_NOT_LOGIN);
            return;
        }
        if (!deviceReady.get()) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_DEVICE_NOT_READY);
            return;
        }
        new Thread(new StartRecordTask(this, mode, recordCallback), "startRecord").start();
    }

    /**
     * Starts a live ECG recording session.
     *
     * Flow:
     * 1. Insert a new record item into the database
     * 2. Build the record data with device and client info
     * 3. Set up the ReadSession collector with event listeners
     * 4. Start a new report writer in the engine's record controller
     * 5. Start the engine stream and mark as recording
     *
     * @param mode           the recording mode (30s or 60s)
     * @param recordCallback the callback for recording events
     */
    final synchronized void startRecord(EcgOpenApiHelper.RECORD_MODE mode, EcgOpenApiCallback.RecordCallback recordCallback) throws IllegalArgumentException, IOException {
        // Checked again under the lock, because tryStartRecord's own check and the thread start do
        // not hold the lock. Two quick calls could both pass that first check.
        if (recording.get()) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_A_RECORD_RUNNING);
            return;
        }

        this.recordCallback = recordCallback;
        this.recordMode = mode;
        this.userId = sessionManager.getInfo().phone;
        long createTime = System.currentTimeMillis();
        String recordUserId = this.userId;

        com.calnenex.database.RecordInfo recordItem = new com.calnenex.database.RecordInfo();
        recordItem.recordName = "0";
        recordItem.startTime = DateUtils.formatMillis(new StringBuilder().append(createTime).toString());
        recordItem.patientName = recordUserId;
        recordItem.createdAt = "0";
        recordItem.sourceType = "0";
        recordItem.fileStatus = UploadManager.STATE_NEW;
        recordItem.deviceCode = ecgDevice.getName();
        com.calnenex.database.RecordInfo savedRecord = database.saveRecord(recordItem);
        // The database assigns the real id on insert. recordItem.recordName is "0" only as a placeholder,
        // and the returned id is the one later matched in findRecordItem().
        long recordId = Long.valueOf(savedRecord.recordName);
        String userId = this.userId;

        RecordParams recordData = null;
        // Any missing input (client info, device serial or user id) leaves recordData null and
        // fails the start with RECORD_FAIL_PARAMETER. The database row inserted above stays behind
        // in state 10.
        if (clientInfo == null) {
            recordData = null;
        } else {
            String deviceSerial = ecgDevice.getName();
            if (EcgManager.isEmptyString(deviceSerial)) {
                recordData = null;
            } else if (EcgManager.isEmptyString(userId)) {
                recordData = null;
            } else {
                RecordParams tempRecordItem = new RecordParams();
                tempRecordItem.deviceSerial = deviceSerial;
                tempRecordItem.storageDir = storageDir;
                // Long.parseLong throws NumberFormatException on a non-numeric userId. That is an
                // IllegalArgumentException, which tryStartRecord's thread catches and reports as
                // RECORD_FAIL_PARAMETER.
                tempRecordItem.userId = Long.parseLong(userId);
                tempRecordItem.clientInfo = clientInfo;
                recordData = tempRecordItem;
            }
        }
        if (recordData == null) {
            recordCallback.startFailed(EcgOpenApiCallback.RECORD_FAIL_MSG.RECORD_FAIL_PARAMETER);
            return;
        }
        // Progress counters start at zero for each recording. They only advance once onRecordBegin
        // sets collecting.
        totalSamples = 0;
        samplesInSecond = 0;
        elapsedSeconds = 0;
        collector = new ReadSession();
        collector.statusListener = heartRateListener;
        collector.dataListener = ecgDataListener;
        collector.progressListener = rrListener;
        collector.idleListener = stopListener;

        RecorderSession controller = ecgEngine.session;
        // The collector and the writer both read the engine stream's shared buffer. It has to be
        // set before start() is called on each.
        collector.source = controller.processor.buffer;
        collector.start();

        String dir = storageDir;
        // Any earlier writer is stopped before being replaced, so two writers never feed from the
        // same buffer.
        if (controller.sensorRecorder != null) {
            controller.stopRecord();
        }
        controller.sensorRecorder = new SensorRecorder();
        controller.sensorRecorder.recorder.deviceConfig = recordData;
        controller.sensorRecorder.source = controller.processor.buffer;
        controller.sensorRecorder.setListener(controller.listener);
        controller.sensorRecorder.start();
        // The saved filter mode applies to each recording.
        applyFilterMode();

        EcgProcessor stream = controller.processor;
        // The stream gets the new record id and the storage dir before start(), so the written
        // data is tied to the database row inserted above.
        stream.active = true;
        stream.sessionInfo = new RecordInfo(recordId, dir);
        stream.requestAnalysis();

        // recording is set last. A failure earlier in this method leaves it false, so another
        // start is still allowed.
        recording.set(true);
    }

    /**
     * Stops the current recording session and cleans up resources.
     */
    public synchronized void stopCollect() throws IOException {
        if (collector != null) {
            collector.stop();
        }
        // Cleared even when collector was already null, so calling this twice is harmless.
        collector = null;

        // Nothing here sets recording to false. That happens only in
        // recordStateListener.onRecordEnd.
        if (recording.get()) {
            ecgEngine.session.stopRecord();

            new Thread(new Runnable() {
                public void run() {
                    // The engine is closed off the caller's thread and only when the device is not
                    // busy. If it is busy, the engine stays open.
                    if (!ecgEngine.recorder.isReady()) {
                        try {
                            ecgEngine.stopAll();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Ends the data collection of the current recording once.
     */
    final synchronized void finishRecord() throws IOException {
        // Guards against a second call. Both the sample counter and an explicit finish can reach
        // this method.
        if (!collecting.get()) {
            return;
        }
        collecting.set(false);
        stopCollect();
    }

    private String getStorageDir() {
        return storageDir;
    }

    /**
     * Resolves the storage directory using external storage if mounted,
     * falling back to the app cache directory.
     * The directory is created if it does not exist.
     */
    private void initStorageDir() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            storageDir = context.getCacheDir().getAbsolutePath();
        }
        storageDir += "/ecgvendor/osdk/" + context.getPackageName();
        ensureDir(storageDir);
    }

    /**
     * Ensures the given directory exists, creating it if necessary.
     */
    private static void ensureDir(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Builds the record data for the report writer.
     *
     * The record data contains:
     * - Device serial
     * - Storage path
     * - User ID (parsed to long)
     * - Client info (device model, OS version, etc.)
     *
     * @param userId the user ID string
     * @return the record data, or null if clientInfo, device serial or user ID is missing
     */
    private RecordParams buildRecordData(String userId) {
        if (clientInfo == null) {
            return null;
        }
        String deviceSerial = ecgDevice.getName();
        if (EcgManager.isEmptyString(deviceSerial)) {
            return null;
        }
        if (EcgManager.isEmptyString(userId)) {
            return null;
        }
        RecordParams rd = new RecordParams();
        rd.deviceSerial = deviceSerial;
        rd.storageDir = storageDir;
        rd.userId = Long.parseLong(userId);
        rd.clientInfo = clientInfo;
        return rd;
    }

    /**
     * Resets all recording counters for a new recording session.
     */
    private void resetCounters() {
        totalSamples = 0;
        samplesInSecond = 0;
        elapsedSeconds = 0;
    }

    /**
     * Counts an incoming ECG sample for recording progress.
     * Fires recordCallback.recordTime() every second and triggers
     * auto-stop when the recording duration is reached.
     */
    private void countSample() {
        if (!collecting.get()) {
            return;
        }
        totalSamples++;
        samplesInSecond++;
        // Same rule as in ecgDataListener: a second passes after sampleRate counted calls.
        if (samplesInSecond >= sampleRate) {
            samplesInSecond = 0;
            elapsedSeconds++;
            int recordTime = elapsedSeconds;

            if (recordCallback != null) {
                recordCallback.recordTime(recordTime);
            }

            boolean shouldFinish;
            switch (recordMode) {
                case RECORD_MODE_30:
                    shouldFinish = recordTime >= 30;
                    break;
                case RECORD_MODE_60:
                    shouldFinish = recordTime >= 60;
                    break;
                default:
                    shouldFinish = false;
                    break;
            }

            if (shouldFinish) {
                try {
                    finishRecord();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asynchronously registers a new user after validating user info.
     * Runs on a background thread via register().
     */
    void tryRegister(final UserInfo userInfo, final EcgOpenApiCallback.RegisterCallback registerCallback) {
        // Negative weight, age or height is refused before any state check.
        if (userInfo.weight < 0 || userInfo.age < 0 || userInfo.height < 0) {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_USER_INFO_ERROR);
            return;
        }
        if (!initialized) {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_OSDK_INIT_ERROR);
            return;
        }
        if (released.get()) {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_OSDK_INIT_ERROR);
            return;
        }
        if (!isNetworkAvailable()) {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_NO_NET);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                register(userInfo, registerCallback);
            }
        }, "register").start();
    }

    /**
     * Only null and "" count as empty; whitespace does not.
     */
    static boolean isEmptyString(String str) {
        if (str == null) {
            return true;
        }
        if (str.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Registers a new user with the ECG cloud server.
     * Validates user info fields, builds a registration request,
     * and sends it to the server.
     */
    final synchronized void register(UserInfo userInfo, EcgOpenApiCallback.RegisterCallback registerCallback) {
        if (!isNetworkAvailable()) {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_NO_NET);
            return;
        }
        String phone = userInfo.phone == null ? "" : userInfo.phone;
        phone = EscapeHelper.escape(phone);
        String regOrgCode = orgCode;
        boolean paramsOk = false;
        RegisterUserRequest registerRequest = new RegisterUserRequest();
        String regAppKey = this.appKey;
        String regAppId = this.appId;
        String nickName = userInfo.userName;
        String openId = userInfo.openId;
        String regAppName = this.appName;
        String realName = userInfo.realName;
        String regPackageName = this.packageName;
        if (EscapeHelper.isEmpty(nickName) || EscapeHelper.isEmpty(openId) || EscapeHelper.isEmpty(regAppKey) || EscapeHelper.isEmpty(regAppName) || EscapeHelper.isEmpty(regAppId) || EscapeHelper.isEmpty(regOrgCode) || EscapeHelper.isEmpty(regPackageName) || EscapeHelper.isEmpty(realName)) {
            paramsOk = false;
        } else {
            registerRequest.name = nickName;
            registerRequest.otherId = openId;
            registerRequest.appId = regAppKey;
            registerRequest.appName = regAppName;
            registerRequest.userOrgId = regAppId;
            registerRequest.userOrgName = regOrgCode;
            registerRequest.phone = phone;
            registerRequest.fullName = realName;
            registerRequest.appTypeName = regPackageName;
            paramsOk = true;
        }
        if (!paramsOk) {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_USER_INFO_EMPTY);
            return;
        }
        registerRequest.address = userInfo.addr;
        registerRequest.age = new StringBuilder().append(userInfo.age).toString();
        registerRequest.cardNo = userInfo.cid;
        registerRequest.sex = userInfo.sex == null ? "" : userInfo.sex.string;
        registerRequest.mail = userInfo.email;
        registerRequest.medicalType = userInfo.medicalHistory;
        // Each field is capped at the length shown; phone, for example, at 11 characters. The
        // exact counting rule is the one in EscapeHelper.isTooLong.
        boolean valid = !EscapeHelper.isTooLong(registerRequest.name, 50, true)
                && !EscapeHelper.isTooLong(registerRequest.otherId, 45, true)
                && !EscapeHelper.isTooLong(registerRequest.appName, 25, true)
                && !EscapeHelper.isTooLong(registerRequest.userOrgName, 25, true)
                && !EscapeHelper.isTooLong(registerRequest.address, 30, true)
                && !EscapeHelper.isTooLong(registerRequest.phone, 11, true)
                && !EscapeHelper.isTooLong(registerRequest.fullName, 20, true)
                && !EscapeHelper.isTooLong(registerRequest.cardNo, 19, true)
                && !EscapeHelper.isTooLong(registerRequest.medicalType, 10, true)
                && !EscapeHelper.isTooLong(registerRequest.mail, 50, true);
        if (valid) {
            // An empty phone or email is accepted. A non-empty one must pass its format check.
            if (EscapeHelper.isEmpty(registerRequest.phone) || EscapeHelper.isPhoneNumber(registerRequest.phone)) {
                if (!EscapeHelper.isEmpty(registerRequest.mail) && !EscapeHelper.isEmail(registerRequest.mail)) {
                    valid = false;
                }
            } else {
                valid = false;
            }
        }
        if (valid) {
            new StringBuilder().append("realRegisterUser---registerRequest:").append(registerRequest.toString());
            int versionCheck = checkServerApiVersion();
            if (versionCheck == -1) {
                registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.SYS_LOW_VERSION);
                return;
            } else if (versionCheck == 0) {
                registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_NO_RESPOND);
                return;
            } else {
                UserIdResponse registerResult = new UserIdResponse(new JsonValueReader());
                try {
                    httpSender.execute(registerRequest, registerResult);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                new StringBuilder().append("realRegisterUser---registerResult:").append(registerResult.toString());
                if (registerResult.getResponseCode() != 200) {
                    registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_NO_RESPOND);
                    return;
                }
                if (registerResult.isValid()) {
                    registerCallback.registerOk();
                    return;
                }
                EcgOpenApiCallback.REGISTER_FAIL_MSG failMsg = EcgOpenApiCallback.REGISTER_FAIL_MSG.SYS_0;
                // Codes not listed keep SYS_0. 1006 here means the user already exists.
                switch (registerResult.status) {
                    case UserIdResponse.CODE_ZERO:
                        failMsg = EcgOpenApiCallback.REGISTER_FAIL_MSG.SYS_0;
                        break;
                    case UserIdResponse.CODE_SDK_1:
                        failMsg = EcgOpenApiCallback.REGISTER_FAIL_MSG.SYS_APP_ID_ERROR;
                        break;
                    case UserIdResponse.CODE_SDK_6:
                        failMsg = EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_USER_EXIST;
                        break;
                }
                registerCallback.registerFailed(failMsg);
                return;
            }
        } else {
            registerCallback.registerFailed(EcgOpenApiCallback.REGISTER_FAIL_MSG.REGISTER_FAIL_USER_INFO_ERROR);
        }
    }

    /**
     * Checks whether the recording time has reached the configured target.
     *
     * @param recordTime the current recording duration in seconds
     * @return true if the recording should be stopped
     */
    private boolean isRecordTimeUp(int recordTime) {
        // Same target rule as countSample(): 30 or 60 seconds, and no target for any other mode.
        boolean shouldFinish = false;
        switch (recordMode) {
            case RECORD_MODE_30:
                shouldFinish = recordTime >= 30;
                break;
            case RECORD_MODE_60:
                shouldFinish = recordTime >= 60;
                break;
        }
        return shouldFinish;
    }

    /**
     * Informs the callback of the current recording duration and
     * triggers auto-stop when the target time is reached.
     *
     * @param recordTime the current recording duration in seconds
     */
    private void onRecordTime(int recordTime) {
        if (recordCallback != null) {
            recordCallback.recordTime(recordTime);
        }

        boolean shouldFinish;
        switch (recordMode) {
            case RECORD_MODE_30:
                shouldFinish = recordTime >= 30;
                break;
            case RECORD_MODE_60:
                shouldFinish = recordTime >= 60;
                break;
            default:
                shouldFinish = false;
                break;
        }

        if (shouldFinish) {
            try {
                finishRecord();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns whether a recording is currently in progress.
     */
    private boolean isRecording() {
        return recording.get();
    }

    /**
     * Creates a new ECG record item with the device serial
     * and returns the inserted item.
     *
     * @param createTime   the creation time in milliseconds
     * @param recordUserId the user identifier of the record
     * @return the inserted ECG item
     */
    private com.calnenex.database.RecordInfo buildRecordItem(long createTime, String recordUserId) {
        com.calnenex.database.RecordInfo item = new com.calnenex.database.RecordInfo();
        item.recordName = "0";
        item.startTime = DateUtils.formatMillis(new StringBuilder().append(createTime).toString());
        item.patientName = recordUserId;
        item.createdAt = "0";
        item.sourceType = "0";
        item.fileStatus = UploadManager.STATE_NEW;
        item.deviceCode = ecgDevice.getName();
        return database.saveRecord(item);
    }

    /**
     * Looks up a record by its id.
     *
     * @param recordRef the record id string
     * @param userId    the user identifier whose records to search
     * @return the matching item, or null if not found
     */
    final com.calnenex.database.RecordInfo findRecordItem(String recordRef, String userId) {
        if (EcgManager.isEmptyString(userId)) {
            return null;
        }
        ArrayList<com.calnenex.database.RecordInfo> ecgItems = database.findByUserId(userId);
        for (com.calnenex.database.RecordInfo item : ecgItems) {
            if (item.recordName.equals(recordRef)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Updates a stored record with the result of the report writer.
     *
     * @param userId the user identifier
     * @param result the report writer's result
     * @param state  the new record state
     * @return the updated ECG item, or null if not found
     */
    private com.calnenex.database.RecordInfo updateRecordItem(String userId, ReadState result, int state) {
        com.calnenex.database.RecordInfo record = findRecordItem(String.valueOf(result.lastTimestamp), userId);
        if (record == null) {
            return null;
        }
        record.startTime = DateUtils.formatMillis(String.valueOf(result.timeBase));
        record.createdAt = String.valueOf(result.frameCount);
        record.sourceType = String.valueOf(result.count);
        record.fileStatus = state;
        String filePath = result.label;
        // Drops the first 9 characters of filePath. A path shorter than 9 throws
        // StringIndexOutOfBoundsException.
        record.owner = filePath.substring(9, filePath.length());
        database.updateRecord(record);
        return record;
    }

    /**
     * Reports the statistics of a finished record on a background thread.
     */
    private void updateRecordStatistics(final EcgOpenApiCallback.RecordCallback recordCallback, final RecordInfo recordInfo) {
        final com.calnenex.database.RecordInfo currentRecord = findRecordItem(String.valueOf(recordInfo.timestamp), String.valueOf(recordInfo.startTime));
        final long refNum = recordInfo.timestamp;

        new Thread(new RecordSaveTask(this, currentRecord, recordCallback, refNum), "updateRecordStatistics").start();
    }

    /**
     * Returns whether the USB device is ready.
     */
    private boolean isDeviceReady() {
        return deviceReady.get();
    }

    /**
     * Returns the current ECG sample rate in Hz.
     */
    private int getSampleRate() {
        return sampleRate;
    }

    /**
     * Applies a new device configuration to the ECG engine
     * (resolution and sample rate).
     *
     * @param config the new device configuration
     */
    private void applyCollectConfig(DeviceConfig config) {
        DeviceConfig.applyToDefault(config);
        EcgProcessor stream = ecgEngine.session.processor;
        // The stream takes the config from DeviceConfig.getCurrent(), which was just set, while
        // bitUv and sampleRate come from the argument itself.
        stream.settings = DeviceConfig.getDefault();
        stream.analyzer.setSampleRate(stream.settings.sampleRate);
        stream.leadIndex = RecordFormats.codeForEcgType(stream.settings.ecgType);
        bitUv = config.unitTime;
        sampleRate = config.sampleRate;
        new StringBuilder("changeCollect--- bitUV=").append(bitUv).append(",ecgSample=").append(sampleRate);
    }

    /**
     * Handles USB plug in/out events by updating state
     * and notifying the application layer.
     *
     * @param status the USB plug status (1=plugged in, 2=plugged out)
     */
    private void onUsbPlugEvent(int status) {
        switch (status) {
            case 1:
                // Plug-in also clears deviceReady. Readiness comes only from a later 1003 message
                // with arg1 1.
                deviceReady.set(false);
                if (osdkCallback != null) {
                    osdkCallback.usbPlugIn();
                }
                break;
            case 2:
                if (osdkCallback != null) {
                    osdkCallback.usbPlugOut();
                }
                deviceReady.set(false);
                break;
        }
    }

    /**
     * Handles USB socket connection status changes.
     *
     * @param status the socket status (2=connected, 3 and 4=lost)
     */
    private void onUsbSocketEvent(int status) {
        switch (status) {
            case 2:
                if (osdkCallback != null) {
                    osdkCallback.usbSocketConnect();
                }
                break;
            case 3:
                handleUsbLost();
                break;
            case 4:
                handleUsbLostRetry();
                break;
        }
    }

    /**
     * Handles device-ready status changes.
     * Updates the deviceReady flag and notifies the callback.
     *
     * @param status    the device status (0=unavailable, 1=ready)
     * @param errorCode error code when status is unavailable
     */
    private void onDeviceReadyEvent(int status, int errorCode) {
        switch (status) {
            case 0:
                deviceReady.set(false);
                if (osdkCallback != null) {
                    osdkCallback.deviceNotReady(errorCode);
                }
                break;
            case 1:
                deviceReady.set(true);
                if (osdkCallback != null) {
                    // The reported rate is whatever sampleRate holds at this moment, so a 1004
                    // config message must arrive first for it to be current.
                    osdkCallback.deviceReady(sampleRate);
                }
                break;
        }
    }

    /**
     * Handles a USB socket loss.
     * Notifies the application and resets the engine.
     */
    private void handleUsbLost() {
        if (osdkCallback != null) {
            osdkCallback.usbSocketLost();
        }
        resetEngine();
    }

    /**
     * Handles a USB socket loss.
     * Notifies the application and resets the engine.
     */
    private void handleUsbLostRetry() {
        if (osdkCallback != null) {
            osdkCallback.usbSocketLost();
        }
        resetEngine();
    }

    /**
     * Handles a successful USB socket connection.
     * Notifies the application.
     */
    private void handleUsbConnect() {
        if (osdkCallback != null) {
            osdkCallback.usbSocketConnect();
        }
    }

    /**
     * Marks the device as not ready, stops the collection
     * and closes the ECG engine.
     */
    final void resetEngine() {
        deviceReady.set(false);
        try {
            stopCollect();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            ecgEngine.stopAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the gain to convert raw ADC values to physical units.
     *
     * @param samples raw ECG sample values in original ADC counts
     * @return the scaled values
     */
    private int[] scaleSamples(short[] samples) {
        int[] scaled = new int[samples.length];
        for (int i = 0; i < samples.length; i++) {
            scaled[i] = (int) (samples[i] * bitUv);
        }
        return scaled;
    }


    // ── Listener implementations ─────────────────────────────────────────────

    /**
     * No-op listener set on all listener slots of the engine's read session
     * in initialize() and init().
     */
    private ReadSession.ListenerSet osdkListeners = new ReadSession.ListenerSet() {
        @Override
        public void onReady() {
        }

        @Override
        public void onDismiss() {
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onIdle2() {
        }

        @Override
        public void onShort(short status) {
        }

        @Override
        public void onTick() {
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onBusy() {
        }

        @Override
        public void onIndex(int index) {
        }

        @Override
        public void onIntEvent(int progress) {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onIntValue(int value) {
        }

        @Override
        public void onSamples(short[] samples) {
        }

        @Override
        public void onTrigger() {
        }

        @Override
        public void onIdle() {
        }
    };

    /**
     * Record listener wired to the engine's record controller in initialize() and init().
     * onRecordBegin: notifies the callback and starts counting samples.
     * onRecordEnd: marks recording as finished, notifies the callback
     * and reports the statistics.
     */
    private RecordListener recordStateListener = new RecordListener() {
        @Override
        public void onFlush() {
        }

        @Override
        public void onRecordBegin(RecordInfo info) {
            if (recordCallback != null) {
                recordCallback.recordStart(String.valueOf(info.timestamp));
            }
            // Progress counting starts only when the writer reports the start, not when
            // startRecord() returns.
            collecting.set(true);
        }

        @Override
        public void onRecordEnd(RecordInfo info) {
            // recording is cleared here, and only here. Until the writer reports the end, a new
            // startRecord() is refused.
            recording.set(false);
            if (info == null) {
                if (recordCallback != null) {
                    recordCallback.recordEnd(null);
                    recordCallback.recordStatistics(null, 0, 0, 0);
                }
                return;
            }
            if (recordCallback != null) {
                recordCallback.recordEnd(String.valueOf(info.timestamp));
            }
            updateRecordStatistics(recordCallback, info);
        }

        @Override
        public void onSegmentOpened(ReadState result) {
            // State 11 is written for a partial result and 12 for the final result.
            // updateRecordItem() skips the update if the record id is not found for userId.
            updateRecordItem(userId, result, UploadManager.STATE_UPLOADING);
        }

        @Override
        public void onSegmentClosed(ReadState result) {
            updateRecordItem(userId, result, UploadManager.STATE_SAVED);
        }
    };

    /**
     * Made with the no-arg Handler constructor, so it runs on the Looper of the thread that
     * creates the manager.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what 1001 is the socket state, 1002 plug in/out, 1003 ready with arg2 as the
            // error code, and 1004 a DeviceConfig in obj. Unlisted arg1 values are ignored.
            switch (msg.what) {
                case EcgMeasurement.MSG_STATE:
                    switch (msg.arg1) {
                        case 2:
                            onUsbSocketEvent(2);
                            break;
                        case 3:
                            onUsbSocketEvent(3);
                            break;
                        case 4:
                            onUsbSocketEvent(4);
                            break;
                    }
                    break;
                case 1002:
                    switch (msg.arg1) {
                        case 1:
                            onUsbPlugEvent(1);
                            break;
                        case 2:
                            onUsbPlugEvent(2);
                            break;
                    }
                    break;
                case EcgMeasurement.MSG_DEVICE_INFO:
                    switch (msg.arg1) {
                        case 0:
                            onDeviceReadyEvent(0, msg.arg2);
                            break;
                        case 1:
                            onDeviceReadyEvent(1, msg.arg2);
                            break;
                    }
                    break;
                case 1004:
                    DeviceConfig deviceConfig = (DeviceConfig) msg.obj;
                    applyCollectConfig(deviceConfig);
                    break;
            }
        }
    };
}
