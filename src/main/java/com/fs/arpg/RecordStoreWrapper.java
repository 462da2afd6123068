/*
 * Wraps an MIDP RecordStore so that records written by addRecord and setRecord are encoded by
 * encodeRecord and read back by decodeRecord, which checks and reverses that encoding. deriveKey
 * builds the key from system properties on first use and caches it in a static field shared by all
 * instances. Records therefore decode only where those properties have the same values. The other
 * methods pass straight through to the wrapped store; records reached through enumerate are still
 * encoded, so their IDs must go through decodeRecord.
 */
package com.fs.arpg;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Record store whose records are XOR-encoded with a device-bound key and followed by a 5-byte checksum.
public final class RecordStoreWrapper {
    private static byte[] imeiKey;
    /**
     * The wrapped store, which stays open until close is called.
     */
    private RecordStore store;

    private RecordStoreWrapper(final RecordStore recordStore) {
        this.store = recordStore;
    }

    // The store is always created if missing; the flag is not used.
    public static RecordStoreWrapper open(final String name, final boolean create) throws RecordStoreException {
        return new RecordStoreWrapper(RecordStore.openRecordStore(name, true));
    }

    private static RecordStoreWrapper openWithMode(final String name, final boolean create, final int authMode, final boolean writable) throws RecordStoreException {
        return new RecordStoreWrapper(RecordStore.openRecordStore(name, create, authMode, writable));
    }

    private static RecordStoreWrapper openVendor(final String name, final String vendorName, final String suiteName) throws RecordStoreException {
        return new RecordStoreWrapper(RecordStore.openRecordStore(name, vendorName, suiteName));
    }

    public final void close() throws RecordStoreException {
        this.store.closeRecordStore();
    }

    public static void delete(final String name) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    private void setMode(final int authMode, final boolean writable) throws RecordStoreException {
        this.store.setMode(authMode, writable);
    }

    private static String[] listStores() {
        return RecordStore.listRecordStores();
    }

    private String getName() throws RecordStoreException {
        return this.store.getName();
    }

    // Builds the key once from the platform name and any available IMEI properties.
    private static byte[] deriveKey() {
        if (RecordStoreWrapper.imeiKey != null) {
            return RecordStoreWrapper.imeiKey;
        }
        // Values that exist are concatenated in this order, and missing properties are skipped.
        final String[] propertyNames = {"Platform", "microedition.platform", "phone.imei", "com.nokia.imei", "com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei"};
        String ids = "";
        for (int i = 0; i < propertyNames.length; ++i) {
            final String property = System.getProperty(propertyNames[i]);
            if (property != null) {
                final StringBuffer sb = new StringBuffer();
                sb.append(ids);
                sb.append(property);
                ids = sb.toString();
            }
        }
        final byte[] key = {0, 0, 0, 0, 0, 0};
        final byte[] bytes = ids.getBytes();
        // Every byte is XORed into every key slot, so all six slots end up holding the same value,
        // the XOR of all the property bytes.
        for (int j = 0; j < bytes.length; ++j) {
            for (int k = 0; k < key.length; ++k) {
                key[k] ^= bytes[j];
            }
        }
        // Cached for the life of the class, so later calls return this same array.
        RecordStoreWrapper.imeiKey = key;
        return key;
    }

    private int getVersion() throws RecordStoreException {
        return this.store.getVersion();
    }

    public final int getRecordCount() throws RecordStoreException {
        return this.store.getNumRecords();
    }

    private int getSize() throws RecordStoreException {
        return this.store.getSize();
    }

    private int getSizeAvailable() throws RecordStoreException {
        return this.store.getSizeAvailable();
    }

    private long getLastModified() throws RecordStoreException {
        return this.store.getLastModified();
    }

    private void addListener(final RecordListener recordListener) {
        this.store.addRecordListener(recordListener);
    }

    private void removeListener(final RecordListener recordListener) {
        this.store.removeRecordListener(recordListener);
    }

