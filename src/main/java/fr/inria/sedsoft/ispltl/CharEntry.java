/*
 * Bucket node of CharTable's chained hash table, linked through next.
 */
package fr.inria.sedsoft.ispltl;

final class CharEntry {
	public int key;
	public int value;
	public CharEntry next;
	
	public CharEntry(int key, int value) {
		this.key = key;
		this.value = value;
	}
}
