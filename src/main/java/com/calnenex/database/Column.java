/*
 * Describes one table column and turns it into the SQL fragment a CREATE TABLE statement needs:
 * the name, the SQLite type keyword taken from ColumnType, then optional constraints. The class
 * also holds the string constants used as column names, which both the schema in
 * DatabaseOpenHelper and the reads and writes in RecordDao look up, so the two stay in step only
 * through these values. The flags are package-visible and are set directly by the table code
 * rather than through the private setters.
 */
package com.calnenex.database;

public class Column {
    /**
     * Column类型
     */
    public enum ColumnType {
        INTEGER("integer"), //
        STRING("text"), //
        FLOAT("real"), //
        LONG("long");

        /**
         * Private to the enum, yet toSqlDefinition reads it directly, which Java allows because
         * the enum is nested inside Column.
         */
        private String sqlType;

        ColumnType(String sqlType) {
            this.sqlType = sqlType;
        }
    }

    private String name;// 列名称
    private ColumnType type;// 列类型
    private boolean notNull = true;// 非空，默认为true
    /**
     * Package-visible so the schema code can mark a column as key without a setter;
     * toSqlDefinition appends " primary key" when it is true.
     */
    boolean primaryKey = false;// 主键，默认为false

    /**
     * 输入列名称以及对应类型
     *
     * @param name 列名称
     * @param type 列类型
     */
    public Column(String name, ColumnType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * 转换为SQL语句中的列定义string
     *
     * @return SQL语句中的列定义string
     */
    public String toSqlDefinition() {
        // Builds the fragment by appending to name and type; for new Column(USER_ID, STRING) with
        // default flags the result is "userId text".
        String sql = name + " " + type.sqlType;
        if (!notNull) {
            sql += " not null";
        }
        // The key constraint is appended last so a subclass such as AutoIncrementColumn can add
        // autoincrement after it, giving SQLite's required order "primary key autoincrement".
        if (primaryKey) {
            sql += " primary key";
        }
        return sql;
    }

    /**
     * Name of the row id column; RecordDao reads it back as recordName and matches on it in every
     * _id=? update and delete.
     */
    public static final String ID_COLUMN = "_id";


    /**
     * Each constant from here through IS_FROM_SERVER is one column of the ecgRecord table built in
     * DatabaseOpenHelper; changing a value renames the column only in newly created databases,
     * while RecordDao starts using the new name everywhere.
     */
    public static final String DEVICE_ID = "deviceId";
    public static final String CREATE_RECORD_TIME = "createRecordTime";
    public static final String DURATION = "duration";
    public static final String USER_ID = "userId";
    public static final String SIZE = "size";
    public static final String SEND_STATUS = "sendStatus";
    public static final String SEND_TIME = "sendTime";
    public static final String SEND_REPLAY = "sendRepaly";
    public static final String FILE_UNIQUE_ID = "fileUniqueId";
    public static final String AVERAGE_HEART_RATE = "averageHeartRate";
    public static final String NORMAL_RANGE = "normalRange";
    public static final String SUSPECTED_RISK = "suspectedRisk";
    public static final String UPLOAD_TIME = "uploadTime";
    public static final String DATA_URL = "dataUrl";
    public static final String DATA_FILE_STATUS = "dataFileStatus";
    public static final String MD5 = "md5";
    public static final String SERVER_FILE_ID = "serverFileId";
    public static final String DIAGNOSE_ID = "diagnoseId";
    public static final String IS_FROM_SERVER = "isFromServer";

    /**
     * Several constants below repeat the value of another, e.g. NAME and ACCOUNT_NAME are both
     * "name", PATIENT_ID and ACCOUNT_PATIENT_ID both "patientId", so two constants can name the
     * same column string.
     */
    public static final String NAME = "name";
    public static final String ORG_ID = "orgId";
    public static final String PATIENT_ID = "patientId";
    public static final String PHONE = "phone";
    public static final String LAST_TIME = "lastTime";
    public static final String MEASURE_NUMBER = "measureNumber";
    public static final String AVATAR_ADDRESS = "avatarAddress";
    public static final String AGE = "age";
    public static final String SEX = "sex";
    public static final String HEART_DISEASE = "heartDisease";
    public static final String HIGH_BLOOD_PRESSURE = "highBloodPressure";
    public static final String DIABETES = "diabetes";
    public static final String OTHER_INFO = "otherInfo";
    public static final String IS_SERVICE = "isService";

    public static final String ACCOUNT_PATIENT_ID = "patientId";
    public static final String ACCOUNT_AGE = "age";
    public static final String ACCOUNT_SEX = "sex";
    public static final String ACCOUNT_AVATAR_ADDRESS = "avatarAddress";
    public static final String ACCOUNT_NAME = "name";
    public static final String ACCOUNT_ORG_NAME = "orgName";
    public static final String ACCOUNT_PHONE = "phone";
    public static final String ACCOUNT_ADDRESS = "address";
    public static final String ACCOUNT_CID = "cid";
    public static final String ACCOUNT_EMAIL = "email";
    public static final String ACCOUNT_USER_ID = "userId";

    public static final String PAYMENT_OPERATOR_ID = "operatorId";
    public static final String PAYMENT_TRANSACTION_TIME = "transactionTime";
    public static final String PAYMENT_ORDER_ID = "orderId";
    public static final String PAYMENT_BILLING_ID = "billingId";
    public static final String PAYMENT_AMOUNT = "amount";
    public static final String PAYMENT_BALANCE = "balance";
    public static final String PAYMENT_TRANSACTION_CERT = "transactionCert";
    public static final String PAYMENT_TRANSACTION_MSG = "transactionMsg";

    /**
     * The BILLING_ group shares values with the PAYMENT_ group for orderId, operatorId, amount,
     * balance, transactionMsg, transactionTime and billingId.
     */
    public static final String BILLING_ORDER_ID = "orderId";
    public static final String BILLING_USER_ID = "userId";
    public static final String BILLING_OPERATOR_ID = "operatorId";
    public static final String BILLING_AMOUNT = "amount";
    public static final String BILLING_BALANCE = "balance";
    public static final String BILLING_TRANSACTION_MSG = "transactionMsg";
    public static final String BILLING_TRANSACTION_TIME = "transactionTime";
    public static final String BILLING_TRANSACTION_ORG = "transactionOrg";
    public static final String BILLING_ACCOUNT_ID = "billingAccountId";
    public static final String BILLING_BILLING_ID = "billingId";
    public static final String BILLING_LOGIN_IP = "loginIp";

    public static final String DIAGNOSIS_BILLING_ID = "billingId";
    public static final String DIAGNOSIS_COM_FILE_NAME = "comFileName";
    public static final String DIAGNOSIS_CONDITION_DESCRIPTION = "conditionDescription";
    public static final String DIAGNOSIS_DATA_FILE_ID = "dataFileId";
    public static final String DIAGNOSIS_END_TIME = "dendTime";
    public static final String DIAGNOSIS_COST = "diagnosisCost";
    public static final String DIAGNOSIS_RECORD_ID = "diagnosisRecordId";
    public static final String DIAGNOSIS_STATUS = "diagnosisStatus";
    public static final String DIAGNOSIS_DOCTOR_ASSIST_ID = "doctorAssistId";
    public static final String DIAGNOSIS_DOCTOR_REPLY = "doctorReply";
    public static final String DIAGNOSIS_CONSULT_ID = "consultId";
    public static final String DIAGNOSIS_TERMINATION_REASON = "terminationReason";
    public static final String DIAGNOSIS_START_TIME = "startTime";
    public static final String DIAGNOSIS_USER_ID = "userId";
    public static final String DIAGNOSIS_USER_NAME = "userName";
    public static final String DIAGNOSIS_DOCTOR_ID = "doctorId";
    public static final String DIAGNOSIS_DOCTOR_NAME = "doctorName";

    /**
     * Returns this so calls can be chained; it only changes the flag read by toSqlDefinition.
     */
    private Column setNotNull(boolean notNull) {
        this.notNull = notNull;
        return this;
    }

    /**
     * Chainable like setNotNull; sets the same flag the schema code writes directly.
     */
    private Column setPrimaryKey() {
        this.primaryKey = true;
        return this;
    }

    private String getName() {
        return name;
    }


}
