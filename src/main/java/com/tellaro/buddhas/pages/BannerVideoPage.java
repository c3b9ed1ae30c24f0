package com.tellaro.buddhas.pages;

/**
 * The video of a temple banner or of an offering's dedication proof. It is started with the same
 * "video_url" and "video_cover_url" extras as SimpleVideoPage and plays them the same way.
 */
public class BannerVideoPage extends SimpleVideoPage {
}
