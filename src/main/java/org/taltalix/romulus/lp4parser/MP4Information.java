/*
 * Result holder: video and audio codec codes, duration in seconds, bitrate as LightMP4Parser
 * computes it, and video width and height in pixels. The no-argument form leaves codecs null and
 * numbers 0.
 */
package org.taltalix.romulus.lp4parser;

public class MP4Information
{
    public String codec_v;
    public String codec_a;
    public int duration;
    public int bitrate;
    public int width;
    public int height;

    public MP4Information() {}

    public MP4Information(String codec_v,
                          String codec_a,
                          int duration,
                          int bitrate,
                          int width,
                          int height) {
        this.codec_v = codec_v;
        this.codec_a = codec_a;
        this.duration = duration;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }
}
