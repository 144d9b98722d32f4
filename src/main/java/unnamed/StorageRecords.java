package unnamed;

/**
 * Records of the encrypted SENSE storage.
 */
public class StorageRecords {

	/**
	 * Index record of one path: the name of its stored file in the files directory and the key and
	 * IV its content is encrypted with. A record without storage name is a directory.
	 */
	public static class FileRecord {

		private final String storageName;
		private final byte[] key;
		private final byte[] iv;

		public FileRecord(String storageName, byte[] key, byte[] iv) {
			this.storageName = storageName;
			this.key = key;
			this.iv = iv;
		}

		public String getStorageName() {
			return storageName;
		}

		public byte[] getKey() {
			return key;
		}

		public byte[] getIv() {
			return iv;
		}
	}
}
