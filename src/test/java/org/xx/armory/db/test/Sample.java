package org.xx.armory.db.test;

/**
 * A row of the table SAMPLES, as read by {@link SampleMapper}.
 */
public class Sample {
	private final Integer id;
	private final String name;

	public Sample(Integer id, String name) {
		this.id = id;
		this.name = name;
	}
}
