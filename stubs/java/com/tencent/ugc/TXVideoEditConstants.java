// Stand-in for the Tencent UGC editor constants (com.tencent.ugc.TXVideoEditConstants): the result
// type of the generate listener.
package com.tencent.ugc;

public class TXVideoEditConstants {
    public static final class TXGenerateResult {
    }
}
