/*
 * Checks that RpcWriters.toContentRange turns a chunk of file content into a range whose start is
 * the chunk's offset, whose total is the full length, and whose end is the index of the chunk's
 * last byte.
 */
package org.xx.armory.web.test;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.vfs.FileObjectContent;
import org.xx.armory.web.ContentRange;
import org.xx.armory.web.response.RpcWriters;

/**
 * Contains test cases for {@link org.xx.armory.web.response.RpcWriters}.
 */
public final class TestRpcWriters {

	@Test
	public void testToContentRange() {
		Date d1=new Date();
		FileObjectContent fo1=
				new FileObjectContent("test1", d1, 25, 77, new byte[]{'a', 'b', 'c'});
		FileObjectContent fo2=
				new FileObjectContent("test1", d1, 0, 77, new byte[]{'d', 'e', 'f', 'g'});

		ContentRange r1=RpcWriters.toContentRange(fo1);
		Assert.assertEquals(3, r1.size());
		Assert.assertEquals(25, r1.getStart());
		// The end is inclusive: three bytes starting at offset 25 cover 25, 26 and 27, so
		// 25+3-1=27.
		Assert.assertEquals(27, r1.getEnd());
		Assert.assertEquals(77, r1.getTotal());
		Assert.assertEquals("bytes 25-27/77", r1.toRFCString());
		ContentRange r2=RpcWriters.toContentRange(fo2);
		Assert.assertEquals(4, r2.size());
		Assert.assertEquals(0, r2.getStart());
		Assert.assertEquals(3, r2.getEnd());
		Assert.assertEquals(77, r2.getTotal());
		Assert.assertEquals("bytes 0-3/77", r2.toRFCString());
	}

}
