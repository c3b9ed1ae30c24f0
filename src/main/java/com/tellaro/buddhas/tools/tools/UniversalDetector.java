package com.tellaro.buddhas.tools.tools;

import com.tellaro.buddhas.tools.ASCharsetListener;

import org.mozilla.universalchardet.CharsetListener;

/**
 * Charset detection for books: hands the bytes on to juniversalchardet's detector. The listener,
 * when given, hears the charset as soon as it is known.
 */
public class UniversalDetector {

    private final org.mozilla.universalchardet.UniversalDetector detector;

    public UniversalDetector(final ASCharsetListener listener) {
        detector = new org.mozilla.universalchardet.UniversalDetector(listener == null ? null : new CharsetListener() {
            @Override
            public void report(String charset) {
                listener.report(charset);
            }
        });
    }

    public void handleData(byte[] buf, int offset, int length) {
        detector.handleData(buf, offset, length);
    }

    public void dataEnd() {
        detector.dataEnd();
    }

    /**
     * null when the data gave no answer.
     */
    public String getDetectedCharset() {
        return detector.getDetectedCharset();
    }
}
