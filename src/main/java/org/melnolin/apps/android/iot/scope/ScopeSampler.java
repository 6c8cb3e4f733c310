/*
 * Keeps the latest numeric values of a Variable in a fixed-size ring buffer of reusable Sample
 * objects, with an x value for each. addSample overwrites the oldest slot once the buffer is full.
 * is_updated is raised by writes and by clear, and lowered by getSamples. reinit and clear reset
 * the buffer and refill it with NaN placeholders.
 */
package org.melnolin.apps.android.iot.scope;

import java.io.Serializable;

import org.melnolin.sn.protocol.message.Variable;

public class ScopeSampler {

	private int sample_size = 1000;
	private Sample[] samples;
	protected boolean is_updated = false;
	private float x_step = 1;
	/**
	 * start_inx is the oldest stored slot and sample_inx the next slot to write; size counts
	 * stored samples up to the array length.
	 */
	public int start_inx = 0;
	public int sample_inx = 0;
	private int size = 100;
	private String name = " ";
	private String unit = null;
	private ScopeSampler xSampler = null;

	public ScopeSampler(int sample_size) {
		reinit(sample_size);
	}

	public ScopeSampler(int sample_size, String base_name) {
		reinit(sample_size);
		setName(base_name);
	}

	public void reinit(int sample_size) {
		synchronized (this) {
			// A non-positive size keeps the previous capacity.
			if (sample_size > 0)
				this.sample_size = sample_size;
			samples = new Sample[this.sample_size];
			clear();
		}

	}
	
	public int getSampleSize() {
		return this.sample_size;
	}

	public void addSample(Variable var, Number x) {
		if(var == null) return;
		
		Serializable value = var.getValue();
		
		// List-valued variables are stored by their raw list index, not their displayed value.
		if(var.getListValues() != null) value = var.getListRawInx();
		
		// Hex values are parsed from a base-16 string; if parsing fails, the unparsed value is
		// kept, and it is only stored if it is a Number.
		if(var.getHexMode() > 0) {
			try {
				value = Integer.parseInt((String)value, 16);
			} catch(NumberFormatException n) {
				value = var.getValue();
			}
		}
		
		// Values that are not numbers are dropped without changing any index.
		if(value instanceof Number) {
			Sample sample = samples[sample_inx];
			sample.y = (Number) value;
			sample.x = x;
			sample.t = var.getTimestamp();
			sample.a_y = var.getAccuracy();
			sample.p_y = var.getPrecision();
			is_updated = true;
			// With a capacity of 3, the fourth add writes slot 0, leaves sample_inx 1, and moves
			// start_inx to 1 because size is already 3.
			sample_inx = ((sample_inx + 1) % samples.length);
			if (size >= samples.length)
				start_inx = (start_inx + 1) % samples.length;
			else
				size++;
		}
	}

	public void addSample(Variable var) {
			// The variable's timestamp serves as the x value.
			if(var != null) addSample(var, (Long)var.getTimestamp());
	}

	public void clear() {
		is_updated = false;
		sample_inx = 0;
		start_inx = 0;
		size = 0;
		initSamples();
		is_updated = true;
	}

	public Sample[] getSamples() {
		// Returns the live array in slot order, not in order starting from start_inx.
		is_updated = false;
		return samples;
	}
		
	public Sample getLatestSample() {
		if(size > 0) {
			int inx = sample_inx;
			// When sample_inx has wrapped to 0, the newest sample is in the last slot.
			if(inx == 0) inx = samples.length;
			inx--;
			return samples[inx];
		}
		return null;
	}
	
	public Number getLatestValue() {
		Sample sample = getLatestSample();
		// An empty buffer yields NaN instead of null.
		return (sample != null ? sample.y : Double.NaN);
	}
	
	public void setXSampler(ScopeSampler xSampler) {
		this.xSampler = xSampler;
	}
	
	public ScopeSampler getXSampler() {
		return xSampler;
	}

	public int getSampleIndex() {
		return sample_inx;
	}

	public int getTotalSize() {
		return size;
	}
	
	public boolean isUpdated() {
		return is_updated;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if(name != null) this.name = name;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
		is_updated = true;
	}
	
	public String getUnit() {
		return unit;
	}
	
	private synchronized void initSamples() {
		for (int i = 0; i < samples.length; i++) {
			samples[i] = new Sample(Float.NaN, Float.NaN, 0);
		}
	}
}
