package com.tellaro.buddhas.dialog;

/**
 *   法脉传承选项
 */
public class InheritObject {

	/**
	 * selected is 1 when the item is chosen and 0 otherwise.
	 */
	public int id = 0;

	public String title = "";

	public int selected = 0;

	public InheritObject(int id, String title, int selected) {
		super();
		this.id = id;
		this.title = title;
		this.selected = selected;
	}
}
