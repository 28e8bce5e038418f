/*
 * Keeps the driver device's settings in a single-row SQLite table inside device.db: server URLs,
 * fleet code, password setting and stored password, vehicle, phone and country, hardware address
 * and type, map token, last location and a region flag. Each writer fills a ContentValues with its
 * own columns and runs an update with no where clause, which touches every row. It inserts only
 * when that update changed nothing, so the first write of any kind creates the one row and later
 * writes fill in its other columns. Readers look only at the first row and fall back to a built-in
 * default or null when the table is empty or the value is missing. onUpgrade rebuilds the table
 * from createTableSql and keeps the data of every column that survives.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import com.mivitra.taxidriver.client.core.model.setting.Vehicle;
import com.mivitra.taxidriver.client.core.utils.Base64;

import java.util.ArrayList;
import java.util.List;

public class DeviceDB extends QUpDB {
    private static final String tableName = "device";
    private static final String databaseName = "device.db";
    /**
     * Passed to the superclass constructor along with device.db; onUpgrade below is the migration
     * that runs for a change of this value.
     */
    private static final int databaseVersion = 19;

    private static DeviceDB instance;

    private final String serverColumn = "server";
    private final String serverLocationColumn = "server_location";
    private final String serverImageColumn = "server_image";
    private final String remindedColumn = "remided";
    private final String appRvRmColumn = "app_rv_rm";
    private final String fleetIdColumn = "fleetId";
    private final String vehicleIdColumn = "vehicle_id";
    private final String vehicleTypeColumn = "vehicle_type";
    private final String plateNumberColumn = "plate_numer";
    private final String vehicleNumberColumn = "vehicle_numer";
    private final String phoneNumberColumn = "phone_number";
    private final String countryColumn = "country";
    private final String switchStatusColumn = "swStatus";
    private final String latColumn = "lat";
    private final String lngColumn = "lng";
    private final String hwAddressColumn = "hw_address";
    private final String hwTypeColumn = "hw_type";
    /**
     * Holds 1 when a password is required and -1 when it is not; readers treat 0 or no row as
     * "setting not received yet".
     */
    private final String passwordSettingColumn = "p_setting";
    private final String passwordColumn = "mk";
    private final String tokenMapProviderColumn = "tokenMapProvider";
    /**
     * Stored as 1 for true and -1 for false; isInChina reads only values above zero as true.
     */
    private final String isInChinaColumn = "isInChina";

    /**
     * Column definitions only, without the CREATE TABLE wrapper, so onCreate and onUpgrade can
     * share them. getExistingColumns parses this string by splitting on commas and taking the
     * first word of each piece, so every definition must start with its column name and contain no
     * comma of its own.
     */
    private String createTableSql = "server TEXT, server_image TEXT, lat DOUBLE, lng DOUBLE, remided INTEGER, app_rv_rm TEXT, plate_numer TEXT, vehicle_id TEXT, vehicle_type TEXT, fleetId TEXT, phone_number TEXT, country TEXT, hw_address TEXT, isInChina INTEGER, hw_type INTEGER, tokenMapProvider TEXT, p_setting INTEGER, swStatus INTEGER, mk TEXT,vehicle_numer TEXT,server_location TEXT";

    /**
     * Returns a fresh DeviceDB when none exists yet; the constructor stores itself in instance, so
     * later calls get that same object.
     */
    public static synchronized DeviceDB getInstance(Context context) {
        if (instance == null){
            return new DeviceDB(context);
        }
        return instance;
    }

    public DeviceDB(Context context) {
        super(context, databaseName, null, databaseVersion);
        // Every construction, including direct calls to this public constructor, replaces the
        // shared instance.
        instance = this;
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE " + tableName + "("+createTableSql+")");
    }

    // Recreates the table and copies over the columns that still exist in the new schema
    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){        
        // Read before the rename, so it lists the old table's columns that the new schema still
        // defines. For example, an old table with an extra column x and no server_location yields
        // every shared name except those two.
        List<String> existingColumns = getExistingColumns(db, tableName);
        String columnNames = TextUtils.join(", ", existingColumns);

        // Renaming instead of dropping keeps the old rows readable while the new table takes the
        // original name.
        db.execSQL("ALTER TABLE " + tableName +" RENAME TO "+tableName+"_backup");

        db.execSQL("CREATE TABLE "+tableName+"("+createTableSql+")");

        // Only the shared columns are copied; new columns stay empty in the copied row, and
        // readers then fall back to their defaults.
        db.execSQL("INSERT INTO "+tableName+"("+ columnNames + ") SELECT " +  columnNames +" FROM "+tableName+"_backup");
        db.execSQL("DROP TABLE " + tableName + "_backup");
    }

    // Columns of the existing table that are also part of the current schema
    private List<String> getExistingColumns(SQLiteDatabase db, String tableName) {
        List<String> existingColumns = new ArrayList<>();
        Cursor cursor = db.rawQuery("pragma table_info(" + tableName + ");", null);
        // Each piece reduces to a bare name, for example " mk TEXT" becomes "mk TEXT" after trim
        // and "mk" after the split on spaces.
        String[] columns = createTableSql.split(",");
        while (cursor.moveToNext()) {
            String columnName = cursor.getString(cursor.getColumnIndex("name"));
            for (String column : columns) {
                if (columnName.equals(column.trim().split(" ")[0])){
                    existingColumns.add(columnName);
                    break;
                }
            }
        }
        cursor.close();
        return existingColumns;
    }

    public void addLastKnowLocation(Location location){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(latColumn, location.getLatitude());
        value.put(lngColumn, location.getLongitude());

        // On an empty table the inserted row holds only lat and lng; every other column stays
        // empty until its own writer runs.
        int result = db.update(tableName, value, null, null);

        if (result == 0) {
            db.insert(tableName, null, value);
        }
    }

    public Location getLastKnowLocation(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select lat,lng from " + tableName, null);

        // A stored position of exactly 0,0 counts as no location and returns null, as does an
        // empty table.
        if (cursor.moveToFirst() && (cursor.getDouble(0) != 0 || cursor.getDouble(1) != 0)) {
            // The empty provider string marks a Location rebuilt from storage rather than reported
            // by a provider.
            Location location = new Location("");
            location.setLatitude(cursor.getDouble(0));
            location.setLongitude(cursor.getDouble(1));
            cursor.close();
            return location;
        }
        cursor.close();
        return null;
    }

    public String getServer(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + serverColumn + " from " + tableName, null);

        // The built-in default is returned when the table has no row or the stored server is
        // empty.
        String server = "https://dispatch.example:443";

        if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0)))
            server = cursor.getString(0);
        cursor.close();
        return server;
    }

    public String getServerLocation(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + serverLocationColumn + " from " + tableName, null);

            // Same fallback rule as getServer, with the location server default.
            String serverLocation = "https://maps.example:443";

            if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0)))
                serverLocation = cursor.getString(0);
        cursor.close();
        return serverLocation;
    }

    public String getImageUrl(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + serverImageColumn + " from " + tableName, null);

        // Falls back to the same default URL as getServer when no image URL was stored.
        String imageUrl = "https://dispatch.example:443";
        if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0)))
            imageUrl = cursor.getString(0);
        cursor.close();
        return imageUrl;
    }

    public void setAppUpdateReminded(){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(remindedColumn, 1);
        // The app version string stored here is what isUpdateAppReminded compares against, tying
        // the reminder to this exact value.
        value.put(appRvRmColumn, "4.6.1007");

        int result = db.update(tableName, value, null, null);

        if (result == 0) {
            // A newly created row is seeded with the default server, the same value getServer
            // would fall back to.
            value.put(serverColumn, "https://dispatch.example:443");
            db.insert(tableName, null, value);
        }

    }

    public boolean isUpdateAppReminded(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + remindedColumn + ", " + appRvRmColumn + " from " + tableName, null);

        boolean reminded = false;

        // True only when the flag is 1 and the stored string equals the constant written by
        // setAppUpdateReminded; any other stored string reads as not reminded.
        if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
            if(cursor.getString(1).equals("4.6.1007"))
                reminded = true;
        }
        cursor.close();

        return reminded;
    }

    public String getFleetId(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + fleetIdColumn + " from " + tableName, null);

        // The default fleet code is used when no row exists or the stored code is empty.
        String fleetId = "taxigroup";

        if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0)))
            fleetId = cursor.getString(0);
        cursor.close();
        return fleetId;
    }

    public boolean isPasswordRequire(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + passwordSettingColumn + " from " + tableName, null);

        boolean isRequire = false;

        if (cursor.moveToFirst()){
            // Only 1 counts as required; -1, 0 and an empty table all give false.
            if(cursor.getInt(0) > 0)
                isRequire = true;
        }
        cursor.close();

        return isRequire;
    }

    public boolean isGotPassSetting(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + fleetIdColumn + "," + passwordSettingColumn + " from " + tableName, null);

        // Because fleetId always ends up non-empty (stored or default), the check below depends
        // only on whether p_setting is non-zero. Both 1 and -1 return true, and 0 or no row
        // returns false.
        String fleetId = "taxigroup";
        boolean passwordSetting = false;

        if (cursor.moveToFirst()){
            if (!TextUtils.isEmpty(cursor.getString(0)))
                fleetId =  cursor.getString(0);

            if (cursor.getInt(1) != 0)
                passwordSetting =  true;
        }

        cursor.close();

        if (TextUtils.isEmpty(fleetId)||passwordSetting){
            return true;
        }else
            return false;
    }

    public int getSwitchStt(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + switchStatusColumn + " from " + tableName, null);

        // Returns the stored value unchanged; with no row it is 0.
        int status = 0;


        if (cursor.moveToFirst()){
            status = cursor.getInt(0);
        }
        cursor.close();
        return status;
    }

    public void addHwType(int hwType){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(hwTypeColumn, hwType);

        int result = db.update(tableName, value, null, null);

        if (result == 0) {
            db.insert(tableName, null, value);
        }

    }

    /**
     * Writes server, fleet code, switch status, password setting and location server in one
     * update. The password setting is encoded as 1 or -1, so isGotPassSetting reports it as
     * received afterwards.
     */
    public void addTestingInfo(String server,String fleetId,int status,boolean passSetting,String serverLocation){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(serverColumn, server);
        value.put(fleetIdColumn, fleetId);
        value.put(switchStatusColumn, status);
        value.put(passwordSettingColumn, passSetting?1:-1);
        value.put(serverLocationColumn, serverLocation);

        int result = db.update(tableName, value, null, null);
        if (result == 0) {
            db.insert(tableName, null, value);
        }
    }

    public void updateServer(String server){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(serverColumn, server);

        int result = db.update(tableName, value, null, null);
        if (result == 0) {
            db.insert(tableName, null, value);
        }
    }

    /**
     * Only the fleet code is updated on an existing row; a newly inserted row also gets the
     * default server.
     */
    public void addFleetCode(String fleetId){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(fleetIdColumn, fleetId);

        int result = db.update(tableName, value, null, null);
        if (result == 0) {
            value.put(serverColumn, "https://dispatch.example:443");
            db.insert(tableName, null, value);
        }

    }

    /**
     * Sets the fleet code and the 1/-1 password setting together, so one update covers both, and a
     * newly created row is seeded with the default server.
     */
    public void addFleetCodeAndPasswordSetting(String fleetId, boolean setting){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(fleetIdColumn, fleetId);
        value.put(passwordSettingColumn, setting?1:-1);

        int result = db.update(tableName, value, null, null);
        if (result == 0) {
            value.put(serverColumn, "https://dispatch.example:443");
            db.insert(tableName, null, value);
        }
    }

    /**
     * Returns null when the table is empty or no token was stored.
     */
    public synchronized String getTokenMap(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + tokenMapProviderColumn + " from " + tableName, null);
        String tokenMap = null;

        if (cursor.moveToFirst()){
            tokenMap = cursor.getString(0);
        }
        cursor.close();

        return tokenMap;
    }

    public String[] getTestingInfo(){
        SQLiteDatabase db = this.getReadableDatabase();

        // Each slot falls back separately: server, fleet code, location server. For example, a row
        // with only server set returns that server plus the default fleet code and the default
        // location server.
        String[] info = new String[]{"https://dispatch.example:443","taxigroup","https://maps.example:443"};

        Cursor cursor = db.rawQuery("select " + serverColumn + "," + fleetIdColumn + "," + serverLocationColumn + " from " + tableName, null);

        if (cursor.moveToFirst()){
            if (!TextUtils.isEmpty(cursor.getString(0)))
                info[0] = cursor.getString(0);

            if (!TextUtils.isEmpty(cursor.getString(1)))
                info[1] = cursor.getString(1);

            if (!TextUtils.isEmpty(cursor.getString(2)))
                info[2] = cursor.getString(2);
        }
        cursor.close();
        return  info;
    }

    public void addPhoneNumberAndCountry(String phoneNumber,String country,String password){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(phoneNumberColumn, phoneNumber);
        value.put(countryColumn, country);
        // The password is passed through Base64.encrypt before storing; getPass reverses this with
        // Base64.decrypt.
        value.put(passwordColumn, Base64.encrypt(password));

        int result = db.update(tableName, value, null, null);
        if (result == 0) {
            db.insert(tableName, null, value);
        }

    }

    public void editPassword(String newPassword){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(passwordColumn, Base64.encrypt(newPassword));

        int result = db.update(tableName, value, null, null);
        if (result == 0) {
            db.insert(tableName, null, value);
        }

    }

    public String getPass(){
        SQLiteDatabase db = this.getReadableDatabase();
        String password = null;
        Cursor cursor = db.rawQuery("select " + passwordColumn + " from " + tableName, null);

        // Null is returned when there is no row. A stored value is passed through Base64.decrypt,
        // the counterpart of the call in addPhoneNumberAndCountry and editPassword.
        if (cursor.moveToFirst())
            password = Base64.decrypt(cursor.getString(0));

        cursor.close();
        return password;
    }

    public void addHWAddress(String address){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(hwAddressColumn, address);

        int result = db.update(tableName, value, null, null);
        if (result == 0) {
            db.insert(tableName, null, value);
        }

    }

    public String getHWAddress(){
        SQLiteDatabase db = this.getReadableDatabase();
        String address = null;
        Cursor cursor = db.rawQuery("select " + hwAddressColumn + " from " + tableName, null);

        if (cursor.moveToFirst())
            address = cursor.getString(0);

        cursor.close();
        return address;
    }

    public boolean isHWPulsar(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + hwTypeColumn + " from " + tableName, null);

        boolean pulsar = false;
        if (cursor.moveToFirst()){
            // Any positive hw_type counts as true; getHwType returns the raw number instead.
            if(cursor.getInt(0) > 0)
                pulsar = true;
        }
        cursor.close();
        return pulsar;
    }

    public int getHwType(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + hwTypeColumn + " from " + tableName, null);

        int hwType = 0;
        if (cursor.moveToFirst()){
            hwType = cursor.getInt(0);
        }
        cursor.close();
        return hwType;
    }

    public void addVehicle(Vehicle vehicle){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(plateNumberColumn, vehicle.getPlateNumber());
        value.put(vehicleIdColumn, vehicle.getVehicleId());
        value.put(vehicleTypeColumn, vehicle.getType());
        // Writes the Vehicle's four fields into their columns; getVehicle reads them back in the
        // order the Vehicle constructor takes.
        value.put(vehicleNumberColumn, vehicle.getVhcId());

        int result = db.update(tableName, value, null, null);
        if (result == 0) {
            db.insert(tableName, null, value);
        }

    }

    public String[] getPhoneNumberAndCountry(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select " + phoneNumberColumn + ","  + countryColumn + " from " + tableName, null);
        // Stays null when no row exists; otherwise it holds two entries, either of which may be
        // null if never set.
        String[] info = null;

        if (cursor.moveToFirst()){
            info = new String[]{cursor.getString(0),cursor.getString(1)};
        }
        cursor.close();

        return info;
    }

    public Vehicle getVehicle(){
        SQLiteDatabase database = this.getReadableDatabase();

        Vehicle vehicle = null;
        Cursor cursor = database.rawQuery("select " + vehicleTypeColumn + "," + vehicleIdColumn + "," + plateNumberColumn + "," + vehicleNumberColumn + " from " + tableName, null);

        if (cursor.moveToFirst()){
            // The arguments follow the constructor's order: type, vehicle id, plate number, then
            // the vhc id stored in vehicle_numer.
            vehicle = new Vehicle(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3));
        }
        cursor.close();

        return vehicle;
    }

    public void addPasswordSetting(boolean isRequired){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        // Encoded as 1 or -1 so that 0 keeps meaning "never set" for isGotPassSetting.
        value.put(passwordSettingColumn, isRequired? 1:-1);

        int result = db.update(tableName, value, null, null);
        if (result == 0) {
            value.put(serverColumn, "https://dispatch.example:443");
            db.insert(tableName, null, value);
        }
    }

    public void addPasswordToggleSetting(){
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("select "+ passwordSettingColumn +" from " + tableName, null);

        // Flips 1 to -1 and -1 to 1. It does nothing when no row exists or the setting was never
        // received (0).
        if (cursor.moveToFirst() && cursor.getInt(0) != 0) {
            ContentValues value = new ContentValues();
            if(cursor.getInt(0) > 0)
                value.put(passwordSettingColumn, -1);
            else
                value.put(passwordSettingColumn, 1);

            db.update(tableName, value, null, null);
        }
        cursor.close();
    }

    public void addPasswordSettingAndImageUrl(String imageUrl,boolean isRequired,String tokenMap){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        // Stores the password setting, image URL and map token together; getImageUrl and
        // getTokenMap read the last two back.
        value.put(passwordSettingColumn, isRequired?1:-1);
        value.put(serverImageColumn, imageUrl);
        value.put(tokenMapProviderColumn, tokenMap);

        int result = db.update(tableName, value, null, null);

        if (result == 0) {
            value.put(serverColumn, "https://dispatch.example:443");
            db.insert(tableName, null, value);
        }

    }

    public void addMapToken(String tokenMap){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put(tokenMapProviderColumn, tokenMap);

        int result = db.update(tableName, value, null, null);
        if (result == 0) {
            db.insert(tableName, null, value);
        }

    }

    public void setIsInChina(boolean isInChina){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues value = new ContentValues();
        // Encoded as 1 or -1; the reader treats only positive values as true.
        value.put(isInChinaColumn, isInChina?1:-1);

        int result = db.update(tableName, value, null, null);

        if (result == 0) {
            value.put(serverColumn, "https://dispatch.example:443");
            db.insert(tableName, null, value);
        }
    }

    public boolean isInChina(){
        boolean result = false;
        // Any exception while opening or querying is printed and ignored, leaving the result at
        // false.
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("select " + isInChinaColumn + " from " + tableName, null);

            if (cursor.moveToFirst()){
                if(cursor.getInt(0) > 0)
                    result = true;
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
