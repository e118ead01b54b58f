package tablerecord;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of the "table_record" table of amc.db (added in database version 16): one entry of the
 * virus scan's ignore list. filePath is the scanned package name of an installed app, or the path
 * of a scanned file.
 */
@DatabaseTable(tableName = "table_record")
public class TableRecord {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "package_name")
    public String packageName;

    @DatabaseField(columnName = "file_path")
    public String filePath;

    @DatabaseField(columnName = "threat_name")
    public String threatName;
}
