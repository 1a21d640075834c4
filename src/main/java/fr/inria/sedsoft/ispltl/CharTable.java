/*
 * Small int-to-int hash map with 128 chained buckets indexed by key % 128.
 */
package fr.inria.sedsoft.ispltl;

final class CharTable {
	
private CharEntry[] table;
	
	public CharTable() {
		this.table = new CharEntry[128];
	}
	
	public final void put(int key, int value) {
		CharEntry entry = new CharEntry(key, value);
		int index = key % this.table.length;
		// New entries go to the front of their bucket, so a repeated key's latest value wins.
		entry.next = this.table[index];
		this.table[index] = entry;
	}
	
	public final int get(int key) {
		CharEntry entry = this.table[key % this.table.length];
		
		while (entry != null && entry.key != key)
			entry = entry.next;
		
		// A missing key yields 0, which ByteSource treats as no start state.
		return entry == null ? 0 : entry.value;
	}
}
