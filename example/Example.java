import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Connects, runs one query and prints each row on a line, columns separated by tabs.
 * Usage: java -cp target/greenplum-jdbc-1.0.0.jar example/Example.java URL USER SQL
 */
public class Example {

    public static void main(final String[] args) throws SQLException {
        final Properties properties = new Properties();
        properties.setProperty("user", args[1]);
        try (Connection connection = DriverManager.getConnection(args[0], properties);
            Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery(args[2])) {
            final int columns = rows.getMetaData().getColumnCount();
            while (rows.next()) {
                final StringBuilder line = new StringBuilder();
                for (int i = 1; i <= columns; i++) {
                    if (i > 1) {
                        line.append('\t');
                    }
                    line.append(rows.getString(i));
                }
                System.out.println(line);
            }
        }
    }
}
