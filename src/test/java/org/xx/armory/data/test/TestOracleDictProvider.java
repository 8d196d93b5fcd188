/*
 * Integration tests for OracleDictProvider against an Oracle database. initDataSource connects
 * using OracleSettings and fills MY_DICT from the my_dict.xml resource. Each test builds a
 * provider on the fixture's session factory, calls one method, then checks the result or reads the
 * table back directly through dbUnitHelper. The data gives category 1 keys "01" to "05" with "04"
 * disabled, category 2 keys "a", "b" and "c", and a category 3 row dated 2013.
 */
package org.xx.armory.data.test;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.data.DictItem;
import org.xx.armory.data.impl.OracleDictProvider;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.test.OracleSettings;
import org.xx.armory.db.unittest.DbContextTestFixture;
import org.xx.armory.db.unittest.DbUnitHelper;
import org.xx.armory.db.unittest.impl.OracleDbUnitHelper;
import org.xx.armory.services.ServiceException;

public class TestOracleDictProvider extends DbContextTestFixture {

    /**
     * Kept from initDataSource so tests can query MY_DICT directly, bypassing the provider's
     * ENABLED filter.
     */
    private DbUnitHelper dbUnitHelper;

    @Override
    protected DataSource initDataSource() throws Exception {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName(OracleSettings.DRIVER_CLASS);
        dataSource.setUrl(OracleSettings.URL);
        dataSource.setUsername(OracleSettings.USERNAME);
        dataSource.setPassword(OracleSettings.PASSWORD);

        // 准备测试数据
        dbUnitHelper = new OracleDbUnitHelper(dataSource);
        dbUnitHelper.loadMetaData("MY_DICT");
        // my_dict.xml is resolved relative to this class's package, org/xx/armory/data/test.
        dbUnitHelper.readXml("MY_DICT", getClass().getResourceAsStream("my_dict.xml"));
        dbUnitHelper.insertAll(true);

        // 返回连接池
        return dataSource;
    }

    @Override
    protected SessionFactory initSessionFactory() {
        // The session factory is chosen by the name "oracle", to match the Oracle data source
        // above.
        return SessionFactories.createFactory("oracle");
    }


    @Test
    public void testGet() {
        OracleDictProvider p = new OracleDictProvider();
        p.setSessionFactory(getSessionFactory());

        // 正常情况
        Optional<DictItem> item1 = p.get(1, "02");
        Assert.assertEquals(new DictItem("02", "VALUE2", null), item1.get());

        Optional<DictItem> item2 = p.get(1, "03");
        Assert.assertEquals(new DictItem("03", "VALUE3", null), item2.get());

        Optional<DictItem> item3 = p.get(1, "05");
        Assert.assertEquals(new DictItem("05", "VALUE5", null), item3.get());

        // 不存在的字典项
        Optional<DictItem> item4 = p.get(1, "09");
        Assert.assertFalse(item4.isPresent());

        // "04" exists in category 1 but is disabled, so get treats it as missing, just like the
        // absent "09".
        Optional<DictItem> item5 = p.get(1, "04");
        Assert.assertFalse(item5.isPresent());

        // 指定不同的CategoryId
        Optional<DictItem> item6 = p.get(2, "c");
        // Same lookup with another category; the lower-case "c" matches the stored key directly.
        Assert.assertEquals(new DictItem("c", "Ans3", null), item6.get());
    }

    @Test
    public void testGetAll() {
        OracleDictProvider p = new OracleDictProvider();
        p.setSessionFactory(getSessionFactory());

        // 正常情况
        Collection<DictItem> items1 = p.getAll(1);
        // The disabled "04" is left out, and the remaining keys arrive sorted.
        Assert.assertArrayEquals(new DictItem[]{
                new DictItem("01", "VALUE1", null),
                new DictItem("02", "VALUE2", null),
                new DictItem("03", "VALUE3", null),
                new DictItem("05", "VALUE5", null)
        }, items1.toArray());
    }

