/*
 * Prints the id that the app's R and each library's R hand out for one resource.
 * Build first (mvn -B test), then: java -cp target/classes examples/ResourceIds.java layout main
 */
public class ResourceIds {

    /**
     * The type argument is appended after "$", so each table must declare that nested class.
     */
    private static final String[] TABLES = {
        "com.garsadex.Khitaba.R",
        "androidx.core.R",
        "androidx.coordinatorlayout.R",
        "com.google.android.gms.ads.R",
        "com.google.android.gms.ads.impl.R",
    };

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: ResourceIds TYPE NAME   (for example: layout main)");
            System.exit(2);
        }
        for (String table : TABLES) {
            try {
                // getInt(null) reads a static int field; an int[] field, such as a styleable
                // array, makes it throw IllegalArgumentException, which lands in the catch.
                int id = Class.forName(table + "$" + args[0]).getField(args[1]).getInt(null);
                System.out.printf("%-36s 0x%08x%n", table, id);
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                System.err.println(table + " has no " + args[0] + " " + args[1] + " id");
                // Stops at the first failing table, so later tables are neither printed nor
                // checked.
                System.exit(1);
            }
        }
    }
}
