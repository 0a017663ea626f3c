/*
 * Holds a res element's attributes as raw strings, each null until set; fixedSize and
 * fixedDuration have no matching ResourceAttribute constant.
 */
package com.torvato.lib.xml.vo;

public class ResourceData {
	public String size                   = null;
	public String fixedSize              = null;
	public String duration                = null;
	public String fixedDuration           = null;
	public String bitrate                 = null;
	public String sampleFrequency         = null;
	public String bitsPerSample           = null;
	public String nrAudioChannels         = null;
	public String resolution              = null;
	public String colorDepth              = null;
	public String protocolInfo            = null;
	public String protection              = null;
	public String importUri               = null;
}