    @Test
    public void testDelete() throws Exception {
        OracleDictProvider p = new OracleDictProvider();
        p.setSessionFactory(getSessionFactory());

        // 删除字典项后检查数据
        p.delete(1, "02");


        // Reads all of category 1 without filtering, so the deleted row still appears; Oracle
        // NUMBER columns come back as BigDecimal, which is why the expectations use BigDecimal.
        List<Object[]> rows1 = dbUnitHelper.executeQueryList("SELECT CATEGORY_ID, \"KEY\", \"VALUE\", \"PARENT_KEY\", \"ENABLED\", \"LAST_WRITE_TIME\" \n" +
                "FROM MY_DICT\n" +
                "WHERE CATEGORY_ID = ?", 1L);
        Assert.assertNotNull(rows1);
        // The row count stays at 5 after delete, because delete only flips ENABLED.
        Assert.assertEquals(5L, rows1.size());
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(1L), "01", "VALUE1", null, BigDecimal.valueOf(1L), DateTimeUtils.createLocalDate(2014, 9, 23, 11, 2, 3).getTime()}, rows1.get(0));
        // "02" now has ENABLED 0, while its LAST_WRITE_TIME keeps the fixture value 11:03:03, so
        // delete neither removes the row nor touches its time.
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(1L), "02", "VALUE2", null, BigDecimal.valueOf(0L), DateTimeUtils.createLocalDate(2014, 9, 23, 11, 3, 3).getTime()}, rows1.get(1));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(1L), "03", "VALUE3", null, BigDecimal.valueOf(1L), DateTimeUtils.createLocalDate(2014, 9, 23, 11, 4, 3).getTime()}, rows1.get(2));
        // "04" was already disabled in the fixture data.
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(1L), "04", "VALUE4", null, BigDecimal.valueOf(0L), DateTimeUtils.createLocalDate(2014, 9, 23, 11, 5, 3).getTime()}, rows1.get(3));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(1L), "05", "VALUE5", null, BigDecimal.valueOf(1L), DateTimeUtils.createLocalDate(2014, 9, 23, 11, 6, 3).getTime()}, rows1.get(4));
    }

    @Test
    public void testGetLastWriteTime() {
        OracleDictProvider p = new OracleDictProvider();
        p.setSessionFactory(getSessionFactory());

        Date r1 = p.getLastWriteTime(1);
        Date r2 = p.getLastWriteTime(2);
        Date r3 = p.getLastWriteTime(3);
        // Category 1's latest time, 11:06:03, belongs to "05"; category 2's is 11:02:03, and
        // category 3's comes from its 2013 row.
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 11, 6, 3).getTime(), r1);
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 11, 2, 3).getTime(), r2);
        Assert.assertEquals(DateTimeUtils.createLocalDate(2013, 9, 23, 11, 2, 3).getTime(), r3);
    }

    @Test
    public void testPut1() throws Exception {
        OracleDictProvider p = new OracleDictProvider();
        p.setSessionFactory(getSessionFactory());
        // The key " D " is stored trimmed and lower-cased as "d", which is the fourth row of
        // category 2 below.
        p.put(2, new DictItem(" D ", "Answer 4", null));

        List<Object[]> rows1 = dbUnitHelper.executeQueryList("SELECT CATEGORY_ID, \"KEY\", \"VALUE\", \"PARENT_KEY\", \"ENABLED\" \n" +
                "FROM MY_DICT\n" +
                "WHERE CATEGORY_ID = ?", 2L);
        Assert.assertNotNull(rows1);
        // Three fixture rows plus the new one.
        Assert.assertEquals(4L, rows1.size());
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(2L), "a", "Ans1", null, BigDecimal.valueOf(1L)}, rows1.get(0));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(2L), "b", "Ans2", null, BigDecimal.valueOf(1L)}, rows1.get(1));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(2L), "c", "Ans3", null, BigDecimal.valueOf(1L)}, rows1.get(2));
        Assert.assertArrayEquals(new Object[]{BigDecimal.valueOf(2L), "d", "Answer 4", null, BigDecimal.valueOf(1L)}, rows1.get(3));
    }

    @Test
    public void testPut2() throws Exception {
        OracleDictProvider p = new OracleDictProvider();
        p.setSessionFactory(getSessionFactory());
        try {
            // " A " normalizes to "a", which the fixture already holds in category 2, so the
            // insert must fail with ServiceException; its root cause message is only printed.
            p.put(2, new DictItem(" A ", "Answer 1", null));
            Assert.fail("Exception should be thrown");
        } catch (ServiceException e) {
            System.out.println("caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }
    }


}
