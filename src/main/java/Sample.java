/**
 * Prints the name and age, then returns age doubled and cast to int.
 */
public class Sample {
    public int foo(String name, long age) {
        System.out.println("name=" + name + ",age=" + age);
        return (int) (age * 2);
    }
}
