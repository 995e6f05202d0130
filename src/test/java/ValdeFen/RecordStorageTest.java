/*
 * Saves two keys twice through RecordStorage in a fresh emulator and reads them back with a new
 * instance.
 */
package ValdeFen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordStorageTest {

	@Test
	public void aSavedValueIsReadBackByANewInstanceAndAnEmptyStoreCountsZero() throws Exception {
		Host.start();
		RecordStorage storage = new RecordStorage("test");
		assertEquals(0, storage.getRecordCount());
		storage.put("langue", "1");
		storage.put("son", "0");
		storage.save();
		storage.put("langue", "0");
		storage.save();
		RecordStorage reread = new RecordStorage("test");
		assertEquals("0", reread.get("langue"));
		assertEquals("0", reread.get("son"));
		// The second save overwrote the records by id instead of adding more.
		assertEquals(2, reread.getRecordCount());
	}
}
