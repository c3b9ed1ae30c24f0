/*
 * Plain holder for one selectable option: id, display text, optional price, and a selection flag
 * that every constructor starts at false.
 */
package com.tellaro.buddhas.dialog;

/**
 *   选择数据对象
 */
public class SelectObject {

	public int id=0;
	
	public String content="";
	
	public int price=0;
	
	public boolean isSelect=false;
		
	public SelectObject(int id, String content,int price) {
		super();
		this.id = id;
		this.content = content;
		this.price=price;
		this.isSelect = false;
	}
	
	/**
	 * price keeps its default of 0.
	 */
	public SelectObject(int id, String content) {
		super();
		this.id = id;
		this.content = content;
		this.isSelect = false;
	}	
}
