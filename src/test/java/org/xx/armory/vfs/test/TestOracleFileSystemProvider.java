/*
 * Tests OracleFileSystemProvider against an Oracle test database. When the fixture asks for a data
 * source, initDataSource builds it, resets the file id sequence and inserts fixture rows from
 * three XML resources into FS_FILE, FS_FILE_CONTENT and FS_FILE_PATH. Each test gets the provider
 * from the fixture with get and calls one operation: load, delete, readContent, writeContent,
 * create, update, move or getFullName. It then checks the returned value and the raw rows, read
 * through dbUnitHelper with the SQL constants. In FS_FILE_PATH each row links an ancestor A_ID to
 * a descendant D_ID at DEPTH, with a depth-0 row for the node itself, so the create and move tests
 * check whole ancestor sets. The VFSService test goes through VFSDecorator and BasicInvocation
 * rather than calling the provider directly.
 */
package org.xx.armory.vfs.test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableLong;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.test.OracleSettings;
import org.xx.armory.db.unittest.DbContextTestFixture;
import org.xx.armory.db.unittest.DbUnitHelper;
import org.xx.armory.db.unittest.impl.OracleDbUnitHelper;
import org.xx.armory.junit.AssertHelper;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceException;
import org.xx.armory.services.impl.BasicInvocation;
import org.xx.armory.services.impl.RootServiceContext;
import org.xx.armory.services.impl.VFSDecorator;
import org.xx.armory.vfs.ContentHandler;
import org.xx.armory.vfs.DirectoryObject;
import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileObjectAttr;
import org.xx.armory.vfs.FileObjectContent;
import org.xx.armory.vfs.impl.BasicDirectoryObject;
import org.xx.armory.vfs.impl.OracleFileSystemProvider;
import org.xx.armory.web.modules.VFSService;

/**
 * The fixture base class supplies get and getSessionFactory; the two overrides below give it the
 * data source and the session factory it works with.
 */
public final class TestOracleFileSystemProvider extends DbContextTestFixture {
    /**
     * Assigned only inside initDataSource, so it stays null until the fixture has called that
     * method; tests use it to read rows straight from the tables after a provider call.
     */
    private DbUnitHelper dbUnitHelper;

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; testLargeFile writes
     * its read-back copy there so nothing is left on disk.
     */
    @Rule
    public final TemporaryFolder tempFolder = new TemporaryFolder();

    /**
     * The delete tests use this query as their existence check: executeQuery yields null when the
     * id has no row, and a one-element array holding the name when it does.
     */
    final String SELECT_NAME_SQL = "SELECT NAME FROM FS_FILE WHERE FILE_ID = ?";
    /**
     * The CONTENT column comes back as a byte[] here, which testWriteContent casts and compares
     * byte by byte.
     */
    final String SELECT_CONTENT_SQL = "SELECT CONTENT FROM FS_FILE_CONTENT WHERE FILE_ID = ?";
    /**
     * SIZE is the column writeContent must keep equal to the number of content bytes;
     * testWriteContent reads it back as a Number.
     */
    final String SELECT_SIZE_SQL = "SELECT \"SIZE\" FROM FS_FILE WHERE FILE_ID = ?";
    final String SELECT_TIME_SQL = "SELECT \"LAST_WRITE_TIME\" FROM FS_FILE WHERE FILE_ID = ?";
    final String SELECT_ID_SQL = "SELECT FILE_ID FROM FS_FILE \n" +
                                 "WHERE \"OBJECT_ID\" = ?\n" +
                                 "  AND FILE_TYPE = ?\n" +
                                 "  AND NAME = ?\n" +
                                 "  AND PARENT_ID = ?";
    /**
     * Returns ten columns in a fixed order, and the create and update tests compare them
     * positionally with an Object[]. Numeric columns arrive as BigDecimal, and the attribute set
     * is stored as a number in ATTRS: a set holding only READONLY is stored as 1.
     */
    final String SELECT_ALL_SQL = "SELECT \"FILE_ID\", \"OBJECT_ID\", \"FILE_TYPE\", \"NAME\", \"SIZE\", " +
                                  "\"DESCRIPTION\", \"SUMMARY\", \"LAST_WRITE_TIME\",\n" +
                                  " \"ATTRS\", PARENT_ID FROM FS_FILE\n" +
                                  "WHERE FILE_ID = ?\n";

