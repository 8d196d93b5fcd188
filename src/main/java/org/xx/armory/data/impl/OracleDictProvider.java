/*
 * Stores dictionary items in the MY_DICT table through sessions from the inherited session
 * factory. Each method opens its own session in try-with-resources, binds named parameters written
 * as #name# in the SQL, and rethrows any failure as ServiceException. Keys are lower-cased and
 * trimmed on write, lookup and delete alike. delete only clears the ENABLED flag, so reads filter
 * on ENABLED = 1 while getLastWriteTime still counts disabled rows.
 */
package org.xx.armory.data.impl;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.data.DictItem;
import org.xx.armory.data.DictProvider;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Session;
import org.xx.armory.services.AbstractService;
import org.xx.armory.services.ServiceException;

/**
 * @see org.xx.armory.data.DictProvider
 */
public class OracleDictProvider extends AbstractService implements DictProvider {
    private Log log = LogFactory.getLog(OracleDictProvider.class);


    /**
     * Reads columns by position, so it relies on both SELECTs listing KEY, VALUE and PARENT_KEY in
     * that order.
     */
    private static DictItem toDictItem(DbRow row) {
        Validators.notNull(row, "row");
        return new DictItem(row.getString(0), row.getString(1), row.getString(2));
    }


    @Override
    public final void put(int categoryId, DictItem item) {

        // Always inserts a new row with ENABLED = 1 and the current time. A key that normalizes to
        // one already in the category fails in the database, as testPut2 expects, and comes back
        // as ServiceException. A null key throws inside the try and is wrapped the same way.
        try (Session session = getSessionFactory().newSession()) {
            session.addParameter(getSessionFactory().newParameter("category_id").setValue(categoryId).build())
                    .addParameter(getSessionFactory().newParameter("key").setSize(MAX_KEY_SIZE).setValue(item.getKey().toLowerCase().trim()).build())
                    .addParameter(getSessionFactory().newParameter("value").setSize(MAX_VALUE_SIZE).setValue(item.getValue()).build())
                    .addParameter(getSessionFactory().newParameter("parent_key").setSize(MAX_KEY_SIZE).setValue(item.getParentKey()).build())
                    .addParameter(getSessionFactory().newParameter("last_write_time").setValue(new Date()).build())
                    .update("INSERT INTO MY_DICT (\"CATEGORY_ID\", \"KEY\", \"VALUE\",\n" +
                            "\"ENABLED\", PARENT_KEY, LAST_WRITE_TIME)\n" +
                            "VALUES(#category_id#, #key#, #value#, 1, #parent_key#, #last_write_time#)");
            // The insert only becomes permanent after commit; get and getAll read without one.
            session.commit();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }


    @Override
    public final Optional<DictItem> get(int categoryId, String key) {

        try (Session session = getSessionFactory().newSession()) {
            // The lookup key is lower-cased and trimmed, as put stores it, and null becomes an empty
            // string. Only enabled rows match.
            return session.addParameter(getSessionFactory().newParameter("category_id").setValue(categoryId).build())
                    .addParameter(getSessionFactory().newParameter("key").setSize(MAX_KEY_SIZE).setValue(key == null ? "" : key.toLowerCase().trim()).build())
                    .querySingle("SELECT  \"KEY\", \"VALUE\", \"PARENT_KEY\" FROM MY_DICT\n" +
                            "WHERE CATEGORY_ID = #category_id#\n" +
                            "  AND \"ENABLED\" = 1\n" +
                            "AND \"KEY\" = #key#", OracleDictProvider::toDictItem);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }


    @Override
    public final Collection<DictItem> getAll(int categoryId) {

        try (Session session = getSessionFactory().newSession()) {
            // ORDER BY sorts on the stored lower-cased keys, so category 1 returns "01", "02",
            // "03" and "05", with the disabled "04" left out.
            return session.addParameter(getSessionFactory().newParameter("category_id").setValue(categoryId).build())
                    .query("SELECT  \"KEY\", \"VALUE\", \"PARENT_KEY\" FROM MY_DICT\n" +
                            "WHERE CATEGORY_ID = #category_id#\n" +
                            "  AND \"ENABLED\" = 1\n" +
                            "ORDER BY \"KEY\"", OracleDictProvider::toDictItem);

        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }


    @Override
    public final void delete(int categoryId, String key) {

        try (Session session = getSessionFactory().newSession()) {
            // This is a soft delete: LAST_WRITE_TIME is left unchanged, and a key with no row
            // simply updates nothing.
            session.addParameter(getSessionFactory().newParameter("category_id").setValue(categoryId).build())
                    .addParameter(getSessionFactory().newParameter("key").setSize(MAX_KEY_SIZE).setValue(key == null ? "" : key.toLowerCase().trim()).build())
                    .update("UPDATE MY_DICT SET \"ENABLED\" = 0\n" +
                            "WHERE CATEGORY_ID = #category_id#\n" +
                            "AND \"KEY\" = #key#");
            session.commit();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }


    @Override
    public final Date getLastWriteTime(int categoryId) {

        try (Session session = getSessionFactory().newSession()) {
            // MAX runs over every row of the category, disabled ones included, and
            // DateTimeUtils.minValue() is returned when the query yields no date. For category 1
            // in the test data the result is 11:06:03, from key "05".
            return session.addParameter(getSessionFactory().newParameter("category_id").setValue(categoryId).build())
                    .querySingle("SELECT MAX(LAST_WRITE_TIME) FROM MY_DICT\n" +
                            "WHERE CATEGORY_ID = #category_id#\n", Mapper::toDate).orElse(DateTimeUtils.minValue());
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

}
