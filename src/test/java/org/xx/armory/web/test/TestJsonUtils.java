/*
 * Tests JsonUtils.toJson on null, Optional, strings, numbers, booleans, a ValueEnum, a Date,
 * arrays, collections and plain objects read through their getters. Optional values are unwrapped,
 * and a BigDecimal is written as a quoted string. A ValueEnum becomes its numeric value and a Date
 * its millisecond count. Objects are pretty-printed with two-space indentation, and the expected
 * output lists their properties in alphabetical order.
 */
package org.xx.armory.web.test;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.ValueEnum;
import org.xx.armory.web.JsonUtils;

public final class TestJsonUtils {

    /**
     * Has no setters; it is read only through its public getters, which supply the "id", "price"
     * and "pos" properties.
     */
    private static class Foo {

        private final int id;

        private final BigDecimal price;

        private final Zoo pos;

        protected Foo (int id , BigDecimal price , Zoo pos) {
            this.id = id;
            this.price = price;
            this.pos = pos;
        }

        public final int getId () {
            return id;
        }

        public final BigDecimal getPrice () {
            return price;
        }

        public final Zoo getPos () {
            return pos;
        }
    }

    private static class Bar {

        private final boolean completed;

        private final Date startDate;

        public Bar (boolean completed , Date startDate) {
            this.completed = completed;
            this.startDate = startDate;
        }

        public final boolean isCompleted () {
            return completed;
        }

        public final Date getStartDate () {
            return startDate;
        }
    }

    /**
     * ValueEnum constants are expected to serialise as value(): OK gives 2 and ERROR gives -1.
     */
    private enum Zoo implements ValueEnum {
        OK (2) ,
        ERROR (-1)
        ;

        private int v;

        Zoo (int v) {
            this.v = v;
        }

        @Override
        public int value () {
            return v;
        }

        @Override
        public long longValue () {
            return v;
        }
    }

    /**
     * Adds two computed getters: getTitle returns an array and getPId a list. They appear as the
     * "title" and "pId" properties, with "pId" taken from the getter name.
     */
    private static class Hk extends Foo {

        private final String title;

        public Hk (int id , BigDecimal price , String title , Zoo pos) {
            super (id , price , pos);
            this.title = title;
        }

        public String[] getTitle () {
            return new String[] { this.title , "hehehe" };
        }

        public Collection <Integer> getPId () {
            return Arrays.asList (getId () , 245);
        }
    }

    @BeforeClass
    public static void initOnce () {
        BasicConfigurator.configure ();
    }

    @Test
    public void testNullOrBlankToJson () throws IOException {
        // null and an empty Optional both give "null", while empty and blank strings stay quoted
        // strings, with their spaces kept.
        Assert.assertEquals ("null" , JsonUtils.toJson (null));
        Assert.assertEquals ("null" , JsonUtils.toJson (Optional.empty ()));
        Assert.assertEquals ("\"\"" , JsonUtils.toJson (""));
        Assert.assertEquals ("\"  \"" , JsonUtils.toJson ("  "));
    }

    @Test
    public void testPrimitiveToJson () throws IOException {
        Assert.assertEquals ("-6" , JsonUtils.toJson ((byte) -6));
        Assert.assertEquals ("2556" , JsonUtils.toJson ((short) 2556));
        Assert.assertEquals ("65539" , JsonUtils.toJson (65539));
        Assert.assertEquals ("2555555555555555" , JsonUtils.toJson (2555555555555555l));
        Assert.assertEquals ("4.01" , JsonUtils.toJson  (4.01f));
        Assert.assertEquals ("4.001" , JsonUtils.toJson (4.001));
        // BigDecimal is written as a quoted string, so the trailing zero in "1002.30" survives.
        Assert.assertEquals ("\"1002.30\"" , JsonUtils.toJson (new BigDecimal ("1002.30")));
        Assert.assertEquals ("\"abcd this blank \"" , JsonUtils.toJson ("abcd this blank "));

        Assert.assertEquals ("true" , JsonUtils.toJson (true));
        Assert.assertEquals ("false" , JsonUtils.toJson (false));

        Assert.assertEquals ("-1" , JsonUtils.toJson (Zoo.ERROR));

        // A Date is written as its millisecond count, not as formatted text.
        Assert.assertEquals ("144436970000" , JsonUtils.toJson (new Date (144436970000l)));

        Assert.assertEquals ("\"true\"" , JsonUtils.toJson (Optional.of ("true")));
        Assert.assertEquals ("null" , JsonUtils.toJson (Optional.empty ()));
    }

    @Test
    public void testArrayToJson () throws IOException {
        int [] o1 = new int [] {1 , 4 , 9 , 16};
        Collection <String> o2 = Arrays.asList ("1" , "4" , "9" , " 16 ");

        // Both the int array and the string collection print as "[ a, b ]", with spaces inside the
        // brackets.
        Assert.assertEquals ("[ 1, 4, 9, 16 ]" , JsonUtils.toJson (o1));
        Assert.assertEquals ("[ \"1\", \"4\", \"9\", \" 16 \" ]" , JsonUtils.toJson (o2));
    }

    @Test
    public void testPojoToJson () throws IOException {
        Hk o1 = new Hk (25 , new BigDecimal ("256.91") , " an ugly um" , Zoo.OK);
        Hk o2 = new Hk (-109 , new BigDecimal ("775.00") , " stranger! " , Zoo.ERROR);

        // For o1 the output expects id 25, pId [25, 245], pos 2 from Zoo.OK, price "256.91" and
        // the title array, in alphabetical order with two-space indentation.
        Assert.assertEquals (
                "{\n" +
                        "  \"id\" : 25,\n" +
                        "  \"pId\" : [ 25, 245 ],\n" +
                        "  \"pos\" : 2,\n" +
                        "  \"price\" : \"256.91\",\n" +
                        "  \"title\" : [ \" an ugly um\", \"hehehe\" ]\n" +
                        "}" ,
                JsonUtils.toJson (o1)
        );
        Assert.assertEquals (
                "{\n" +
                        "  \"id\" : -109,\n" +
                        "  \"pId\" : [ -109, 245 ],\n" +
                        "  \"pos\" : -1,\n" +
                        "  \"price\" : \"775.00\",\n" +
                        "  \"title\" : [ \" stranger! \", \"hehehe\" ]\n" +
                        "}" ,
                JsonUtils.toJson (o2)
        );
    }
}
