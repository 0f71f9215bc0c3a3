/*
 * Holds a named, described integer value and keeps its starting value so isChanged can report
 * edits.
 */
package jp.valsadex.app.gardendiary;

class ListItem {
	ListItem(String name, String desc, int value){
		this.name = name;
		this.description = desc;
		this.value = value;
		this.originalValue = value;
	}
	boolean isChanged(){
		return value != originalValue;
	}
	String name;
	String description;
	int value;
	int originalValue;
}