    @Override
    protected DataSource initDataSource() throws Exception {
        // Connection settings come from OracleSettings, so every test in this class needs that
        // database to be reachable.
        BasicDataSource result = new BasicDataSource();
        result.setDriverClassName(OracleSettings.DRIVER_CLASS);
        result.setUrl(OracleSettings.URL);
        result.setUsername(OracleSettings.USERNAME);
        result.setPassword(OracleSettings.PASSWORD);
        // The helper is built on the same data source the provider will use, so rows it inserts
        // and queries are the ones the provider sees.
        dbUnitHelper = new OracleDbUnitHelper(result);

        ((OracleDbUnitHelper)dbUnitHelper).resetSequence("FS_FILE_ID", 1L, 1000L, 1L);

        // Metadata for all three tables is loaded before their XML data is read in.
        dbUnitHelper.loadMetaData("FS_FILE");
        dbUnitHelper.loadMetaData("FS_FILE_CONTENT");
        dbUnitHelper.loadMetaData("FS_FILE_PATH");

        // Resource names resolve relative to this class's package, and getResourceAsStream returns
        // null when a file is missing there.
        dbUnitHelper.readXml("FS_FILE", this.getClass().getResourceAsStream("fs_file.xml"));
        dbUnitHelper.readXml("FS_FILE_CONTENT", this.getClass().getResourceAsStream("fs_file_content.xml"));
        dbUnitHelper.readXml("FS_FILE_PATH", this.getClass().getResourceAsStream(
            "fs_file_path.xml"));

        // Writes every row read above; the tests rely on the ids this produces, such as 2, 51 to
        // 55, 102 and 205.
        dbUnitHelper.insertAll(true);

        return result;
    }

    @Override
    protected SessionFactory initSessionFactory() {
        // The factory is chosen by the name "oracle", the same name getThroughVFSDecorator gives
        // the decorator as its provider name.
        return SessionFactories.createFactory("oracle");
    }

