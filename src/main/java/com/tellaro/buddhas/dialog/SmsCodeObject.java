/*
 * Mutable holder of a name, a code and an isSelect flag; every constructor starts isSelect false.
 */
package com.tellaro.buddhas.dialog;

public class SmsCodeObject {

	public String name="";
	public String code="";
	public boolean isSelect=false;
	
	public SmsCodeObject(){
		
	}

	/**
	 * 初始化
	 * @param name
	 * @param code
	 */
	public SmsCodeObject(String name, String code){
		this.name=name;
		this.code=code;
		this.isSelect=false;
	}
	
}
