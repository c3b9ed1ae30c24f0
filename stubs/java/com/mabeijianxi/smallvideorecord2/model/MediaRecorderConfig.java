// Stand-in for the small-video recorder config (com.mabeijianxi.smallvideorecord2.model.MediaRecorderConfig):
// passed in an Intent, so it is Serializable.
package com.mabeijianxi.smallvideorecord2.model;

import java.io.Serializable;

public class MediaRecorderConfig implements Serializable {
}
