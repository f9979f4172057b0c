/*
 * Wraps one named MIDP record store. open must run before any other call, and each call catches
 * any exception, prints a message and stack trace, then carries on. Without open, store is null
 * and every call fails into that catch.
 */
package src;

import javax.microedition.rms.RecordStore;

public final class RmsStore {
    private RecordStore store;
    private String storeName;

    public RmsStore(String name) {
        storeName = name;
    }

    public final int getRecordCount() {
        int n = 0;
        try {
            // Gives 0 when the count cannot be read.
            n = store.getNumRecords();
        } catch (Exception e) {
            System.out.println("totalNumRMS ERROR");
            e.printStackTrace();
        }
        return n;
    }

    public final void addRecord(byte[] data) {        
        try {
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("addRMS ERROR");
            e.printStackTrace();
        }    
    }

    public final void setRecord(int recordId, byte[] data) {        
        try {
            // recordId must name an existing record, or the write fails silently.
            store.setRecord(recordId, data, 0, data.length);
        } catch (Exception e) {
            System.out.println("setRMS ERROR");
            e.printStackTrace();
        }    
    }

    public final byte[] getRecord(int recordId) {
        byte[] data = null;

        try {
            // Stays null when the record cannot be read, for example with an unknown id.
            data = store.getRecord(recordId);
        } catch (Exception e) {
            System.out.println("readRMS ERROR");
            e.printStackTrace();
        }

        return data;
    }

    public final void open() {
        try {
            // true creates the store when it does not exist yet.
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            System.out.println("addRMS ERROR");
            e.printStackTrace();
        }

    }

    public final void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("addRMS ERROR");
            e.printStackTrace();
        }

    }
}