    /**
     * File 2 sits at the root, shown by parent id 0, and has no attributes, so getAttrs converts
     * to an empty array. The last write time is compared in milliseconds against a local date
     * built with createLocalDate.
     */
    @Test
    public void testLoadById1() {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);
        FileObject f = provider.load(2L).get();
        Assert.assertEquals("New book1", f.getName());
        Assert.assertEquals("this is a new book1", f.getDescription());
        Assert.assertEquals(3, f.getFileType());
        Assert.assertEquals(5, f.getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 2, 2, 3).getTime(), f.getLastWriteTime());
        Assert.assertEquals(25, f.getSize());
        Assert.assertArrayEquals(new FileObjectAttr[0], f.getAttrs().toArray());
        Assert.assertEquals("One long ago.", f.getSummary());
        Assert.assertEquals(0, f.getParentId());
    }

    /**
     * Unlike file 2, file 11 lies under directory 52 and carries exactly one attribute, READONLY,
     * which shows the ATTRS value is decoded back into the set.
     */
    @Test
    public void testLoadById2() {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);
        FileObject f = provider.load(11L).get();
        Assert.assertEquals("New book4", f.getName());
        Assert.assertEquals("this is a old book4", f.getDescription());
        Assert.assertEquals(3, f.getFileType());
        Assert.assertEquals(5, f.getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 10, 1, 5, 5, 42).getTime(), f.getLastWriteTime());
        Assert.assertEquals(18, f.getSize());
        Assert.assertArrayEquals(new FileObjectAttr[] {FileObjectAttr.READONLY}, f.getAttrs().toArray());
        Assert.assertEquals("Four long ago.", f.getSummary());
        Assert.assertEquals(52, f.getParentId());
    }

    /**
     * Loading by id gives an empty Optional for id 4 rather than throwing, so callers must check
     * isPresent before get.
     */
    @Test
    public void testLoadByIdDeleted() {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);
        Optional<FileObject> f = provider.load(4L);
        Assert.assertFalse(f.isPresent());
    }

    /**
     * The four-key load takes object id, file type, name and parent id. Here it finds the same row
     * as load(2L), and it asserts the same fields as testLoadById1.
     */
    @Test
    public void testLoad1() {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);
        FileObject f = provider.load(5L, 3L, "New book1", 0L).get();
        Assert.assertEquals("New book1", f.getName());
        Assert.assertEquals("this is a new book1", f.getDescription());
        Assert.assertEquals(3, f.getFileType());
        Assert.assertEquals(5, f.getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 2, 2, 3).getTime(), f.getLastWriteTime());
        Assert.assertEquals(25, f.getSize());
        Assert.assertArrayEquals(new FileObjectAttr[0], f.getAttrs().toArray());
        Assert.assertEquals("One long ago.", f.getSummary());
        Assert.assertEquals(0, f.getParentId());
    }

    /**
     * The parent id 52 is part of the key: the name "New book4" alone is not enough to locate file
     * 11.
     */
    @Test
    public void testLoad2() {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);
        FileObject f = provider.load(5L, 3L, "New book4", 52L).get();
        Assert.assertEquals("New book4", f.getName());
        Assert.assertEquals("this is a old book4", f.getDescription());
        Assert.assertEquals(3, f.getFileType());
        Assert.assertEquals(5, f.getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 10, 1, 5, 5, 42).getTime(), f.getLastWriteTime());
        Assert.assertEquals(18, f.getSize());
        Assert.assertArrayEquals(new FileObjectAttr[] {FileObjectAttr.READONLY}, f.getAttrs().toArray());
        Assert.assertEquals("Four long ago.", f.getSummary());
        Assert.assertEquals(52, f.getParentId());
    }

    @Test
    public void testLoadDeleted() {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);
        // No visible row matches these four keys, so the result is an empty Optional.
        Optional<FileObject> f = provider.load(5L, 3L, "New book2", 0L);
        Assert.assertFalse(f.isPresent());
    }

    /**
     * Only the direct subdirectories of 51 are returned, 52 and 53 in that order. The getters
     * below confirm the name, object id, file type and file count of the first.
     */
    @Test
    public void testLoadDirectories() {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        List<DirectoryObject> dirs = provider.loadDirectories(5L, 3L, 51L);

        AssertHelper.assertObjectArrayEquals(
            new DirectoryObject[]{new BasicDirectoryObject(52L, "Cat11", 5L, 3L, 51L, 2L),
                                  new BasicDirectoryObject(53L, "Cat12", 5L, 3L, 51L,
                                                           2L)}, dirs.toArray());

        Assert.assertEquals("Cat11", dirs.get(0).getName());
        Assert.assertEquals(5, dirs.get(0).getObjectId());
        Assert.assertEquals(3, dirs.get(0).getFileType());
        Assert.assertEquals(2, dirs.get(0).getFileCount());
    }

    /**
     * An empty attribute set filters nothing out: the root listing holds file 2 together with
     * directories 51 and 54, in ascending id order.
     */
    @Test
    public void testLoadMany1() {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        List<FileObject> fs = provider.load(5L, 3L, 0L, new HashSet<>());

        Assert.assertArrayEquals(new long[]{2, 51, 54}, fs.stream().mapToLong(FileObject::getId).toArray());

        Assert.assertEquals("New book1", fs.get(0).getName());
        Assert.assertEquals("this is a new book1", fs.get(0).getDescription());
        Assert.assertEquals(3, fs.get(0).getFileType());
        Assert.assertEquals(5, fs.get(0).getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 2, 2, 3).getTime(),
                            fs.get(0).getLastWriteTime());
        Assert.assertEquals(25, fs.get(0).getSize());
        Assert.assertArrayEquals(new FileObjectAttr[0], fs.get(0).getAttrs().toArray());
        Assert.assertEquals("One long ago.", fs.get(0).getSummary());
        Assert.assertEquals(0, fs.get(0).getParentId());
    }

    @Test
    public void testLoadMany2() {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);
        // With SUB_DIRECTORY as the filter, only the directory entries 52 and 53 under 51 are
        // returned.
        List<FileObject> fs = provider.load(5L, 3L, 51L, EnumSet.of(FileObjectAttr.SUB_DIRECTORY));
        Assert.assertArrayEquals(new long[]{52, 53}, fs.stream().mapToLong(FileObject::getId).toArray());
        Assert.assertEquals("Cat11", fs.get(0).getName());
        Assert.assertEquals("Cat12", fs.get(1).getName());
    }

    @Test
    public void testLoadMany3() {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        // With READONLY and HIDDEN as the filter, directory 53 yields the single file 23.
        List<FileObject> fs = provider.load(5L, 3L, 53L,
                                            EnumSet.of(FileObjectAttr.READONLY, FileObjectAttr.HIDDEN));

        Assert.assertArrayEquals(new long[]{23}, fs.stream().mapToLong(FileObject::getId).toArray());

        Assert.assertEquals("New book7", fs.get(0).getName());
    }

    @Test
    public void testDeleteById1() throws Exception {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);
        // The return value is the number of rows removed: 1 for an existing id. A sibling such as
        // 21 must survive.
        int count = provider.delete(14L);
        Assert.assertEquals(1, count);
        Object[] arr = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 14L);
        Assert.assertNull(arr);
        arr = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 21L);
        Assert.assertArrayEquals(new Object[]{"New book6"}, arr);

        // An unknown id is not an error; it returns 0 and changes nothing.
        count = provider.delete(300L);
        Assert.assertEquals(0, count);
        arr = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 21L);
        Assert.assertArrayEquals(new Object[]{"New book6"}, arr);
    }

    @Test
    public void testDeleteById2() throws Exception {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        Object[] arr = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 102L);
        Assert.assertArrayEquals(new Object[]{"New book1"}, arr);

        // The two-argument form removes row 102. Row 2, which has the same name, stays, and the
        // count of 1 shows only one row matched (5, 4).
        int count = provider.delete(5L, 4L);
        Assert.assertEquals(1, count);
        arr = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 102L);
        Assert.assertNull(arr);
        arr = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 2L);
        Assert.assertArrayEquals(new Object[]{"New book1"}, arr);

        // A pair that matches nothing returns 0 without throwing.
        count = provider.delete(5L, 12L);
        Assert.assertEquals(0, count);
        arr = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 21L);
        Assert.assertArrayEquals(new Object[]{"New book6"}, arr);
    }

    @Test
    public void testDeleteById3() throws Exception {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        Object[] arr = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 24L);
        Assert.assertArrayEquals(new Object[]{"New book8"}, arr);

        // The four-key form removes only the file with that name under parent 54 and returns 1.
        int count = provider.delete(5L, 3L, "New book8", 54L);
        Assert.assertEquals(1, count);
        arr = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 24L);
        Assert.assertNull(arr);
        arr = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 2L);
        Assert.assertArrayEquals(new Object[]{"New book1"}, arr);

        // No row has this name under the root, so the count is 0 and the other rows stay.
        count = provider.delete(5L, 3L, "New book22", 0L);
        Assert.assertEquals(0, count);
        arr = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 2L);
        Assert.assertArrayEquals(new Object[]{"New book1"}, arr);
    }

    @Test
    public void testReadContent() throws IOException {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        // read whole content
        final StringBuilder sb1 = new StringBuilder();
        // The handler resets the builder before appending, so if read were called more than once
        // only the last stream would count. readLines joined with "" drops any line breaks before
        // the comparison.
        provider.readContent(2L, 0L, Long.MAX_VALUE, new ContentHandler() {
            @Override
            public void read(InputStream in) throws IOException {
                sb1.setLength(0);
                sb1.append(StringUtils.join(IOUtils.readLines(in, "utf-8"), ""));
            }
        });
        Assert.assertEquals("this is a good book ooook", sb1.toString());

        // read whole content of another file
        final StringBuilder sb2 = new StringBuilder();
        provider.readContent(23L, 0L, Long.MAX_VALUE, new ContentHandler() {
            @Override
            public void read(InputStream in) throws IOException {
                sb2.setLength(0);
                sb2.append(StringUtils.join(IOUtils.readLines(in, "utf-8"), ""));
            }
        });
        Assert.assertEquals("This is a long word**", sb2.toString());

        // read partial content
        final StringBuilder sb3 = new StringBuilder();
        // The third argument acts as an end position, not a length. Offset 4 and 7 give bytes 4, 5
        // and 6 of "this is a good book ooook", which is " is". Long.MAX_VALUE above therefore
        // means read to the end.
        provider.readContent(2L, 4L, 7L, new ContentHandler() {
            @Override
            public void read(InputStream in) throws IOException {
                sb3.setLength(0);
                sb3.append(StringUtils.join(IOUtils.readLines(in, "utf-8"), ""));
            }
        });
        Assert.assertEquals(" is", sb3.toString());
    }

    @Test
    public void testWriteContent() throws Exception {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        // With false as the second argument the stored content is replaced rather than extended.
        provider.writeContent(23L, false, new ContentHandler() {
            @Override
            public void write(OutputStream out) throws IOException {
                // The string holds multi-byte characters, so the stored size (15) is the byte
                // count, not the character count.
                IOUtils.write("一段abc文字", out, "utf-8");
            }
        });
        Object[] arr = dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 23L);
        Assert.assertArrayEquals(
            new byte[]{(byte)0xe4, (byte)0xb8, (byte)0x80, (byte)0xe6, (byte)0xae, (byte)0xb5, 'a', 'b', 'c', (byte)0xe6,
                       (byte)0x96, (byte)0x87, (byte)0xe5, (byte)0xad, (byte)0x97}, (byte[])arr[0]);
        arr = dbUnitHelper.executeQuery(SELECT_SIZE_SQL, 23L);
        // The size column must track the bytes just written, not the old size of the file.
        Assert.assertEquals(15, ((Number)arr[0]).longValue());

        provider.writeContent(205L, false, new ContentHandler() {
            @Override
            public void write(OutputStream out) throws IOException {
                // ISO-8859-1 stores one byte per character, so the expected size equals the string
                // length: 22 characters, 22 bytes.
                IOUtils.write("New content goes here!", out, "iso-8859-1");
            }
        });
        arr = dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 205L);
        Assert.assertArrayEquals("New content goes here!".getBytes("iso-8859-1"), (byte[])arr[0]);
        arr = dbUnitHelper.executeQuery(SELECT_SIZE_SQL, 205L);
        Assert.assertEquals("New content goes here!".length(), ((Number)arr[0]).longValue());

        // content of other files should remain unchanged.
        arr = dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 2L);
        // Writing to 23 and 205 must leave file 2's content untouched, so the check uses a file
        // neither write touched.
        Assert.assertArrayEquals("this is a good book ooook".getBytes("utf-8"), (byte[])arr[0]);

        arr = dbUnitHelper.executeQuery(SELECT_TIME_SQL, 205L);
        Date lastWriteTime = (Date)(arr[0]);
        Date now = new Date();
        // Compares the database timestamp with the JVM clock, so the check assumes the two clocks
        // differ by less than five seconds.
        Assert.assertTrue(Math.abs(now.getTime() - lastWriteTime.getTime()) < 5000);

        // With true the new bytes are appended: the 15 bytes from the first write stay in front
        // and the size grows to 24.
        provider.writeContent(23L, true, new ContentHandler() {
            @Override
            public void write(OutputStream out) throws IOException {
                IOUtils.write("一段345", out, "utf-8");
            }
        });
        arr = dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 23L);
        Assert.assertArrayEquals(
            new byte[]{(byte)0xe4, (byte)0xb8, (byte)0x80, (byte)0xe6, (byte)0xae, (byte)0xb5, 'a', 'b', 'c',
                       (byte)0xe6, (byte)0x96, (byte)0x87, (byte)0xe5, (byte)0xad, (byte)0x97, (byte)0xe4, (byte)0xb8,
                       (byte)0x80, (byte)0xe6, (byte)0xae, (byte)0xb5, '3', '4', '5'}, (byte[])arr[0]);
        arr = dbUnitHelper.executeQuery(SELECT_SIZE_SQL, 23L);
        Assert.assertEquals(24, ((Number)arr[0]).longValue());
    }

    /**
     * Test large file content operations.
     */
    @Test
    public void testLargeFile() throws Exception {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        // MutableLong acts as an out-parameter; create stores the generated file id in it, and
        // later calls read it with longValue.
        final MutableLong fileId = new MutableLong(0L);
        Date lastWriteTime = DateTimeUtils.createLocalDate(2013, 3, 25).getTime();
        provider.create(fileId, 7L, 4L, "LargeImage", lastWriteTime, "Large", "LargeLarge", 0L, EnumSet.noneOf(
            FileObjectAttr.class));

        // A fresh file has no content yet, so this write stores the whole image and the read-back
        // below tests the round trip.
        provider.writeContent(fileId.longValue(), false, new ContentHandler() {
            @Override
            public void write(OutputStream out) throws IOException {
                // Inside the anonymous handler, this.getClass() is the anonymous class; it shares
                // the test's package, so "src.jpg" resolves to the same resource read again below.
                try (InputStream in = this.getClass().getResourceAsStream("src.jpg")) {
                    // copyLarge streams in buffered chunks, so the image never has to fit in one
                    // array.
                    IOUtils.copyLarge(in, out);
                }
            }
        });

        final File dst = new File(tempFolder.getRoot(), "dst.jpg");
        provider.readContent(fileId.longValue(), 0L, Long.MAX_VALUE, new ContentHandler() {
            @Override
            public void read(InputStream in) throws IOException {
                // dst.jpg goes to the test's temporary folder, removed after the test.
                try (OutputStream out = FileUtils.openOutputStream(dst)) {
                    // The printed count is the number of bytes copied out of the provider's
                    // stream.
                    System.out.println("count: " + IOUtils.copyLarge(in, out));
                }
            }
        });

        try (InputStream in1 = this.getClass().getResourceAsStream("src.jpg")) {
            try (InputStream in2 = FileUtils.openInputStream(dst)) {
                // contentEquals compares both streams byte for byte, so any truncation or extra
                // bytes in the stored content fail here.
                Assert.assertTrue(IOUtils.contentEquals(in1, in2));
            }
        }
    }

    @Test
    public void testCreate1() throws Exception {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);
        final MutableLong fileId1 = new MutableLong(0L);
        final MutableLong fileId2 = new MutableLong(0L);

        // A null id holder is accepted: the row is still created and the count is 1, but the new
        // id is not reported.
        int count1 = provider.create(null, 7L, 4L, "Image211",
                                     DateTimeUtils.createLocalDate(2013, 3, 25).getTime(),
                                     "Dog1", "Head of dog1", 0L, EnumSet.noneOf(FileObjectAttr.class));
        int count2 = provider.create(fileId1, 7L, 4L, "Image212",
                                     DateTimeUtils.createLocalDate(2011, 9, 17).getTime(),
                                     "Cow1", "Tail of cow1", 0L, EnumSet.of(FileObjectAttr.READONLY));
        int count3 = provider.create(fileId2, 5L, 3L, "Image213",
                                     DateTimeUtils.createLocalDate(2014, 11, 2).getTime(),
                                     "Flower1", "flower1", 55L, EnumSet.of(FileObjectAttr.HIDDEN));

        Assert.assertEquals(1, count1);
        Assert.assertEquals(1, count2);
        Assert.assertEquals(1, count3);
        // After the sequence reset, the second and third creates report ids 1001 and 1002.
        Assert.assertEquals(new MutableLong(1001L), fileId1);
        Assert.assertEquals(new MutableLong(1002L), fileId2);

        Object[] arr = dbUnitHelper.executeQuery(SELECT_ALL_SQL, 1001L);
        // A new file starts with size 0, and the READONLY set is stored as ATTRS 1. The parent 0
        // passed to create lands in PARENT_ID.
        Object[] expected = new Object[]{
            BigDecimal.valueOf(1001),
            BigDecimal.valueOf(7),
            BigDecimal.valueOf(4),
            "Image212",
            BigDecimal.valueOf(0),
            "Cow1",
            "Tail of cow1",
            DateTimeUtils.createLocalDate(2011, 9, 17).getTime(),
            BigDecimal.valueOf(1),
            BigDecimal.valueOf(0)
        };
        Assert.assertArrayEquals(expected, arr);
        List<Object[]> arrList = dbUnitHelper.executeQueryList(
            "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 55L);
        // Creating 1002 under 55 adds a path row for every ancestor of 55. Here 55 reaches 1002 at
        // depth 1, next to its own row and file 25.
        Assert.assertEquals(3, arrList.size());
        expected = new Object[]{BigDecimal.valueOf(55), BigDecimal.valueOf(25), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(0));
        expected = new Object[]{BigDecimal.valueOf(55), BigDecimal.valueOf(55), BigDecimal.valueOf(0)};
        Assert.assertArrayEquals(expected, arrList.get(1));
        expected = new Object[]{BigDecimal.valueOf(55), BigDecimal.valueOf(1002), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(2));

        arrList = dbUnitHelper.executeQueryList(
            "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 54L);
        // 54 is the parent of 55 (depth 1), so it reaches 1002 at depth 1 + 1 = 2. The rows for
        // 24, 25 and 55 stay as before.
        Assert.assertEquals(5, arrList.size());
        expected = new Object[]{BigDecimal.valueOf(54), BigDecimal.valueOf(24), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(0));
        expected = new Object[]{BigDecimal.valueOf(54), BigDecimal.valueOf(25), BigDecimal.valueOf(2)};
        Assert.assertArrayEquals(expected, arrList.get(1));
        expected = new Object[]{BigDecimal.valueOf(54), BigDecimal.valueOf(54), BigDecimal.valueOf(0)};
        Assert.assertArrayEquals(expected, arrList.get(2));
        expected = new Object[]{BigDecimal.valueOf(54), BigDecimal.valueOf(55), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(3));
        expected = new Object[]{BigDecimal.valueOf(54), BigDecimal.valueOf(1002), BigDecimal.valueOf(2)};
        Assert.assertArrayEquals(expected, arrList.get(4));
    }

    @Test
    public void testUpdate1() throws Exception {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        // Only name, last write time, description, summary and attributes are passed. The checks
        // below show object id 5, file type 3, size 25 and parent 0 keep their fixture values.
        int count = provider.update(2L, "New pet book",
                                    DateTimeUtils.createLocalDate(2013, 3, 25).getTime(),
                                    "This is a new pet book", "Long ago",
                                    EnumSet.of(FileObjectAttr.READONLY));

        Assert.assertEquals(1, count);

        Object[] arr = dbUnitHelper.executeQuery(SELECT_ALL_SQL, 2L);
        Object[] expected = new Object[]{
            BigDecimal.valueOf(2),
            BigDecimal.valueOf(5),
            BigDecimal.valueOf(3),
            "New pet book",
            BigDecimal.valueOf(25),
            "This is a new pet book",
            "Long ago",
            DateTimeUtils.createLocalDate(2013, 3, 25).getTime(),
            BigDecimal.valueOf(1),
            BigDecimal.valueOf(0)
        };
        Assert.assertArrayEquals(expected, arr);
    }

    @Test
    public void testCreate2() throws Exception {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        // Assert.fail throws an AssertionError, which this catch for ServiceException does not
        // take, so a create that succeeds still fails the test. Any other exception type escapes
        // as well.
        try {
            provider.create(null, 5L, 3L, "New book5",
                            DateTimeUtils.createLocalDate(2013, 3, 25).getTime(),
                            "This is a book", "Long ago", 52L, EnumSet.of(FileObjectAttr.HIDDEN));
            Assert.fail("exception should be thrown");
        } catch (ServiceException ex) {
            System.out.println("caught exception: " + ExceptionUtils.getRootCauseMessage(ex));
        }
    }

    @Test
    public void testMove1() throws Exception {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        // Moving file 24 from 54 to 51 returns 1, the count of moved entries.
        int count = provider.move(24L, 51L);

        Assert.assertEquals(1, count);

        List<Object[]> arrList = dbUnitHelper.executeQueryList(
            "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 54L);
        // 54 loses its row for 24, leaving itself (depth 0), 55 (depth 1) and 25 beneath 55 (depth
        // 2).
        Assert.assertEquals(3, arrList.size());
        Object[] expected = new Object[]{BigDecimal.valueOf(54), BigDecimal.valueOf(25), BigDecimal.valueOf(2)};
        Assert.assertArrayEquals(expected, arrList.get(0));
        expected = new Object[]{BigDecimal.valueOf(54), BigDecimal.valueOf(54), BigDecimal.valueOf(0)};
        Assert.assertArrayEquals(expected, arrList.get(1));
        expected = new Object[]{BigDecimal.valueOf(54), BigDecimal.valueOf(55), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(2));

        arrList = dbUnitHelper.executeQueryList(
            "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 51L);
        // 51 gains 24 at depth 1, and all its earlier rows keep their depths.
        Assert.assertEquals(9, arrList.size());
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(7), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(0));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(11), BigDecimal.valueOf(2)};
        Assert.assertArrayEquals(expected, arrList.get(1));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(14), BigDecimal.valueOf(2)};
        Assert.assertArrayEquals(expected, arrList.get(2));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(21), BigDecimal.valueOf(2)};
        Assert.assertArrayEquals(expected, arrList.get(3));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(23), BigDecimal.valueOf(2)};
        Assert.assertArrayEquals(expected, arrList.get(4));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(24), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(5));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(51), BigDecimal.valueOf(0)};
        Assert.assertArrayEquals(expected, arrList.get(6));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(52), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(7));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(53), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(8));
    }

    @Test
    public void testMove2() throws Exception {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        // This time a directory with content moves: 55, which holds file 25, goes from 54 to 51.
        int count = provider.move(55L, 51L);

        Assert.assertEquals(1, count);

        List<Object[]> arrList = dbUnitHelper.executeQueryList(
            "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 54L);
        // 54 loses both 55 and 25, so the old ancestor drops the whole moved subtree, not just its
        // root.
        Assert.assertEquals(2, arrList.size());
        Object[] expected = new Object[]{BigDecimal.valueOf(54), BigDecimal.valueOf(24), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(0));
        expected = new Object[]{BigDecimal.valueOf(54), BigDecimal.valueOf(54), BigDecimal.valueOf(0)};
        Assert.assertArrayEquals(expected, arrList.get(1));

        arrList = dbUnitHelper.executeQueryList(
            "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 55L);
        // The moved subtree keeps its own rows: 55 still reaches 25 at depth 1.
        Assert.assertEquals(2, arrList.size());
        expected = new Object[]{BigDecimal.valueOf(55), BigDecimal.valueOf(25), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(0));
        expected = new Object[]{BigDecimal.valueOf(55), BigDecimal.valueOf(55), BigDecimal.valueOf(0)};
        Assert.assertArrayEquals(expected, arrList.get(1));

        arrList = dbUnitHelper.executeQueryList(
            "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 25L);
        // 25 is a leaf, so it has only its depth-0 row.
        Assert.assertEquals(1, arrList.size());
        expected = new Object[]{BigDecimal.valueOf(25), BigDecimal.valueOf(25), BigDecimal.valueOf(0)};
        Assert.assertArrayEquals(expected, arrList.get(0));

        arrList = dbUnitHelper.executeQueryList(
            "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 51L);
        // The new ancestor gets depths added up: 51 reaches 55 at 1 and 25 at 1 + 1 = 2.
        Assert.assertEquals(10, arrList.size());
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(7), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(0));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(11), BigDecimal.valueOf(2)};
        Assert.assertArrayEquals(expected, arrList.get(1));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(14), BigDecimal.valueOf(2)};
        Assert.assertArrayEquals(expected, arrList.get(2));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(21), BigDecimal.valueOf(2)};
        Assert.assertArrayEquals(expected, arrList.get(3));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(23), BigDecimal.valueOf(2)};
        Assert.assertArrayEquals(expected, arrList.get(4));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(25), BigDecimal.valueOf(2)};
        Assert.assertArrayEquals(expected, arrList.get(5));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(51), BigDecimal.valueOf(0)};
        Assert.assertArrayEquals(expected, arrList.get(6));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(52), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(7));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(53), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(8));
        expected = new Object[]{BigDecimal.valueOf(51), BigDecimal.valueOf(55), BigDecimal.valueOf(1)};
        Assert.assertArrayEquals(expected, arrList.get(9));

    }

    @Test
    public void testMove3() throws Exception {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        // test move to non-exists directory
        try {
            // The catches here take any Exception, yet the AssertionError from Assert.fail is an
            // Error, so a move that does not throw still fails the test.
            provider.move(55L, 300L);
            Assert.fail("exception should be thrown");
        }
        catch (Exception e) {
            System.out.println("caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }

        // test move to non-directory
        try {
            provider.move(55L, 102L);
            Assert.fail("exception should be thrown");
        }
        catch (Exception e) {
            System.out.println("caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }

        // test circular move
        try {
            provider.move(55L, 55L);
            Assert.fail("exception should be thrown");
        }
        catch (Exception e) {
            System.out.println("caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }

        // test move under its own descendant: 54 holds 55
        try {
            // This case accepts only ServiceException.
            provider.move(54L, 55L);
            Assert.fail("exception should be thrown");
        }
        catch (ServiceException e) {
            System.out.println("caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }
        // The rejected move must leave 54 where it was, still at the root with parent 0.
        Assert.assertEquals(0, provider.load(54L).get().getParentId());
    }

    @Test
    public void testMoveToRoot() throws Exception {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);

        // Moves directory 55, which holds file 25, from 54 to the root 0.
        Assert.assertEquals(1, provider.move(55L, 0L));

        Assert.assertEquals(0, provider.load(55L).get().getParentId());
        // The full name now starts at 55's own name. Before the move, testGetFullName shows the
        // same file as "/Cat2/Cat21/New book9".
        Assert.assertEquals("/Cat21/New book9", provider.getFullName(25L));
        // 54 keeps only 24 and its own row.
        Assert.assertEquals(2, dbUnitHelper.executeQueryList(
            "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ?", 54L).size());
    }

    /**
     * VFSService.get through VFSDecorator, which gives the service a provider on the context's
     * session factory: file 2 is served only with the hash of its name and id.
     */
    @Test
    public void testVFSService() throws Throwable {
        // The hash is built with uniqueHash from the same name and id the service will look up, so
        // it matches file 2.
        final FileObjectContent content = getThroughVFSDecorator(MiscUtils.uniqueHash("New book1", 2L), 2L);
        Assert.assertEquals("New book1", content.getName());
        // The whole content comes back as bytes, the same 25 bytes testReadContent reads from file
        // 2.
        Assert.assertArrayEquals("this is a good book ooook".getBytes("utf-8"), content.getContent());
        // A wrong hash gives NULL, which the server answers with 404.
        Assert.assertSame(FileObjectContent.NULL, getThroughVFSDecorator("AAAAAA", 2L));
    }

    /**
     * Builds a service context whose session factory is this fixture's, so the decorator's
     * provider sees the same fixture rows. It then runs VFSService.get through BasicInvocation
     * with the decorator in its chain and returns what get produced.
     */
    private FileObjectContent getThroughVFSDecorator(final String hash, final long fileId) throws Throwable {
        final ServiceContext sctx = new RootServiceContext() {
            @Override
            public SessionFactory getSessionFactory() {
                // TestOracleFileSystemProvider.this is needed here because inside the anonymous
                // context a plain this would be the context itself.
                return TestOracleFileSystemProvider.this.getSessionFactory();
            }
        };
        final VFSDecorator decorator = new VFSDecorator();
        decorator.setProviderName("oracle");
        // The arguments are handed over by name, and the context itself is one of them, under
        // "sctx".
        final BoundParamCollection params = new BoundParamCollection();
        params.put("hash", hash);
        params.put("file-id", fileId);
        params.put("sctx", sctx);
        // The lookup fixes get's signature to (String, long, ServiceContext); if that signature
        // changes, getMethod throws NoSuchMethodException before anything runs.
        final Method get = VFSService.class.getMethod("get", String.class, long.class, ServiceContext.class);
        return (FileObjectContent) new BasicInvocation(new VFSService(), get, params,
                Collections.singletonList(decorator), sctx).execute();
    }

    @Test
    public void testGetFullName() {
        OracleFileSystemProvider provider = get(OracleFileSystemProvider.class);
        // Id 0 gives "/" even though it has no row, so the root is handled before any lookup.
        Assert.assertEquals("/", provider.getFullName(0L));
        Assert.assertEquals("/New book1", provider.getFullName(2L));
        Assert.assertEquals("/Cat1/New book3", provider.getFullName(7L));
        // Names are joined from the root down: 23 lies under 53 (Cat12), and 53 lies under 51
        // (Cat1). The path rows in testMove1 show 51 reaching both 7 and 53 at depth 1.
        Assert.assertEquals("/Cat1/Cat12/New book7", provider.getFullName(23L));
        Assert.assertEquals("/Cat2/Cat21/New book9", provider.getFullName(25L));
    }
}
