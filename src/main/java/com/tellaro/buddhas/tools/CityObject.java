/*
 * Holds a city's id, name and sort key; hot-city entries carry an empty key.
 */
package com.tellaro.buddhas.tools;

public class CityObject {
    public int cid;
    public String name;
    public String firstChar;

    public CityObject(int cid, String name, String firstChar) {
        this.cid = cid;
        this.name = name;
        this.firstChar = firstChar;
    }
}
