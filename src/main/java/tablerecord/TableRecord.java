package tablerecord;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the "table_record" table of amc.db (added in database version 16).
 */
@DatabaseTable(tableName = "table_record")
public class TableRecord {
    @DatabaseField(generatedId = true)
    private int id;
}
