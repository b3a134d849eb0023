/*
 * Persists thirteen progress integers in a single record of a device record store. The constructor
 * opens the store, either seeds it with the defaults or reads record 1 back, then closes it. save
 * encodes the same array the same way and overwrites record 1, reopening the store if needed and
 * closing it afterwards. Slots 0 to 2 use three values each, slot 3 uses values 9 to 11 plus value
 * 12, and selectSlot picks which slot setProgress and getProgress address.
 */
package com.client.siege;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.PacketBuilder;
import unnamed.PacketReader;

public final class SaveData {
    int[] values;
    /**
     * Must be 0 to 3: slot 4 would give offset 12 and run past the 13 values.
     */
    private int slot;
    private RecordStore store;
    private String storeName;

    public SaveData() {
        this.values = new int[13];
        // Slots 0, 1 and 2 start with a first value of 1; slot 3 and value 12 start at 0.
        this.values[0] = 1;
        this.values[3] = 1;
        this.values[6] = 1;
        this.slot = 0;
        this.store = null;
        this.storeName = "";
        this.storeName = "siege_abcd_1234_wmapay";
        openStore();
        load();
        closeStore();
    }

    // Writes the defaults on first run, otherwise reads the saved values from record 1.
    private void load() {
        if (this.store == null) {
            return;
        }
        try {
            // An empty store gets the defaults as its first record. Record IDs start at 1, which
            // is why later reads and writes use ID 1.
            if (this.store.getNumRecords() == 0) {
                PacketBuilder pb = new PacketBuilder();
                // Load and save set the same flat value and write the ints in array order, so
                // readInt can restore them index by index.
                pb.flat = 9992;
                for (int i = 0; i < this.values.length; i++) {
                    pb.writeInt(this.values[i]);
                }
                byte[] data = pb.buildPacket();
                this.store.addRecord(data, 0, data.length);
                return;
            }
            byte[] b = this.store.getRecord(1);
            PacketReader reader = new PacketReader();
            reader.readPacket(new ByteArrayInputStream(b));
            for (int i2 = 0; i2 < this.values.length; i2++) {
                this.values[i2] = reader.readInt();
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e2) {
            e2.printStackTrace();
        } catch (RecordStoreException e3) {
            e3.printStackTrace();
        }
    }

    public final void save() {
        PacketBuilder pb = new PacketBuilder();
        pb.flat = 9992;
        for (int i = 0; i < this.values.length; i++) {
            pb.writeInt(this.values[i]);
        }
        byte[] data = pb.buildPacket();
        try {
            if (this.store == null) {
                // The constructor leaves the store closed, so a save normally reopens it here; if
                // opening fails, the save is skipped.
                openStore();
            }
            if (this.store == null) {
                return;
            }
            this.store.setRecord(1, data, 0, data.length);
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e2) {
            e2.printStackTrace();
        } catch (RecordStoreFullException e3) {
            e3.printStackTrace();
        } catch (RecordStoreException e4) {
            e4.printStackTrace();
        }
        // Closing after each save keeps the store closed between writes.
        closeStore();
    }

    private void openStore() {
        try {
            // The store is created if it does not exist. On failure, store stays null, and load
            // and save treat that as no storage.
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e2) {
            e2.printStackTrace();
        } catch (RecordStoreException e3) {
            e3.printStackTrace();
        }
    }

    private void closeStore() {
        if (this.store == null) {
            return;
        }
        try {
            this.store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        this.store = null;
    }

    // Slot 3 uses values 9-11 and keeps the highest phase in value 12.
    public final void setProgress(int phase, int step, int stepRow) {
        if (this.slot == 3) {
            // For example, setting phase 5 and then phase 3 in slot 3 leaves value 12 at 5 and
            // value 9 at 3.
            if (phase > this.values[12]) {
                this.values[12] = phase;
            }
            this.values[9] = phase;
            this.values[10] = step;
            this.values[11] = stepRow;
            return;
        }
        int offset = this.slot * 3;
        this.values[offset] = phase;
        this.values[offset + 1] = step;
        this.values[offset + 2] = stepRow;
    }

    public final void selectSlot(int slot) {
        this.slot = slot;
    }

    public final int[] getProgress() {
        // Slot 2 reads values 6 to 8, and slot 3 reads 9 to 11 rather than the best phase in value
        // 12. The caller gets a new three-element array.
        int offset = this.slot * 3;
        int[] result = new int[3];
        result[0] = this.values[offset];
        result[1] = this.values[offset + 1];
        result[2] = this.values[offset + 2];
        return result;
    }
}
