/*
 * Keeps one string in the record store named acc, creating the store when missing. save replaces
 * the newest record with the UTF-encoded text and load decodes it, each call opening and closing
 * the store. The text field holds the last string saved or loaded and is what load returns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class AccountStore {

	RecordStore store;
	String text;

	public AccountStore() {
		store = null;
	}

	public void save(String t) {
		text = t;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			store = RecordStore.openRecordStore("acc", true);

			// The newest record has ID getNextRecordID() minus 1, and deleting it before adding
			// keeps one record in use.
			if (store.getNumRecords() > 0) {
				store.deleteRecord(store.getNextRecordID() - 1);
			}

			dos.writeUTF(text);
			byte[] recData = baos.toByteArray();
			store.addRecord(recData, 0, recData.length);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				store.closeRecordStore();
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String load() {
		try {
			store = RecordStore.openRecordStore("acc", true);

			if (store.getNumRecords() > 0) {

				try {
					// Reads the same newest ID that save writes; if that ID is gone the catch
					// leaves text at its previous value.
					byte[] recData = store.getRecord(store.getNextRecordID() - 1);
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(recData));
					text = dis.readUTF();
				} catch (InvalidRecordIDException e) {
					// nothing found
				}
			} else {
				text = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return text;
	}
}
