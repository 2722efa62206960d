/*
 * Gives key-based reads and writes on four tables of the local database (postResult,
 * accRreference, webData, advicePictures) by passing table names, column pairs and values to the
 * shared ScheduleDao. Every read passes the key column first, the value column second, and the key
 * itself to queryColumn. Every write passes the two columns and the two matching values, in the
 * same order, to replaceValues.
 */
package com.lanmenix.utility;

import android.content.Context;

public class LocalDataStore {

    private LocalDataStore(){
    }

    public static LocalDataStore getInstance(){
        return Holder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE when Holder is first touched, which is the first
     * getInstance call, with no explicit locking.
     */
    private static class Holder{
        private static LocalDataStore INSTANCE = new LocalDataStore();
    }

    /**
     * Only closes the database through ScheduleDao; no rows are deleted here.
     */
    public void clearAll(){
        ScheduleDao dbhelper = ScheduleDao.getInstance();
        dbhelper.closeDatabase();
    }

    /**
     * Package-private like the other postResult, accRreference and webData methods, so only code
     * in com.lanmenix.utility can call them. saveAdvicePicture alone is public.
     */
    String getPostResult(Context context, String address) {
        String[] fields = new String[2];
        fields[0] = "address";
        fields[1] = "xml";

        ScheduleDao dbhelper = ScheduleDao.getInstance();
        return dbhelper.queryColumn(context, "postResult",  fields, address);
    }

    String getRefValue(Context context, String key){
        String[] fields = new String[2];
        fields[0] = "key";
        fields[1] = "value";

        ScheduleDao dbhelper = ScheduleDao.getInstance();
        return dbhelper.queryColumn(context, "accRreference",  fields, key);
    }

    String getWebData(Context context, String key){
        String[] fields = new String[2];
        fields[0] = "key";
        fields[1] = "value";

        ScheduleDao dbhelper = ScheduleDao.getInstance();
        return dbhelper.queryColumn(context, "webData",  fields, key);
    }

    public void saveAdvicePicture(Context context, String newsNum, String pic){
        ScheduleDao dbhelper = ScheduleDao.getInstance();

        String[] fields = new String[2];
        fields[0] = "NewsNum";
        fields[1] = "Pic";
        dbhelper.replaceValues(context, "advicePictures", fields, new String[]{newsNum, pic});

    }

    void savePostResult(Context context, String address, String xml){
        ScheduleDao dbhelper = ScheduleDao.getInstance();

        String[] fields = new String[2];
        fields[0] = "address";
        fields[1] = "xml";
        dbhelper.replaceValues(context, "postResult", fields, new String[]{address, xml});
    }

    void saveAccReference(Context context, String key, String value){
        ScheduleDao dbhelper = ScheduleDao.getInstance();

        String[] fields = new String[2];
        fields[0] = "key";
        fields[1] = "value";
        dbhelper.replaceValues(context, "accRreference", fields, new String[]{key, value});
    }

    void saveWebData(Context context, String key, String value){
        ScheduleDao dbhelper = ScheduleDao.getInstance();

        String[] fields = new String[2];
        fields[0] = "key";
        fields[1] = "value";
        dbhelper.replaceValues(context, "webData", fields, new String[]{key, value});
    }
}
