package ValdeFen;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Key/value settings kept in an RMS record store, one "key=value" record a key. The values are
 * read when the object is created; put only changes them in memory until save writes them back.
 */
public final class RecordStorage {

	private String name;

	private Hashtable values = new Hashtable();

	// Record id of each key already in the store.
	private Hashtable recordIds = new Hashtable();

	public RecordStorage(String name) {
		this.name = name;
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				while (records.hasNextElement()) {
					int id = records.nextRecordId();
					String record = new String(store.getRecord(id));
					String key = record.substring(0, record.indexOf('='));
					this.values.put(key, record.substring(record.indexOf('=') + 1));
					this.recordIds.put(key, new Integer(id));
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public final void put(String key, String value) {
		this.values.put(key, value);
	}

	public final String get(String key) {
		return (String) this.values.get(key);
	}

	public final void save() throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(this.name, true);
		try {
			for (Enumeration keys = this.values.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				byte[] record = (key + "=" + this.values.get(key)).getBytes();
				Integer id = (Integer) this.recordIds.get(key);
				if (id == null) {
					this.recordIds.put(key, new Integer(store.addRecord(record, 0, record.length)));
				} else {
					store.setRecord(id.intValue(), record, 0, record.length);
				}
			}
		} finally {
			store.closeRecordStore();
		}
	}

	public final int getRecordCount() throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(this.name, true);
		try {
			return store.getNumRecords();
		} finally {
			store.closeRecordStore();
		}
	}
}
