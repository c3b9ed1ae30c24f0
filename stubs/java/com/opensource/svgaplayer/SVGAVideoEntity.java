// Stand-in for a parsed SVGA animation (com.opensource.svgaplayer.SVGAVideoEntity): the file's bytes;
// the SVGA renderer is not rebuilt.
package com.opensource.svgaplayer;

public class SVGAVideoEntity {
    final byte[] data;

    SVGAVideoEntity(byte[] data) {
        this.data = data;
    }
}
