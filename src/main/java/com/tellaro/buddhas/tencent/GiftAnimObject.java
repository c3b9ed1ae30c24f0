/*
 * Holds one gift animation entry (identifier, gift id, flash name, animType starting at 0), where
 * two entries count as equal whenever their giftId values match.
 */
package com.tellaro.buddhas.tencent;

public class GiftAnimObject {
    public String identifier;
    public int giftId;
    public String flashName;
    public int animType;

    public GiftAnimObject(String _id, int _giftid, String _flashname) {
        identifier = _id;
        giftId = _giftid;
        flashName = _flashname;
        animType = 0;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof GiftAnimObject) {
            GiftAnimObject temp = (GiftAnimObject) object;
            return this.giftId == temp.giftId;
        }
        // Any other kind of object falls back to Object's identity comparison.
        return super.equals(object);
    }
}
