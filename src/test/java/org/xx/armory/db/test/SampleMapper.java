/*
 * Maps a row's first column to an integer id and its second column to a string, producing a
 * Sample.
 */
package org.xx.armory.db.test;

import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;

public class SampleMapper implements Mapper<Sample> {

	@Override
	public Sample execute(DbRow row) {
		return new Sample(row.getInteger(0), row.getString(1));
	}

}
