/*
 * Maps one row of the ORMLite table clean_result, with each annotated field stored in the column
 * named in its annotation. The fields state, countryList, targetVersion and license have no
 * annotation, so ORMLite does not store or load them. The rest is plain getters and setters, and
 * CleanResultResponse carries lists of these objects.
 */
package cleanresult;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "clean_result")
public class CleanResult{

    /**
     * With generatedId, the database assigns this value on insert and ORMLite writes it back into
     * the field.
     */
    @DatabaseField(columnName = "id",generatedId = true)
    private int databaseId;

    @DatabaseField(columnName = "weekly_report", canBeNull = false)
    private int weeklyReport;

    /**
     * Not annotated, so this field and the three after it exist only in memory and are not saved
     * with the row.
     */
    private int state;

    private String countryList;

    private String targetVersion;

    private String license;

    /**
     * canBeNull = false makes this a NOT NULL column, so inserting a row whose type is null fails.
     */
    @DatabaseField(columnName = "type", canBeNull = false)
    private String type;

    @DatabaseField(columnName = "child_type", canBeNull = false)
    private String childType;

    @DatabaseField(columnName = "icon_url",canBeNull = false)
    private String iconUrl;

    @DatabaseField(columnName = "title",canBeNull = false)
    private String title;

    @DatabaseField(columnName = "desc",canBeNull = false)
    private String desc;

    @DatabaseField(columnName = "url",canBeNull = false)
    private String url;

    public String getChildType() {
        return childType;
    }

    public String getDesc() {
        return desc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public String getLicense() {
        return license;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getWeeklyReport() {
        return weeklyReport;
    }

    public void setChildType(String childType) {
        this.childType = childType;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWeeklyReport(int weeklyReport) {
        this.weeklyReport = weeklyReport;
    }

    @Override
    public String toString() {
        // Produces a debug string that includes the unpersisted fields, labeled with the
        // column-style names rather than the field names.
        return "CleanResultConfigInfo{" +
               "id=" + databaseId +
               ", weekly_report=" + weeklyReport +
               ", state=" + state +
               ", country_list='" + countryList + '\n' +
               ", target_version='" + targetVersion + '\n' +
               ", license='" + license + '\n' +
               ", type='" + type + '\n' +
               ", child_type='" + childType + '\n' +
               ", icon_url='" + iconUrl + '\n' +
               ", title='" + title + '\n' +
               ", desc='" + desc + '\n' +
               ", url='" + url + '\n' +
               '}';
    }
}