    private int getNextRecordId() throws RecordStoreException {
        return this.store.getNextRecordID();
    }

    public final int addRecord(final byte[] data, final int offset, final int length) throws RecordStoreException {
        final byte[] encoded = encodeRecord(data, offset, length);
        return this.store.addRecord(encoded, 0, encoded.length);
    }

    private static byte[] encodeRecord(final byte[] data, final int offset, final int length) {
        // Record layout: length encoded bytes followed by 5 checksum bytes.
        final byte[] encoded = new byte[5 + length];
        System.arraycopy(data, offset, encoded, 0, length);
        final byte[] key = deriveKey();
        final byte[] checksum = {5, 2, 3, 4, 1};
        final int keyLength = key.length;
        for (int i = 0; i < length; ++i) {
            // Byte i is XORed with key[0] through key[i % 6] in turn; for example, byte 8 gets
            // key[0], key[1] and key[2]. XOR is its own inverse, so decodeRecord runs the same
            // loop to undo it.
            for (int j = 0; j <= i % keyLength; ++j) {
                encoded[i] ^= key[j];
            }
            // The checksum is taken over the encoded bytes and spread across 5 lanes by i % 5,
            // starting from the fixed seed {5, 2, 3, 4, 1}.
            checksum[i % 5] ^= encoded[i];
        }
        System.arraycopy(checksum, 0, encoded, length, 5);
        return encoded;
    }

    private void deleteRecord(final int recordId) throws RecordStoreException {
        this.store.deleteRecord(recordId);
    }

    private int getRecordPayloadSize(final int recordId) throws RecordStoreException {
        final int recordSize = this.store.getRecordSize(recordId);
        int payloadSize = recordSize;
        // A record of 5 bytes or fewer reports its full size.
        if (recordSize > 5) {
            payloadSize = recordSize - 5;
        }
        return payloadSize;
    }

    private int readRecordInto(final int recordId, final byte[] buffer, final int offset) throws RecordStoreException {
        final byte[] record = this.decodeRecord(recordId);
        int length = record.length;
        // Copies only as much as fits after offset and returns that count.
        if (offset + length > buffer.length) {
            length = buffer.length - offset;
        }
        System.arraycopy(record, 0, buffer, offset, length);
        return length;
    }

    // Returns null when the record is empty or its checksum does not match.
    public final byte[] decodeRecord(final int recordId) throws RecordStoreException {
        final byte[] record = this.store.getRecord(recordId);
        if (record == null) {
            return null;
        }
        final byte[] key = deriveKey();
        final byte[] checksum = {5, 2, 3, 4, 1};
        final int length = record.length;
        // Recomputes the checksum over the stored, still-encoded bytes, the same way encodeRecord
        // built it before appending it.
        for (int i = 0; i < length - 5; ++i) {
            checksum[i % 5] ^= record[i];
        }
        for (int j = 0; j < 5; ++j) {
            if (record[length - 5 + j] != checksum[j]) {
                return null;
            }
        }
        final int keyLength = key.length;
        // Reverses the encoding only after the checksum has matched.
        for (int k = 0; k < length - 5; ++k) {
            for (int l = 0; l <= k % keyLength; ++l) {
                record[k] ^= key[l];
            }
        }
        final byte[] data = new byte[length - 5];
        System.arraycopy(record, 0, data, 0, data.length);
        return data;
    }

    public final void setRecord(final int recordId, final byte[] data, final int offset, final int length) throws RecordStoreException {
        final byte[] encoded = encodeRecord(data, offset, length);
        this.store.setRecord(recordId, encoded, 0, encoded.length);
    }

    public final RecordEnumeration enumerate(final RecordFilter recordFilter, final RecordComparator recordComparator, final boolean keepUpdated) throws RecordStoreException {
        return this.store.enumerateRecords(recordFilter, recordComparator, keepUpdated);
    }
}
