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
    private int mode;
    private RecordStore store;
    private String storeName;

    public SaveData() {
        this.values = new int[13];
        this.values[0] = 1;
        this.values[3] = 1;
        this.values[6] = 1;
        this.mode = 0;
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
            if (this.store.getNumRecords() == 0) {
                PacketBuilder pb = new PacketBuilder();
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
        closeStore();
    }

    private void openStore() {
        try {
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

    // Mode 3 uses slots 9-11 and keeps the highest first value in slot 12.
    public final void setTriple(int a, int b, int c) {
        if (this.mode == 3) {
            if (a > this.values[12]) {
                this.values[12] = a;
            }
            this.values[9] = a;
            this.values[10] = b;
            this.values[11] = c;
            return;
        }
        int offset = this.mode * 3;
        this.values[offset] = a;
        this.values[offset + 1] = b;
        this.values[offset + 2] = c;
    }

    public final void selectSlot(int mode) {
        this.mode = mode;
    }

    public final int[] getTriple() {
        int offset = this.mode * 3;
        int[] result = new int[3];
        result[0] = this.values[offset];
        result[1] = this.values[offset + 1];
        result[2] = this.values[offset + 2];
        return result;
    }
}
